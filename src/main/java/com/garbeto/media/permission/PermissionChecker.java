/*
 * Checks the camera, microphone and external-storage write permissions at runtime and asks the
 * host activity for any that are missing. checkPermission collects each denied permission together
 * with a readable label. It then either requests them at once or first shows an OK/Cancel dialog
 * whose OK button sends the request, all under request code 124. The activity must forward its
 * permission callback to onRequestPermissionsResult, which shows a short toast when the result
 * holds any denial.
 */
package com.garbeto.media.permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PermissionChecker {

    private Activity activity;

    public PermissionChecker(Activity context) {
        this.activity = context;
    }

    /**
     * An empty result array, as returned when the request is interrupted, counts as not granted.
     */
    private boolean isAllGranted(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }
        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @TargetApi(23)
    public boolean checkPermission() {

        List<String> refuseList = new ArrayList<>();
        boolean hasPermission = true;
        final List<String> permissions = new ArrayList<>();

        // addIfDenied appends the manifest name only on denial, so permissions and refuseList grow
        // in step and index 0 of each refers to the same permission.
        if (!addIfDenied(permissions, Manifest.permission.CAMERA)) {
            hasPermission = false;
            refuseList.add("CAMERA");
        }

        if (!addIfDenied(permissions, Manifest.permission.RECORD_AUDIO)) {
            hasPermission = false;
            refuseList.add("MICROPHONE");
        }

        if (!addIfDenied(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            hasPermission = false;
            refuseList.add("Write external storage");
        }

        if (refuseList.size() > 0) {
            // With camera and microphone denied, the message becomes "You need to grant access to
            // CAMERA, MICROPHONE".
            String message = "You need to grant access to " + refuseList.get(0);

            for (int i = 1; i < refuseList.size(); i++) {
                message = message + ", " + refuseList.get(i);
            }
            // Only the first denied permission decides whether the dialog is shown before the
            // request or the request is sent directly.
            if (!activity.shouldShowRequestPermissionRationale(permissions.get(0))) {
                showRationaleDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.requestPermissions(
                                permissions.toArray(new String[permissions.size()]), 124);
                    }
                });
            } else {
                activity.requestPermissions(permissions.toArray(new String[permissions.size()]), 124);
            }
        }

        // True only when all three were already granted; a false result means a request or dialog
        // is now pending, since the answer arrives later through onRequestPermissionsResult.
        return hasPermission;
    }

    /**
     * Cancel has no listener, so it only dismisses the dialog and no request is sent.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @TargetApi(23)
    private boolean addIfDenied(List<String> permissionsList, String permission) {
        if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            return false;
        } else {
            return true;
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The code must match the 124 used in checkPermission; results for other codes are
        // ignored.
        if (requestCode == 124) {
            if (!isAllGranted(grantResults)) {
                Toast.makeText(activity, "some permissions denied", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
