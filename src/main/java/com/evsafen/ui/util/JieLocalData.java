/*
 * Keeps a list of objects for each tag as one JSON array string in the "JieLocalData" shared
 * preferences, so the list survives a restart. The constructor reads the stored array once. add
 * and clear change the array in memory and then write the whole array back. getDataList turns each
 * element into the requested class with Gson.
 */
package com.evsafen.ui.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsafen.ui.activity.JieUIActivity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * 本機資料：依標籤保存的物件列表，重新啟動後仍在
 */
public class JieLocalData {
    private static final Gson gson = new Gson();
    private final String tag;
    /**
     * Elements stay in the order they were added; a tag that was never saved starts as an empty
     * array, because the default string is "[]".
     */
    private JsonArray dataArray;

    public JieLocalData(String tag) {
        this.tag = tag;
        String json = preferences().getString(tag, "[]");
        dataArray = JsonParser.parseString(json).getAsJsonArray();
    }

    /**
     * Goes through the current activity's application context, so an instance can be built or
     * saved only after JieUIActivity.currentActivity is set.
     */
    private static SharedPreferences preferences() {
        return JieUIActivity.currentActivity.getApplicationContext()
                .getSharedPreferences("JieLocalData", Context.MODE_PRIVATE);
    }

    private void save() {
        preferences().edit().putString(tag, dataArray.toString()).apply();
    }

    public int size() {
        return dataArray.size();
    }

    public <T> ArrayList<T> getDataList(Class<T> type) {
        ArrayList<T> list = new ArrayList<>();
        for (JsonElement element : dataArray) {
            list.add(gson.fromJson(element, type));
        }
        return list;
    }

    public void clear() {
        dataArray = new JsonArray();
        save();
    }

    public void add(Object object) {
        dataArray.add(gson.toJsonTree(object));
        save();
    }
}
