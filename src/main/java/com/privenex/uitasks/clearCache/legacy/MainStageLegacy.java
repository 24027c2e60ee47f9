package com.privenex.uitasks.clearCache.legacy;

import android.content.Intent;
import android.net.Uri;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.uitasks.TaskStage;
import com.privenex.uitasks.UiTask;

/**
 * Stage that opens the system app-details screen for mAppPackage and runs TriggerActionLegacy on
 * it.
 */
public class MainStageLegacy
extends TaskStage {
    public static String TAG = MainStageLegacy.class.getSimpleName();

    private static final String WINDOW_CLASS = "com.android.settings.applications.InstalledAppDetailsTop";

    private String mAppPackage;
    public MainStageLegacy(UiTask task, String appPackage ) {
        super(task);
        mAppPackage = appPackage;
        addAction(new TriggerActionLegacy(this));
    }


    @Override
    public void showUi() {

        if (Gtaf.isDebug())
            LogHelper.log(TAG, "showUi");

        if (Gtaf.isDebug())
            LogHelper.log(TAG, "id "+ getTask().getId());


        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI picks which app's details open, e.g. "package:com.example.app".
        intent.setData(Uri.parse("package:"+ mAppPackage));
        // NEW_TASK lets a non-activity context start the screen; with CLEAR_TASK any earlier
        // details screen is dropped, so the stage begins on a fresh one. NO_HISTORY and
        // EXCLUDE_FROM_RECENTS keep it out of back stack and recents.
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
        // Unlike showUi, CLEAR_TASK is not set, so an existing details task is brought forward
        // rather than wiped.
        intent.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mContext.startActivity(intent);
    }



}
