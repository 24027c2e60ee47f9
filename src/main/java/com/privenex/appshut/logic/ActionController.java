package com.privenex.appshut.logic;

import android.content.Context;
import android.os.HandlerThread;

import com.privenex.appshut.App;
import com.privenex.appshut.logic.actions.ActionManager;
import com.privenex.appshut.logic.actions.CloseAppsAction;
import com.privenex.taflib.helpers.LogHelper;

import java.util.List;

public class ActionController {
    public static String TAG = ActionController.class.getSimpleName();    
    private Context mContext;

    ActionManager mActionManager;
    private boolean mRunning=false;

    private HandlerThread mThread;


    public ActionController(){
        LogHelper.log(TAG,"onCreate");
        mContext  = App.getContext();

        mActionManager=new ActionManager();
    }


    synchronized public boolean isRunning(){
       return mRunning;
    }

    synchronized public void stop(){
        LogHelper.log(TAG,"cancel");

        mRunning = false;

        mActionManager.release();
    }

    /**
     * Does nothing unless idle and the server start conditions hold. Returns false only when
     * creating the close action throws, and then leaves the controller idle. A background thread
     * waits for the action, then clears the running flag, releases the manager and stops server
     * actions.
     */
    synchronized public boolean start(final List<String> packages){
        boolean ret = true;

        LogHelper.log(TAG,"start " + mRunning);
        if (!mRunning && ServerManager.hasStartConditions()) {
            mRunning = true;

            final CloseAppsAction finalAction;

            try {
                finalAction = mActionManager.closeApps(packages);
            } catch (Exception e) {
                LogHelper.logx(e);
                mRunning = false;
                return false;
            }


            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Skip waiting if stop() already cleared the flag or no action was produced.
                    if(mRunning && finalAction != null){
                        finalAction.waitForCompletion();
                    }

                    mRunning = false;

                    mActionManager.release();
                    System.gc();
                    ServerManager.stopActions();
                }
            }).start();


        }

        return ret;
    }

}
