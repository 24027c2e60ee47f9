/*
 * Drives the screen that lists apps and lets the user search, select and close them. The list is
 * reloaded on lifecycle changes, on refresh and on exception changes. Each read goes through
 * ReadAppsTask, whose result is posted to the UI handler and handed to AppsAdapter.setData, and
 * only the newest task keeps this fragment as its listener. Search text is filtered on a private
 * HandlerThread, and the adapter moves the result back to the UI thread. EventBus events posted by
 * the adapter rows are moved to the UI thread before they touch views.
 */
package com.privenex.appshut.main;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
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
import android.widget.CheckBox;
import android.widget.SearchView;
import android.widget.TextView;

import com.privenex.appshut.R;
import com.privenex.appshut.events.AppSelectionChanged;
import com.privenex.appshut.events.ExceptionListChangedEvent;
import com.privenex.appshut.logic.AppController;
import com.privenex.appshut.logic.ReadAppsTask;
import com.privenex.appshut.logic.ServerManager;
import com.privenex.appshut.model.AppInfo;
import com.privenex.taflib.helpers.LogHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class AppsFragment extends Fragment  implements ReadAppsTask.Listener{
    public static String TAG = AppsFragment.class.getSimpleName();

    Context mContext;
    protected RecyclerView mAppsListView;
    protected AppsAdapter mAppsAdapter;

    TextView mRunningAppsCountView;
    CheckBox mSelectAllView;

    View mAppsProgress;
    ReadAppsTask mReadAppsTask;
    AppController mAppController;

    /**
     * Background looper for search filtering, started in onCreate and cleared in
     * stopBackgroundThread.
     */
    protected volatile HandlerThread mThread;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run where views may be
     * touched.
     */
    protected Handler mUiHandler;
    protected volatile Handler mAsyncHandler;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogHelper.log(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mContext = getActivity().getApplicationContext();
        mUiHandler = new Handler();
        // The host activity must implement AppController, or this cast throws ClassCastException.
        mAppController = (AppController)getActivity();

        startBackgroundThread();
        // A sticky registration also delivers, at once, any stored sticky events of the types
        // handled below.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogHelper.log(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_apps, container, false);

        initView(view);

        return view;
    }
    protected void initView(View  view){
        mAppsProgress = view.findViewById(R.id.apps_progress);
        FloatingActionButton closeButton = (FloatingActionButton) view.findViewById(R.id.close);
        mRunningAppsCountView = (TextView) view.findViewById(R.id.running_apps_count);
        mSelectAllView = (CheckBox) view.findViewById(R.id.select_all);
        mAppsListView = (RecyclerView) view.findViewById(R.id.apps_list);
        // A new adapter is built each time the view is created, starting with empty lists and no
        // selection.
        mAppsAdapter = new AppsAdapter(getActivity());
        mAppsListView.setAdapter(mAppsAdapter);
        mAppsListView.setHasFixedSize(true);
        mAppsListView.setLayoutManager(new LinearLayoutManager(mContext));
        // 1 is the vertical orientation, which draws a divider between rows.
        mAppsListView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeApps();
            }
        });

        mSelectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox has already toggled when this runs, so its new state chooses the
                // action.
                if(mSelectAllView.isChecked())
                    mAppsAdapter.selectAll();
                else
                    mAppsAdapter.deselectAll();
            }
        });

        mRunningAppsCountView.setText("0");
    }

    /**
     * EventBus calls onEvent on the posting thread by default, so the reload is moved to the UI
     * handler.
     */
    public void onEvent(ExceptionListChangedEvent event) {
        LogHelper.log(TAG, "onEvent ExceptionListChangedEvent");

        mUiHandler.post(new Runnable(){
            @Override
            public void run() {
                readApps();
            }
        });
    }
    public void onEvent(AppSelectionChanged event) {
        LogHelper.log(TAG, "onEvent AppSelectionChanged");

        mUiHandler.post(new Runnable(){
            @Override
            public void run() {
                // Any single-row change unchecks select-all, just as the adapter clears its own
                // flag in setSelected.
                mSelectAllView.setChecked(false);
            }
        });
    }

    private void readApps(){
        LogHelper.log(TAG, "readApps ");

        mUiHandler.post(new Runnable(){
            @Override
            public void run() {
                mAppsProgress.setVisibility(View.VISIBLE);
            }
        });

        // Cancelling and detaching the older task means only the latest read reaches
        // onReadAppsCompleted. Because onActivityCreated and onResume both call here, the first
        // read at startup is replaced by the second.
        if(mReadAppsTask !=null) {
            mReadAppsTask.cancel(true);
            mReadAppsTask.setListener(null);
        }

        mReadAppsTask = new ReadAppsTask(mUiHandler);
        mReadAppsTask.setListener(this);
        mReadAppsTask.execute();

    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogHelper.log(TAG, "onActivityCreated");

        ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionbar.setTitle(mContext.getResources().getText(R.string.app_name));

        readApps();

    }
    @Override
    public void onStart() {
        super.onStart();
        LogHelper.log(TAG, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.log(TAG, "onResume");

        readApps();

    }
    @Override
    public void onPause() {
        super.onPause();
        LogHelper.log(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        LogHelper.log(TAG, "onStop");
    }



    @Override
    public void onDestroy() {
        super.onDestroy();

        LogHelper.log(TAG, "onDestroy");

        // Detaching the listener stops a read still in flight from updating this destroyed
        // fragment; the filter thread is stopped last.
        EventBus.getDefault().unregister(this);
        mReadAppsTask.setListener(null);
        mAppsProgress.setVisibility(View.GONE);

        stopBackgroundThread();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {


        inflater.inflate(R.menu.menu_apps, menu);
        final SearchManager searchManager = (SearchManager) mContext.getSystemService(Context.SEARCH_SERVICE);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView)menuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the submit to the SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String query) {
                // Each change of text is filtered on the background thread, and the adapter
                // applies the result on the UI thread.
                mAsyncHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAppsAdapter.filter(query);
                    }
                });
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
        boolean result = true;
        // Refresh rereads the apps; any other item goes to the default handling.
        switch (item.getItemId()) {
            case R.id.action_refresh:
                readApps();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void closeApps() {
        // Does nothing unless the controller's checkConstraints passes and at least one visible
        // row is selected; the selected package names are copied into a list for ServerManager.
        if(mAppController.checkConstraints()) {
            List<AppInfo> appList = mAppsAdapter.getSelectedApps();
            if (appList.size() != 0) {
                ArrayList<String> packageList = new ArrayList();
                for (AppInfo info : appList) {
                    packageList.add(info.getPackageName());
                }

                // kills the apps
                ServerManager.closeApps(packageList);

            }
        }
    }

    private void startBackgroundThread() {
        try{

            mThread = new HandlerThread("");
            mThread.start();

            mAsyncHandler  = new Handler(mThread.getLooper());
        }catch(Exception e){LogHelper.logx(e);}

    }
    private void stopBackgroundThread() {

        try{
            if(mThread != null) {
                // From API 18, quitSafely lets messages that are already due finish, while quit
                // drops all pending messages. join then waits for the thread to end before the
                // fields are cleared.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    mThread.quitSafely();
                else
                    mThread.quit();
                mThread.join();
                mThread =null;
            }

            if(mAsyncHandler !=null) {
                mAsyncHandler = null;
            }
        }catch(Exception e){
            LogHelper.logx(e);
        }

    }


    /**
     * True only while the fragment is added, not detached and not being removed, and its activity
     * exists and is not finishing.
     */
    boolean isUiAvailable() {
        final Activity activity=getActivity();
        return(activity!=null &&
                !activity.isFinishing() &&
                !this.isDetached() &&
                !this.isRemoving() &&
                this.isAdded());
    }

    @Override
    public void onReadAppsCompleted(final List<AppInfo> apps) {
        LogHelper.log(TAG, "onReadAppsCompleted "+ apps.size());

        // The update is posted to the UI handler, so it runs on the main thread whichever thread
        // calls this.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Syncs the adapter's select-all flag with the checkbox before setData. If the box
                // is checked, selectAll sets the flag so that every new row is selected. If the
                // box is unchecked but the flag is still set, deselectAll clears both, so no old
                // selection carries over.
                if(mSelectAllView.isChecked())
                    mAppsAdapter.selectAll();
                else{
                    if(mAppsAdapter.getSelectAll()){
                        mAppsAdapter.deselectAll();
                    }
                }

                mAppsAdapter.setData(apps);
                mAppsProgress.setVisibility(View.GONE);
                // Shows the total number read, not the number of filtered rows: if 42 apps are
                // read, it shows 42 even while a search shows fewer.
                mRunningAppsCountView.setText(""+apps.size());

            }
        });

    }
}
