/*
 * PackageManager queries that classify installed packages as enabled, stopped or system apps and
 * build filtered lists of package names. Single-package checks catch lookup failures and return a
 * fixed default. The list builders walk getInstalledPackages and skip this app, empty names and
 * disabled apps; any package whose lookup fails is logged and skipped. getRunningApps,
 * getStoppedApps and getInstalledApps are fixed settings of the two flags in getApps.
 */
package com.privenex.appshut.logic;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.privenex.appshut.App;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;

import java.util.ArrayList;
import java.util.List;

public class SystemUtil
{
    public static String TAG = SystemUtil.class.getSimpleName();


    /**
     * A package that cannot be looked up, for example one that is not installed, counts as
     * enabled, because the catch sets true.
     */
    public static boolean isAppEnabled(String pkg)
    {
        boolean result = false;

        PackageManager pm = App.getContext().getPackageManager();
        ApplicationInfo appInfo;
        try
        {
            appInfo = pm.getApplicationInfo(pkg, 0);
            result = appInfo.enabled;
        }
        catch(Exception ex)
        {
            LogHelper.logx(ex);
            result = true;
        }
        return result;
    }

    /**
     * Both preinstalled and updated system apps count as system. The one hard-coded package name
     * is always reported as non-system, and a lookup failure, including a null pkg, returns false.
     */
    public static boolean isSystemApp(String pkg)
    {
        PackageManager pm = App.getContext().getPackageManager();
        try
        {
            if(pkg.equals("com.android.chrome"))
                return false;

            ApplicationInfo appInfo = pm.getApplicationInfo(pkg , 0);
            return ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ||
                    (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
        }catch(Exception ex)
        {

            LogHelper.logx(ex);
        }

        return false;
    }


    /**
     * result starts as true, so a package that cannot be looked up counts as stopped. FLAG_STOPPED
     * is the platform's stopped-state flag.
     */
    public static boolean isAppStopped(String pkg)
    {
        boolean result = true;

        PackageManager pm = App.getContext().getPackageManager();
        ApplicationInfo appInfo;
        try
        {
            appInfo = pm.getApplicationInfo(pkg, 0);
            result = (appInfo.flags & ApplicationInfo.FLAG_STOPPED)!= 0;

        }
        catch(Exception ex)
        {
            LogHelper.logx(ex);
        }
        return result;
    }





    /**
     * Returns enabled apps other than this one that are neither system nor updated system apps. It
     * applies no launcher or stopped-state filtering.
     */
    public static List<String> getUserApps(Context context)
    {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> listInfo = pm.getInstalledPackages(0);

        List<String> appList = new ArrayList<String>();
        for (PackageInfo pInfo : listInfo)
        {
            try
            {
                if (pInfo.packageName == null || pInfo.packageName.isEmpty())
                    continue;

                if (context.getPackageName().equals(pInfo.packageName))
                    continue;

                ApplicationInfo appInfo = pm.getApplicationInfo(pInfo.packageName, 0);

                // disabled app
                if (!appInfo.enabled)
                    continue;

                // system app ?
                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                    continue;

                // updated system app ?
                if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
                    continue;


                // user app
                appList.add(pInfo.packageName);
            }
            catch (Exception ex)
            {
                LogHelper.logx(ex);
            }
        }


        return appList;
    }


    public static List<String> getRunningApps(Context context)
    {
        boolean includeStopped = false;
        boolean onlyStopped= false;
        return getApps(context, includeStopped, onlyStopped);
    }


    public static List<String> getStoppedApps(Context context)
    {
        boolean includeStopped = true;
        boolean onlyStopped = true;
        return getApps(context, includeStopped, onlyStopped);
    }



    public static List<String> getInstalledApps(Context context)
    {
        boolean includeStopped = true;
        boolean onlyStopped= false;
        return getApps(context, includeStopped, onlyStopped);
    }

    /**
     * Same as the three-argument form with onlyStopped false.
     */
    public static List<String> getApps(Context context, boolean includeStopped)
    {
        boolean onlyStopped= false;
        return getApps(context, includeStopped, onlyStopped);
    }

    /**
     * Filters run in order: this app (case-insensitive), anything PackageHelper.getLauncherApps
     * returns, disabled apps, and system apps without a launch intent; then the stopped flags
     * apply. includeStopped=false drops stopped apps, and onlyStopped=true keeps only stopped
     * ones, so (false, true) always returns an empty list. Example: an enabled, stopped user app
     * passes with (true, false) and (true, true) but not with (false, false).
     */
    public static List<String> getApps(Context context, boolean includeStopped, boolean onlyStopped)
    {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> listInfo = pm.getInstalledPackages(0);

        List<String> appList = new ArrayList<String>();
        List<String> localApps = new ArrayList<String>();

        // Launcher packages are collected before the loop so it can exclude them by name.
        localApps.addAll(PackageHelper.getLauncherApps(context));

        for (PackageInfo pInfo : listInfo)
        {
            try
            {
                if (pInfo.packageName == null ||
                    pInfo.packageName.isEmpty())
                    continue;

                if (context.getPackageName().equalsIgnoreCase(pInfo.packageName))
                    continue;

                if(localApps.contains(pInfo.packageName))
                    continue;

                ApplicationInfo appInfo = pm.getApplicationInfo(pInfo.packageName, 0);

                if(!appInfo.enabled)
                    continue;

                boolean isSystemApp =  ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ||
                        ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);

                // A system package is kept only if it has a launch intent. Non-system packages
                // skip this check.
                if(isSystemApp && (context.getPackageManager().getLaunchIntentForPackage(pInfo.packageName) == null))
                    continue;

                if(!includeStopped && ((appInfo.flags & ApplicationInfo.FLAG_STOPPED)) != 0)
                    continue;

                if(onlyStopped &&  (((appInfo.flags & ApplicationInfo.FLAG_STOPPED)) == 0))
                    continue;



                appList.add(pInfo.packageName);
             }
            catch (Exception ex)
            {
                LogHelper.logx(ex);
            }
        }


        // free
        System.gc();

        return appList;
    }



    /**
     * Counterpart of getUserApps: returns enabled system or updated system apps that have a launch
     * intent, excluding this app. Unlike getApps, it does not filter out launcher apps or stopped
     * apps.
     */
    public static List<String> getSystemApps(Context context)
    {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> listInfo = pm.getInstalledPackages(0);

        List<String> appList = new ArrayList<String>();
        for (PackageInfo pInfo : listInfo)
        {
            try
            {
                if (pInfo.packageName == null || pInfo.packageName.isEmpty())
                    continue;

                if (context.getPackageName().equalsIgnoreCase(pInfo.packageName))
                    continue;


                ApplicationInfo appInfo = pm.getApplicationInfo(pInfo.packageName, 0);

                if(! appInfo.enabled)
                continue;

                boolean isSystemApp =  ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ||
                                        ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
                // not system app
                if(!isSystemApp)
                    continue;

                // only system apps with a launch intent
                if(context.getPackageManager().getLaunchIntentForPackage(pInfo.packageName) == null)
                    continue;

                 appList.add(pInfo.packageName);
            }
            catch (Exception ex)
            {
                LogHelper.logx(ex);
            }
        }


        // free
        System.gc();

        return appList;
    }
}
