/*
 * Hashing and AES helpers built on one private MD5 digest: toMD5_16 takes part of its hex form,
 * and encrypt uses the raw 16-byte digest as the AES key. Both read their input strings as UTF-8.
 */
package com.brarovex.speaker.trevolo.ota;

import com.brarovex.speaker.ble.HexTool;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils {

    /**
     * The 16-character MD5: characters 8 to 23 of the lowercase hex MD5 of the UTF-8 bytes.
     */
    public static String toMD5_16(String text) {
        // The 32-character hex digest cut from index 8 inclusive to 24 exclusive leaves 16
        // characters.
        return md5Hex(text).substring(8, 24);
    }

    /**
     * AES/ECB/PKCS5Padding of the UTF-8 bytes with the MD5 of key as the 128-bit key, as uppercase
     * hex, so the result can stand inside a JSON string as it is.
     */
    public static String encrypt(String key, String data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // An MD5 digest is 16 bytes, exactly an AES-128 key, so a key string of any length gives a
        // valid key.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5(key), "AES"));
        return HexTool.byteArrayToHexString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static String md5Hex(String text) {
        // Lowercased here so the result does not depend on the letter case HexTool uses.
        return HexTool.byteArrayToHexString(md5(text)).toLowerCase();
    }

    private static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5.
            throw new IllegalStateException(e);
        }
    }
}
