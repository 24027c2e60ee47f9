package com.privenex.uitasks.clearCache.v23;

import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.uitasks.TResult;
import com.privenex.uitasks.TaskAction;
import com.privenex.uitasks.TaskStage;

/**
 * Clicks the Settings button whose text is the "clear_cache_btn_text" string.
 */
public class TriggerAction extends TaskAction
{
    public static String TAG = TriggerAction.class.getSimpleName();

    public TriggerAction(TaskStage stage) {
        super(stage);
    }

    static String STRING_RES_CLEAR_CACHE = "clear_cache_btn_text";

    @Override
    protected TResult onExecute()
    {
        // Looked up by resource name so the text matches the device language.
        String btnText = getSettingsString(STRING_RES_CLEAR_CACHE);
        LogHelper.log(TAG, "btnText "+ btnText);

        AccessibilityNodeInfo btn = findButtonByText(btnText);
        // Stays keepStage when the button is not on screen yet.
        TResult result = TResult.keepStage();

        if(Gtaf.isDebug())
            LogHelper.log(TAG, "btn "+ btn);
        if(btn != null)
        {
            performClick(btn);
            // Recycled after the click; findButtonByText hands ownership to the caller.
            btn.recycle();

            result = TResult.success();
        }
        else
        {
            if (Gtaf.isDebug())
            {
            }

        }

        return result;
    }


}
