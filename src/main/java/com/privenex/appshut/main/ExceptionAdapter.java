/*
 * Shows a list of package names as rows with each app's label and icon, with a text filter over
 * the labels and a row context menu that removes an entry. setData replaces the full list and
 * re-applies any active query. filter matches labels on the calling thread and hands the result to
 * the UI thread. getData then serves the filtered list while mFilterQuery is non-empty and the
 * full list otherwise. Removing a row deletes the package from ExceptionAppDB and posts
 * ExceptionListChangedEvent, so the owning screen reads the list again.
 */
package com.privenex.appshut.main;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.appshut.R;
import com.privenex.appshut.db.ExceptionAppDB;
import com.privenex.appshut.events.AppSelectionChanged;
import com.privenex.appshut.events.ExceptionListChangedEvent;
import com.privenex.appshut.utils.UiUtil;
import com.privenex.taflib.helpers.IntentHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.helpers.ThemeHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ExceptionAdapter extends RecyclerView.Adapter<ExceptionAdapter.RecyclerViewHolder> {

    public  static String TAG = ExceptionAdapter.class.getSimpleName();
    private Context mContext;

    /**
     * Full list of package names as last given to setData; it is cleared and refilled in place,
     * never replaced.
     */
    private List<String> mData;
    /**
     * Packages whose label matched mFilterQuery; read only while that query is non-empty.
     */
    private List<String> mFilteredData;
    /**
     * Held weakly so the adapter does not keep a finished activity reachable; several uses check
     * it for null before touching it.
     */
    private WeakReference<Activity> mActivityPtr;
    /**
     * The query the filtered list was built from; the empty string means no filter is active.
     */
    String mFilterQuery;

    public ExceptionAdapter(Activity activity) {
        mActivityPtr = new WeakReference<Activity>(activity);
        mContext = activity.getApplicationContext();
        mData = new ArrayList<String>();
        mFilteredData = new ArrayList<String>();
        mFilterQuery = "";
    }

    /**
     * Matching is a case-insensitive substring test on the app label, not on the package name: for
     * query "Ma", an app labelled "Google Maps" matches because "google maps" contains "ma". An
     * empty query yields an empty match list, and storing "" as the query then makes getData fall
     * back to the full list.
     */
    public void filter(final String query){
        LogHelper.log(TAG, "filter "+query);
        // Built in a local list so the shared lists stay untouched while labels are looked up off
        // the UI thread.
        final List<String> filteredData = new ArrayList<String>();

        if (!query.isEmpty()) {

            for (String app : mData) {
                CharSequence name = PackageHelper.getAppLabel(mContext, app);

                String qu = query.toLowerCase();
                String lowerCaseName = name.toString().toLowerCase();
                if (lowerCaseName.contains(qu)) {
                    filteredData.add(app);
                }
            }
        }
        // The fragment calls filter on its background handler thread, so the lists and the
        // query change, and the notify is sent, on the UI thread, where the list reads them.
        // If the activity is gone, nothing changes.
        if (mActivityPtr.get() != null) {
            mActivityPtr.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The filter applies only when the query changes. setData clears
                    // mFilterQuery before calling this so that this check does not skip
                    // re-filtering new data.
                    if (!query.equals(mFilterQuery)) {
                        mFilteredData.clear();
                        mFilteredData.addAll(filteredData);
                        mFilterQuery = query;
                        notifyDataSetChanged();
                        EventBus.getDefault().post(new AppSelectionChanged(""));
                    }
                }
            });
        }
    }

    /**
     * Callers that change the returned list change whichever backing list is active, and
     * deleteItem relies on that to drop a row. Binding, the item count and getItem all index this
     * same list, so their positions agree.
     */
    public List<String> getData(){
        return ((!mFilterQuery.isEmpty())? mFilteredData: mData);
    }

    static class holder {

    }

    /**
     * Row holder that reaches its adapter and the activity through weak references and offers a
     * remove action in the row's context menu.
     */
    static class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        public static String TAG = RecyclerViewHolder.class.getSimpleName();
        public View row;
        public ImageView appIcon;
        public TextView appName;
        private Context mContext;
        private WeakReference<ExceptionAdapter> mAdapterPtr;

        public RecyclerViewHolder(View v, ExceptionAdapter adapter) {
            super(v);
            mAdapterPtr = new WeakReference<ExceptionAdapter>(adapter);
            mContext = adapter.mContext.getApplicationContext();
            // The theme's selectable background comes from the activity so rows show pressed
            // feedback; the row must also be clickable for that feedback and for click listeners
            // to fire.
            int defaultSelectableItemBackgroundResourceId = ThemeHelper.getResourceId(adapter.mActivityPtr.get(),
                    android.R.attr.selectableItemBackground);

            v.setBackgroundResource(defaultSelectableItemBackgroundResourceId);
            v.setClickable(true);

            v.setOnCreateContextMenuListener(this);
            // This listener does nothing and is replaced on every bind by one that opens the app
            // info page.
            v.setOnClickListener(this);

            row = v;
            appIcon = (ImageView) v.findViewById(R.id.app_icon);
            appName = (TextView) v.findViewById(R.id.app_name);
        }

        @Override
        public void onClick(View v) {
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            ExceptionAdapter adapter = mAdapterPtr.get();
            if (adapter != null){
                int position = getAdapterPosition();
                if (adapter.mActivityPtr.get() != null){
                    MenuInflater inflater = adapter.mActivityPtr.get().getMenuInflater();
                    inflater.inflate(R.menu.context_menu_exception, menu);
                    // Every inflated item gets the same listener, which looks up the row position
                    // when the item is clicked rather than when the menu was built.
                    for (int i = 0, n = menu.size(); i < n; i++){
                        menu.getItem(i).setOnMenuItemClickListener(mOnMyActionClickListener);
                    }
                }
            }
        }

        /**
         * Returns true, consuming the click, only for the remove item; any other id returns false.
         * returnValue is reset on each call, so an earlier result never carries over.
         */
        private final MenuItem.OnMenuItemClickListener mOnMyActionClickListener = new MenuItem.OnMenuItemClickListener(){

            boolean returnValue = false;
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (mAdapterPtr.get() == null)
                    return false;

                ExceptionAdapter adapter = mAdapterPtr.get();
                // If the row is no longer bound this is NO_POSITION (-1), getItem returns null for
                // it and deleteItem then does nothing.
                int pos = RecyclerViewHolder.this.getAdapterPosition();
                String app = adapter.getItem(pos);

                returnValue = true;
                switch (item.getItemId()){
                    case R.id.action_remove:
                        adapter.deleteItem(pos);
                        break;
                    default:
                        returnValue = false;
                        break;
                }
                return returnValue;
            }
        };
    }

    /**
     * Returns null instead of throwing for any position outside the current list, for example -1,
     * or a position past the end after a removal.
     */
    public String getItem(int position){
        String item=null;
        if (position >= 0 && position < getData().size()) {
            item = getData().get(position);
        }
        return item;
    }
  
    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        // When the activity is gone the row keeps whatever it showed last.
        Activity activity = mActivityPtr.get();
        if (activity == null)
            return;

        final String entry = getData().get(position);
        holder.appName.setText(PackageHelper.getAppLabel(mContext, entry));
        holder.appIcon.setImageDrawable( PackageHelper.getAppIcon(mContext, entry));
        UiUtil.tintIcon(activity, R.drawable.ic_app_info);

        int defaultSelectableItemBackgroundResourceId = ThemeHelper.getResourceId(activity,
                android.R.attr.selectableItemBackground);

        // A new listener per bind captures this row's package, so a recycled row opens the app it
        // shows now, not one it showed earlier.
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentHelper.showAppInfoPage(mContext, entry);
            }
        });

    }

    /**
     * Passing null leaves both lists empty. The query is cleared before filter runs so filter's
     * equality check does not skip the rerun. Because filter posts its result to the UI thread,
     * the notify below first shows the full list, and the filtered list replaces it when that post
     * runs.
     */
    public void  setData(List<String> data){

        mData.clear();
        mFilteredData.clear();

        if (data != null){

            mData.addAll(data);
            if (!mFilterQuery.isEmpty()){
                String originalQuery = mFilterQuery;
                mFilterQuery = "";
                filter(originalQuery);
            }
        }
        notifyDataSetChanged();

    }

    

     @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the activity rather than the application context lets the row layout
        // resolve the activity theme's attributes.
        LayoutInflater inflater = LayoutInflater.from(mActivityPtr.get());
        View itemView = inflater.inflate(R.layout.row_exception_app, parent, false);

        RecyclerViewHolder vh = new RecyclerViewHolder(itemView, this);
        return vh;
    }


    @Override
    public int getItemCount() {
        return getData().size();
    }

    /**
     * The database row is deleted and the event posted before the local list changes. The event
     * makes ExceptionFragment read the list again, and the local removal keeps the screen current
     * until that read arrives.
     */
    private void deleteItem(int pos) {
        String item = getItem(pos);
        if (item != null){
            ExceptionAppDB.delete(item);
            EventBus.getDefault().post(new ExceptionListChangedEvent());
            getData().remove(pos);
            notifyDataSetChanged();
        }
    }

}
