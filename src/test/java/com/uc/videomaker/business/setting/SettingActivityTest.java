/*
 * Opens the settings screen through the app's own launcher call, taps its second content row, and
 * follows the started Intent into the privacy screen built from that same Intent, so the row, the
 * activity and the bundled page are checked together.
 */
package com.uc.videomaker.business.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.uc.videomaker.common.navigation.ActivityLauncher;
import com.uc.videomaker.testing.Screens;
import com.uc.videomaker.testing.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void privacyRowOpensThePrivacyPolicy() throws Exception {
        Activity setting = Screens.open(SettingActivity.class, ActivityLauncher::openSetting).get();

        Views.content(setting).getChildAt(1).performClick();

        Intent opened = shadowOf(setting).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), opened.getComponent().getClassName());
        Activity privacy = Robolectric.buildActivity(PrivacyActivity.class, opened).setup().get();
        String url = shadowOf((WebView) Views.content(privacy).getChildAt(1)).getLastLoadedUrl();
        assertEquals("file:///android_asset/www/privacy.html", url);
        String html = new Scanner(privacy.getAssets().open(url.substring("file:///android_asset/".length())))
                .useDelimiter("\\A").next();
        assertTrue(html.contains("Privacy Policy"));
    }
}
