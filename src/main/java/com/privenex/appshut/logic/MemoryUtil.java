/*
 * Reports the process heap limit and device memory figures, in megabytes by integer division or as
 * raw bytes. Each device query fetches a fresh ActivityManager.MemoryInfo, so derived values built
 * from several calls come from separate snapshots.
 */
package com.privenex.appshut.logic;

import android.app.ActivityManager;
import android.content.Context;

import com.privenex.appshut.App;

public class MemoryUtil {

    /**
     * Equals 1,048,576; dividing truncates, so 1,572,864 bytes reports as 1 MB.
     */
    public static int MB_2_BYTES=1024*1024;

    public static int getMaxAllowMemory(){
        // Maximum heap this process may grow to, not device memory.
        return (int) ( Runtime.getRuntime().maxMemory() / MB_2_BYTES);
    }
    public static long getTotalMemory(){
        ActivityManager activityManager = (ActivityManager) App.getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);

        return (mi.totalMem / MB_2_BYTES);
    }
    public static long getAvailableMemory(){
        ActivityManager activityManager = (ActivityManager) App.getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        return (mi.availMem / MB_2_BYTES);
    }

    public static long getUsedMemory(){
        // Two separate snapshots, so the difference can drift if available memory changes between
        // the calls.
        return getTotalMemory() - getAvailableMemory();
    }

    public static long getTotalMemoryInBytes(){
        ActivityManager activityManager = (ActivityManager) App.getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);

        return mi.totalMem ;
    }


    public static long getUsedMemoryInBytes(){
        ActivityManager activityManager = (ActivityManager) App.getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        // Total and available come from one snapshot here, unlike getUsedMemory.
        return ( mi.totalMem - mi.availMem);
    }

    public static int getUsedMemoryPercent(){
       // The float cast makes the division fractional; with total 4000 MB and available 1000 MB
       // this gives 3000 / 4000 * 100 = 75, truncated to int.
       return (int)((float)(getTotalMemory()-getAvailableMemory()) / getTotalMemory() * 100);
    }

    public static long getAvailableMemoryInBytes(){
        ActivityManager activityManager = (ActivityManager) App.getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        return mi.availMem;
    }
}
