/*
 * Checks through Robolectric that the profile editor stores the nickname that UserNick reads back.
 * That value is a default at first, the typed name after Save, and the earlier name again after an
 * empty save. Each save builds a fresh activity, so every value read comes from UserNick and not
 * from a screen left open.
 */
package com.uc.videomaker.business.editprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.uc.videomaker.common.device.UserNick;
import com.uc.videomaker.testing.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditActivityTest {

    /** Types the name into the form and taps Save; the screen closes. */
    private static void save(String name) {
        Activity activity = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        ViewGroup form = Views.content(activity);
        ((EditText) form.getChildAt(3)).setText(name);
        ((ViewGroup) form.getChildAt(0)).getChildAt(2).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savesTheNicknameAndKeepsItWhenSavedEmpty() {
        assertEquals("HiStatusGuest", UserNick.getUserNick());

        save("Anna");
        assertEquals("Anna", UserNick.getUserNick());

        // An empty name must leave the stored nickname as it was.
        save("");
        assertEquals("Anna", UserNick.getUserNick());
    }
}
