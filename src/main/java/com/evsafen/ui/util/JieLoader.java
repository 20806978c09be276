package com.evsafen.ui.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 背景載入物件：建立後即在背景執行 load()，完成後在主執行緒呼叫 complete()
 */
public abstract class JieLoader {
    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "JieLoader");
        thread.setDaemon(true);
        return thread;
    });

    public JieLoader() {
        final Handler handler = new Handler(Looper.getMainLooper());
        // The work is handed to the background thread from the main looper, so a subclass has run
        // its field initializers before load() starts.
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
