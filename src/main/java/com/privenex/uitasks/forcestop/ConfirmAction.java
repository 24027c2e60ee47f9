/*
 * Confirms the force-stop dialog by finding its positive button by id and clicking it.
 */
package com.privenex.uitasks.forcestop;

import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.uitasks.TResult;
import com.privenex.uitasks.TaskAction;
import com.privenex.uitasks.TaskStage;

/**
 * Accepts the force-stop confirmation dialog with its OK button.
 */
public class ConfirmAction extends TaskAction {
    /**
     * The platform's alert dialogs give their positive button the id button1.
     */
    static String ID_OK = "button1";

    public ConfirmAction(TaskStage stage) {
        super(stage);
    }

    @Override
    protected TResult onExecute() {
        AccessibilityNodeInfo btn = findSettingsButtonById(ID_OK);
        // Until the button is found, the stage is kept so the action can run again.
        TResult result = TResult.keepStage();
        if (btn != null) {
            performClick(btn);
            // The node is recycled after the click and is not used again.
            btn.recycle();
            result = TResult.success();
        }
        return result;
    }
}
