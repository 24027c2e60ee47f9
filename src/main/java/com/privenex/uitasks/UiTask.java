package com.privenex.uitasks;

import android.content.Context;
import android.os.Handler;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class UiTask {
    public static String TAG = UiTask.class.getSimpleName();
    public static int TASK_TIMEOUT_MILLIS = 10000;

    List<TaskStage> mStages;
    boolean mRunning;
    protected TaskStage mActiveStage;
    protected int mStagePointer;
    protected boolean mCompleted ;
    Context mContext;
    protected Listener mListener;
    protected Handler mTimeoutHandler;
    protected long mStartTime ;
    protected int mTimeout ;
    protected UiTaskManager mManager;
    protected boolean mAcceptNullableRoot ;
    protected AccessibilityEvent mEvent;

    public UiTask(){
        mStages = new ArrayList<>();
        mRunning = false;
        mStagePointer = 0;
        mCompleted = false;
        mTimeout = TASK_TIMEOUT_MILLIS;
        mAcceptNullableRoot = false;
    }

    public void setTimeout(int timeout){
        this.mTimeout = timeout;
    }

    public void setAcceptNullableRoot(boolean accept){
        mAcceptNullableRoot = accept;
    }

    public UiTaskManager getManager(){
        return mManager;
    }

    public TaskStage getPreviousStage(){
        return mStagePointer>0? mStages.get(mStagePointer - 1):null;
    }

    public synchronized void start(UiTaskManager manager) {
            if (mRunning)
                return;

            mRunning = true;
            mCompleted = false;
            if (Gtaf.isDebug()) {
                LogHelper.log(TAG, "start " + getId());
            }
            mManager = manager;
            for (TaskStage stage : mStages) {
                stage.initialize();
            }
            mListener  = mManager;
            mContext = mManager.getContext();
            mStagePointer = 0;
            mActiveStage = mStages.get(mStagePointer);

            boolean startResult = mActiveStage.start();
            mStartTime = System.currentTimeMillis();

            if (!startResult) {
                if (Gtaf.isDebug()) {
                    LogHelper.log(TAG, "startResult " + startResult);
                }
                finish(false);
            } else {
                mTimeoutHandler = new Handler();
                mTimeoutHandler.postDelayed(new Runnable() {
                    @Override public void run() {
                        if (Gtaf.isDebug()) {
                            LogHelper.log(TAG, "Task timeouted - " + getId());
                        }

                        if (UiTask.this.isRunning()) {
                            finish(false);
                        }
                    }
                }, mTimeout);
            }


    }

    public synchronized void stop() {
        if (Gtaf.isDebug()) {
            LogHelper.log(TAG, "stop ");
        }

        if (mRunning) {

            mActiveStage.stop();
            long duration =  System.currentTimeMillis() - mStartTime;
            if (Gtaf.isDebug()) {
                LogHelper.log(TAG, "task duration " + duration
                        + " (" + getId() + ")");
            }
            if (mTimeoutHandler != null)
                mTimeoutHandler.removeCallbacksAndMessages(null);
            mRunning = false;
        }
    }

    public synchronized void release() {
        if (mRunning)
            stop();

        for (TaskStage stage : mStages) {
            stage.release();
        }


        mListener = null;
        if (mTimeoutHandler != null) {
            mTimeoutHandler.removeCallbacksAndMessages(null);
            mTimeoutHandler = null;
        }
        mManager = null;

    }

    public synchronized boolean isRunning() {
        return mRunning && !mCompleted;
    }

    public synchronized boolean onWindowEvent(String pkg, String win, AccessibilityNodeInfo root) {
        if (Gtaf.isDebug()) {
            LogHelper.log(TAG, "onWindowEvent " + win);
        }

        try {
            if (!isRunning() || !mActiveStage.isRunning())
                return false;

            if (root == null && !mAcceptNullableRoot) {
                if (Gtaf.isDebug()) {
                    LogHelper.log(TAG, "onWindowEvent root is null");
                }
                return true;
            }

            processWindowEvent(pkg, win, root);
        } catch (Exception e) {
            LogHelper.logx(e);
            return false;
        }

        return true;
    }

    protected synchronized void processWindowEvent(String packageName, String windowClass, AccessibilityNodeInfo root) {
        if (Gtaf.isDebug()) {
            LogHelper.log(TAG, "processWindowEvent ");
        }


        try {
            TResult result = mActiveStage.execute( packageName, windowClass, root);

            if (!result.getKeepStage()) {
                onStageCompleted(result);
            }

        } catch (Exception e) {
            LogHelper.logx(e);
            onStageCompleted(new TResult(false));
        }

    }

    public void addStage(TaskStage stage){
        mStages.add(stage);
    }
    public void addStage(int index, TaskStage window){
        mStages.add(index, window);
    }
    public void removeStage(TaskStage window){
        mStages.remove(window);
    }

    public List<TaskStage> getWindows(){
        return mStages;
    }


    public String getId(){
        return ""+hashCode();
    }

    public synchronized void onStageCompleted(TResult result) {
        if (Gtaf.isDebug()) {
            LogHelper.log(TAG, "onStageCompleted " + result.getStatus());
        }

        if (result.getPrevStage() && hasPrevStage()) {
            moveToPrevStage();
        } else if (result.getSkipTask()) {
            skipTask();

        } else if ((result.getSuccess()
                || result.getSkipStage())
                && hasNextStage()) {
            moveToNextStage();
        } else {
            finish(result.getSuccess());
        }
    }

    protected void onCompleted(boolean result){
        notifyTaskCompleted(result);
    }

    protected void skipTask() {
        if (Gtaf.isDebug()) {
            LogHelper.log(TAG, "skipTask");
        }
        finish(true);

    }

    protected synchronized void finish(final boolean result) {
        if (Gtaf.isDebug()) {
            LogHelper.log(TAG, "finish");
        }
        mCompleted = true;
        stop();

        onCompleted(result);
    }



    protected void notifyTaskCompleted(final boolean result){
        getManager().post(new Runnable() {
            @Override
            public void run() {
                if(mListener != null)
                    mListener.onTaskCompleted(UiTask.this,  result);
            }
        });
    }


    protected synchronized boolean hasNextStage() {
        return mStagePointer < mStages.size() - 1;
    }

    protected synchronized boolean hasPrevStage() {
        return mStagePointer > 0;
    }

    protected synchronized void moveToNextStage() {
        if (Gtaf.isDebug()) {
            LogHelper.log(TAG, "moveToNextStage ");
        }
        mActiveStage.stop();
        if (mStagePointer < mStages.size() - 1) {
            mStagePointer++;
            mActiveStage = mStages.get(mStagePointer);
            mActiveStage.start();
        }
    }

    public synchronized void moveToPrevStage() {
        if (Gtaf.isDebug()) {
            LogHelper.log(TAG, "moveToPrevStage ");
        }
        mActiveStage.stop();
        if (mStagePointer > 0) {
            mStagePointer--;
            mActiveStage = mStages.get(mStagePointer);
            mActiveStage.start();
        }
    }

    public synchronized void repeatStage() {
        if (Gtaf.isDebug()) {
            LogHelper.log(TAG, "repeatStage ");
        }

        mActiveStage.stop();

        mActiveStage.start();
    }


    public interface Listener{
        public void onTaskCompleted( UiTask task, boolean result);

    }

}
