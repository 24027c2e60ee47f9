/*
 * Default theme and sort order, taken from the ThemeValues and SortValues constants.
 */
package com.privenex.appshut.prefs;

public interface DefaultPrefs {
    public static String THEME = ThemeValues.LIGHT;
    public static String SORT_TYPE = SortValues.BY_DATE_DESC;




}
