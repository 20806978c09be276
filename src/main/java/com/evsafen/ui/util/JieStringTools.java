/*
 * String helpers that cut text between markers; each helper uses only the first match of its
 * marker.
 */
package com.evsafen.ui.util;

/**
 * 字串工具；找不到標記時擲出 IllegalArgumentException
 */
public class JieStringTools {
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static String removeAllNextLine(String value) {
        // Both CR and LF are removed, so Windows line endings disappear as well.
        return value.replace("\r", "").replace("\n", "");
    }

    /**
     * 取得 from 之後到下一個 to 之前的文字
     */
    public static String substringAfterFromTo(String value, String from, String to) {
        // to is searched for only in the text after from, so "a[b]c[d]" with "[" and "]" gives
        // "b".
        String after = substringAfterFrom(value, from);
        return substringTo(after, to);
    }

    /**
     * 取得第一個 from 之後的文字
     */
    public static String substringAfterFrom(String value, String from) {
        int index = value.indexOf(from);
        if (index < 0) {
            throw new IllegalArgumentException("not found: " + from);
        }
        // The marker itself is skipped: "key=12" with "key=" gives "12".
        return value.substring(index + from.length());
    }

    /**
     * 取得第一個 to 之前的文字
     */
    public static String substringTo(String value, String to) {
        int index = value.indexOf(to);
        if (index < 0) {
            throw new IllegalArgumentException("not found: " + to);
        }
        return value.substring(0, index);
    }
}
