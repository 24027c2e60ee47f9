/*
 * Runs a caller-supplied Task on an AsyncTask from inside a retained fragment that has no view,
 * optionally under an indeterminate progress dialog. start records the tag and parameters, stops
 * any worker already added under that tag, and adds this fragment. The fragment manager then calls
 * onAttach, which captures the manager, and onCreate, which shows the dialog and launches the
 * Worker with the parameters. The Worker reports progress and completion back to the fragment, and
 * onTaskFinished calls stop, which removes the fragment and dialog, before handing the result to
 * the Callback.
 */
package com.privenex.taflib.utils;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;

public class WorkerFragment extends Fragment {
	public static String TAG = WorkerFragment.class.getSimpleName();
	/**
	 * Appended to mTag to name the dialog fragment; for example, tag "upload" gives
	 * "uploadprogressDialog".
	 */
	private static String TAG_PROGRESS_DIALOG = "progressDialog";
	/**
	 * Set only between onAttach and onDetach; stop and isProgressDialogShowing look things up
	 * through it.
	 */
	private FragmentManager mFragmentManager;
	private String mTag;
	private boolean mIsRunning = false;
	private Bundle mParams;
	private Worker mWorker;
	private Task mTask;
	private Callback mCallback;
	private boolean mEnableProgressUi = true;
	private Context mContext;
	private MyProgressDialog mProgressDialog;
	private String mTitle;

	
	public void enableProgressUi(boolean status) {
		mEnableProgressUi = status;
	}
	
	public void setTask(Task task) {
		this.mTask = task;
	}
	
	public void setTitle(String title) {
		mTitle= title;
	}
	public void setCallback(Callback callback) {
		mCallback = callback;
	}
	
	/**
	 * Returns false and logs the problem when this instance is already running or the add fails.
	 * On success, onAttach and onCreate follow later, when the committed transaction executes.
	 */
	public synchronized boolean start(FragmentManager manager, String fragmentTag, Bundle params) {
		LogHelper.log(TAG + " start");
		boolean result = false;
		try {
			if (mIsRunning==true)
				throw new Exception("Worker is already running");
			mTag = fragmentTag;
			mParams= params;

			// Stop any previous worker registered under the same tag
			WorkerFragment oldFragment = (WorkerFragment) manager
												.findFragmentByTag(fragmentTag);
			if (oldFragment!= null){
				LogHelper.log("old instance found");
				oldFragment.stop();
			}

			// Adding this fragment under the tag lets a later start with the same tag find it and
			// stop it.
			manager.beginTransaction().add(this, fragmentTag).commit();
			mIsRunning = true;
			
			result = true;
		}
		catch (Exception e) {
			LogHelper.logx(e);
		}
		
		return result;
	}
	
	/**
	 * Both methods run on the UI thread. onTaskFinished gets null when the Task threw or there was
	 * no fragment to run it.
	 */
	public interface Callback {
		public void onProgress(int delta);
		public void onTaskFinished(Bundle params);
	}
	/**
	 * Runs on the background thread. Progress reported through instance.updateProgress reaches the
	 * Callback only as the first value of each call.
	 */
	public interface Task {
		public Bundle run(Worker instance, Bundle params);
	}
	
	/**
	 * Always returns true and logs any exception. Before attach or after detach, it only cancels
	 * the worker and clears the flag.
	 */
	public synchronized boolean stop() {
		LogHelper.log(TAG + " stop");
		try {
			// Needs mFragmentManager, which is only set between onAttach and onDetach. The state
			// may be saved already, when the host is paused, so the removal allows its loss.
			if (mFragmentManager != null) {
				mFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
				 // This check sits inside the null test because isProgressDialogShowing looks the
				 // dialog up through mFragmentManager.
				 if (mEnableProgressUi && isProgressDialogShowing()) {
					 mProgressDialog.dismissAllowingStateLoss();
				 }
			}
			if (mWorker!=null)
				mWorker.cancel(true);
		    mWorker = null;
			// With the flag cleared, start's guard accepts this instance again.
			mIsRunning = false;
		}
		catch (Exception e) {
			LogHelper.logx(e);
		}
		
		return true;
	}
	
	public synchronized boolean isRunning() {
		return mIsRunning;

	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		mContext = getActivity().getApplicationContext();
		// Because the instance is retained, onCreate does not run again when the activity is
		// recreated, so the task is launched once.
		setRetainInstance(true);

		mProgressDialog = new MyProgressDialog();
		mProgressDialog.setFragment(this);


		 // onAttach has already set mFragmentManager. The dialog tag matches the one
		 // isProgressDialogShowing looks up.
		 if (mEnableProgressUi)
		 	mProgressDialog.show(mFragmentManager,mTag + TAG_PROGRESS_DIALOG);

		mWorker = new Worker();
		mWorker.setFragment(this);
		// mParams is the only argument, which is why doInBackground reads params[0].
		mWorker.execute(mParams);
	}

	 @Override
	 public void onAttach(Activity activity) {
		  super.onAttach(activity);
		  LogHelper.log(TAG + " onAttach");
		  mFragmentManager = getFragmentManager();

	 }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LogHelper.log(TAG + " onDestroy");
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		LogHelper.log(TAG + " onDetach");

		mFragmentManager = null;
	}
	
	public static class Worker extends AsyncTask<Bundle, Integer, Bundle> {	
		WorkerFragment mFragment;
		void setFragment(WorkerFragment fragment) {
			mFragment = fragment;
		}
		
		/**
		 * Makes the protected publishProgress reachable from a Task through the Worker it is
		 * given.
		 */
		public void updateProgress(Integer... progress) {
			super.publishProgress(progress);
		}

		@Override
		protected Bundle doInBackground(Bundle... params) {
			Bundle args = null;
			// If the Task throws, the exception is logged and args stays null, so onPostExecute
			// still reports completion with null.
			try {
				if (mFragment!= null)
					args = mFragment.mTask.run(this, params[0]);
			}
			catch (Exception e) {
				LogHelper.logx(e);
			}
			
			return args;
		}
		

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (mFragment!= null)
				mFragment.onProgress(progress[0]);
		}		

		@Override
		protected void onPostExecute(Bundle result) {
			if (mFragment!= null)
				mFragment.onTaskFinished(result);

		}
	}
	
	/**
	 * Counts the dialog as showing whenever a fragment with its tag is registered, whether or not
	 * its window is visible. It needs mFragmentManager to be set.
	 */
	public boolean isProgressDialogShowing() {
		Fragment fragment = mFragmentManager.findFragmentByTag(mTag + TAG_PROGRESS_DIALOG);
		return (fragment != null);
	}
	
	public void onProgress (int delta) {
		if (mCallback!= null)
			mCallback.onProgress(delta);
	}
	
	public void onTaskFinished(Bundle result) {
		// Removed even while the host is paused, since stop() allows the state loss. The callback
		// fires either way.
		stop();
		if (mCallback!= null)
			mCallback.onTaskFinished(result);
	}
	
	/**
	 * A retained dialog showing a spinner with the worker's title beside it, built in code rather
	 * than from a layout resource.
	 */
	public static class MyProgressDialog extends DialogFragment{
		WorkerFragment mFragment;
		ProgressBar mProgressView;
		TextView mLabelView;
		Context mContext;
	
		void setFragment(WorkerFragment fragment) {
			mFragment = fragment;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
			
			mContext = getActivity().getApplicationContext();
			setRetainInstance(true);
		}
		

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			int padding =DisplayHelper.dpToPx(mContext, 7);
			int margin =DisplayHelper.dpToPx(mContext, 10);

			// A window feature has to be requested before the dialog's content is set, so this
			// comes first in onCreateView.
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			
			LinearLayout linearLayout = new LinearLayout(mContext);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			linearLayout.setGravity(Gravity.CENTER);
			linearLayout.setPadding(padding, padding, padding, padding);
			

			mProgressView = new ProgressBar(mContext);
			mProgressView.setIndeterminate(true);
			
			
			
			mLabelView = new TextView(mContext);
			mLabelView.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
			// The title comes from the owning fragment, so setFragment has to run before the
			// dialog is shown.
			mLabelView.setText(mFragment.mTitle);
			
			linearLayout.addView(mProgressView, layoutParams);
			layoutParams.setMargins(margin, 0, 0, 0);
			linearLayout.addView(mLabelView, layoutParams);
			
		    // Touching outside the dialog leaves it open; stop dismisses it when the task ends.
		    this.getDialog().setCanceledOnTouchOutside(false);
			return linearLayout;
		}
		
		
		@Override
		public void onDestroyView() {
			// Without a dismiss message, tearing down the view during recreation does not close
			// the retained dialog.
			if (getDialog() != null && getRetainInstance()){
				getDialog().setDismissMessage(null);
			}
			super.onDestroyView();
		}
		
		@Override
		public void onDismiss(DialogInterface dialogInterface) {
			super.onDismiss(dialogInterface);
		}
	}
}
