/*
 * Builds lists of app package names. keyboardApps returns a new mutable list of input-method
 * package names on every call, so a caller can change its copy without affecting later calls or
 * other callers.
 */
package com.privenex.appshut.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DataUtil {
    public static void loadInitialExcludedApps(Context context) {
        List<String> packageNames = new ArrayList<>();

    }

    private static List<String> keyboardApps() {
        List<String> packageNames = new ArrayList<>();
        // keyboards
        packageNames.add("com.syntellia.fleksy.keyboard");
        packageNames.add("com.google.android.inputmethod.latin");
        packageNames.add("com.cootek.smartinputv5");
        packageNames.add("com.touchtype.swiftkey");
        packageNames.add("com.nuance.swype.dtc");
        packageNames.add("com.jb.gokeyboard");
        packageNames.add("com.nuance.swype.trial");
        packageNames.add("com.nuance.swype");
        packageNames.add("com.touchtype.swiftkey.beta");
        packageNames.add("com.qisiemoji.inputmethod");
        packageNames.add("com.pinssible.fancykey");

        return packageNames;
    }

}
