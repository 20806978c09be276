package com.evsafen.ui.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 背景載入物件：建立後在背景執行 load()，完成後在主執行緒呼叫 complete()。
 * load() 由主執行緒的下一輪交給背景執行緒，此時子類別已建構完成；若在建構子中直接開始，
 * 子類別的欄位初始值（例如 body = null）會在 load() 設定之後才執行而蓋掉結果。
 */
public abstract class JieLoader {
    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "JieLoader");
        thread.setDaemon(true);
        return thread;
    });

    public JieLoader() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> executor.execute(() -> {
            try {
                load();
            } catch (Exception e) {
                JiePrint.print(e);
            }
            handler.post(this::complete);
        }));
    }

    public abstract void load();

    public abstract void complete();
}
