/*
 * Checks and requests the permission to draw over other apps. On Android M and later it uses the
 * platform overlay setting; on earlier MIUI devices from KitKat on, detected by MIUI build
 * properties, it reads the system alert window app op by reflection and sends the user to MIUI's
 * permission editor, falling back to the app details page. On other older devices the permission
 * is treated as granted and no request is made. If a request fails, the app info page is opened
 * instead.
 */
package com.privenex.appshut.logic;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.privenex.appshut.App;
import com.privenex.appshut.permission.BuildProperties;
import com.privenex.taflib.helpers.IntentHelper;
import com.privenex.taflib.helpers.LogHelper;

import java.io.IOException;
import java.lang.reflect.Method;

public class OverlayPermission {

  /**
   * The presence of any one of these system properties marks the device as MIUI.
   */
  private final static String KEY_MIUI_VERSION_CODE    = "ro.miui.ui.version.code";
    private final static String KEY_MIUI_VERSION_NAME    = "ro.miui.ui.version.name";
    private final static String KEY_MIUI_INTERNAL_STORAGE= "ro.miui.internal.storage";
	
	

	public final static String MIUI_V5 = "V5";
	public final static String MIUI_V6 = "V6";	

/**
 * Starts as true, so devices outside both branches, and any check that throws, report the
 * permission as granted.
 */
public static boolean hasOverlayPermissionGranted(){
    boolean granted  = true;

    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.canDrawOverlays(App.getContext());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isMIUI()) {
            granted =  isMiuiFloatWindowOptionAllowed(App.getContext());
        }
    } catch (Exception e) {
        LogHelper.logx(e);
    }

        return granted;
    }


    public static void requestOverlayPermission(Fragment fragment) {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent= new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,Uri.parse("package:" + App.getContext().getPackageName()));
                // Request code 10; the result arrives in the fragment's onActivityResult.
                fragment.startActivityForResult(intent, 10);

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isMIUI()) {
                // On MIUI the target is the permission editor when one can be resolved, otherwise
                // the generic app details screen.
                fragment.startActivityForResult(toFloatWindowPermission(App.getContext(), App.getContext().getPackageName()), 10);

            }

        }catch (Exception e) {
            LogHelper.logx(e);
            // Any failure to launch falls back to the app info page for this package.
            IntentHelper.showAppInfoPage(App.getContext(),App.getContext().getPackageName());
        }
    }

    public static boolean isMIUI(){
        boolean ret = false;
        try {
            BuildProperties prop = BuildProperties.newInstance();
            // Checks the three keys in order and stops at the first one that is set.
            ret =	prop.getProperty(KEY_MIUI_VERSION_CODE, null) != null
                || prop.getProperty(KEY_MIUI_VERSION_NAME, null) != null
                || prop.getProperty(KEY_MIUI_INTERNAL_STORAGE, null) != null;
        }catch (IOException e){
            // Unreadable build properties mean the device is treated as not MIUI.
            ret=false;
        }


        return ret;
    }

    /**
     * 检测 是否是 MIUI 的 V5 版本
     */
    public static boolean isMIUIV5() {
        return getVersionName().equals(MIUI_V5);
    }

    /**
     * 检测 是否是 MIUI 的 V6 版本
     */
    public static boolean isMIUIV6() {
        return getVersionName().equals(MIUI_V6);
    }


    public static String getVersionName(){
        // Stays empty when the properties cannot be read, so the V5 and V6 checks then return
        // false.
        String versionName = "";

        try{
            BuildProperties prop = BuildProperties.newInstance();
            versionName =prop.getProperty(KEY_MIUI_VERSION_NAME);
        }catch (IOException e){

        }
        return versionName;
    }

    /**
     * checkOp with an int op code is not public, so it is looked up by reflection with the
     * signature (int, int, String).
     */
    public static boolean isMiuiFloatWindowOptionAllowed(Context context) {
        boolean ret = false;
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        Class clazz = ops.getClass();
        Class[] args = new Class[3];
        args[0] = int.class;
        args[1] = int.class;
        args[2] = String.class;

        try {
            Method method = clazz.getMethod("checkOp",args);
            if (null != method) {
               // op 24 is the system alert window operation
               int  mode =(int)method.invoke(ops, 24, Binder.getCallingUid(), context.getPackageName());
                // Only MODE_ALLOWED counts; any reflection or invocation failure leaves the result
                // false.
                ret = (mode==AppOpsManager.MODE_ALLOWED);
            }
        } catch (Exception e) {
        }
        return ret;
    }



    /**
     * Builds MIUI's permission editor intent in one of two layouts chosen by MIUI version,
     * returning null when the needed package lookup fails.
     */
    public static Intent toPermissionManager(Context context, String packageName){

        Intent myIntent = null;
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");


        // Compares against the literal "V5", the same value as MIUI_V5.
        boolean isMIUI_V5 = "V5".equals(getVersionName());
        if(isMIUI_V5){
            try {
                PackageManager packageManager = context.getPackageManager();
                // The V5 layout targets the editor inside the settings package and identifies the
                // app by its uid.
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

                intent.setClassName("com.android.settings",
                        "com.miui.securitycenter.permission.AppPermissionsEditor");
                intent.putExtra("extra_package_uid", packageInfo.applicationInfo.uid);

                myIntent = intent;
            } catch (PackageManager.NameNotFoundException e) {

            }
        }else{

            try{
                PackageManager packageManager = context.getPackageManager();
                // This lookup only confirms the security center package is installed; if it is
                // missing the method returns null.
                PackageInfo packageInfo = packageManager.getPackageInfo("com.miui.securitycenter", PackageManager.GET_ACTIVITIES);

                intent.setClassName("com.miui.securitycenter",
                        "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                // Later layouts identify the app by package name rather than uid.
                intent.putExtra("extra_pkgname", packageName);

                myIntent = intent;

            }catch (PackageManager.NameNotFoundException e){

            }
        }
        return myIntent;
    }


    /**
     * Starts from the standard app details screen and, except on MIUI V5, swaps in the MIUI
     * permission editor when one is available.
     */
    public static Intent toFloatWindowPermission(Context context, String packageName){
        Uri packageURI = Uri.parse("package:"+packageName);
        Intent appDetails = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,packageURI);
        appDetails.addCategory(Intent.CATEGORY_DEFAULT);

        boolean isMIUI_V5 = isMIUIV5();

        if(!isMIUI_V5){
            final Intent miuiIntent = toPermissionManager(context,packageName);
            if(miuiIntent != null){
                appDetails=miuiIntent;
            }

        }

        return appDetails;
    }

}
