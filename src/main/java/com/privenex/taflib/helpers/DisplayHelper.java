/*
 * Reads the default display's size and rotation, converts dp to pixels, and asks the power manager
 * whether the screen is on.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.graphics.Point;
import android.os.PowerManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.privenex.taflib.types.Size;

public class DisplayHelper {

    private static Display getDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * The area apps may use, without the system bars.
     */
    public static Size getScreenSize(Context context) {
        Point point = new Point();
        // getSize leaves out the system decorations, so in portrait the height is smaller than the
        // physical height.
        getDisplay(context).getSize(point);
        return new Size(point.x, point.y);
    }

    /**
     * The whole screen in its current rotation.
     */
    public static Size getScreenRawSize(Context context) {
        Point point = new Point();
        // getRealSize includes the status and navigation bars.
        getDisplay(context).getRealSize(point);
        return new Size(point.x, point.y);
    }

    /**
     * The whole screen in its natural rotation.
     */
    public static Size getScreenNativeSize(Context context) {
        Size size = getScreenRawSize(context);
        int rotation = getDisplay(context).getRotation();
        // Rotation is measured from the natural orientation, so a quarter turn swaps the sides.
        // For example, a raw 1920x1080 at ROTATION_90 gives 1080x1920.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            size = new Size(size.height, size.width);
        }
        return size;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel. For example, 16 dp at density 2.625 is 42.0, which gives 42
        // px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isScreenOn(Context context) {
        // isInteractive is true while the device is awake and ready for input.
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }
}
