/*
 * Exercises the exceptions page, the second page of MainActivity's pager, which lists the packages
 * stored through ExceptionAppDB. The expected lists show that rows keep the order the packages
 * were stored in rather than sorting by label. Each test starts from the four apps that
 * installApps puts on the device. openPage builds the activity and fills mController and mList,
 * which the helpers and the tests then share. So openPage must run before findList, waitForRows or
 * any use of mList; only the cursor test, which never opens the page, skips it.
 */
package com.privenex.appshut;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.privenex.appshut.db.AppEntity;
import com.privenex.appshut.db.ExceptionAppDB;
import com.privenex.appshut.main.ExceptionAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExceptionsPageTest extends AppTestCase {
    ActivityController<MainActivity> mController;
    /**
     * Set by openPage through findList; null until the exceptions page has been attached to the
     * pager.
     */
    RecyclerView mList;

    @Before
    public void installApps() {
        // Only this package shares the app's own package prefix, and the first test expects it to
        // be the single row seeded on first run.
        installApp("com.privenex.notes", "Notes", 0);
        installApp("com.example.zeta", "Zeta", 0);
        installApp("com.example.alpha", "Alpha", 0);
        // A system app that has a launcher activity; the add dialog lists it under the system apps
        // heading, and it is never seeded.
        installApp("com.example.clock", "Clock", ApplicationInfo.FLAG_SYSTEM);
        addActivity("com.example.clock", Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Opens the exceptions page and waits for it to show the given number of rows.
     */
    void openPage(final int rows) throws Exception {
        // setup() takes the activity through create, start and resume before the pager is switched
        // to its second page, index 1.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) mController.get().findViewById(R.id.pager)).setCurrentItem(1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The page view may not exist yet while the pager builds it, so the list is looked
                // up again on every check and may still be null.
                mList = findList();
                return mList != null && mList.getChildCount() == rows;
            }
        });
    }

    RecyclerView findList() {
        ViewPager pager = (ViewPager) mController.get().findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // More than one pager page holds a view with the apps_list id, so the exceptions page
            // is told apart by its add button.
            if (pager.getChildAt(i).findViewById(R.id.add) != null)
                return (RecyclerView) pager.getChildAt(i).findViewById(R.id.apps_list);
        }
        // Null while no page with an add button is attached; openPage's condition treats that as
        // not ready yet.
        return null;
    }

    void waitForRows(final List<String> expected) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The lists are compared with equals, so order counts: Notes then Zeta does not
                // match Zeta then Notes.
                return rows(mList).equals(expected);
            }
        });
    }

    @Test
    public void firstRunSeedsThePublishersAppsAndDropsUninstalledOnes() throws Exception {
        openPage(1);
        assertEquals(Arrays.asList("Notes"), rows(mList));

        // This package is never installed, so after the restart the page must drop it from the
        // database as well as from the rows.
        ExceptionAppDB.add(new AppEntity("com.example.gone"));
        ExceptionAppDB.add(new AppEntity("com.example.zeta"));
        // The list is read again only after the activity goes through stop and start; without this
        // the added rows would never appear.
        mController.pause().stop().start().resume();
        waitForRows(Arrays.asList("Notes", "Zeta"));

        assertFalse(ExceptionAppDB.exists("com.example.gone"));
    }

    @Test
    public void addButtonListsUserThenSystemAppsAndStoresThePickedOnes() throws Exception {
        openPage(1);

        mController.get().findViewById(R.id.add).performClick();
        final ListView[] list = new ListView[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                // Until the dialog is shown, the dialog or its list is null, and that counts as
                // not ready.
                list[0] = dialog == null ? null : (ListView) dialog.findViewById(R.id.list);
                // Five entries are the two headings plus Alpha, Zeta and Clock; Notes is left out
                // because it is already an exception.
                return list[0] != null && list[0].getAdapter().getCount() == 5;
            }
        });
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list[0].getChildCount(); i++) {
            titles.add(((TextView) list[0].getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        assertEquals(Arrays.asList("User apps", "Alpha", "Zeta", "System apps", "Clock"), titles);

        // Position 1 is Alpha and position 4 is Clock, so the headings at 0 and 3 are skipped; the
        // id argument is passed the same number as the position.
        list[0].performItemClick(list[0].getChildAt(1), 1, 1);
        list[0].performItemClick(list[0].getChildAt(4), 4, 4);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Picked apps are added after the seeded Notes in the order they were picked, not sorted
        // by label.
        waitForRows(Arrays.asList("Notes", "Alpha", "Clock"));
        assertTrue(ExceptionAppDB.exists("com.example.clock"));
    }

    @Test
    public void removeAndSearchActOnTheRows() throws Exception {
        // Both are stored before the page opens, so openPage(3) waits for Notes, Zeta and Alpha
        // together.
        ExceptionAppDB.add(new AppEntity("com.example.zeta"));
        ExceptionAppDB.add(new AppEntity("com.example.alpha"));
        openPage(3);

        SearchView search = (SearchView) ((Toolbar) mController.get().findViewById(android.support.v7.appcompat.R.id.action_bar))
                .getMenu().findItem(R.id.action_search).getActionView();
        // The query a keeps Zeta and Alpha and drops Notes, which has no a; with submit false,
        // only the text change starts the filtering.
        search.setQuery("a", false);
        waitForRows(Arrays.asList("Zeta", "Alpha"));

        // The context menu is built by hand so the page's menu handler runs without needing a long
        // press.
        ContextMenuBuilder menu = new ContextMenuBuilder(mController.get());
        // While the filter is on, row 0 is Zeta, so the remove must act on the filtered row and
        // not on Notes, the first package stored.
        mList.getChildAt(0).createContextMenu(menu);
        menu.performIdentifierAction(R.id.action_remove, 0);
        waitForRows(Arrays.asList("Alpha"));

        assertFalse(ExceptionAppDB.exists("com.example.zeta"));
    }

    @Test
    public void aSearchRunOnTheBackgroundThreadChangesTheRowsOnlyOnTheUiThread() throws Exception {
        ExceptionAppDB.add(new AppEntity("com.example.zeta"));
        openPage(2);

        final ExceptionAdapter adapter = (ExceptionAdapter) mList.getAdapter();
        // filter is called away from the main thread, so its result can reach the adapter only
        // through a task queued on the main looper.
        runOnOtherThread(new Runnable() {
            @Override
            public void run() {
                adapter.filter("ze");
            }
        });
        // Still Notes and Zeta, because the queued result has not run yet.
        assertEquals(2, adapter.getItemCount());

        // Running the queued main-thread tasks applies the result, leaving only the package whose
        // label matches ze.
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("com.example.zeta"), adapter.getData());
    }

    @Test
    public void listingTheExceptionsLeavesNoCursorOpen() {
        ExceptionAppDB.add(new AppEntity("com.example.zeta"));
        // Clears close-guard errors left by earlier work, so only those from getAll are counted.
        ShadowCloseGuard.reset();

        ExceptionAppDB.getAll();

        // An empty error list means every cursor that getAll opened was closed again.
        assertEquals(new ArrayList<Throwable>(), ShadowCloseGuard.getErrors());
    }
}
