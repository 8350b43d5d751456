/*
 * Pairs a kind marker with a two-character code for either a language or a SKU region, and lists
 * the known codes as constants. The type field says which list languageSKUCode belongs to, because
 * the SKU and language constants reuse the same strings: SKU_Japan and LANGUAGE_Japan are both
 * "09".
 */
package com.brarovex.speaker.ble.bean;

import java.io.Serializable;

public class LanguageSKU implements Serializable {

    /**
     * Values meant for type; the class stores whatever string it is given and does not check it
     * against these two.
     */
    public static final String LANGUAGE_SKU_LANGUAGE = "00";
    public static final String LANGUAGE_SKU_SKU = "01";

    //SKU
    public static final String SKU_Global = "00";
    /**
     * Codes are two-digit uppercase hex strings from 00 to 12, nineteen per list, so after 09 the
     * next code is 0A, not 10.
     */
    public static final String SKU_US = "01";
    public static final String SKU_Brazil = "02";
    public static final String SKU_China = "03";
    public static final String SKU_India = "04";
    public static final String SKU_Europe = "05";
    public static final String SKU_Africa = "06";
    public static final String SKU_Chile = "07";
    public static final String SKU_Argentina = "08";
    public static final String SKU_Japan = "09";
    /**
     * String.equals is case-sensitive, so a lowercase "0a" would not match this constant.
     */
    public static final String SKU_Korea = "0A";
    public static final String SKU_Asia_Pacific_Thailand = "0B";
    public static final String SKU_Asia_Pacific_Malaysia_Singapore = "0C";
    public static final String SKU_Asia_Pacific_Indonesia = "0D";

    public static final String SKU_Australia = "0E";
    public static final String SKU_Saudi_Arabia_Swaziland = "0F";
    /**
     * Hex 10 is decimal 16 and comes right after 0F.
     */
    public static final String SKU_Taiwan = "10";

    public static final String SKU_UK = "11";


    public static final String SKU_Asia_Pacific_Philippine_Vietnam = "12";

    //Language
    public static final String LANGUAGE_Global = "00";
    public static final String LANGUAGE_US = "01";
    public static final String LANGUAGE_Brazil = "02";
    public static final String LANGUAGE_China = "03";
    public static final String LANGUAGE_India = "04";
    public static final String LANGUAGE_Europe = "05";
    public static final String LANGUAGE_Africa = "06";
    public static final String LANGUAGE_Chile = "07";
    public static final String LANGUAGE_Argentina = "08";
    public static final String LANGUAGE_Japan = "09";
    public static final String LANGUAGE_Korea = "0A";
    public static final String LANGUAGE_Asia_Pacific_Thailand = "0B";
    public static final String LANGUAGE_Asia_Pacific_Malaysia_Singapore = "0C";
    public static final String LANGUAGE_Asia_Pacific_Indonesia = "0D";
    public static final String LANGUAGE_Australia = "0E";
    public static final String LANGUAGE_Saudi_Arabia_Swaziland = "0F";
    public static final String LANGUAGE_Taiwan = "10";
    public static final String LANGUAGE_UK = "11";
    public static final String LANGUAGE_Asia_Pacific_Philippine_Vietnam = "12";

    private String type;
    private String languageSKUCode;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLanguageSKUCode() {
        return languageSKUCode;
    }

    public void setLanguageSKUCode(String languageSKUCode) {
        this.languageSKUCode = languageSKUCode;
    }

    @Override
    public String toString() {
        return "LanguageSKU{" +
                "type='" + type + '\'' +
                ", languageSKUCode='" + languageSKUCode + '\'' +
                '}';
    }

    public LanguageSKU() {
    }

    /**
     * Neither argument is checked; a null or unknown code is stored as given and shows up as null
     * or that string in toString.
     */
    public LanguageSKU(String type, String languageSKUCode) {
        this.type = type;
        this.languageSKUCode = languageSKUCode;
    }
}
