package com.uc.videomaker.business.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import localserver.LocalServer;

/**
 * The local server, and what MainActivity's window shows, for the main screen's tests and its start.
 */
public final class MainScreen {

    private MainScreen() {
    }

    /**
     * Starts the local server on a free port over the given data folder, and points the app at it.
     */
    public static LocalServer startServer(File data) throws IOException {
        LocalServer server = new LocalServer(0, data);
        server.start();
        System.setProperty("videomaker.server", server.getUrl());
        return server;
    }

    /** Stops the server and leaves the app's server setting unset. */
    public static void stopServer(LocalServer server) {
        server.stop();
        System.clearProperty("videomaker.server");
    }

    public static File serverData() {
        return new File(System.getProperty("localserver.data"));
    }

    /**
     * Runs the main looper, moving its clock on, until the condition gives a value other than null
     * or false; fails after 15 s.
     */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        fail("timed out");
        return null;
    }

    /**
     * Like waitFor, drawing a frame of the window each time, as the host does: a pager scrolls one step
     * a frame.
     */
    public static <T> T waitFor(View window, Callable<T> condition) throws Exception {
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        return waitFor(() -> {
            window.draw(canvas);
            return condition.call();
        });
    }

    /**
     * Waits, drawing frames, until the window's texts on the screen are the expected ones.
     */
    public static void waitForTexts(View window, String... expected) throws Exception {
        try {
            waitFor(window, () -> texts(window).equals(Arrays.asList(expected)));
        } catch (AssertionError timedOut) {
            assertEquals(Arrays.asList(expected), texts(window));
        }
    }

    /**
     * The views of a type under root that are on the screen, in drawing order; with text, only TextViews
     * showing it.
     */
    public static <V extends View> List<V> shown(View root, Class<V> type, String text) {
        List<V> found = new ArrayList<>();
        if (!root.isShown()) {
            return found;
        }
        if (type.isInstance(root) && root.getGlobalVisibleRect(new Rect()) && (text == null
                || root instanceof TextView && text.contentEquals(((TextView) root).getText()))) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(shown(((ViewGroup) root).getChildAt(i), type, text));
            }
        }
        return found;
    }

    public static View shownText(View root, String text) {
        List<TextView> views = shown(root, TextView.class, text);
        return views.isEmpty() ? null : views.get(0);
    }

    /**
     * The texts on the screen under root, in drawing order.
     */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : shown(root, TextView.class, null)) {
            if (view.getText().length() > 0) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }
}
