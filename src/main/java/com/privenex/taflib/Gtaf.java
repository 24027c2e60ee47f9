/*
 * Static entry point for the library. init keeps a weak reference to the application context, and
 * the other methods hand out manager singletons, read screen sizes from DisplayHelper for a given
 * context, or answer debug and beta checks. The debug check combines a forced flag with the app's
 * own debug state, read through the stored context, and the beta check depends on debug.
 */
package com.privenex.taflib;

import android.content.Context;

import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.managers.OrientationManager;
import com.privenex.taflib.managers.RunningAppsManager;
import com.privenex.taflib.types.Size;

import java.lang.ref.WeakReference;

public class Gtaf
{
    private static String TAG = Gtaf.class.getSimpleName();

    /**
     * Null until init receives a non-null context, after which it holds the application context
     * rather than the caller's.
     */
    private static WeakReference<Context> sContextPtr;
    private static boolean mIsBeta  = false;


    private static boolean sForceDebug = false;


    public static void init(Context context){
        if (context != null){
            sContextPtr = new WeakReference<>(context.getApplicationContext());
        }
    }


    public static RunningAppsManager getRunningAppsManager() {
        return RunningAppsManager.getInstance();
    }

    public static OrientationManager getOrientationManager() {
        return OrientationManager.i();
    }

    /**
     * Requires init to have run first, since sContextPtr is dereferenced without a null check.
     * get() can still return null once the context has been collected.
     */
    public static Context getContext() { return  sContextPtr.get(); }

    //////////////////////////////////////////
    /////////////// Display Helper Section
    //////////////////////////////////////////
    public static int getScreenHeight(Context context){
        return DisplayHelper.getScreenSize(context).height;
    }

    public static int getScreenWidth(Context context){
        return DisplayHelper.getScreenSize(context).width;
    }

    public static int getScreenRawHeight(Context context){
        return DisplayHelper.getScreenRawSize(context).height;
    }

    public static int getScreenRawWidth(Context context){
        return DisplayHelper.getScreenRawSize(context).width;
    }

    public static int getScreenNativeHeight(Context context){
        return DisplayHelper.getScreenNativeSize(context).height;
    }

    public static int getScreenNativeWidth(Context context){
        return DisplayHelper.getScreenNativeSize(context).width;
    }

    /**
     * Returns the shorter side of the raw screen size, for example 1080 on a 1080 by 1920 display.
     */
    public static int getScreenDiameter(Context context){
        Size screenSize = DisplayHelper.getScreenRawSize(context);
        return Math.min(screenSize.width, screenSize.height);
    }

    //////////////////////////////////////////
    /////////////// Debug Helper Section
    //////////////////////////////////////////

    public static void forceDebug(boolean b) {
        sForceDebug = b;
    }

    public static boolean isDebug() {
        // A forced debug flag wins. Otherwise a null reference, meaning init was never called,
        // counts as not debug.
        return sForceDebug || (sContextPtr != null && AppHelper.isDebug(sContextPtr.get()));
    }


    // beta
    public static void setBeta(boolean b) {
        mIsBeta = b;
    }

    public static boolean isBeta() {
        // Beta is reported only while isDebug is true, so setBeta(true) alone has no effect when
        // isDebug is false.
        return isDebug() && mIsBeta;
    }






}
