/*
 * Holds what to do with the result of one permission request: a runnable for success and a message
 * toasted on failure. EasyPermissions reaches it and reads the package-visible activity field to
 * find the activity that asks. The tag starts as an empty string and is only stored and returned
 * here.
 */
package com.privenex.appshut.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.privenex.taflib.helpers.MsgHelper;

/**
 * A pending permission request of an activity: onGranted runs once all its permissions are
 * granted, and the user is shown the message when one is denied. The tag tells the caller what to
 * go on with.
 */
public class PermissionCallbacks {
    Activity mActivity;
    private String mMessage;
    private Runnable mOnGranted;
    private String mTag = "";

    public PermissionCallbacks(Activity activity, String[] permissions, int requestCode, String message,
                               Runnable onGranted) {
        mActivity = activity;
        mMessage = message;
        mOnGranted = onGranted;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    void onRequestPermissionsResult(int[] grantResults) {
        // An empty array counts as denied; otherwise every entry must be granted, so for example
        // [granted, denied] gives false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted = granted && result == PackageManager.PERMISSION_GRANTED;
        }

        if (granted)
            mOnGranted.run();
        else
            MsgHelper.toastSlow(mActivity, mMessage);
    }
}
