/*
 * Background task that collects the running apps, sorts them with Util.sortAppsAlpha, drops those
 * in the exception database and wraps each remaining package in an AppInfo. The list is handed to
 * the listener in onPostExecute, which AsyncTask runs on the main thread; without a listener the
 * result is discarded.
 */
package com.privenex.appshut.logic;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.privenex.appshut.App;
import com.privenex.appshut.db.AppEntity;
import com.privenex.appshut.db.ExceptionAppDB;
import com.privenex.appshut.model.AppInfo;
import com.privenex.appshut.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class ReadAppsTask extends AsyncTask<Void, Void, List<AppInfo>> {

    public static String TAG = ReadAppsTask.class.getSimpleName();
    /**
     * Working lists filled by doInBackground; they are fields, so each task instance holds one
     * result.
     */
    List<String> apps;


    int mParamCount=0;
    Handler mHandler;
    List<AppInfo> entries;

    Listener mListener;

    public interface Listener{
        void onReadAppsCompleted(List<AppInfo> entries);
    }
    public ReadAppsTask(Handler handler){
        mHandler = handler;

        apps = new ArrayList<String>();
        entries = new ArrayList<AppInfo>();

    }

    public void setListener(Listener listener){
        mListener =listener;
    }

    @Override
    protected List<AppInfo> doInBackground(Void ...params) {

        if(mHandler == null){
            mHandler = new Handler(Looper.getMainLooper());
        }

        List<String> exceptions = new ArrayList<String>();

        List<AppEntity> list  =ExceptionAppDB.getAll();
        for(AppEntity e : list){
            exceptions.add(e.getPackage());
        }

        // ignore apps in exception list
        List<String> runningApps =SystemUtil.getRunningApps(App.getContext());
        apps.addAll(Util.sortAppsAlpha(runningApps));
        for(String pkg : exceptions){
            // remove(Object) drops only the first match, so a package listed twice in the running
            // list would keep one copy.
            apps.remove(pkg);
        }

        for (String app :apps) {
            entries.add(new AppInfo(app));
        }

        return entries;
    }

    @Override
    protected void onPostExecute(List<AppInfo> result) {
        // The listener must be set before the task finishes, since a null listener here means the
        // result is dropped.
        if(result != null && mListener != null){
            mListener.onReadAppsCompleted(result);
        }
    }



}
