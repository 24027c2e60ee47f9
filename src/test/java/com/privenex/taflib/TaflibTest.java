/*
 * Tests of two taflib pieces: a PersistingDialogFragment must show again after its activity is
 * recreated, and RunningAppsWatcher must keep only one poll queued when start is called twice.
 * Idling the main looper lets fragment transactions and lifecycle steps finish before each check.
 */
package com.privenex.taflib;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.StringBuilderPrinter;

import com.privenex.appshut.AppTestCase;
import com.privenex.taflib.managers.RunningAppsWatcher;
import com.privenex.taflib.ui.PersistingDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaflibTest extends AppTestCase {

    @Test
    public void aDialogKeptAcrossARecreatedActivityShowsAgain() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        new PersistingDialogFragment().show(controller.get().getSupportFragmentManager(), "dialog");
        shadowOf(getMainLooper()).idle();

        controller.recreate();
        shadowOf(getMainLooper()).idle();

        assertTrue(((PersistingDialogFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("dialog")).isShowing());
    }

    @Test
    public void aWatcherStartedTwiceKeepsOnePollPending() throws Exception {
        RunningAppsWatcher watcher = RunningAppsWatcher.i();
        watcher.start();
        watcher.start();

        // The watcher's private handler is read by reflection so its looper's message queue can be
        // dumped as text. Each pending WatcherRunnable appears once in the dump, so splitting on
        // that name gives one piece more than the number of pending polls.
        Field field = RunningAppsWatcher.class.getDeclaredField("mAsyncHandler");
        field.setAccessible(true);
        StringBuilder queue = new StringBuilder();
        ((Handler) field.get(watcher)).getLooper().dump(new StringBuilderPrinter(queue), "");
        // The watcher is released before the assertion, so it stops even when the count is wrong.
        watcher.release();

        assertEquals(queue.toString(), 1, queue.toString().split("WatcherRunnable").length - 1);
    }
}
