/*
 * Stand-in for the maker's security hash utility (com.zoho.security.util.HashUtil): message
 * digests as lower-case hex, from the JDK.
 */
package com.zoho.security.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class HashUtil {

    /** The SHA-512 digest of the text's UTF-8 bytes, as 128 hex digits. */
    public static String SHA512(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
