/*
 * Starts MainActivity the way the launcher would and renders its main window to a PNG file. Every
 * app is installed before setup, because the list is read when the activity starts. Once four rows
 * are shown, their labels are printed and the decor view is drawn into a bitmap. The NATIVE
 * graphics mode lets that drawing produce real pixels. The qualifiers give a 360dp by 640dp screen
 * at mdpi, where one dp is one pixel.
 */
package com.privenex.appshut;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Starts the app as a phone would, with Robolectric as the host: the device has a few apps, the
 * promo server stand-in answers for AdServer.API_URL, and MainActivity starts from the launcher's
 * intent. Prints the rows the list shows and writes the main window to target/main-window.png.
 * Not part of the test suite; the README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        installApp("com.example.mail", "Mail", 0);
        installApp("com.example.maps", "Maps", 0);
        installApp("com.example.notes", "Notes", 0);
        installApp("com.example.camera", "Camera", ApplicationInfo.FLAG_SYSTEM);
        addActivity("com.example.camera", Intent.CATEGORY_LAUNCHER);
        // A stopped app, so it is not listed; the list waits for Mail, Maps, Notes and Camera.
        installApp("com.example.idle", "Idle", ApplicationInfo.FLAG_STOPPED);

        // The launch intent comes from the package manager for the app's own package, as the
        // launcher would build it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        final RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.apps_list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() == 4;
            }
        });

        for (String row : rows(list)) {
            System.out.println("row: " + row);
        }

        View window = controller.get().getWindow().getDecorView();
        // The bitmap takes the decor view's size after layout, 360 by 640 pixels for these
        // qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target directory must already exist; otherwise opening the stream throws
        // FileNotFoundException.
        FileOutputStream out = new FileOutputStream("target/main-window.png");
        // PNG is lossless, so the quality value of 100 makes no difference to the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("main window: target/main-window.png");
    }
}
