package com.uc.videomaker.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts a screen as the app does, from another screen.
 */
public class Screens {

    /** The screen of the type that launch starts from a plain screen, set up from the Intent sent. */
    public static <T extends Activity> ActivityController<T> open(Class<T> type, Consumer<Activity> launch) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        launch.accept(from);
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
    }
}
