/*
 * String values stored for the light and dark theme preference.
 */
package com.privenex.appshut.prefs;

public interface ThemeValues {
    String LIGHT = "light";
    String DARK = "dark";
}
