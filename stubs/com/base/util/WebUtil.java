// Stand-in for the maker's base library (com.base), which no registry serves.
package com.base.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class WebUtil {
    /**
     * Adds "sign": the SHA-256 hex of the object's JSON as it stands before the field is added.
     */
    public static void encryptSHA256(JSONObject json) {
        try {
            json.put("sign", sha256Hex(json.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
