/*
 * Lists the apps stored in ExceptionAppDB and lets the user search them, remove them from a row
 * menu, or add more from a multi-select dialog of installed user and system apps. Each start
 * creates a background HandlerThread, registers on the EventBus and reads the list through
 * ReadExceptionAppsTask, whose callback hands the packages to ExceptionAdapter. Each stop
 * unregisters, detaches the running read and ends the thread. Adds run on the background thread
 * and post ExceptionListChangedEvent, as removals in the adapter do, and that event leads back to
 * readApps, so the list is re-read from the database after each change. Search text goes through
 * the background thread to the adapter's filter, which returns its result to the UI thread.
 */
package com.privenex.appshut.main;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.privenex.appshut.R;
import com.privenex.appshut.db.AppEntity;
import com.privenex.appshut.db.ExceptionAppDB;
import com.privenex.appshut.events.ExceptionListChangedEvent;
import com.privenex.appshut.logic.AppController;
import com.privenex.appshut.logic.ReadExceptionAppsTask;
import com.privenex.appshut.logic.SystemUtil;
import com.privenex.appshut.ui.listDialog.DefaultListDialog;
import com.privenex.appshut.ui.listDialog.Entry;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.helpers.ThemeHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ExceptionFragment  extends Fragment
    implements
    ReadExceptionAppsTask.Listener
{
    public static String TAG = ExceptionFragment.class.getSimpleName();
    protected static final int LOADER_ID = 1;

    /**
     * Orders dialog entries by title with the default locale's Collator, so case and accents sort
     * as the locale expects rather than by raw character codes.
     */
    protected static final Comparator<Entry> ALPHA_COMPARATOR = new Comparator<Entry>() {
        Collator sCollator = Collator.getInstance();

        @Override
        public int compare(Entry object1, Entry object2) {
            return sCollator.compare(object1.getTitle(), object2.getTitle());
        }
    };

    Context mContext;
    /**
     * Written on the main thread in onStart and onStop and read from callbacks; volatile makes the
     * latest value visible to whichever thread reads it.
     */
    protected volatile Handler mAsyncHandler;
    protected volatile HandlerThread mThread;
    /**
     * Created in onCreate on the main thread, so it is bound to the main looper; code on other
     * threads posts view changes through it.
     */
    protected Handler mUiHandler;

    AppController mAppController;
    protected RecyclerView mAppsListView;
    View mAppsProgress;
    protected ExceptionAdapter mAppsAdapter;


    protected InstalledAppsFactory mInstalledAppsFactory;
    protected ItemSelectionListenerImp mItemSelectionListener;
    /**
     * Kept so onResume can attach the selection listener again; null until the add button is first
     * pressed.
     */
    protected DefaultListDialog mInstalledAppsDialog;

    /**
     * The latest load; readApps cancels it and detaches this fragment from it before starting
     * another.
     */
    ReadExceptionAppsTask mReadAppsTask;
    

    @Override
    public void onCreate(Bundle savedInstanceState) {

        LogHelper.log(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        
        mContext = getActivity().getApplicationContext();
        mUiHandler = new Handler();
        // The hosting activity must implement AppController, or this cast throws
        // ClassCastException.
        mAppController = (AppController) getActivity();
        // Both helpers copy mContext in their constructors, so they must be created after it is
        // set.
        mInstalledAppsFactory = new InstalledAppsFactory(this);
        mItemSelectionListener = new ItemSelectionListenerImp(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LogHelper.log(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_exception, container, false);

        initView(rootView);

        return rootView;

    }

    protected void initView(View rootView){

        mAppsProgress =  rootView.findViewById(R.id.apps_progress);

        FloatingActionButton addButton = (FloatingActionButton) rootView.findViewById(R.id.add);
        mAppsListView= (RecyclerView) rootView.findViewById(R.id.apps_list);

        // A new adapter comes with each new view, so a recreated list stays empty until the read
        // started in onStart delivers data.
        mAppsAdapter = new ExceptionAdapter(getActivity());

        mAppsListView.setAdapter(mAppsAdapter);
        mAppsListView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        mAppsListView.setLayoutManager(layoutManager);
        // 1 is the vertical orientation, which matches the LinearLayoutManager's default.
        mAppsListView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));


        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectApp();
            }
        });

    }

    /**
     * EventBus calls this on the thread that posted the event, which is the background thread
     * after an add; the post moves the reload to the main thread.
     */
    public void onEvent(ExceptionListChangedEvent event) {
        LogHelper.log(TAG, "onEvent ExceptionListChangedEvent");
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                readApps();
            }
        });
    }

    private void readApps(){
        // Posted because the progress view must be changed on the main thread.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mAppsProgress.setVisibility(View.VISIBLE);
            }
        });

        // Only one read is active at a time: the old task is cancelled and no longer has this
        // fragment as its listener.
        if (mReadAppsTask != null){
            mReadAppsTask.cancel(true);
            mReadAppsTask.setListener(null);
        }

        mReadAppsTask = new ReadExceptionAppsTask(mUiHandler);
        mReadAppsTask.setListener(this);

        mReadAppsTask.execute();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        LogHelper.log(TAG, "onActivityCreated");

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        // getSupportActionBar returns null when the theme supplies no action bar, so the host
        // activity must have one.
        actionBar.setTitle(mContext.getResources().getText(R.string.app_name));
    }

    @Override
    public void onStart() {

        super.onStart();
        // The thread starts first so search and add callbacks have a handler before the list is
        // shown.
        startBackgroundThread();

        EventBus.getDefault().register(this);

        // Reading on every start makes changes made while the fragment was stopped appear.
        readApps();


    }

    @Override
    public void onResume() {


        super.onResume();
        LogHelper.log(TAG, "onResume");

        if (mInstalledAppsDialog != null){
            // A dialog opened earlier gets the selection listener attached again on each resume.
            mInstalledAppsDialog.addItemSelectionListener(mItemSelectionListener);
        }

    }

    @Override
    public void onPause(){
        super.onPause();

        LogHelper.log(TAG, "onPause");

    }

    @Override
    public void onStop(){
        super.onStop();

        LogHelper.log(TAG, "onStop");

        // Unregistering first keeps events from scheduling reloads after the fragment stops.
        EventBus.getDefault().unregister(this);

        // Never null here, because onStart always creates a task before any stop; this fragment is
        // detached from any read still running.
        mReadAppsTask.setListener(null);
        mAppsProgress.setVisibility(View.GONE  );
        // On API 18 and later quitSafely still runs messages already due, so a queued add or
        // filter finishes; older releases use quit, which drops pending messages. join blocks the
        // main thread until the thread has ended.
        stopBackgroundThread();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        LogHelper.log(TAG, "onDestroy");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_exception, menu);


        SearchManager searchManager = (SearchManager) mContext.getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();


        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false lets the SearchView run its default submit action using the
                // searchable info set above.
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String query) {
                // Filtering looks up every app label, so it runs on the background handler instead
                // of the main thread.
                mAsyncHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAppsAdapter.filter(query);
                    }
                });

                // Returning true marks the text change as handled here.
                return true;
            }
        });

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.action_search:

                // The search item expands its own SearchView, so selecting it needs no further
                // work here.
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void selectApp(){
        int dialogTheme = ThemeHelper.getResourceId(getActivity(), R.attr.customDynamicDialog);
        String dialogTitle = mContext.getResources().getString(R.string.uiApps_dialogTitle);
        mInstalledAppsDialog = new DefaultListDialog( dialogTitle, mInstalledAppsFactory);
        mInstalledAppsDialog.setTheme(dialogTheme);
        mInstalledAppsDialog.addItemSelectionListener(mItemSelectionListener);
        // With multiple selection, the user's choices reach the listener's onItemsSelected as one
        // list.
        mInstalledAppsDialog.setSelectionMode(DefaultListDialog.SELECTION_MODE_MULTIPLE);
        FragmentManager fm = getFragmentManager();
        // The dialog is shown only while the fragment is attached to a live activity; otherwise it
        // is built but not shown.
        if (isUiAvailable()){
            mInstalledAppsDialog.show(fm, null);
        }
    }
    /**
     * Always returns true; a null package stores nothing.
     */
    protected boolean addApp( String pkg){
        if (pkg != null) {
            ExceptionAppDB.add(new AppEntity(pkg));
        }

        return true;
    }

    private void startBackgroundThread(){

        try {
            mThread = new HandlerThread("");
            mThread.start();
            // getLooper blocks until the new thread has created its looper, so the handler can be
            // built right after start.
            mAsyncHandler = new Handler(mThread.getLooper());
        } catch(Exception e) {
            LogHelper.logx(e);
        }
    }

    private void stopBackgroundThread() {
        try {
            if (mThread != null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    mThread.quitSafely();
                else
                    mThread.quit();

                mThread.join();

                mThread = null;
            }

            if (mAsyncHandler != null)
                mAsyncHandler = null;


        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }
    /**
     * True only when the activity exists and is not finishing, and the fragment is added, not
     * detached and not being removed.
     */
    boolean isUiAvailable(){
        // check for getActivity() != null is not
        // enough. Add isDetached()
        boolean available = false;

        Activity a = getActivity();


        available =  a != null
                && !a.isFinishing()
                && !isDetached() && !isRemoving()
                && isAdded();


        return available;
    }

    /**
     * setData runs on whichever thread delivers this result; hiding the progress view is posted to
     * the main thread.
     */
    @Override
    public void onReadExceptionAppsCompleted(List<String> apps) {
        mAppsAdapter.setData(apps);

        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mAppsProgress.setVisibility(View.GONE  );
            }
        });

    }



    /**
     * Builds the add dialog's icons and entries from the installed apps, leaving out packages
     * already stored in ExceptionAppDB.
     */
    static class InstalledAppsFactory implements DefaultListDialog.EntryFactory {

        Context mContext;
        WeakReference<ExceptionFragment> mOuterPtr;

        public InstalledAppsFactory(ExceptionFragment fragment){
            mContext = fragment.mContext;
            mOuterPtr = new WeakReference<ExceptionFragment>(fragment);
        }

        @Override
        public Drawable buildIcon(Entry entry) {

            Drawable drawable = null;
            ExceptionFragment outer = mOuterPtr.get();
            if (outer != null && outer.isAdded()) {
                String pkg = entry.getId();
                drawable = PackageHelper.getAppIcon(outer.mContext, pkg);
            }

            return drawable;
        }

        @Override
        public Drawable buildEndIcon(Entry entry) {
            return null;
        }

        @Override
        public List<Entry> buildEntries() {
            // Stays null, rather than an empty list, when the fragment is gone or not added.
            List<Entry> entries = null;

            ExceptionFragment outer = mOuterPtr.get();
            if (outer != null && outer.isAdded()) {
                List<Entry> userEntries = new ArrayList<Entry>();
                List<Entry> systemEntries = new ArrayList<Entry>();

                entries = new ArrayList<Entry>();

                // Packages already stored as exceptions; any installed app found here is left out
                // of the dialog.
                List<AppEntity> apps = ExceptionAppDB.getAll();
                List<String> filteredApps = new ArrayList<String>();

                for (AppEntity app : apps) {
                    filteredApps.add(app.getPackage());
                }

                List<String> favApps = SystemUtil.getUserApps(mContext);
                // A single-argument Entry acts as a category header. The list comes out as the
                // user header, the sorted user apps, the system header, then the sorted system
                // apps.
                entries.add(new Entry(mContext.getString(R.string.uiApps_cat_user)));
                for (int i = 0; i < favApps.size(); i++) {
                    String pkg = favApps.get(i);
                    if (pkg != null) {
                        if (!filteredApps.contains(pkg)) {
                            String appTitle = PackageHelper.getAppLabel(mContext, pkg);
                            // An app without a label is shown under its package name, and
                            // ALPHA_COMPARATOR then sorts it by that name.
                            if (appTitle.isEmpty())
                                appTitle = pkg;

                            userEntries.add(new Entry(pkg, appTitle));
                        }
                    }
                }

                // Each group is sorted on its own so its apps stay under their header.
                Collections.sort(userEntries, ALPHA_COMPARATOR);
                entries.addAll(userEntries);

                // sys apps
                favApps = SystemUtil.getSystemApps(mContext);
                entries.add(new Entry(mContext.getString(R.string.uiApps_cat_system)));
                for (int i = 0; i < favApps.size(); i++) {
                    String pkg = favApps.get(i);
                    if (pkg != null) {
                        if (!filteredApps.contains(pkg)) {
                            String appTitle = PackageHelper.getAppLabel(mContext, pkg);
                            if (appTitle.isEmpty())
                                appTitle = pkg;

                            systemEntries.add(new Entry(pkg, appTitle));
                        }
                    }
                }
                Collections.sort(systemEntries, ALPHA_COMPARATOR);
                entries.addAll(systemEntries);
            }
            return entries;
        }
    }
    /**
     * Turns dialog choices into stored exceptions: writes run on the background handler, then
     * ExceptionListChangedEvent makes the fragment reload the list.
     */
    static class ItemSelectionListenerImp implements DefaultListDialog.ItemSelectionListener {

        Context mContext;
        WeakReference<ExceptionFragment> mOuterPtr;

        public ItemSelectionListenerImp(ExceptionFragment fragment){
            mContext = fragment.mContext;
            mOuterPtr = new WeakReference<ExceptionFragment>(fragment);
        }

        @Override
        public void onItemSelected(Entry item) {
            final String pkg;
            pkg = item.getId();

            LogHelper.log("onItemSelected " + pkg);
            final ExceptionFragment outer = mOuterPtr.get();
            // Selections that arrive after the fragment is detached are ignored.
            if (outer != null && outer.isAdded()) {

                outer.mAsyncHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        outer.addApp(pkg);
                        // The event is posted only for a non-null package, because addApp stores
                        // nothing otherwise.
                        if (pkg != null) {
                            EventBus.getDefault().post(new ExceptionListChangedEvent());
                        }

                    }
                });

            }
        }

        @Override
        public void onItemsSelected(final List<Entry> items) {
            LogHelper.log("onItemsSelected ");
            final ExceptionFragment outer = mOuterPtr.get();
            if (outer != null && outer.isAdded()) {

                outer.mAsyncHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (Entry entry : items) {
                            String app = entry.getId();
                            outer.addApp(app);
                        }
                        // One event after the whole batch, so the list reloads once rather than
                        // once per app.
                        EventBus.getDefault().post(new ExceptionListChangedEvent());
                    }
                });

            }
        }

    }
}
