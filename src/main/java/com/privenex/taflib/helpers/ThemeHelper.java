/*
 * Resolves theme attributes, following references until a final value is reached, and returns
 * either the resource id or the raw data of that value.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.util.TypedValue;

/**
 * Resolves attributes against the context's theme.
 */
public class ThemeHelper {

    /**
     * The resource an attribute points to, such as a drawable or a style; 0 when unset.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true as the last argument follows attribute references, so an attribute that
        // points at another attribute still ends at a resource.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // data is returned as is, so the result is a color only when the attribute resolves to a
        // color value.
        return value.data;
    }
}
