/*
 * Shows or hides the soft keyboard for an EditText through the system InputMethodManager.
 */
package com.uc.videomaker.utils.view;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtils {

    public static void show(EditText editText) {
        // Focusing first lets showSoftInput target this field.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hide(EditText editText, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The manager comes from the passed context rather than the field's; flag 0 adds no hide
        // conditions.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
}
