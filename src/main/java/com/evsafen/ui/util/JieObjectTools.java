package com.evsafen.ui.util;

/**
 * 物件工具
 */
public class JieObjectTools {
    /**
     * 是否為整數文字，例如 "12" 與 "-3"；""、"null" 與 "12:30" 不是
     */
    public static boolean isNumeric(String value) {
        return value != null && value.matches("-?\\d+");
    }
}
