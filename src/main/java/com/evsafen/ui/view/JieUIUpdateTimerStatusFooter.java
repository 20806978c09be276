/*
 * A footer of two stacked text views that drives periodic refreshes on the main looper. start runs
 * one update at once and posts tick every second. When a subclass's update gets its answer, it
 * calls updateLastUpdateTime or updateFail, which restarts the countdown at updateSeconds or
 * failSeconds. Until one of them is called, seconds stays -1, so tick only reposts itself and no
 * second update starts while one is pending. stop clears the flag and removes the queued tick.
 */
package com.evsafen.ui.view;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieDateTools;

/**
 * 前次／下次更新計時狀態底部版面配置：倒數 updateSeconds 秒（每秒呼叫 counting()）後呼叫 loading() 與
 * update(response)；更新失敗後改為等待 failSeconds 秒
 */
public abstract class JieUIUpdateTimerStatusFooter extends LinearLayout {
    protected TextView valueTextView = null;
    protected TextView descTextView = null;

    private final int updateSeconds;
    private final int failSeconds;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // 距離下次更新的秒數；-1 表示正在等待更新結果
    private int seconds = -1;
    private String lastUpdateText = "";
    private JieResponse response = null;
    private boolean running = false;

    /**
     * Each run takes one second off the countdown and starts an update when it reaches zero. With
     * updateSeconds 15, the text reads "14 秒後更新" after one tick, and the update starts on the
     * fifteenth tick.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting is what ends the cycle once running is false.
            if (!running) {
                return;
            }
            if (seconds > 0) {
                seconds--;
                if (seconds == 0) {
                    startUpdate();
                } else {
                    counting();
                    valueTextView.setText(lastUpdateText + seconds + " 秒後更新");
                }
            }
            handler.postDelayed(this, 1000);
        }
    };

    public JieUIUpdateTimerStatusFooter(JieUIActivity activity, int updateSeconds, int failSeconds) {
        super(activity);
        this.updateSeconds = updateSeconds;
        this.failSeconds = failSeconds;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        valueTextView = new TextView(activity);
        descTextView = new TextView(activity);
        addView(valueTextView);
        addView(descTextView);
    }

    public abstract void loading();

    public abstract void counting();

    public abstract void update(JieResponse response);

    /**
     * 立即更新，之後依倒數更新；更新結果交給 response
     */
    public void start(JieResponse response) {
        this.response = response;
        running = true;
        // Removing a queued tick first keeps a repeated start from running two tick cycles side by
        // side.
        handler.removeCallbacks(tick);
        startUpdate();
        handler.postDelayed(tick, 1000);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    private void startUpdate() {
        // -1 pauses the countdown until updateLastUpdateTime or updateFail sets a new value.
        seconds = -1;
        loading();
        update(response);
    }

    /**
     * 記錄更新時間，並重新倒數
     */
    public void updateLastUpdateTime() {
        lastUpdateText = "更新時間 " + JieDateTools.getTodayString("HH:mm:ss") + "　";
        valueTextView.setText(lastUpdateText);
        seconds = updateSeconds;
    }

    /**
     * 顯示失敗訊息，等待較長的時間後再以 response 更新
     */
    public void updateFail(String failureMessage, JieResponse response) {
        this.response = response;
        lastUpdateText = failureMessage + "　";
        valueTextView.setText(lastUpdateText);
        seconds = failSeconds;
    }
}
