/*
 * Singleton poller that, once started, asks the system for the foreground package every
 * mWatcherRefreshDelay milliseconds on its own handler thread and reports each result to
 * RunningAppsManager. The constructor calls setup() to create the thread. start() begins the
 * self-reposting WatcherRunnable chain, and stop() clears pending posts and the running flag.
 * After release() quits the thread, setup() must run again before start(). Each poll forwards its
 * package and leaves change detection to RunningAppsManager.
 */
package com.privenex.taflib.managers;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.privenex.taflib.Gtaf;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RunningAppsWatcher {
    public static String TAG = RunningAppsWatcher.class.getSimpleName();
    private static int WATCHER_REFRESH_DELAY = 1000;
    private Context mContext;
    private Handler mAsyncHandler;
    private HandlerThread mThread;

    private boolean mIsSetup = false;
    private String mCurrentRunningAppPackage;
    private WatcherRunnable mWatcher;
    long mWatcherRefreshDelay = WATCHER_REFRESH_DELAY;


    private static class Loader {
        static final RunningAppsWatcher INSTANCE = new RunningAppsWatcher();
    }

    private RunningAppsWatcher(){
        mContext = Gtaf.getContext();
        mWatcher = new WatcherRunnable();
        setup();
    }

    public static RunningAppsWatcher i() {
        return Loader.INSTANCE;
    }


    /**
     * The new value takes effect at the next repost, because run() reads the field every time.
     */
    public void setWatcherRefreshDelay(long ms) {
        mWatcherRefreshDelay = ms;
    }

    public void setup() {
        if (!mIsSetup) {
            mThread = new HandlerThread("");
            mThread.start();
            mAsyncHandler = new Handler(mThread.getLooper());
            mIsSetup = true;
        }
    }

    /**
     * Stops first so nothing is reposted, then quits the thread and drops pending messages;
     * clearing mIsSetup lets setup() build a new thread.
     */
    public void release() {
        if(mIsSetup) {
            stop();
            mThread.quit();
            mIsSetup = false;
        }
    }


    public void start() {
        mWatcher.start();
    }

    /**
     * The removal runs first. A poll already in progress may still repost, but that post then runs
     * once, sees mIsRunning false and ends the chain.
     */
    public void stop() {
        mAsyncHandler.removeCallbacksAndMessages(null);
        mWatcher.stop();
    }

    /**
     * RunningAppsManager ignores the package unless it is started and the package differs from the
     * current one.
     */
    private void onNewAppStarted(String app) {
        RunningAppsManager.i().updateCurrentRunningApp(app);
    }


    public interface LaunchAppListener {
        void onLaunchApp(String app);
    }

    /**
     * Polls once per run and reposts itself while mIsRunning is set; its methods are synchronized
     * so start, stop and a poll never interleave.
     */
    public class WatcherRunnable implements Runnable {
        boolean mIsRunning = false;
        List<String> mOldActivePackages = new ArrayList<>();

        public WatcherRunnable() {

        }

        /**
         * start() calls this directly, so the first query runs on the caller's thread and later
         * ones on the handler thread. A null package is not reported.
         */
        @Override
        public synchronized void run () {
            if(mIsRunning) {
                String pkg =null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    pkg = getActivePackage();
                } else {
                    pkg = getActivePackageCompat();
                }

                if (pkg != null) {
                    onNewAppStarted(pkg);
                }

                if(mIsRunning) {
                    mAsyncHandler.postDelayed(this, mWatcherRefreshDelay);

                }
            }
        }


        public synchronized void start() {
            // A start while running drops the pending poll, so one chain keeps polling.
            mAsyncHandler.removeCallbacks(this);
            mIsRunning = true;
            run();
        }

        public synchronized void stop(){
            mIsRunning = false;
            // Clearing the remembered packages makes every package count as new in the next
            // process comparison.
            mOldActivePackages.clear();
        }

        public boolean ismIsRunning() {
            return mIsRunning;
        }

        /**
         * Reads the top activity of the single most recent task.
         */
        private String getActivePackageCompat() {
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            return taskInfo.get(0).topActivity.getPackageName();
        }

        /**
         * Picks the stat with the latest getLastTimeUsed among buckets that overlap the last 10
         * seconds. Example: A at 1000 and B at 1500 gives B. Equal times keep the later entry in
         * the list. Returns null when there are no stats.
         */
        private String getActivePackage() {

            String ret = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                UsageStatsManager usm = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
                long time = System.currentTimeMillis();
                // We get usage stats for the last 10 seconds
                List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 10000, time);
                if (appList != null && appList.size() > 0) {

                    SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                    for (UsageStats usageStats : appList) {
                        mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                    }
                    if (mySortedMap != null && !mySortedMap.isEmpty()) {
                        ret = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                    }
                }
            }
            return ret;
        }

        /**
         * Returns the first foreground package that was not foreground on the previous call, then
         * remembers the current set. Example: previous [a], now [a, b] gives b, and [a, b] is
         * remembered.
         */
        private String getActivePackageFromProcesses() {
            String appName = null;
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();

            List<String>activeApps = new ArrayList<>();

            if(processInfos != null){
                for(ActivityManager.RunningAppProcessInfo process : processInfos){
                    if(process != null && process.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN)
                        if(process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                            if(process.pkgList.length > 0) {
                                activeApps.add(process.pkgList[0]);
                                if(appName == null && !mOldActivePackages.contains(process.pkgList[0])) {
                                    appName = process.pkgList[0];
                                }

                            }
                }
            }
            mOldActivePackages.clear();
            mOldActivePackages = activeApps;
            return appName;
        }

        /**
         * Returns the first package not seen last time, or the empty string if all were seen.
         */
        String getNewPackage (List<String> pkgList){
            for(String pkg : pkgList){
                if(!mOldActivePackages.contains(pkg)){
                    return pkg;
                }
            }
            return "";
        }
    }
}
