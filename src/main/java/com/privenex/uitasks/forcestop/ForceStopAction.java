/*
 * Clicks the app-details force-stop button. It first looks the button up by view id and then by
 * its localized text, and reports success, a skipped task, or that the stage should stay.
 */
package com.privenex.uitasks.forcestop;

import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.uitasks.TResult;
import com.privenex.uitasks.TaskAction;
import com.privenex.uitasks.TaskStage;

/**
 * Clicks the force-stop button of the app-details screen. A disabled button means the app is
 * stopped already, so the task is skipped.
 */
public class ForceStopAction extends TaskAction {
    public static String TAG = ForceStopAction.class.getSimpleName();
    /**
     * View id of the button on the details screen.
     */
    static String ID_FORCE_STOP = "force_stop_button";
    /**
     * Name of the settings string that holds the button's text.
     */
    static String STRING_RES_FORCE_STOP = "force_stop";

    public ForceStopAction(TaskStage stage) {
        super(stage);
    }

    @Override
    protected TResult onExecute() {
        AccessibilityNodeInfo btn = findSettingsButtonById(ID_FORCE_STOP);
        // Falls back to a text search when the id is not found.
        if (btn == null) {
            // Looked up by resource name so the text matches the device language.
            String btnText = getSettingsString(STRING_RES_FORCE_STOP);
            // A null string, such as when the resource cannot be found, leaves btn null, and the
            // stage is kept.
            if (btnText != null)
                btn = findButtonByText(btnText);
        }
        LogHelper.log(TAG, "btn " + btn);

        // Stays keepStage until the button is on screen.
        TResult result = TResult.keepStage();
        if (btn != null) {
            if (btn.isEnabled()) {
                performClick(btn);
                result = TResult.success();
            } else {
                // The click is not made, and the whole task ends as skipped.
                result = TResult.skipTask();
            }
            // Recycled on both the enabled and the disabled path, once the node is no longer
            // needed.
            btn.recycle();
        }
        return result;
    }
}
