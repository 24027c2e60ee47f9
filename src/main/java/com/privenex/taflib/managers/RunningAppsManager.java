/*
 * Singleton that holds the current foreground package and its window bounds, and passes changes to
 * weakly held listeners. Callers report candidates through the updateCurrentRunningApp overloads.
 * The pkg/cls forms first drop repeats and packages that fail isAllowed; the pkg and pkg/bounds
 * forms then choose between an app change and a bounds-only change. State is updated on the
 * caller's thread, but listener calls are posted to a private handler thread, so the manager must
 * be started first, and stop() also drops every listener. getRunningApps separately lists recently
 * used packages, without this app.
 */
package com.privenex.taflib.managers;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.types.Size;
import com.privenex.taflib.types.WeakArrayList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RunningAppsManager  {
    public static String TAG = RunningAppsManager.class.getSimpleName();
    /**
     * Notified when the running app or its window bounds change
     */
    public interface RunningAppsListener {
        void onRunningAppChanged(String pkg);
        void onRunningAppChanged(String pkg, Rect windowBounds);
        void onWindowBoundsChanged(Rect windowBounds);
    }

    private WeakArrayList<RunningAppsListener> mRunningAppsListeners;
    private String mCurrentRunningApp;
    /**
     * Starts as the full screen (from reset) and is the outer limit for bounds-only updates of the
     * same package.
     */
    private Rect mWindowBounds;
    private static int RECENT_APPS_LIST_SIZE=8;

    String PACKAGE_ANDROID_SYSTEM_UI = "com.android.systemui";

    /**
     * getRunningApps reuses and returns this list, so a caller's reference is cleared and refilled
     * by the next call.
     */
    List<String> mRunningApps = new ArrayList<>();
    protected volatile HandlerThread mThread;
    protected volatile Handler mAsyncHandler;
    protected boolean mStarted = false;

    /**
     * Holder idiom: the instance is built on the first getInstance() or i() call, and the JVM
     * serializes class initialization.
     */
    private static class Loader {
        static final RunningAppsManager INSTANCE = new RunningAppsManager();
    }

    private RunningAppsManager(){
        mRunningAppsListeners = new WeakArrayList<>();
        // reset() reads the screen size through Gtaf.getContext(), so that context must exist
        // before the first access.
        reset();
    }

    public static RunningAppsManager getInstance() {
        return Loader.INSTANCE;
    }
    public static RunningAppsManager i() {
        return Loader.INSTANCE;
    }

    /**
     * The empty string makes the next reported package count as a change; the bounds go back to
     * the full screen.
     */
    public void reset(){
        mCurrentRunningApp = "";
        Size screenSize = DisplayHelper.getScreenSize(Gtaf.getContext());
        mWindowBounds = new Rect(0, 0, screenSize.width, screenSize.height);
    }

    public synchronized void start() {
        if(mStarted) {
            return;
        }

        mThread = new HandlerThread("");
        mThread.start();
        mAsyncHandler = new Handler(mThread.getLooper());
        mStarted = true;
    }

    /**
     * Listeners are cleared, so they must register again after a new start(). Pending
     * notifications are removed before the looper quits.
     */
    public synchronized void stop(){
        if(!mStarted) {
            return;
        }

        mRunningAppsListeners.clear();
        mAsyncHandler.removeCallbacksAndMessages(null);
        mThread.getLooper().quitSafely();

        mThread = null;
        mAsyncHandler = null;
        mStarted = false;
    }


    public  String  getRunningApp(){
        return mCurrentRunningApp;
    }


    /**
     * Re-sends the current package, even an empty one, without any change check.
     */
    public void recallListeners(){
        onRunningAppChanged(mCurrentRunningApp);
    }

    /**
     * app must not be null, since equals is called on it. Before start() nothing is recorded.
     */
    public void updateCurrentRunningApp(String app) {
        if(!mStarted) {
            LogHelper.log(TAG, "not started");
        } else if (!app.equals(mCurrentRunningApp)) {
                onRunningAppChanged(app);
        }
    }

    /**
     * Example with current bounds 0,0,1080,1920: the same package with 0,100,1080,1800 fits
     * inside, and 1080 > 702 and 1700 > 1248, so it is accepted. 0,0,600,1920 fails because 600 <
     * 702. Larger bounds for the same package are never accepted; only a package change replaces
     * them.
     */
    public void updateCurrentRunningApp(String app, Rect bounds) {
        if(!mStarted) {
            LogHelper.log(TAG, "not started");
        } else if (!app.equals(mCurrentRunningApp)) {
            onRunningAppChanged(app, bounds);
        } else if (mWindowBounds.contains(bounds) &&
                bounds.width() > mWindowBounds.width() * 0.65f &&
                bounds.height() > mWindowBounds.height() * 0.65f) {
            // only bounds inside the current ones and large enough are accepted
            onWindowBoundsChanged(bounds);
        }
    }

    /**
     * Skips reports with the same package and the same bounds, then filters with isAllowed before
     * deciding; i() is this same singleton.
     */
    public void updateCurrentRunningApp(String pkg, String cls, Rect bounds) {
        if(pkg.equals(mCurrentRunningApp) && bounds.equals(mWindowBounds)){
            return;
        }


        if(!isAllowed(pkg, cls)){
            return;
        }
        i().updateCurrentRunningApp(pkg, bounds);

    }

    public void updateCurrentRunningApp(String pkg, String cls) {
        if(pkg.equals(mCurrentRunningApp)){
            return;
        }

        if(!isAllowed(pkg, cls)){
            return;
        }

        i().updateCurrentRunningApp(pkg);
    }


    /**
     * On Lollipop and later it lists the packages with a daily usage bucket that overlaps the last
     * second; earlier releases use the top activity of up to 1000 running tasks.
     */
    public List<String> getRunningApps(){
        LogHelper.log(TAG, "getRunningApps ");

        Context context = Gtaf.getContext();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            // We get usage stats for the last second
            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000, time);
            LogHelper.log(TAG, "appList " + appList.size());

            mRunningApps.clear();
            if (appList != null && appList.size() > 0) {
                for (UsageStats app : appList) {
                    LogHelper.log(TAG, "app " + app.getPackageName());

                    LogHelper.log(TAG, "currentTimeMillis " + System.currentTimeMillis());
                    LogHelper.log(TAG, "getLastTimeStamp " + app.getLastTimeStamp());
                    LogHelper.log(TAG, "getLastTimeUsed " + app.getLastTimeUsed());

                    mRunningApps.add(app.getPackageName());
                }
            }
        }
        else{
            ActivityManager activityManager  = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(1000);
            mRunningApps.clear();
            for (ActivityManager.RunningTaskInfo task : taskInfos) {
                mRunningApps.add(task.topActivity.getPackageName());
            }

        }

        // List.remove(Object) drops only the first occurrence of this app's package.
        mRunningApps.remove(context.getPackageName());

        return mRunningApps;
    }

    /**
     * State changes before the post, so getRunningApp() shows the new value at once while
     * listeners hear of it later on the worker thread.
     */
    private void onRunningAppChanged(String app){
        mCurrentRunningApp = app;
        notifyRunningAppStateListeners(app);

    }
    private void onRunningAppChanged(String app, Rect bounds){
        mCurrentRunningApp = app;
        mWindowBounds = bounds;
        notifyRunningAppStateListeners(app, bounds);

    }

    private void onWindowBoundsChanged(Rect bounds) {
        mWindowBounds = bounds;
        notifyRunningAppStateListeners(bounds);
    }


    /**
     * Accepts the system UI, launcher packages, or any pkg/cls pair that PackageManager resolves
     * to an activity.
     */
    private boolean isAllowed(String pkg, String cls){
        return pkg.equals(PACKAGE_ANDROID_SYSTEM_UI) ||
                PackageHelper.isLauncher(Gtaf.getContext(), pkg) ||
                tryGetActivity(new ComponentName(pkg, cls)) != null;
    }

    private ActivityInfo tryGetActivity(ComponentName componentName) {
        try {
            return Gtaf.getContext().getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown component maps to null, which makes isAllowed reject it.
            return null;
        }
    }

    public void addListener(RunningAppsListener listener){
        mRunningAppsListeners.addUnique(listener);
    }

    public void removeListener(RunningAppsListener listener){
        mRunningAppsListeners.remove(listener);
    }


    /**
     * Listeners run on the handler thread and receive the same Rect instance that is stored as
     * mWindowBounds.
     */
    public void notifyRunningAppStateListeners(final String pkg, final Rect bounds) {
        if(!mStarted) {
            return;
        }

        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<RunningAppsListener> iter = mRunningAppsListeners.iterator();
                while(iter.hasNext()){
                    RunningAppsManager.RunningAppsListener listener = iter.next();
                    listener.onRunningAppChanged(pkg, bounds);
                }
            }
        });
    }


    public void notifyRunningAppStateListeners(final String pkg) {
        if(!mStarted) {
            return;
        }

        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<RunningAppsListener> iter = mRunningAppsListeners.iterator();
                while(iter.hasNext()){
                    RunningAppsManager.RunningAppsListener listener = iter.next();
                    listener.onRunningAppChanged(pkg);
                }
            }
        });
    }

    public void notifyRunningAppStateListeners(final Rect bounds) {
        if(!mStarted) {
            return;
        }

        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<RunningAppsListener> iter = mRunningAppsListeners.iterator();
                while(iter.hasNext()){
                    RunningAppsManager.RunningAppsListener listener = iter.next();
                    listener.onWindowBoundsChanged(bounds);
                }
            }
        });
    }

}
