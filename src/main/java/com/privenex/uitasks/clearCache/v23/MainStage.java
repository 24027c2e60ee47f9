package com.privenex.uitasks.clearCache.v23;

import android.content.Intent;
import android.net.Uri;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.uitasks.TaskStage;
import com.privenex.uitasks.UiTask;

/**
 * Stage that opens the system app-details screen for mAppPackage; OpenDetailAction then clicks
 * through to the storage screen.
 */
public class MainStage
extends TaskStage {
    public static String TAG = MainStage.class.getSimpleName();

    private static final String WINDOW_CLASS = "com.android.settings.applications.InstalledAppDetailsTop";

    private String mAppPackage;
    public MainStage(UiTask task, String appPackage ) {
        super(task);
        mAppPackage = appPackage;
        addAction(new OpenDetailAction(this));
    }


    @Override
    public void showUi() {

        if (Gtaf.isDebug())
            LogHelper.log(TAG, "showUi");

        if (Gtaf.isDebug())
            LogHelper.log(TAG, "id "+ getTask().getId());


        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI selects which app's details screen opens.
        intent.setData(Uri.parse("package:"+ mAppPackage));
        // NEW_TASK is needed to start from a non-activity context; CLEAR_TASK drops any earlier
        // details screen so the action starts on a fresh one.
        intent.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);
    }

    @Override
    public void reshowUi() {

        if (Gtaf.isDebug())
            LogHelper.log(TAG, "reshowUi");

        if (Gtaf.isDebug())
            LogHelper.log(TAG, "id "+ getTask().getId());

        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:"+ mAppPackage));
        // No CLEAR_TASK here, so an existing details screen is brought forward instead of being
        // restarted.
        intent.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mContext.startActivity(intent);
    }



}
