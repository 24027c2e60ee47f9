/*
 * Keeps one close-apps run for the app. closeApps stops any run still held, builds a
 * CloseAppsAction for the given packages with the result screen on, and keeps it only if execute
 * succeeds; otherwise it returns null. cancelActions and release stop that run and drop it, and
 * the run calls showResult to bring MainActivity forward.
 */
package com.privenex.appshut.logic.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.privenex.appshut.App;
import com.privenex.appshut.MainActivity;
import com.privenex.taflib.helpers.LogHelper;

import java.util.List;

public class ActionManager {

	public static String TAG = ActionManager.class.getSimpleName();

	private Context mContext;
	CloseAppsAction mCloseApps;
	Handler mHandler;
	HandlerThread mThread;

	public ActionManager() {
		mContext = App.getContext();
	}


	public void release(){
		cancelActions();
	}

	public void cancelActions() {
		LogHelper.log(TAG, "cancelActions");
		if (mCloseApps != null )
			mCloseApps.stop();

		mCloseApps = null;

	}

	public void showResult(){
	    LogHelper.log(TAG, "showResult");
		Intent intent = new Intent(mContext, MainActivity.class);
		intent.setAction(MainActivity.ACTION_SHOW_RESULT);
		// SINGLE_TOP with CLEAR_TOP reuses a MainActivity already in the task, and NEW_TASK lets
		// the start come from a context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		mContext.startActivity(intent);
	}
	public CloseAppsAction closeApps(List<String> apps){
		LogHelper.log(TAG, "mCloseApps");
		CloseAppsAction ret = null;

		if(mCloseApps != null){
			LogHelper.log(TAG, "mCloseApps != null");
			mCloseApps.stop();
		}
		mCloseApps = new CloseAppsAction(this, apps);
		if (mCloseApps.execute(true)){
			ret = mCloseApps;
		} else {
			mCloseApps = null;
		}

		return ret;
	}

}
