package com.uc.videomaker.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.uc.videomaker.utils.view.ClickUtils;

import java.util.function.Predicate;

/**
 * Looks views up in a tree that code built without ids, and works them as a user and the host do.
 */
public class Views {

    /** The first view of the type, depth first. */
    public static <T extends View> T find(View root, Class<T> type) {
        return find(root, type, view -> true);
    }

    /** The first view of the type that matches, depth first. */
    public static <T extends View> T find(View root, Class<T> type, Predicate<T> matches) {
        if (type.isInstance(root) && matches.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static TextView findText(View root, String text) {
        return find(root, TextView.class, view -> text.equals(view.getText().toString()));
    }

    /** The view that the activity set as its content. */
    public static ViewGroup content(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A tap past the screens' guard against double taps (its clock is the test's). */
    public static void click(View view) {
        ClickUtils.isFastClick();
        SystemClock.sleep(1000);
        view.performClick();
    }

    /** A touch down and up at (x, y) in the view's own events, then the main looper run. */
    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the view once, as a frame does. */
    public static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
