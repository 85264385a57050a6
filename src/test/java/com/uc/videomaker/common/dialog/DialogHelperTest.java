/*
 * Checks that binding a DialogConfig built with cancelable false to a dialog from
 * DialogHelper.createDialog makes a shown dialog ignore a back press. Normally onBackPressed would
 * cancel and dismiss the dialog.
 */
package com.uc.videomaker.common.dialog;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    @Test
    public void aDialogBoundNotCancelableStaysOnBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = DialogHelper.createDialog(activity);
        DialogHelper.bindConfig(dialog, new DialogConfig.Builder().setCancelable(false).build());
        dialog.show();

        dialog.onBackPressed();

        assertTrue(dialog.isShowing());
    }
}
