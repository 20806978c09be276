package com.evsafen.bus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the tests and the start: the stand-in bus server, the main looper, and
 * reading views.
 */
public final class BusTestHost {
    private BusTestHost() {
    }

    /**
     * Starts the stand-in bus server of stubs/ once per JVM and points the JVM's proxy settings at
     * it. Call it inside the Robolectric environment, after Robolectric has fetched what it needs.
     */
    public static synchronized void startStub() throws Exception {
        // A system property, not a static field, marks the start: each Robolectric sandbox loads
        // this class again.
        if (System.getProperty("http.proxyPort") != null) {
            return;
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        new File("target").mkdirs();
        final Process process = new ProcessBuilder("python3", "stubs/bus_stub.py", String.valueOf(port))
                .redirectErrorStream(true)
                .redirectOutput(new File("target/bus-stub.log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("bus stub did not start, see target/bus-stub.log");
                }
                Thread.sleep(50);
            }
        }
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
    }

    /**
     * Runs the main looper, where the answers arrive, until the condition holds (20 s at most).
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for an answer");
            }
            Thread.sleep(20);
        }
    }

    /**
     * The first view of the type under root, depth first.
     */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The texts of the TextViews (buttons included) under root, joined by "|".
     */
    public static String texts(View root) {
        StringBuilder builder = new StringBuilder();
        if (root instanceof TextView) {
            builder.append(((TextView) root).getText()).append('|');
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                builder.append(texts(group.getChildAt(i)));
            }
        }
        return builder.toString();
    }
}
