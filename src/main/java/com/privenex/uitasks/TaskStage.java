package com.privenex.uitasks;

import android.content.Context;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;

import java.util.ArrayList;
import java.util.List;

public class TaskStage {
    public static String TAG = TaskStage.class.getSimpleName();
    public static int STAGE_DELAY_BEFORE_ACTIONS = 100;
    public static int RESHOW_STAGE_MAX_COUNT = 5;


    Bundle mExtras;
    protected UiTask mTask;
    protected List<TaskAction> mActions;
    protected Context mContext;
    protected boolean mCompleted;
    boolean mRunning;
    protected long mDelayBeforeActions;
    protected int mReshowCount;
    String mPackageName;
    String mWindowClass;
    public TaskStage(UiTask task) {
        mExtras  = new Bundle();
        mActions = new ArrayList<>();
        mRunning = false;
        mCompleted = false;
        mContext = UiTaskLib.getContext();
        this.mTask = task;
        mDelayBeforeActions = STAGE_DELAY_BEFORE_ACTIONS;
        mReshowCount = 0;

        mWindowClass = "";
        mPackageName = "";

    }
    public Bundle getExtras(){
        return mExtras;
    }
    public void initialize() {
        for (TaskAction action : mActions) {
            action.initialize();
        }
    }
    public void release() {
        if(mRunning)
            stop();

        for (TaskAction action : mActions) {
            action.release();
        }
        mTask = null;

    }
    public UiTaskManager getManager(){
        return mTask.getManager();
    }

    public UiTask getTask(){
        return mTask;
    }
    public String getWindowClass(){
        return mWindowClass;
    }
    public String getPackageName(){
        return mPackageName;
    }
    public boolean start() {
        mRunning =true;
        // Each start of the stage counts its reshows from zero.
        mReshowCount = 0;
        boolean result = true;
        try {
            showUi();
        }catch (Exception e){
            LogHelper.logx(e);
            result = false;
        }
        return result;

    }
    public TResult execute(String packageName, String windowClass,  AccessibilityNodeInfo root ) {
        TResult status;
        try {
            if(Gtaf.isDebug()) {
                LogHelper.log(TAG, "execute ");
            }

            status = executeActions(packageName, windowClass, root);


            if(
                    !status.getSuccess()
                    && packageName != null
                    && !packageName.equalsIgnoreCase(UiTaskUtil.PACKAGE_SETTINGS)
                    && canReshowUi()
                    && PackageHelper.isUserActivity(mContext, packageName, windowClass)
                    && !getManager().getLaunchers().contains(packageName)
                ) {
                mReshowCount ++;

                if (Gtaf.isDebug()) {
                    LogHelper.log(TAG, "mReshowCount " + mReshowCount);
                }
                if (mReshowCount <= RESHOW_STAGE_MAX_COUNT) {
                    getManager().post(new Runnable() {
                        @Override
                        public void run() {
                            if (isRunning()) {
                                reshowUi();
                            }
                        }
                    });
                }else{
                    getManager().notifyAppLockDetected(packageName);
                }
            }

        }catch (Exception e){
            LogHelper.logx(e);
            status = new TResult(false);
        }
        return status;
    }
    public void stop() {
        mRunning = false;
    }
    public boolean isRunning() {
        return mRunning;

    }
    public boolean isCompleted() {
        return mCompleted;
    }

    public void addAction(TaskAction action){
        mActions.add(action);
    }
    public void addAction(int index, TaskAction action){
        mActions.add(index, action);
    }
    public void removeAction(TaskAction action){
        mActions.remove(action);
    }


    public List<TaskAction> getActions(){
        return mActions;
    }

    public TaskStage getPreviousStage(){
        return getTask().getPreviousStage();
    }

    protected TResult executeActions(String packageName, String windowClass,  AccessibilityNodeInfo root ) {
        TResult status;
        if(Gtaf.isDebug()) {
            LogHelper.log(TAG, "executeActions ");
        }
        mWindowClass = windowClass;
        mPackageName = packageName;

        for (TaskAction action : mActions) {
            status = action.execute(root);
            if(status.getSkipActions()){
                return new TResult(true);
            }

            if(status.getKeepStage()
                    || status.getSkipTask()
                    || status.getSkipStage()
                    || !status.getSuccess()
                    )
                return status;
        }
        return new TResult(true);
    }


    public void showUi(){

    }
    public void reshowUi(){

    }

    public boolean canReshowUi(){
        return true;
    }

}
