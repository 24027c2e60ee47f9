/*
 * Applies the user's chosen theme and tints drawables. The theme helpers read
 * App.settings().getTheme() and map ThemeValues.LIGHT or DARK to style resources. The getters
 * return -1 when they pick no style, and the apply methods leave the activity's theme unchanged in
 * that case. The tint helpers wrap drawables with DrawableCompat and take the tint colour from a
 * theme attribute of the given activity.
 */
package com.privenex.appshut.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.view.ContextThemeWrapper;

import com.privenex.appshut.App;
import com.privenex.appshut.R;
import com.privenex.appshut.prefs.ThemeValues;
import com.privenex.taflib.helpers.ThemeHelper;

public class UiUtil {

    public static void closeNotificationBar(Context context) {
        // The ACTION_CLOSE_SYSTEM_DIALOGS broadcast asks the system to collapse the notification
        // shade and other system dialogs.
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(it);
    }

    public static int getDialogTheme(Context context) {
        // customDialog is resolved through the app-themed wrapper, not the caller's context, so
        // the dialog style follows the chosen theme.
        ContextThemeWrapper appContext = getAppThemedContext(context);
        return ThemeHelper.getResourceId(appContext, R.attr.customDialog);
    }

    public static ContextThemeWrapper getAppThemedContext(Context context) {
        // The stored theme must be non-null, since equals is called on it here and in every theme
        // method below.
        String theme = App.settings().getTheme();
        int themeRes = 0;
        if(theme.equals(ThemeValues.LIGHT))
            themeRes = R.style.AppTheme_Light;

        return new ContextThemeWrapper(context, themeRes);
    }

    public static Drawable setAlpha(Drawable icon, float alpha) {
        // alpha is a fraction from 0 to 1 scaled to 0..255; for example 0.5f gives 127 after
        // truncation.
        int  a = (int)(alpha * 0xFF);
        icon.setAlpha(a);
        return icon;
    }

    public static Drawable tintIcon(Drawable icon, int tintColor) {
        // Callers should use the returned drawable, because the wrapper may be a different object
        // from icon.
        Drawable drawable = DrawableCompat.wrap(icon);
        DrawableCompat.setTint(drawable, tintColor);
        return drawable;
    }

    public static Drawable tintIcon(Activity a, int drawableId, int tintColor) {
        Drawable wrapDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(a, drawableId));
        // mutate() gives the loaded drawable its own state, so the tint does not spread to other
        // users of the same resource.
        DrawableCompat.setTint(wrapDrawable.mutate(), tintColor);
        return wrapDrawable;
    }

    public static Drawable tintDisabledIcon(Activity a, int drawableId) {
        // The disabled colour comes from a theme attribute, so it follows whichever theme the
        // activity currently has.
        int tintColor = ThemeHelper.getColor(a, R.attr.disabledBtnIconBackground);
        return tintIcon(a, drawableId, tintColor);
    }


    public static Drawable tintSettingIcon(Activity a, int drawableId) {
        return tintSettingIcon(a, ContextCompat.getDrawable(a, drawableId));
    }


    public static Drawable tintSettingIcon(Activity a, Drawable drawable) {
        // The colour is read from the activity's current theme, so the result depends on the theme
        // set at call time.
        int tintColor =  ThemeHelper.getColor(a, R.attr.settingIconTint);

        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, tintColor);

        return drawable;
    }

    public static Drawable tintIcon(Activity a, int drawableId) {
        return tintIcon(a, ContextCompat.getDrawable(a, drawableId));
    }

    public static Drawable tintIcon(Activity a, Drawable drawable) {
        // Same wrap-and-tint steps as tintSettingIcon, but the colour comes from the myIconTint
        // attribute.
        int tintColor =  ThemeHelper.getColor(a, R.attr.myIconTint);

        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, tintColor);

        return drawable;
    }

    public static void applySettingsTheme(Activity a) {
        // setTheme only takes effect if it runs before the activity inflates its views.
        String theme = App.settings().getTheme();
        if(theme.equals(ThemeValues.DARK)) {
            // the dark theme keeps the default settings theme
        } else if(theme.equals(ThemeValues.LIGHT)) {
            a.setTheme(R.style.AppTheme_Light_Settings);
        }
    }

    public static int getSettingsTheme() {
        // -1 means no override; DARK and any unknown value keep it.
        int themeId = -1;

        String theme = App.settings().getTheme();
        if(theme.equals(ThemeValues.DARK)) {
            // the dark theme keeps the default settings theme
        } else if(theme.equals(ThemeValues.LIGHT)) {
            themeId = R.style.AppTheme_Light_Settings;
        }

        return themeId;
    }

    /**
     * Unlike applySettingsTheme, DARK sets an explicit style here; any other value leaves the
     * theme as it is.
     */
    public static void applyTheme(Activity a) {
        String theme = App.settings().getTheme();
        if(theme.equals(ThemeValues.DARK)) {
            a.setTheme(R.style.AppTheme_Dark);
        } else if(theme.equals(ThemeValues.LIGHT)) {
            a.setTheme(R.style.AppTheme_Light);
        }
    }

    public static int getActivityTheme() {
        // Only LIGHT yields a style. DARK also returns -1, unlike applyTheme, which sets
        // AppTheme_Dark.
        int themeId = -1;
        String theme = App.settings().getTheme();

        if(theme.equals(ThemeValues.LIGHT)) {
            themeId = R.style.AppTheme_Light;
        }

        return themeId;
    }


}
