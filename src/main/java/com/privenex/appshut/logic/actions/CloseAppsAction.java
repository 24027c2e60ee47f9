/*
 * Closes a list of apps behind a wait overlay, then leaves by the home screen or the result
 * screen. execute creates the Handler and calls start, which registers the overlay callbacks and
 * shows the overlay. When it is shown, onShown runs one force-stop UI task per package through the
 * accessibility service. Task completion, hiding, a failed show and the close button all reach
 * onActionCompleted and stop, which tear down the overlay and task manager, cancel pending posts
 * and wake waitForCompletion. mRunning, guarded by the object lock, decides which callbacks still
 * act.
 */
package com.privenex.appshut.logic.actions;

import android.content.Context;
import android.os.Handler;

import com.privenex.appshut.App;
import com.privenex.appshut.logic.AppAccessibilityService11;
import com.privenex.appshut.logic.SystemUtil;
import com.privenex.taflib.helpers.IntentHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.uitasks.UiTask;
import com.privenex.uitasks.UiTaskManager;
import com.privenex.uitasks.UiTaskOverlay;
import com.privenex.uitasks.forcestop.ForceStopTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloseAppsAction {
    public static String TAG = CloseAppsAction.class.getSimpleName();

    protected boolean mDimScreen;
    boolean mCancelled;
    List<String> mApps;
    List<String> mClosedApps;
    List<String> mPersistentApps;
    Handler mHandler;
    OverlayWaitScreen mOverlayWaitScreen;
    UiTaskManager mUiTaskManager;
    boolean mShowResult = false;
  
    protected Context mContext;
    protected ActionManager mActionManager;
    protected boolean mRunning = false;
    protected int mTimeout;

    static String  SETTINGS_PACKAGE = "com.android.settings";
    String mApp = "";


    public CloseAppsAction(ActionManager manager, List<String> apps) {
        mContext = App.getContext();
        mActionManager = manager;
        mDimScreen = false;
        mCancelled = false;

        // mClosedApps and mPersistentApps are appended from task callbacks; mApps is replaced
        // below by the caller's own list, so startTasks sees any later changes to it.
        mApps = new CopyOnWriteArrayList<String>();
        mClosedApps = new  CopyOnWriteArrayList<String>();
        mOverlayWaitScreen = new OverlayWaitScreen();
        mPersistentApps = new CopyOnWriteArrayList<String>();

        // The default wait bound is 1000 * 60 * 30 = 1,800,000 ms, or 30 minutes.
        mTimeout = 1000 * 60 * 30;
        mApps= apps;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public synchronized boolean isRunning() {
        LogHelper.log(TAG, "isRunning " + mRunning);
        return mRunning;
    }

    public void waitForCompletion() {
        waitForCompletion(mTimeout);
    }

    /**
     * Returns at once if nothing runs. Otherwise wait releases the lock, so stop can clear
     * mRunning and notify, ending the wait early; if not, it ends after timeout ms. An interrupt
     * is only printed, so the caller cannot tell which way the wait ended.
     */
    public synchronized void waitForCompletion(int timeout) {
        LogHelper.log(TAG, "waitForCompletion start " + mRunning + " "  + timeout );

        if (!mRunning)
            return;

        long time = System.currentTimeMillis();

        try {
            wait(timeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
      

        time = System.currentTimeMillis() - time;
        LogHelper.log(TAG, "waitForCompletion end " + time + " ms");
    }

    public synchronized void cancel() {
        mCancelled = true;
        stop();
    }

    /**
     * mRunning is cleared first, so callbacks that check isRunning during teardown do nothing and
     * a second stop returns at the guard; removing the handler callbacks drops a pending 700 ms
     * hide step.
     */
    public synchronized void stop() {
        LogHelper.log(TAG, "stop start " + mRunning );
        if (!mRunning)
            return;

        mRunning = false;
        onStopped();
        mHandler.removeCallbacksAndMessages(null);
        notify();
        mActionManager = null;
        LogHelper.log(TAG, "stop end");

    }

    public synchronized boolean execute(boolean showResult) {
        return execute(false,showResult);
    }

    /**
     * mHandler is built on the calling thread, which therefore needs a Looper; mRunning becomes
     * true only after onExecute returns true, and any exception yields false.
     */
    public synchronized boolean execute(boolean dimScreen,boolean showResult) {

        boolean ret = true;

        LogHelper.log(TAG, "execute " + mRunning);

        // Already running counts as success
        if (mRunning) {
            return true;
        }

        mDimScreen = dimScreen;
        mShowResult = showResult;
        try {

            mHandler = new Handler();
            if (onExecute()) {
                mRunning = true;
            } else {
                ret = false;
            }
        } catch (Exception e) {
            LogHelper.logx(e);
            ret = false;
        }


        return ret;
    }

   
    protected void onActionCompleted(){
        LogHelper.log(TAG, "onActionCompleted" );
        stop();
    }

    protected void setCancelled() {
        mCancelled = true;
    }

   public OverlayWaitScreen getWaitScreen(){
        return mOverlayWaitScreen;
    }

    protected boolean onExecute() {
        return start();
    }

    /**
     * Listeners are removed before hiding, so the hide no longer reaches the callbacks registered
     * in start. If an app lock put the overlay in error mode, that app is launched after the
     * overlay is gone.
     */
    protected void onStopped() {
        LogHelper.log(TAG, "onStopped");

        if (mOverlayWaitScreen.isShown()){
            stopTasks();
            mOverlayWaitScreen.hide();
        }

        AppAccessibilityService11.disableUiTasking();
        mUiTaskManager.release();
        mUiTaskManager = null;

        if (mOverlayWaitScreen.isErrorLayout()) {
            LogHelper.log(TAG, "isErrorLayout launching applock  ");

            IntentHelper.launchApp(mContext, mOverlayWaitScreen.getAppLockPackage());
        }
    }

    /**
     * A new UiTaskManager is made for each start, and old overlay listeners are cleared so only
     * this run reacts. The callbacks check isRunning, which execute sets only after this method
     * returns true.
     */
    private boolean start(){
        LogHelper.log(TAG, "start ");
        boolean ret;
        try{
            mUiTaskManager = new UiTaskManager();

            if(mUiTaskManager.isRunning())
                mUiTaskManager.stop();

            mOverlayWaitScreen.removeAllListeners();

            if (mOverlayWaitScreen.isShown())
                mOverlayWaitScreen.hide();

            mOverlayWaitScreen.addListener(new UiTaskOverlay.Listener() {
                @Override
                public void onPreShow() {
                    LogHelper.log(TAG, "onPreShow ");

                }
                @Override
                public void onShowFailed() {
                    LogHelper.log(TAG, "onShowFailed ");
                    if (isRunning()){
                        onActionCompleted();
                    }

                }
                @Override
                public void onShown() {
                    LogHelper.log(TAG, "onShown ");
                    if (isRunning()){
                        startTasks();
                    }
                }
                @Override
                public void onPreHide() {
                    LogHelper.log(TAG, "onPreHide ");
                    if (isRunning()){
                        onActionCompleted();
                    }
                }
                @Override
                public void onHidden() {

                }
                @Override
                public void onCloseClicked() {
                    LogHelper.log(TAG, "onCloseClicked ");
                    // A user close marks the run cancelled and always goes home, because it passes
                    // true whatever mShowResult holds.
                    setCancelled();
                    onCloseOverlay(true);
                }
            });

            if (mDimScreen)
                mOverlayWaitScreen.dim();
            else
                mOverlayWaitScreen.undim();

            mOverlayWaitScreen.show();
            ret = true;
        } catch (Exception e) {
            LogHelper.logx(e);
            ret = false;
        }
        return ret;
    }

    /**
     * Runs on mHandler's thread. For example, ActionManager calls execute(true), so mDimScreen is
     * false and mShowResult is true; onTasksCompleted then passes false and the result screen
     * opens, while the close button passes true and goes home. The overlay is hidden and the run
     * completed 700 ms later, and any exception completes it at once.
     */
    void onCloseOverlay(final boolean home){
        LogHelper.log(TAG, "onCloseOverlay ");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean running = isRunning();
                try {
                    if (running) {
                        stopTasks();
                        LogHelper.log(TAG, "home  " + home);

                        if (home || !mShowResult) {
                            AppAccessibilityService11.performHomeAction();

                        } else if (mShowResult) {
                            mActionManager.showResult();
                        }

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isRunning() && mOverlayWaitScreen.isShown())
                                    mOverlayWaitScreen.hide();
                                onActionCompleted();
                            }
                        }, 700);
                    }
                } catch (Exception e) {
                    LogHelper.logx(e);
                    onActionCompleted();
                }

            }
        });
    }


    /**
     * Only detaches the overlay listeners, so later overlay events such as hiding no longer drive
     * this run.
     */
    void stopTasks(){
        LogHelper.log(TAG, "stopTasks ");

        mOverlayWaitScreen.removeAllListeners();

    }


    /**
     * For example, apps [a, b] become tasks a, b and the settings package last, three in all. The
     * chain continues past failed tasks and skips this app's own package.
     */
    void startTasks(){

        AppAccessibilityService11.enableUiTasking(mUiTaskManager);


        List<UiTask> tasks = new ArrayList<UiTask>();

        for(String app : mApps)
        {
            LogHelper.log(TAG, "mApps app " + app);
            tasks.add(new ForceStopTask(app));

        }



        tasks.add(new ForceStopTask(SETTINGS_PACKAGE));

        mUiTaskManager.setContinueTaskChainOnError(true);
        mUiTaskManager.addIgnoredApp(mContext.getPackageName());

        mUiTaskManager.execute(
                tasks,
                AppAccessibilityService11.i(),
                new UiTaskManager.TaskListener() {
                    @Override
                    public void onTaskCompleted(String task, float progress, boolean success) {

                        // A successful task returns the overlay to its normal layout, undoing an
                        // earlier error mode.
                        if (success) {
                            mOverlayWaitScreen.enableDefaultModeOnUi();
                        }

                        // The settings task is neither recorded as closed nor named on the
                        // overlay; every other finished task is recorded whether or not it
                        // succeeded.
                        if (SETTINGS_PACKAGE.equalsIgnoreCase(task)) {
                            task = null;
                        } else {
                            mClosedApps.add(task);
                        }

                        mOverlayWaitScreen.updateProgress(progress, task);
                    }

                    @Override
                    public void onTasksCompleted(boolean success, List<UiTask> failedTasks) {

                        // Recorded apps that SystemUtil still reports as running go into
                        // mPersistentApps.
                        for (String app : mClosedApps) {
                            if(!SystemUtil.isAppStopped(app))
                                mPersistentApps.add(app);
                        }

                        onCloseOverlay(mDimScreen);

                    }

                    @Override
                    public void onAppLockDetected(String app) {
                        LogHelper.log(TAG, "onAppLockDetected " + app);
                        // Error mode makes onStopped launch this app when the run ends.
                        mOverlayWaitScreen.enableErrorModeOnUi(app);
                    }
                });

    }


}
