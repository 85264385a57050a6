/*
 * Tests that BaseActivity's onRequestPermissionsResult reaches the request that PermissionsManager
 * is waiting on. The manager is a singleton, shared by every activity in a test. ShadowActivity
 * records the last permission request, whose code the test sends back. The second test shows that
 * a result with empty arrays lets a later request on another activity go through to its listener.
 */
package com.uc.videomaker.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.uc.videomaker.utils.permission.PermissionListener;
import com.uc.videomaker.utils.permission.PermissionsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void permissionResultReachesTheWaitingRequest() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // A one-element array so the anonymous listener can write the outcome.
        final String[] granted = {null};
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        PermissionsManager.getInstance().requestPermissions(activity, storage, recordInto(granted));
        // The shadow keeps the last requestPermissions call, whose requestCode must be echoed
        // back.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(storage[0], request.requestedPermissions[0]);

        // Replies as the system would, with the storage permission granted.
        activity.onRequestPermissionsResult(request.requestCode, storage, new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals("granted", granted[0]);
    }

    @Test
    public void interruptedPermissionResultLetsTheNextRequestStart() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        final String[] granted = {null};
        // No listener, since this request's outcome is never checked.
        PermissionsManager.getInstance().requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, null);
        int interrupted = shadowOf(activity).getLastRequestedPermission().requestCode;
        // Empty arrays are what Android sends when the user's permission interaction is
        // interrupted.
        activity.onRequestPermissionsResult(interrupted, new String[0], new int[0]);

        // A second screen, as the first one still counts its own request as running.
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        String[] camera = {Manifest.permission.CAMERA};
        PermissionsManager.getInstance().requestPermissions(activity, camera, recordInto(granted));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The camera request must reach the new activity rather than being held back.
        assertEquals(camera[0], request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, camera, new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals("granted", granted[0]);
    }

    /** A listener that records "granted" or "denied" into result[0]. */
    private static PermissionListener recordInto(final String[] result) {
        // Records only granted or denied; the denied permission names are not kept.
        return new PermissionListener() {
            @Override
            public void onGranted() {
                result[0] = "granted";
            }

            @Override
            public void onDenied(String[] permissions) {
                result[0] = "denied";
            }
        };
    }
}
