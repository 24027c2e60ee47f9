/*
 * Answers feature questions for the app. hasAds returns a fixed true.
 * isAccessibilityServiceEnabled asks the helper library whether the app's accessibility service
 * class is enabled, using the application context.
 */
package com.privenex.appshut.utils;

import com.privenex.appshut.App;
import com.privenex.appshut.logic.AppAccessibilityService11;
import com.privenex.taflib.helpers.AccessibilityHelper;
import com.privenex.taflib.helpers.LogHelper;

public class FeatureUtil {
    public static boolean hasAds(){
        return true;
    }

    public static boolean isAccessibilityServiceEnabled() {
        boolean result = false;
        try {
            // Any exception is logged and the result stays false, so an error reads as disabled.
            result = AccessibilityHelper.isAccessibilityServiceEnabled(App.getContext(), AppAccessibilityService11.class);
        } catch(Exception e) {
            LogHelper.logx(e);
        }

        return result;
    }
}
