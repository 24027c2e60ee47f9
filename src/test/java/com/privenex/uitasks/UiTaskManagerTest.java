/*
 * Tests of how UiTaskManager reports a run. A task whose screen cannot be shown must fail the run
 * and be named. A later single-task run on the same manager must then report only its own result.
 * Outcome records the final callback, and await polls until that callback has arrived.
 */
package com.privenex.uitasks;

import android.view.accessibility.AccessibilityEvent;

import com.privenex.appshut.AppTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UiTaskManagerTest extends AppTestCase {

    /**
     * What the manager tells of the end of a run.
     */
    static class Outcome implements UiTaskManager.TaskListener {
        /**
         * Both fields are written on the manager's side and read by the waiting test thread.
         * mSuccess is written last, so once await sees it non-null, the failed list written just
         * before it is visible too.
         */
        volatile Boolean mSuccess;
        volatile List<UiTask> mFailedTasks;

        @Override
        public void onTaskCompleted(String taskId, float progress, boolean success) {
        }

        @Override
        public void onTasksCompleted(boolean success, List<UiTask> failedTasks) {
            mFailedTasks = failedTasks;
            mSuccess = success;
        }

        @Override
        public void onAppLockDetected(String packageName) {
        }

        void await() throws Exception {
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return mSuccess != null;
                }
            });
        }
    }

    /**
     * A task of one stage with no actions, which succeeds on the first window once its screen
     * shows.
     */
    static UiTask task(final boolean screenShows) {
        UiTask task = new UiTask();
        task.addStage(new TaskStage(task) {
            @Override
            public void showUi() {
                // Throwing from showUi makes this stage's screen fail to open.
                if (!screenShows)
                    throw new IllegalStateException("no screen");
            }
        });
        task.setAcceptNullableRoot(true);
        return task;
    }

    @Test
    public void aTaskWhoseScreenCannotShowFailsAndALaterSingleTaskReportsOnlyItself() throws Exception {
        final UiTaskManager manager = new UiTaskManager();
        Outcome chain = new Outcome();
        UiTask failing = task(false);
        manager.execute(Arrays.asList(failing), null, chain);
        chain.await();
        assertFalse(chain.mSuccess);
        // The failed list must name exactly the task that could not show its screen.
        assertEquals(Arrays.asList(failing), chain.mFailedTasks);

        Outcome single = new Outcome();
        manager.execute(task(true), null, single);
        // The window event is sent only after isRunning is true, so it reaches the running task
        // instead of arriving before the run starts.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manager.isRunning();
            }
        });
        manager.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        single.await();
        manager.release();

        assertTrue(single.mSuccess);
        // An empty failure list shows that the task which failed in the first run is not carried
        // into this report.
        assertEquals(new ArrayList<UiTask>(), single.mFailedTasks);
    }
}
