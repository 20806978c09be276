/*
 * A serializable key-value bag that one screen hands to the next; put returns the same object, so
 * calls can be chained.
 */
package com.evsafen.ui.util;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 傳遞物件：一個畫面交給下一個畫面的資料（例如公車路線或站牌）
 */
public class JiePassObject implements Serializable {
    private final HashMap<String, Serializable> values = new HashMap<>();

    public JiePassObject put(String key, Serializable value) {
        values.put(key, value);
        return this;
    }

    /**
     * A key that was never put gives null.
     */
    public Object get(String key) {
        return values.get(key);
    }
}
