/*
 * Builds an ImageGallery over three paths inside a plain Activity and checks that getCurrentUrl
 * follows the ViewPager found as the first child of the gallery's view: it reports the first path
 * before any move and the third once the pager is set to index 2.
 */
package com.uc.videomaker.business.share.imagepager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageGalleryTest {

    @Test
    public void theSharedImageIsThePageShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageGallery gallery = new ImageGallery(activity, Arrays.asList("/m/a.png", "/m/b.png", "/m/c.png"));
        activity.setContentView(gallery.getView());
        ViewPager pager = (ViewPager) ((ViewGroup) gallery.getView()).getChildAt(0);
        assertEquals("/m/a.png", gallery.getCurrentUrl());

        pager.setCurrentItem(2);

        assertEquals("/m/c.png", gallery.getCurrentUrl());
    }
}
