/*
 * Loads the saved exception-app list off the main thread, removes entries whose package is no
 * longer installed, and hands the remaining package names to the listener on the main thread.
 * Callers create the task, call setListener before execute, and get the list in onPostExecute. A
 * listener set after the task has finished receives nothing.
 */
package com.privenex.appshut.logic;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.privenex.appshut.App;
import com.privenex.appshut.db.AppEntity;
import com.privenex.appshut.db.ExceptionAppDB;
import com.privenex.taflib.helpers.PackageHelper;

import java.util.ArrayList;
import java.util.List;

public class ReadExceptionAppsTask extends AsyncTask<Void, Void, List<String>>
{
    public static String TAG = ReadExceptionAppsTask.class.getSimpleName();
    public interface Listener
    {
        void onReadExceptionAppsCompleted(List<String> apps);
    }


    
    Listener mListener;
    Handler mHandler;


    public ReadExceptionAppsTask(Handler handler)
    {
        super();
        mHandler = handler;
    }

    public void setListener(Listener listener)
    {
        mListener = listener;
    }


    @Override
    protected List<String> doInBackground(Void ... params)
    {
        if(mHandler == null)
            mHandler = new Handler(Looper.getMainLooper());


        List<String> pkgs = new ArrayList<String>();

        // The loop deletes uninstalled packages from the database as it reads them, so reading the
        // list also shrinks the saved list.
        List<AppEntity> exceptionApps = ExceptionAppDB.getAll();
        for(AppEntity entity : exceptionApps)
        {
            boolean installed = PackageHelper.isPackageInstalled(App.getContext(), entity.getPackage());
            if(!installed)
            {
                ExceptionAppDB.delete(entity.getPackage());
                continue;
            }

            pkgs.add(entity.getPackage());
        }

        return pkgs;
    }

    @Override
    protected void onPostExecute(final List<String> apps)
    {
        // With no listener set, the result is dropped.
        if(mListener != null)
        mListener.onReadExceptionAppsCompleted(apps);
    }
}
