/*
 * Shows short user messages: long toasts from text or a string resource, and an OK-only alert
 * dialog with an optional callback.
 */
package com.privenex.taflib.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class MsgHelper {

    public static void toastSlow(Context context, int resId) {
        // Resolves the resource through the same context and then shows it like a plain message.
        toastSlow(context, context.getResources().getString(resId));
    }

    public static void toastSlow(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void alert(Activity activity, String msg) {
        alert(activity, msg, null);
    }

    /**
     * onOk, which may be null, runs when the OK button is pressed.
     */
    public static void alert(Activity activity, String msg, final Runnable onOk) {
        // The builder needs an activity, since a dialog needs its window. With no negative button,
        // dismissing by back press or an outside touch never calls onOk.
        new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The null check lets the one-argument alert pass null for a dialog that
                        // only closes.
                        if (onOk != null)
                            onOk.run();
                    }
                })
                .show();
    }
}
