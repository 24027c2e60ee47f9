/*
 * Static helpers: one sorts package names by their visible labels, and the other switches the
 * language of a context's resources.
 */
package com.privenex.appshut.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.privenex.appshut.App;
import com.privenex.taflib.helpers.PackageHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Util {

    /**
     * Returns a new list of the packages in the order of their labels.
     */
    public static List<String> sortAppsAlpha(List<String> apps) {
        // Each label is fetched once per package before sorting, since the comparator is called
        // many times for each element.
        final Map<String, String> labels = new HashMap<>();
        for (String app : apps) {
            labels.put(app, PackageHelper.getAppLabel(App.getContext(), app));
        }
        // Collator compares by the default locale's rules rather than by char code, so accented
        // and mixed-case labels sort as a reader expects.
        final Collator collator = Collator.getInstance();
        List<String> sorted = new ArrayList<>(apps);
        Collections.sort(sorted, new Comparator<String>() {
            @Override
            public int compare(String app1, String app2) {
                return collator.compare(labels.get(app1), labels.get(app2));
            }
        });
        return sorted;
    }

    /**
     * Shows the context's resources in the given language from now on.
     */
    public static void setLocale(Context context, String language) {
        Locale locale = new Locale(language);
        // This also sets the process default locale, which affects formatting and any Collator
        // created later, such as the one in sortAppsAlpha.
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        // Changes the resources in place, so views inflated afterwards use the new language, while
        // views already on screen keep their text.
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
