/*
 * Base screen that records itself in a static field whenever it is created or resumed. It passes a
 * JiePassObject to the next screen through the Intent, under one shared key.
 */
package com.evsafen.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evsafen.ui.util.JiePassObject;

/**
 * 基本視窗：建立時以開啟它的畫面放入 Intent 的傳遞物件呼叫 initView
 */
public abstract class JieUIActivity extends Activity {
    // 目前顯示的視窗
    public static JieUIActivity currentActivity = null;

    private static final String PASS_OBJECT_KEY = "JiePassObject";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting this on both create and resume makes a screen current again when the user
        // returns to it. JieIOTools reads assets through this field.
        currentActivity = this;
        // passObject is null when the screen was started without that extra, such as when it is
        // not opened through openActivity.
        initView((JiePassObject) getIntent().getSerializableExtra(PASS_OBJECT_KEY));
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    protected abstract void initView(JiePassObject passObject);

    /**
     * 開啟另一個視窗，並交給它傳遞物件
     */
    public void openActivity(Class<? extends JieUIActivity> activityClass, JiePassObject passObject) {
        Intent intent = new Intent(this, activityClass);
        // The object is stored under the same key that onCreate reads back.
        intent.putExtra(PASS_OBJECT_KEY, passObject);
        startActivity(intent);
    }
}
