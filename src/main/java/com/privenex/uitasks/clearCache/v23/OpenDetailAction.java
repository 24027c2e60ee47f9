package com.privenex.uitasks.clearCache.v23;

import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.uitasks.TResult;
import com.privenex.uitasks.TaskAction;
import com.privenex.uitasks.TaskStage;

/**
 * Clicks the row titled with the Settings "storage_label" string to reach the storage screen.
 */
public class OpenDetailAction
        extends TaskAction {

    public static String TAG = OpenDetailAction.class.getSimpleName();
    static String STRING_RES_STORAGE = "storage_label";
    static String STRING_RES_CLEAR_CACHE = "clear_cache_btn_text";

    public OpenDetailAction(TaskStage stage) {
        super(stage);
    }

    @Override
    protected TResult onExecute() {

        if (Gtaf.isDebug())
            LogHelper.log(TAG, "onExecute ");

        // Stays keepStage unless the row is found and clicked.
        TResult result = TResult.keepStage();
        String storageLabel = getSettingsString(STRING_RES_STORAGE);

        if (Gtaf.isDebug())
            LogHelper.log(TAG, "storageLabel text " + storageLabel);

        // Only a title with the view id android:id/title counts, and only if its parent row is
        // clickable.
        AccessibilityNodeInfo panel = findClickablePanelByChildText(storageLabel, "android:id/title");

        if (Gtaf.isDebug())
            LogHelper.log(TAG, "panel " + panel);

        if (panel != null) {
            performClick(panel);
            result = TResult.success();
            // Recycled after the click; this action owns the node.
            panel.recycle();
        } else {
            if (Gtaf.isDebug()) {
            }
        }


        return result;
    }


}
