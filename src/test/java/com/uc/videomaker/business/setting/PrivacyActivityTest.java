package com.uc.videomaker.business.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    @Test
    public void loadsTheBundledPrivacyPolicy() throws Exception {
        Activity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        ViewGroup page = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) page.getChildAt(1);

        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals("file:///android_asset/www/privacy.html", url);
        String html = new Scanner(activity.getAssets().open(url.substring("file:///android_asset/".length())))
                .useDelimiter("\\A").next();
        assertTrue(html.contains("Privacy Policy"));
    }
}
