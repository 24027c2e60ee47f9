/*
 * Small view utilities: applying the context's layout direction to a view, and removing a
 * global-layout listener.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

public class ViewHelper {

    /**
     * Lays the view out in the direction of the context's locale, which an in-app language change
     * does not apply by itself.
     */
    public static void fixViewGroupRtl(Context context, View view) {
        if (view != null) {
            // A null view is ignored. Otherwise the view takes LTR or RTL from the context's
            // configuration.
            view.setLayoutDirection(context.getResources().getConfiguration().getLayoutDirection());
        }
    }

    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Uses the view's current observer, which is the one the listener must have been added to.
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }
}
