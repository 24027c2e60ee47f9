/*
 * Foreground service that takes action intents and queues each one on a private background
 * HandlerThread. There it starts, stops or tears down the app-closing run that ActionController
 * handles. onCreate goes foreground, and init then creates the worker thread and the controller.
 * onStartCommand posts one ProcessActionTask per intent, and processAction dispatches by action
 * string to three synchronized handlers. A start request is refused when the start conditions, an
 * active call, the accessibility check or the apps extra fail. Stop and unload both end in
 * stopSelf, and onDestroy quits the worker thread.
 */
package com.privenex.appshut.logic;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;

import com.privenex.appshut.App;
import com.privenex.appshut.MainActivity;
import com.privenex.appshut.utils.UiUtil;
import com.privenex.appshut.utils.Util;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PhoneHelper;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class Server extends Service implements
        BasePrefsHelperMultiProcess.PrefsListener
{
    static public String TAG = Server.class.getSimpleName();
    static public long UPDATE_NOTIFICATION_DELAY = 20 * 1000;

    static public String EXTRA_ARGS = "extraArgs";

    static public String KEY_RECEIVER = "dataReceiver";
    static public String KEY_RESULT = "dataResult";
    static public String KEY_STATE = "dataState";
    static public String KEY_ERROR = "keyError";

    /**
     * These argument and action strings are prefixed with the app's package name, which is read
     * through App.getContext() when the class loads.
     */
    static public String ARG_FROM_WIDGET = App.getContext().getPackageName() + ".arg.fromWidget";
    static public String ARG_FROM_NOTIFICATION = App.getContext().getPackageName() + ".arg.fromNotification";
    static public String ARG_APPS = App.getContext().getPackageName() + ".arg.apps";

    static public String ACTION_CLOSE_APPS = App.getContext().getPackageName() + ".action.startActions";
    static public String ACTION_STOP_ACTIONS = App.getContext().getPackageName() + ".action.stopActions";
    static public String ACTION_IS_RUNNING = App.getContext().getPackageName() + ".action.isRunning";
    static public String ACTION_UNLOAD = App.getContext().getPackageName() + ".action.unload";


    /**
     * Runnable posted to the worker handler. It holds the service only weakly, so a queued task
     * that runs after the service has been collected does nothing and does not keep the service
     * alive.
     */
    protected static class ProcessActionTask implements Runnable
    {
        WeakReference<Server> outerPtr;
        Intent intent;
        ResultReceiver receiver;

        public ProcessActionTask(Server server, Intent intent, ResultReceiver receiver)
        {
            super();
            outerPtr = new WeakReference<Server>(server);
            this.intent = intent;
            this.receiver = receiver;
        }

        @Override
        public void run()
        {
            Server server = outerPtr.get();
            if(server != null)
            {
                server.processAction(intent, receiver);
            }
        }
    }


    Context mContext;
    ActionController mActionController;

    protected volatile Handler mAsyncHandler;
    protected volatile HandlerThread mThread;





    @Override
    public void onCreate()
    {
        LogHelper.log(TAG,"onCreate");


        mContext = getApplicationContext();

        // go foreground right away with a placeholder notification
        startForeground(NotificationUtil.NOTIFICATION_ID, NotificationUtil.buildEmptyNotification());

        super.onCreate();
        // init must run before the post below because it creates mAsyncHandler.
        init();

        mAsyncHandler.post(new Runnable()
        {
            @Override
            public void run()
            {

                // The locale is applied on the worker thread before the real notification is
                // built, so the notification text uses the configured language.
                Util.setLocale(mContext, App.settings().getLanguage());

                // update the notification to the real one
                NotificationUtil.updateNotification(NotificationUtil.NOTIFICATION_ID, NotificationUtil.buildNotification());

            }
        });
    }



    private void init()
    {
        startThreads();
        mActionController = new ActionController();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // receiver stays null when the system restarts the service with a null intent.
        ResultReceiver receiver = null;

        // Uses the same id as onCreate, so this replaces the shown notification rather than
        // adding a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            startForeground(NotificationUtil.NOTIFICATION_ID, NotificationUtil.buildNotification());

        String action ;

        // With START_STICKY the system may restart the service with a null intent. That case is
        // turned into an unload, so the restarted service stops itself.
        if (intent == null)
        {
            LogHelper.log(TAG,"onStartCommand   intent is null");
            action = ACTION_UNLOAD;
            intent = new Intent(action);
        }
        else
        {
            LogHelper.log(TAG,"onStartCommand   action : " + intent.getAction());
            action = intent.getAction();
            receiver = intent.getParcelableExtra(KEY_RECEIVER);
        }

        if(action != null)
        {

            try
            {
                if(action != null)
                {
                    // The work goes to the single worker thread, so onStartCommand returns at once
                    // and actions run one after another in the order they arrived.
                    mAsyncHandler.post(new ProcessActionTask(this, intent, receiver));
                }
                else
                {
                    throw new Exception("Action is null");
                }
            }
            catch(Exception ex)
            {
                LogHelper.logx(ex);
            }
        }

        return START_STICKY;
    }



    @Override
    public void onDestroy()
    {
        LogHelper.log(TAG,"onDestroy");
        super.onDestroy();

        stopThreads();
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }


    /**
     * Checks run in this order: start conditions, an already active run, an active call, the
     * accessibility service check, and the ARG_APPS extra. If start conditions fail and the
     * request came from the notification or widget, MainActivity opens its permission check, and
     * the service then unloads. Returns false when a check stops the start. Returns true when a
     * run is already active or once the app list has been given to the controller.
     */
    public synchronized boolean startUninstallAction(Intent intent, ResultReceiver receiver)
    {
        LogHelper.log(TAG,"startUninstallAction");
        boolean result = false;

        try
        {
            boolean fromNotification = intent.hasExtra(ARG_FROM_NOTIFICATION);
            boolean fromWidget = intent.hasExtra(ARG_FROM_WIDGET);

            if(fromNotification)
                UiUtil.closeNotificationBar(mContext);

            if(!ServerManager.hasStartConditions())
            {
                if(fromNotification||fromWidget)
                {

                    Intent checkIntent = new Intent(mContext, MainActivity.class);
                    checkIntent.setAction(MainActivity.ACTION_CHECK_PERMISSIONS);
                    checkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                    mContext.startActivity(checkIntent);
                }

                unloadAction(null, null);
                return false;
            }


            // A second start while a run is active reports success and leaves the current run
            // untouched.
            if(mActionController.isRunning())
            {
                return true;
            }

            if(PhoneHelper.isCallActive(mContext))
            {
                LogHelper.log(TAG,"Call active ! ");
                return false;
            }


           if(!AppAccessibilityService11.isValid())
            {

                Intent checkIntent = new Intent(mContext, MainActivity.class);
                checkIntent.setAction(MainActivity.ACTION_ACCESSIBILITY_ERROR);
                checkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                mContext.startActivity(checkIntent);

               return false;
            }

            if(!intent.hasExtra(ARG_APPS))
            {
                LogHelper.log(TAG,"Apps argument is absent! ");
                return false;
            }

            String[] pkgList = intent.getStringArrayExtra(ARG_APPS);
            // If getStringArrayExtra returns null, Arrays.asList throws here; the catch logs it
            // and result stays false.
            List<String> appsList =  Arrays.asList(pkgList);
            result = mActionController.start(appsList);

            // If the controller refuses the list, stopUninstallAction stops it and unloads the
            // service. result is then set to true either way, so callers get true whenever this
            // point is reached.
            if(!result)
                stopUninstallAction(null, null);

            result = true;


        }
        catch(Exception ex)
        {
            LogHelper.logx(ex);
        }


        return result;
    }


    /**
     * Stops the controller without checking its state, then calls unloadAction, which stops it
     * again only if it is still running and then calls stopSelf. Returns false only if a step
     * throws.
     */
    public synchronized boolean stopUninstallAction(Intent intent, ResultReceiver receiver)
    {
        LogHelper.log(TAG,"stopUninstallAction");

        boolean result = false;
        try
        {

            mActionController.stop();
            unloadAction(null, null);

            result = true;
        }
        catch(Exception ex)
        {
            LogHelper.logx(ex);
        }


        return result;
    }


    /**
     * Serves as the direct unload action and as the last step of the other two handlers. stopSelf
     * ends the service, and onDestroy then quits the worker thread.
     */
    public synchronized boolean unloadAction(Intent intent, ResultReceiver receiver)
    {
        LogHelper.log(TAG,"unloadAction");

        boolean result = false;
        try
        {
            if(mActionController.isRunning())
            {
                mActionController.stop();
            }

            stopSelf();
            result = true;
        }
        catch(Exception ex)
        {
            LogHelper.logx(ex);
        }

        return result;
    }



    protected void sendResult(ResultReceiver receiver, int resultCode, boolean result)
    {
        sendResult(receiver, resultCode, result, 0);
    }

    /**
     * Puts the boolean under KEY_RESULT and the error code under KEY_ERROR. The receiver is used
     * without a null check, so it must be non-null.
     */
    protected void sendResult(ResultReceiver receiver, int resultCode, boolean result, int error)
    {
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_RESULT, result);
        bundle.putInt(KEY_ERROR, error);

        receiver.send(resultCode, bundle);
    }

    private void startThreads()
    {
        try
        {
            // The thread must be started before getLooper, which waits until the looper exists.
            // Any failure is logged and leaves mAsyncHandler null.
            mThread = new HandlerThread("");
            mThread.start();
            mAsyncHandler = new Handler(mThread.getLooper());
        }catch(Exception ex)
        {
            LogHelper.logx(ex);
        }
    }

    private void stopThreads()
    {
        try
        {
            if (mThread != null)
            {
                // quitSafely still runs messages that are already due before the looper stops.
                mThread.quitSafely();
                mThread = null;
            }

            if (mAsyncHandler != null)
            {
                mAsyncHandler = null;

            }

        }catch(Exception ex)
        {
            LogHelper.logx(ex);
        }
    }



    @Override
    public void onPrefChanged(String key)
    {
    }

    protected Context getContext()
    {
        return mContext;
    }

    /**
     * Expects a non-null action, which onStartCommand ensures before posting. Unknown actions are
     * ignored, and the return value is true in every case.
     */
    protected boolean processAction(Intent intent, ResultReceiver receiver)
    {
        if(intent.getAction().equals(ACTION_CLOSE_APPS))
        {
            startUninstallAction(intent, receiver);
        }
        else if(intent.getAction().equals(ACTION_STOP_ACTIONS))
        {
            stopUninstallAction(intent, receiver);
        }
        else if(intent.getAction().equals(ACTION_UNLOAD))
        {
            unloadAction(intent, receiver);
        }

        return true;
    }

}
