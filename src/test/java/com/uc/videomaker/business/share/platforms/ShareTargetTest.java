package com.uc.videomaker.business.share.platforms;

import static com.uc.videomaker.testing.SharedFiles.assertShareIntent;
import static com.uc.videomaker.testing.SharedFiles.writeWork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTargetTest {

    @Test
    public void genericShareOpensAChooserWhenSeveralAppsTakeTheImage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String image = writeWork("work_1.png", "image bytes");
        Intent probe = new Intent(Intent.ACTION_SEND).setType("image/*");
        for (String pkg : new String[]{"com.a", "com.b"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".Share";
            // Both ResolveInfo entries are registered for the same probe Intent, each with its own
            // package and class name, which gives the two matches that lead to the chooser.
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(probe, info);
        }

        new GenericShare(activity, 0, image, "").share();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The inner Intent has no package because the chooser, not the share code, picks the app.
        assertShareIntent(activity, (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT), "image/*", null,
                "image bytes");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
