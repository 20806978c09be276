package com.evsafen.taiwanbus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.evsafen.bus.BusTestHost;
import com.evsafen.bus.util.JieBusFavoriteUpdateTimerStatusFooter;
import com.evsafen.taiwanbus.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs MainActivity in Robolectric (the host here) against the stand-in bus server,
 * waits for the first answers, prints what the screen shows and draws the window to
 * target/main-screen.png.
 */
public class AppStart {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main thread is not a daemon, so the JVM is ended here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @Test
        public void show() throws Exception {
            BusTestHost.startStub();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View root = activity.getWindow().getDecorView();
            View footer = BusTestHost.find(root, JieBusFavoriteUpdateTimerStatusFooter.class);
            // The favourites footer shows the update time once its first update has answered.
            BusTestHost.waitFor(() -> BusTestHost.texts(footer).contains("更新時間"));

            Spinner spinner = BusTestHost.find(root, Spinner.class);
            ListView list = BusTestHost.find(root, ListView.class);
            System.out.println("城市：" + spinner.getSelectedItem());
            System.out.println("列表（" + list.getCount() + " 筆）：");
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  " + String.valueOf(list.getItemAtPosition(i)).replace("\n", " / "));
            }
            System.out.println("底部：" + BusTestHost.texts(footer).replace("\n", " "));

            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("畫面：target/main-screen.png");
        }
    }
}
