/*
 * Checks whether a given accessibility service class of this app is switched on, by reading the
 * system's secure setting that lists enabled services and comparing each entry with the service's
 * component name.
 */
package com.privenex.taflib.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public class AccessibilityHelper {

    /**
     * True when the service is among the enabled accessibility services in the system settings.
     */
    public static boolean isAccessibilityServiceEnabled(Context context, Class<?> service) {
        // The setting holds flattened component names separated by ':'.
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The setting is null when no service has ever been enabled, and the answer is then false.
        if (enabled == null)
            return false;

        ComponentName expected = new ComponentName(context, service);
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabled);
        for (String name : splitter) {
            // Comparing parsed ComponentName objects lets the short "pkg/.Service" form match the
            // full class name. A malformed entry parses to null and equals(null) is false, so that
            // entry is skipped.
            if (expected.equals(ComponentName.unflattenFromString(name)))
                return true;
        }
        return false;
    }
}
