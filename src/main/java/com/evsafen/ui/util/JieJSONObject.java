/*
 * Wraps an org.json object or array and turns the checked JSONException into
 * IllegalArgumentException, so DAO callbacks can catch one exception type. The public constructor
 * picks array or object from the text's first character. getJSONArrayList() then works only on
 * arrays, and the key getters only on objects, through object().
 */
package com.evsafen.ui.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * JSON 物件（物件或陣列）；缺少的鍵或錯誤的文字擲出 IllegalArgumentException
 */
public class JieJSONObject {
    /**
     * Exactly one of these is non-null for every instance. Parsing sets one of them, and the
     * private constructor sets only object.
     */
    private JSONObject object = null;
    private JSONArray array = null;

    public JieJSONObject(String json) {
        try {
            String text = json.trim();
            // This is decided after trimming, so " [ ]" is an array. Anything else, including a
            // bare number, is parsed as an object and fails.
            if (text.startsWith("[")) {
                array = new JSONArray(text);
            } else {
                object = new JSONObject(text);
            }
        } catch (JSONException | NullPointerException e) {
            // A null json also lands here, as the NullPointerException from trim.
            throw new IllegalArgumentException(e);
        }
    }

    private JieJSONObject(JSONObject object) {
        this.object = object;
    }

    private static ArrayList<JieJSONObject> toList(JSONArray jsonArray) throws JSONException {
        ArrayList<JieJSONObject> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // Each element must itself be an object. A number or string element throws
            // JSONException, which the callers wrap.
            list.add(new JieJSONObject(jsonArray.getJSONObject(i)));
        }
        return list;
    }

    /**
     * 陣列的每個物件
     */
    public ArrayList<JieJSONObject> getJSONArrayList() {
        try {
            if (array == null) {
                throw new JSONException("not an array");
            }
            return toList(array);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public ArrayList<JieJSONObject> getJSONArrayList(String key) {
        try {
            // Reads a nested array of objects, such as a PTX sub-route's Stops.
            return toList(object().getJSONArray(key));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public JieJSONObject getJSONObject(String key) {
        try {
            // The child wraps the already-parsed nested object, so no text is parsed again.
            return new JieJSONObject(object().getJSONObject(key));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * JSON null 讀作 "null"，數字讀作文字
     */
    public String getString(String key) {
        try {
            return object().getString(key);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public int getInt(String key) {
        try {
            return object().getInt(key);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public double getDouble(String key) {
        try {
            return object().getDouble(key);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public boolean contains(String key) {
        // On array instances this returns false instead of throwing.
        return object != null && object.has(key);
    }

    private JSONObject object() throws JSONException {
        // Array instances fail here when a key getter is called, and each getter rethrows this as
        // IllegalArgumentException.
        if (object == null) {
            throw new JSONException("not an object");
        }
        return object;
    }
}
