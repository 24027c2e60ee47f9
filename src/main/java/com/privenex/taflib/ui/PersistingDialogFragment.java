/*
 * A support-library dialog fragment that retains its instance and logs its lifecycle steps through
 * LogHelper. onCreate turns retention on, and onDestroyView relies on that flag before clearing
 * the dismiss message. isShowing is true only while a dialog exists and is visible.
 */
package com.privenex.taflib.ui;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.privenex.taflib.helpers.LogHelper;

/**
 * Dialog fragment that retains its instance so the dialog survives configuration changes.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PersistingDialogFragment extends DialogFragment {
	public static String TAG = PersistingDialogFragment.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogHelper.log(TAG, "onCreate");
		
		// With retention on, the fragment object and its dialog outlive recreation of the host
		// activity instead of being rebuilt.
		setRetainInstance(true);
	}
	
	@Override
	public void onDestroyView() {
		Dialog d = getDialog();
		// Keep the retained dialog from being dismissed when its view is destroyed
		if (d != null && getRetainInstance()) {
			d.setDismissMessage(null);
		}
		super.onDestroyView();
	}
	
	public boolean isShowing() {
		return getDialog() != null && getDialog().isShowing();
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		super.onDismiss(dialogInterface);
	}
	@Override
	public void onResume () {
		super.onResume();
		LogHelper.log(TAG, "onResume");
	}
	@Override
	public void onPause () {
		super.onPause();
		LogHelper.log(TAG, "onPause");
	}
	@Override
	public void onStop () {
		super.onStop();
		LogHelper.log(TAG, "onStop");
	}
}
