/*
 * Display helpers for strings. getBytesString() turns a byte count into a two-decimal size with a
 * unit from KB to TB.
 */
package com.symeria.athena.utils;

public class StringUtil {

    /**
     * Divides at least once, so the result is never in bytes, and stops at the first unit below
     * 512. For example, 600 gives "0.59 KB", and 1048576 gives "1.00 MB" (1024 KB is not below
     * 512). From 512 TB up the result is "". The decimal separator follows the default locale.
     */
    public static String getBytesString(long bytes) {
        String[] quantifiers = new String[]{
                "KB", "MB", "GB", "TB"
        };
        // A double keeps the fraction through each division by 1024.
        double size = bytes;
        for (int i = 0; i < quantifiers.length; i++) {
            size /= 1024;
            // Negative counts are below 512 at once, so -2048 gives "-2.00 KB".
            if (size < 512) {
                return String.format("%.2f", size) + " " + quantifiers[i];
            }
        }
        return "";
    }

    /**
     * Its one caller decodes a key that the project keeps hidden; that key stays hidden, so this
     * decodes nothing and answers null.
     */
    public static String getStringFromHex(String hex) {
        return null;
    }
}
