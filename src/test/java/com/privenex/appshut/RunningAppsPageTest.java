/*
 * Exercises the running apps page, the page MainActivity shows right after setup. The tests cover
 * which installed apps it lists and in what order, search, select-all and per-row selection,
 * refresh, the app-info button and the row menu that moves an app into the exceptions. installApps
 * puts Zeta, Alpha and a launchable system app on the device. launch then builds the activity and
 * sets mController and mList, which the menu and search helpers and every assertion read. launch
 * takes the first view found with the apps_list id and treats it as the running apps list.
 */
package com.privenex.appshut;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.privenex.appshut.db.AppEntity;
import com.privenex.appshut.db.ExceptionAppDB;
import com.privenex.appshut.main.AppsAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RunningAppsPageTest extends AppTestCase {
    ActivityController<MainActivity> mController;
    RecyclerView mList;

    @Before
    public void installApps() {
        installApp("com.example.zeta", "Zeta", 0);
        installApp("com.example.alpha", "Alpha", 0);
        // Camera is a system app, but it has a launcher activity, and the first test expects it in
        // the list.
        installApp("com.example.camera", "Camera", ApplicationInfo.FLAG_SYSTEM);
        addActivity("com.example.camera", Intent.CATEGORY_LAUNCHER);
    }

    void launch(final int rows) throws Exception {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mList = (RecyclerView) mController.get().findViewById(R.id.apps_list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // mList is assigned before waiting, so the condition only counts the rows that
                // have been laid out and never sees null.
                return mList.getChildCount() == rows;
            }
        });
    }

    /**
     * The action bar's menu, as the user sees it.
     */
    Menu menu() {
        // The search and refresh items sit on the support toolbar with the appcompat action_bar
        // id, so tests reach them through this menu.
        return ((Toolbar) mController.get().findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    @Test
    public void launchListsTheRunningAppsByLabelWithTheirCount() throws Exception {
        // Each app added here is one the list must leave out: a stopped app, a system app with no
        // launcher activity, an app with a home activity and an app stored as an exception. With
        // the three apps from installApps, that leaves exactly three rows.
        installApp("com.example.stopped", "Stopped", ApplicationInfo.FLAG_STOPPED);
        installApp("com.example.service", "Service", ApplicationInfo.FLAG_SYSTEM);
        installApp("com.example.home", "Home", 0);
        addActivity("com.example.home", Intent.CATEGORY_HOME);
        installApp("com.example.excepted", "Excepted", 0);
        ExceptionAppDB.add(new AppEntity("com.example.excepted"));

        launch(3);
        settle();

        // Sorted by label, giving Alpha, Camera, Zeta, although they were installed as Zeta,
        // Alpha, Camera.
        assertEquals(Arrays.asList("Alpha", "Camera", "Zeta"), rows(mList));
        // The counter shows the three rows left, not the seven apps installed for this test.
        assertEquals("3", ((TextView) mController.get().findViewById(R.id.running_apps_count)).getText().toString());
    }

    /**
     * Types the query in the action bar's search and waits for the rows it leaves.
     */
    void search(String query, final int rows) throws Exception {
        ((SearchView) menu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mList.getChildCount() == rows;
            }
        });
    }

    @Test
    public void searchFiltersTheRowsByLabel() throws Exception {
        launch(3);

        // Matching ignores case: the query ZE still keeps Zeta.
        search("ZE", 1);

        assertEquals(Arrays.asList("Zeta"), rows(mList));
    }

    @Test
    public void selectAllChecksEveryRowAndARowClickUnchecksIt() throws Exception {
        launch(3);
        final CheckBox selectAll = (CheckBox) mController.get().findViewById(R.id.select_all);

        selectAll.performClick();
        // The rows are bound again after the click; the checkboxes are read only once that has
        // settled.
        settle();
        for (int i = 0; i < 3; i++) {
            assertTrue(((CheckBox) mList.getChildAt(i).findViewById(R.id.selected)).isChecked());
        }

        // Clicking a checked row unchecks it, and with one row unchecked the select-all box
        // clears; that update can come later, hence the wait.
        mList.getChildAt(0).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !selectAll.isChecked();
            }
        });
        assertFalse(((CheckBox) mList.getChildAt(0).findViewById(R.id.selected)).isChecked());
    }

    @Test
    public void refreshReadsTheAppsAgainAndKeepsTheSelection() throws Exception {
        launch(3);
        // Index 2 is Zeta in Alpha, Camera, Zeta.
        mList.getChildAt(2).performClick();

        // Installed after launch, so only the refresh can bring Beta into the list.
        installApp("com.example.beta", "Beta", 0);
        menu().performIdentifierAction(R.id.action_refresh, 0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mList.getChildCount() == 4;
            }
        });

        assertEquals(Arrays.asList("Alpha", "Beta", "Camera", "Zeta"), rows(mList));
        // Zeta moved from index 2 to 3 because Beta sorts before it, and it stays checked, so the
        // selection follows the package rather than the row position; Beta at index 1 starts
        // unchecked.
        assertTrue(((CheckBox) mList.getChildAt(3).findViewById(R.id.selected)).isChecked());
        assertFalse(((CheckBox) mList.getChildAt(1).findViewById(R.id.selected)).isChecked());
    }

    @Test
    public void infoButtonOpensTheAppsSystemDetails() throws Exception {
        launch(3);

        // Row 0 is Alpha, whose package name the details intent must carry in its package URI.
        mList.getChildAt(0).findViewById(R.id.show_app_info).performClick();

        // The button starts the screen on the application context, so the intent is read from the
        // application's shadow.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.example.alpha", intent.getDataString());
    }

    @Test
    public void addingAnAppToTheExceptionsStoresItAndDropsItsRow() throws Exception {
        launch(3);

        // Row 1 is Camera, which is the package expected in the database afterwards.
        View row = mList.getChildAt(1);
        ContextMenuBuilder menu = new ContextMenuBuilder(mController.get());
        row.createContextMenu(menu);
        // The action stores the row's package and removes the row, leaving Alpha and Zeta.
        menu.performIdentifierAction(R.id.action_add_exception, 0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mList.getChildCount() == 2;
            }
        });

        assertEquals(Arrays.asList("Alpha", "Zeta"), rows(mList));
        assertTrue(ExceptionAppDB.exists("com.example.camera"));
    }

    @Test
    public void aSearchRunOffTheUiThreadChangesTheRowsOnlyOnIt() throws Exception {
        launch(3);

        final AppsAdapter adapter = (AppsAdapter) mList.getAdapter();
        runOnOtherThread(new Runnable() {
            @Override
            public void run() {
                // filter runs away from the main thread, so its result reaches the adapter only
                // through a task queued on the main looper.
                adapter.filter("ZE");
            }
        });
        // Still 3, because the queued result has not run yet.
        assertEquals(3, adapter.getItemCount());

        // Running the queued tasks applies the result, leaving only Zeta.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, adapter.getItemCount());
        assertEquals("com.example.zeta", adapter.getItem(0).getPackageName());
    }

    @Test
    public void selectAllDuringASearchStillHoldsForTheRowsShownAfterARefresh() throws Exception {
        launch(3);
        search("ZE", 1);
        // Select-all is pressed while only Zeta is shown; after the refresh, row 0 must be checked
        // and the search must still leave only Zeta.
        mController.get().findViewById(R.id.select_all).performClick();

        menu().performIdentifierAction(R.id.action_refresh, 0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((CheckBox) mList.getChildAt(0).findViewById(R.id.selected)).isChecked();
            }
        });
        assertEquals(Arrays.asList("Zeta"), rows(mList));
    }

    @Test
    public void aRowsMenuUsedAfterTheListChangedAddsNothing() throws Exception {
        launch(3);
        ContextMenuBuilder menu = new ContextMenuBuilder(mController.get());
        // The menu is built for row 1, Camera, before the data set is reported changed, so the
        // menu now belongs to a list that has since changed.
        mList.getChildAt(1).createContextMenu(menu);

        mList.getAdapter().notifyDataSetChanged();
        menu.performIdentifierAction(R.id.action_add_exception, 0);

        // Using the out-of-date menu must not store Camera.
        assertFalse(ExceptionAppDB.exists("com.example.camera"));
    }
}
