/*
 * Static entry points that wrap each request to Server in an explicit intent with the matching
 * action and start the service. The class also holds the check Server runs before starting a run.
 * On Android O and later the service is started as a foreground service, which Server answers by
 * calling startForeground in onCreate.
 */
package com.privenex.appshut.logic;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.privenex.appshut.App;
import com.privenex.appshut.utils.FeatureUtil;

import java.util.List;

public class ServerManager
{
    private static String TAG = ServerManager.class.getSimpleName();

    static public void closeApps(List<String> apps)
    {
        Intent intent = new Intent(App.getContext(), Server.class);
        intent.setAction(Server.ACTION_CLOSE_APPS);
        // The list is copied into a String array because Server reads ARG_APPS with
        // getStringArrayExtra.
        intent.putExtra(Server.ARG_APPS, apps.toArray(new String[apps.size()]));

        startService(App.getContext(), intent);
    }


    static public void stopServer()
    {
        Intent intent = new Intent(App.getContext(), Server.class);
        intent.setAction(Server.ACTION_UNLOAD);
        startService(App.getContext(), intent);
    }


    static public void stopActions()
    {
        Intent intent = new Intent(App.getContext(), Server.class);
        intent.setAction(Server.ACTION_STOP_ACTIONS);
        startService(App.getContext(), intent);
    }


    /**
     * Returns true only when both the accessibility service and the overlay permission are
     * granted.
     */
    public static boolean hasStartConditions()
    {
        if(!FeatureUtil.isAccessibilityServiceEnabled())
            return false;

        if(!OverlayPermission.hasOverlayPermissionGranted())
            return false;

        return true;
    }


    public static void startService( Context context, Intent intent)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            context.startForegroundService(intent);
        }
        else
        {
            context.startService(intent);
        }
    }



}
