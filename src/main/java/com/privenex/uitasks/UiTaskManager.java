/*
 * Runs a single UiTask or a chain of UiTasks one at a time and feeds accessibility window events
 * to whichever task is active. All task work runs on a private HandlerThread. execute() posts the
 * setup there, onAccessibilityEvent() posts each event's source node there, and each task calls
 * back onTaskCompleted() to move mTaskPointer through mTasks. mFailedTasks starts as a copy of
 * every task in the run, and each task that reports success is removed from it, so whatever is
 * left at the end is reported as failed. The constructor starts the thread, and release() ends any
 * run and shuts the thread down.
 */
package com.privenex.uitasks;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;

import java.util.ArrayList;
import java.util.List;

public  class UiTaskManager implements UiTask.Listener {
    public static String TAG = UiTaskManager.class.getSimpleName();

    /**
     * Task that receives window events in processEventTask and whose completion is reported next;
     * null whenever no run is active.
     */
    UiTask mActiveTask;
    Context mContext = UiTaskLib.getContext();
    boolean mRunning = false;
    private AccessibilityService mAccessibilityService;
    private List<UiTask> mTasks = new ArrayList<>();
    private List<UiTask> mFailedTasks = new ArrayList<>();

    /**
     * Index into mTasks of the active task; reset to 0 by execute and advanced only by
     * startNextTask.
     */
    private int mTaskPointer;
    private TaskListener  mTaskListener;

    private Handler mAsyncHandler;
    private HandlerThread mThread;
    private boolean mInitialized;

    /**
     * Launcher package list, read once from PackageHelper when the manager is constructed.
     */
    private List<String> mLaunchers = PackageHelper.getLauncherApps(mContext);
    private List<String> mIgnoredApps;
    /**
     * When false, the first failed task ends the chain; when true, the next task still starts
     * after a failure.
     */
    private boolean mContinueTaskChainOnError = false;

    public UiTaskManager() {
        mContinueTaskChainOnError=false;
        mIgnoredApps = new ArrayList<String>();
        startBackgroundThread();

        mInitialized = true;
    }

    public List<String> getLaunchers(){
        return mLaunchers;
    }

    public void addIgnoredApp(String packageName){
        mIgnoredApps.add(packageName);
    }
    public void removeIgnoredApp(String packageName){
        mIgnoredApps.remove(packageName);
    }

    public void setContinueTaskChainOnError(boolean b){
        mContinueTaskChainOnError = b;
    }
    public Context getContext(){
        return mContext;
    }

    public void release() {
        if (isRunning()) stop();
        mInitialized = false;
        stopBackgroundThread();
    }

    public synchronized boolean isRunning(){
        return mRunning;
    }

    public AccessibilityService getAccessibilityService(){
        return mAccessibilityService;
    }


    /**
     * Runs on the caller's thread and does only filtering there; the class name and package are
     * copied into final strings before posting, so the posted runnable never reads the event
     * itself.
     */
    public void onAccessibilityEvent(final AccessibilityEvent event) {

        if (Gtaf.isDebug()) LogHelper.log(TAG, "onAccessibilityEvent "+isRunning());
        if(!mRunning ||  event == null)
            return;


        // The source node may be null; from here the node belongs to processEventTask, which
        // recycles it, except on the ignored-app path below, which recycles it itself.
        final AccessibilityNodeInfo root = event.getSource();
        String tmpClass = "";
        if (event.getClassName() != null) {
            tmpClass = event.getClassName().toString();
        }
        String appPackage="";
        if (event.getPackageName() != null) {
            appPackage = event.getPackageName().toString();
        }
        final String windowClass = tmpClass;
        final String finalPackageName = appPackage;
        if(Gtaf.isDebug()) LogHelper.log(TAG, "getPackageName " + finalPackageName);
        if(Gtaf.isDebug()) LogHelper.log(TAG, "windowClass " + windowClass);
        if(mIgnoredApps.contains(event.getPackageName())){
            if(Gtaf.isDebug()) {
                LogHelper.log(TAG, "Ignored app " + finalPackageName);
            }
            if(root!=null) root.recycle();
            return;
        }

        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                processEventTask(finalPackageName, windowClass, root);
            }
        });
    }

    /**
     * While a run is active the request is dropped with only a debug log, both here and in the
     * list variant.
     */
    public void execute(final UiTask task, final AccessibilityService service, final TaskListener _taskListener){
        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRunning){
                    if(Gtaf.isDebug()) LogHelper.log(TAG, "Already running!");
                    return;
                }
                mRunning = true;
                mTaskListener = _taskListener;
                mTaskPointer = 0;
                mAccessibilityService = service;
                // mTasks stays empty for a single task, so onTaskCompleted takes its else branch
                // and ends the run after this task. Progress for it is reported as 1. As in a
                // chain, the task counts as failed until it succeeds.
                mTasks.clear();
                mFailedTasks.clear();
                mFailedTasks.add(task);
                mActiveTask = task;
                mActiveTask.start(UiTaskManager.this);
            }
        });
    }

    public void execute(final List<UiTask> tasks, final AccessibilityService service, final TaskListener _taskListener){
        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRunning){
                    if(Gtaf.isDebug()) LogHelper.log(TAG, "Already running!");
                    return;
                }
                // An empty list starts nothing, and no listener callback is made.
                if (tasks.size()==0) {
                    if(Gtaf.isDebug()) LogHelper.log(TAG, "Empty tasks list");
                    return;
                }
                mRunning = true;
                mTaskListener = _taskListener;
                mTaskPointer = 0;
                mAccessibilityService = service;
                mTasks.clear();
                mTasks.addAll(tasks);
                mFailedTasks.clear();
                // Example: with chain A, B, C, if A succeeds and B fails with continue-on-error
                // off, the run ends with failures [B, C], because C never ran and was never
                // removed.
                mFailedTasks.addAll(tasks);

                mActiveTask = mTasks.get(0);
                mActiveTask.start(UiTaskManager.this);
            }
        });
    }

    /**
     * Only tasks held in mTasks get release(); the listener and service are cleared so that later
     * notify calls reach no one.
     */
    public void stop(){
        if(Gtaf.isDebug()) LogHelper.log(TAG, "stop");
        if(!mRunning) return;
        mRunning = false;
        mActiveTask = null;

        for(UiTask task : mTasks){
            task.release();
        }

        mTasks.clear();
        mAccessibilityService = null;
        mTaskListener = null;
    }

    @Override
    public void onTaskCompleted(UiTask task, boolean success) {
        if(Gtaf.isDebug()) LogHelper.log(TAG, "onTaskCompleted");
        if(success) mFailedTasks.remove(task);
        notifyTaskCompleted(mActiveTask, success);

        if(mTasks.size()>0){
            // Equivalent to hasNextTask() && (success || mContinueTaskChainOnError). Example: with
            // 3 tasks and the pointer at 2 there is no next task, so the run ends even on success.
            if (hasNextTask() && (success || (!success && mContinueTaskChainOnError))) {
                startNextTask();
            } else {
                onTasksCompleted();
            }
        }
        else {
            notifyTasksCompleted();
            stop();
        }
    }

    /**
     * Runs on the worker thread. Exceptions thrown by the task are logged so the handler thread
     * keeps processing, and the node is recycled in finally once the task returns, so a task must
     * not keep the node.
     */
    private void processEventTask(String appPackage, String windowClass, AccessibilityNodeInfo event) {
        try {
            if(Gtaf.isDebug()) LogHelper.log(TAG, "processEventTask  ");
            if (mRunning) {
                mActiveTask.onWindowEvent(appPackage, windowClass, event);
            } else {
                if(Gtaf.isDebug()) LogHelper.log(TAG, "Event is ignored ");
                if(Gtaf.isDebug()) LogHelper.log(TAG, "mRunning  " + mRunning);
            }
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if(event!=null) event.recycle();
        }
    }


    protected void performHomeAction(){
        mAccessibilityService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
    }
    protected void performBackAction(){
        mAccessibilityService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
    }

    protected boolean hasNextTask(){
        // With an empty mTasks the bound is -1, so this is false for single-task runs.
        return (mTaskPointer  < mTasks.size()-1);
    }

    protected void startNextTask(){
        if(mTaskPointer  < mTasks.size()-1) {
            mTaskPointer++;
            mActiveTask = mTasks.get(mTaskPointer);
            mActiveTask.start(UiTaskManager.this);
        }else {
            onTasksCompleted();
        }
    }


    private void onError(){
        // Reports the active task as failed through the same path a task uses itself.
        onTaskCompleted(mActiveTask, false);
    }

    private void onTasksCompleted() {
        if(Gtaf.isDebug()) LogHelper.log(TAG, "onTasksCompleted ");
        notifyTasksCompleted();
        stop();
    }


    protected void notifyTaskCompleted(UiTask task, boolean success){
        if(Gtaf.isDebug()) LogHelper.log(TAG, "notifyTaskCompleted ");
        // Example: the second of four tasks gives (1+1)/4 = 0.5; a task missing from the list
        // gives indexOf -1, so 0.
        float progress = mTasks.isEmpty()?1:  ((float)(mTasks.indexOf(task)+1))/mTasks.size();
        if(mTaskListener!=null && task!=null ) mTaskListener.onTaskCompleted(task.getId(), progress, success);
    }

    protected void notifyTasksCompleted(){
        boolean successed = true;
        if(!mFailedTasks.isEmpty()) successed = false;

        // The listener gets a copy, so the next execute clearing mFailedTasks does not change the
        // list it holds.
        if(mTaskListener!=null ) mTaskListener.onTasksCompleted(successed, new ArrayList<>(mFailedTasks));
    }

    protected void notifyAppLockDetected(String packageName){
        if(mTaskListener!=null ) mTaskListener.onAppLockDetected(packageName);
    }

    protected void post(Runnable task){
        // Work posted after the run has stopped is dropped.
        if(!mRunning) return;
        mAsyncHandler.post(task);
    }

    private void startBackgroundThread() {
        try {
            // If thread creation fails, the error is only logged and mAsyncHandler stays null.
            mThread = new HandlerThread("");
            mThread.start();
            mAsyncHandler = new Handler(mThread.getLooper());
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    private void stopBackgroundThread() {
         try {
             if (mThread != null) {
                 // quitSafely (API 18+) lets messages that are already due run before the looper
                 // exits, whereas quit discards all pending messages.
                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) mThread.quitSafely();
                 else mThread.quit();
                 mThread = null;
             }

             if (mAsyncHandler != null) mAsyncHandler = null;

         } catch (Exception e) {
             LogHelper.logx(e);
         }
    }

    public interface TaskListener {
        void onTaskCompleted(String taskId, float progress, boolean success);
        void onTasksCompleted(boolean successed, List<UiTask> failedTasks);
        void onAppLockDetected(String packageName);
    }

}
