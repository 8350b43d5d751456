/*
 * Serializable holder for the speaker's supported-language reply: a result number and the list of
 * language codes, each kept as two hex digits of text.
 */
package com.brarovex.speaker.ble.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SupportedLanguageSKUResult implements Serializable {
    private int resultNumber;
    // 支持的语言代码, two hex digits each; never null, callers iterate it
    private List<String> supportedLanguages = new ArrayList<>();

    public void setResultNumber(int resultNumber) {
        this.resultNumber = resultNumber;
    }

    public List<String> getSupportedLanguages() {
        return supportedLanguages;
    }

    /**
     * Stores the given list object itself, so later changes by the caller show through
     * getSupportedLanguages.
     */
    public void setSupportedLanguages(List<String> supportedLanguages) {
        this.supportedLanguages = supportedLanguages;
    }

    @Override
    public String toString() {
        return "SupportedLanguageSKUResult{" +
                "resultNumber=" + resultNumber +
                ", supportedLanguages=" + supportedLanguages +
                '}';
    }
}
