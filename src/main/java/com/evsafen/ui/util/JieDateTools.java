/*
 * Formats the current time as text. The default pattern gives year/month/day and 24-hour time to
 * the second.
 */
package com.evsafen.ui.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具
 */
public class JieDateTools {
    public static String getTodayString() {
        return getTodayString("yyyy/MM/dd HH:mm:ss");
    }

    public static String getTodayString(String pattern) {
        // Locale.US keeps the digits ASCII, and the device's default time zone applies.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}
