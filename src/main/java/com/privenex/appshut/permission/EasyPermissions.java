/*
 * Keeps a process-wide table from request code to the PermissionCallbacks waiting on it.
 * requestPermissions stores the callbacks, then either shows the rationale dialog or asks the
 * platform at once. The hosting activity must pass its onRequestPermissionsResult to this class,
 * which takes the entry out of the table and reports the grant results.
 */
package com.privenex.appshut.permission;

import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the platform for permissions on behalf of a PermissionCallbacks, which the hosting activity
 * hands the result to through onRequestPermissionsResult.
 */
public class EasyPermissions {
    /**
     * A second request with the same code replaces the first entry, and only the newer callbacks
     * receive the result.
     */
    private static Map<Integer, PermissionCallbacks> sPendingCallbacks = new HashMap<>();

    /**
     * The rationale is shown first when the platform says the user should read it.
     */
    public static void requestPermissions(PermissionCallbacks callbacks, String rationale, int requestCode,
                                          String... permissions) {
        sPendingCallbacks.put(requestCode, callbacks);
        // The activity must be a FragmentActivity, because the rationale dialog needs its fragment
        // manager; any other activity throws ClassCastException here.
        FragmentActivity activity = (FragmentActivity) callbacks.mActivity;

        boolean showRationale = false;
        for (String permission : permissions) {
            // Once true it stays true: a single permission that needs a rationale shows the dialog
            // for all of them.
            showRationale = showRationale || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }

        if (showRationale) {
            PermissionUtil.PermissionRationaleDialog.newInstance(permissions, requestCode, rationale, false)
                    .show(activity.getSupportFragmentManager(), PermissionUtil.FRAGMENT_DIALOG);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /**
     * A request made from a fragment, such as the rationale dialog, carries the fragment's index
     * above its low 16 bits, so those bits alone name the request.
     */
    public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        // Removing the entry means each result is delivered once. For example, code 7 sent from a
        // fragment arrives with bits above 0xffff set, and masking gives back 7; a code must fit
        // in 16 bits to be found.
        PermissionCallbacks callbacks = sPendingCallbacks.remove(requestCode & 0xffff);
        if (callbacks != null)
            callbacks.onRequestPermissionsResult(grantResults);
    }
}
