/*
 * String check where trim() removes only characters up to U+0020, so wider Unicode spaces are not
 * blank.
 */
package com.quatetec.p2p.utils;

public class StringUtil {

    /** true for null, empty or white space only. */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
