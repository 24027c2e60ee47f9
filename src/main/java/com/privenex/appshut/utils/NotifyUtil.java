/*
 * Decides whether notification text should be dark by measuring how light the system status-bar
 * item background is. getStatusBarBackgroundLightValue draws that drawable into an off-screen
 * bitmap and averages the lightness of each pixel to 0..255. useDarkThemeNotification compares
 * that average with 125; if measuring throws, it falls back to dark text only below Lollipop.
 */
package com.privenex.appshut.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.privenex.taflib.helpers.LogHelper;

public class NotifyUtil {
    public static String TAG = NotifyUtil.class.getSimpleName();

    /**
     * @return true if we need to show black notification text, false if we need to show white text
     */
    public static boolean useDarkThemeNotification(Context context) {
        boolean result = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

        try {
            int tone = getStatusBarBackgroundLightValue(context);
            // For example, an average of 200 gives true (black text) and 90 gives false.
            result = tone > 125;
        } catch(Exception e) {
            LogHelper.logx(e);
        }
        return result;
    }

    public static int getStatusBarBackgroundLightValue(Context context) {
        Drawable barItemBackground = context.getResources().getDrawable(android.R.drawable.status_bar_item_background);
        // Math.max(1, ...) keeps the bitmap at least 1x1, because a drawable with no intrinsic
        // size reports -1 and createBitmap rejects sizes that are not positive.
        int workingAreaHeight = Math.max(1, barItemBackground.getIntrinsicHeight());
        int workingAreaWidth = Math.max(1, barItemBackground.getIntrinsicWidth());

        Bitmap testBitmap = Bitmap.createBitmap(workingAreaWidth, workingAreaHeight, Bitmap.Config.ARGB_8888);
        Canvas testCanvas = new Canvas(testBitmap);
        barItemBackground.setBounds(0, 0, workingAreaWidth, workingAreaHeight);
        barItemBackground.draw(testCanvas);

        // The sum is a long, so a large bitmap cannot overflow it before the division.
        long tone = 0L;
        int pixel;
        for (int x = 0; x < workingAreaWidth; x++) {
            for (int y = 0; y < workingAreaHeight; y++) {
                pixel = testBitmap.getPixel(x, y);
                int r = (pixel >> 16) & 0xFF;
                int g = (pixel >> 8) & 0xFF;
                int b = pixel & 0xFF;
                int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
                // Lightness is (max+min)/2 over the RGB channels, and alpha is ignored; for
                // example r=200, g=100, b=50 adds 125.
                tone += (max + min) / 2;
            }
        }
        testBitmap.recycle();

        // Divides by the pixel count and clamps the average to 0..255.
        return (int) Math.min(255L, Math.max(tone / (workingAreaHeight * workingAreaWidth), 0L));
    }
}
