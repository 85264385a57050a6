package com.uc.videomaker.testing;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.Predicate;

/**
 * Looks views up in a tree that code built without ids.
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
}
