/*
 * Gives a short 25-millisecond vibration as touch feedback; any exception, including a null
 * vibrator service, is logged instead of thrown.
 */
package com.privenex.appshut.utils;

import android.content.Context;
import android.os.Vibrator;

import com.privenex.taflib.helpers.LogHelper;

public class FeedbackUtil {
    public static void vibrate(Context context) {
        try{
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(25);
        } catch(Exception e){
            LogHelper.logx(e);
        }
    }
}
