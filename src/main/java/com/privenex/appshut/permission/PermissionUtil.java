/*
 * Checks and requests the external-storage read and write permissions and provides two dialog
 * fragments for permission flows. On API 23 and later, hasPermissionsGranted asks ContextCompat
 * about each permission. Below that level runtime permissions do not exist, so it reports true.
 * requestStoragePermissions passes the storage pair, a localized rationale and request code 11 to
 * EasyPermissions, and the caller's PermissionCallbacks gets the outcome.
 * PermissionRationaleDialog keeps its inputs in its argument Bundle, requests again on OK and can
 * close the host activity on Cancel. ErrorDialog closes the host activity on OK.
 */
package com.privenex.appshut.permission;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.privenex.appshut.App;
import com.privenex.appshut.R;

public class PermissionUtil {

    public final static String FRAGMENT_DIALOG = "dialog";

    /**
     * Both permissions are checked together, so holding only the read permission still counts as
     * not granted.
     */
    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Returns true at the first permission that needs a rationale and skips the rest. An empty
     * array returns false. For example, if only WRITE_EXTERNAL_STORAGE was denied once, the loop
     * reaches it and returns true.
     */
    public static boolean shouldShowRequestPermissionRationale(Fragment fragment, String[] permissions) {
        boolean show = false;
        for (String permission : permissions) {
            //To detect "never ask again" checkbox situation, call shouldShowRequestPermissionRationale():
            // Returns false: it's a first-time request OR the user denied a request and selected "never ask again" checkbox for that permission group
            // and true: the user denied the request once without selecting "never ask again".
            if (fragment.shouldShowRequestPermissionRationale(permission)) {
                show = true;
                break;
            }
        }

        return show;
    }

    /**
     * Uses the same request code 11 and rationale string as SettingsFragment's
     * PermissionCallbacks. The context only supplies that string, and the result is handled by the
     * given callbacks, not here.
     */
    public static void requestStoragePermissions(final Context context, PermissionCallbacks callbacks) {
        EasyPermissions.requestPermissions(
                callbacks,
                context.getResources().getString(R.string.permission_storage_request),
                11,
                STORAGE_PERMISSIONS
        );
    }


    /**
     * Uses the application context from App, so it needs no activity.
     */
    public static boolean hasStoragePermissionsGranted() {
        return hasPermissionsGranted(App.getContext(), STORAGE_PERMISSIONS);
    }

    public static boolean hasPermissionsGranted(Context context, String[] permissions) {
        // On newer platforms, the first permission that is not granted ends the check with false.
        // An empty array yields true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context,
                        permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Fragment to prompt user if they want to grant permissions.
     */
    public static class PermissionRationaleDialog extends DialogFragment {

        /**
         * Bundle keys shared by newInstance, which writes the arguments, and onCreateDialog, which
         * reads them back. Changing only one side would make the dialog read nulls, zero or false.
         */
        static String KEY_MSG, KEY_PERMISSIONS, KEY_REQUEST_CODE, KEY_FINISH;
        static {
            KEY_PERMISSIONS = "keyPermissions";
            KEY_REQUEST_CODE = "keyRequestCode";
            KEY_MSG = "keyMsg";
            KEY_FINISH = "keyFinish";
        }

        /**
         * Creates new instance of dialog
         * @param permissions - permissions to request
         * @param requestCode - request code for permission requests
         */
        public static PermissionRationaleDialog newInstance(String[] permissions,
                                                            int requestCode, String msg, boolean finish) {
            // The values go into fragment arguments because the framework restores arguments when
            // it recreates the fragment, for example after rotation.
            Bundle args = new Bundle();
            args.putStringArray(KEY_PERMISSIONS, permissions);
            args.putInt(KEY_REQUEST_CODE, requestCode);
            args.putString(KEY_MSG, msg);
            args.putBoolean(KEY_FINISH, finish);

            PermissionRationaleDialog fragment = new PermissionRationaleDialog();
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Reads all four values from getArguments(), so the fragment must be built through
         * newInstance. They are copied into final locals for the button listeners.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String[] permissions = getArguments().getStringArray(KEY_PERMISSIONS);
            final int requestCode= getArguments().getInt(KEY_REQUEST_CODE);
            final boolean finish = getArguments().getBoolean(KEY_FINISH);
            return new AlertDialog.Builder(getActivity())
                    .setMessage(getArguments().getString(KEY_MSG))
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Accepting the rationale repeats the system request from this
                                    // fragment with the stored permissions and request code.
                                    requestPermissions(permissions, requestCode);
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // With finish false, Cancel only dismisses the dialog. With
                                    // true, it also ends the host activity.
                                    if (finish) {
                                        getActivity().finish();
                                    }
                                }
                            })
                    .create();
        }

    }

    /**
     * Fragment to show an error dialog.
     */
    public static class ErrorDialog extends DialogFragment {

        public static String TAG = ErrorDialog.class.getSimpleName();
        private static final String ARG_MESSAGE = "message";

        public static ErrorDialog newInstance(String message) {
            ErrorDialog dialog = new ErrorDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The activity is captured when the dialog is built, and OK finishes it, so showing
            // this error ends the current screen.
            final FragmentActivity activity = getActivity();
            return new AlertDialog.Builder(activity)
                    .setMessage(getArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finish();
                                }
                            })
                    .create();
        }

    }
}
