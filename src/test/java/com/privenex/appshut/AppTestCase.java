/*
 * Base for Robolectric tests that adds test-side control over installed apps, the main looper's
 * clock, and process state. Before each test it points AdServer at a shared PromoServer. After
 * each test it drains the serial AsyncTask executor and uses reflection to null the static
 * singletons. The waiting helpers alternate a real 20 ms sleep, which lets background threads
 * work, with advancing the main looper by 20 ms.
 */
package com.privenex.appshut;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.privenex.promoserver.PromoServer;
import com.privenex.tafad.server.AdServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part of the tests: installed apps, time for the app's own threads, the promo server
 * stand-in, and the process-wide singletons a new process would start without.
 */
public abstract class AppTestCase {
    /**
     * Static, so one server serves every test in the JVM.
     */
    protected static PromoServer sPromoServer;

    @Before
    public void pointAdsAtStandIn() throws Exception {
        if (sPromoServer == null)
            sPromoServer = new PromoServer();
        // Assigned before every test, and endProcess leaves it as it is.
        AdServer.API_URL = sPromoServer.getUrl();
    }

    @After
    public void endProcess() throws Exception {
        // A list read the test's last step started may still be running: it ends before the
        // singletons go, so the next test's process does not see it.
        final CountDownLatch reads = new CountDownLatch(1);
        // The serial executor runs its tasks one at a time in order, so this runnable can only run
        // after every read queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                reads.countDown();
            }
        });
        // Waits at most 10 seconds.
        reads.await(10, TimeUnit.SECONDS);
        // Nulling these static fields makes the next test start with them empty, as a fresh
        // process would.
        clear("com.privenex.appshut.db.DbHelper", "sInstance");
        clear("com.privenex.appshut.prefs.SettingsHelper", "sInstance");
        clear("com.privenex.tafad.db.DbHelper", "sInstance");
        clear("com.privenex.tafad.settings.ProviderDao", "sInstance");
        clear("com.privenex.tafad.settings.SettingsManager", "sInstance");
        clear("com.privenex.appshut.logic.AppAccessibilityService11", "sInstance");
        // EventBus keeps its default bus in this field, so nulling it also drops that bus's
        // registered subscribers.
        clear("de.greenrobot.event.EventBus", "defaultInstance");
    }

    /**
     * Throws if the class or field is missing, which fails the teardown.
     */
    private static void clear(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        // Needed because these fields are private.
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Robolectric's shadow of the application's package manager, used for installing apps and
     * adding activities.
     */
    protected static ShadowPackageManager packages() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    /**
     * Installs an enabled app with the given label and ApplicationInfo flags.
     */
    protected static void installApp(String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.enabled = true;
        // Flags such as ApplicationInfo.FLAG_SYSTEM come from the caller.
        info.applicationInfo.flags = flags;
        packages().installPackage(info);
        // Gives every installed app an icon, so PackageHelper.getAppIcon finds one instead of
        // returning null.
        packages().setApplicationIcon(pkg, new ColorDrawable(0xff3f51b5));
    }

    /**
     * Gives the app an activity that answers the given category, such as LAUNCHER or HOME.
     */
    protected static void addActivity(String pkg, String category) {
        // The component is named after the package, for example "com.example" gets
        // "com.example.Main".
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        // Calling it again for the same package reuses the existing activity, so one activity can
        // collect several filters.
        packages().addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        // CATEGORY_DEFAULT is added as well, so queries that only match default activities also
        // find it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages().addIntentFilterForActivity(component, filter);
    }

    /**
     * Runs the main looper until the condition holds, while the app's background threads go on.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Deadline of 10 seconds of real time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // Fails the test once the deadline passes with the condition still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            step();
        }
        // A final idle runs the main-looper tasks that are due now, after the condition has become
        // true.
        shadowOf(getMainLooper()).idle();
    }

    public static void settle() throws Exception {
        // 25 steps of 20 ms, about half a second of both real and looper time.
        for (int i = 0; i < 25; i++) {
            step();
        }
    }

    /**
     * Lets 20 ms pass for the app's threads and on the system clock their delayed work reads.
     */
    private static void step() throws Exception {
        // A real sleep, so the app's other threads get time to run.
        Thread.sleep(20);
        // Advances the main looper's clock by 20 ms and runs what falls due, keeping posted delays
        // in step with the sleep.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Runs the work on a thread of its own, as the app's background handlers do, and waits for it.
     */
    public static void runOnOtherThread(Runnable work) throws Exception {
        Thread thread = new Thread(work);
        thread.start();
        // join returns once the work has ended, so the caller sees its effects.
        thread.join();
    }

    /**
     * The labels a list shows, top to bottom.
     */
    public static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Only attached children are counted, so the result holds the rows currently laid out, not
        // every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText().toString());
        }
        return rows;
    }
}
