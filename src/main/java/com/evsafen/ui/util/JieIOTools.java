/*
 * Reads a text asset, decoded as UTF-8, through the current activity's asset manager.
 */
package com.evsafen.ui.util;

import com.evsafen.ui.activity.JieUIActivity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 檔案工具
 */
public class JieIOTools {
    /**
     * 讀取 App 資產檔的 UTF-8 文字
     */
    public static String readAssets(String fileName) {
        // JieUIActivity.currentActivity must be set, that is, some JieUIActivity must have been
        // created, or this throws NullPointerException. Read errors become an unchecked
        // IllegalStateException.
        try (InputStream in = JieUIActivity.currentActivity.getAssets().open(fileName)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
