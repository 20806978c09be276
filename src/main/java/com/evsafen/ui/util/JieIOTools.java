package com.evsafen.ui.util;

import com.evsafen.ui.activity.JieUIActivity;

import java.io.ByteArrayOutputStream;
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
        try (InputStream in = JieUIActivity.currentActivity.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
