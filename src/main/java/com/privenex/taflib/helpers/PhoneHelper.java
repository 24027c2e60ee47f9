/*
 * Reports whether the phone is ringing or in a call, from the telephony service's call state.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneHelper {
    public static boolean isCallActive(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Both ringing and off-hook differ from CALL_STATE_IDLE, so both count as active.
        return manager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }
}
