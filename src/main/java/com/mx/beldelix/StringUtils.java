/*
 * Holds string helpers: a hex MD5 through the platform MessageDigest and a file extension taken
 * from a URL.
 */
package com.mx.beldelix;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.encoders.Hex;

public class StringUtils {

    /**
     * MD5 of the bytes as 32 lower-case hex digits.
     */
    public static String getMD5(byte[] data) {
        try {
            return Hex.toHexString(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Extension of the URL's last path segment with its dot, e.g. ".xml"; "" when it has none.
     * Query and fragment are left out.
     */
    public static String extractSuffix(String url) {
        String name = url.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }
}
