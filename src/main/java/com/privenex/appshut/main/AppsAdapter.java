/*
 * Backs a RecyclerView of apps with one checkbox per row. It keeps the full list and a
 * search-filtered copy, and serves whichever one the current query selects. Filtering may build
 * its result off the UI thread but applies it only on the UI thread, through the activity.
 * Selection is stored on the AppInfo entries themselves. Row and checkbox taps change it and post
 * AppSelectionChanged, and the context menu adds the row's package to ExceptionAppDB and posts
 * ExceptionListChangedEvent. setData carries the previous selection over to a fresh list by
 * package name and reapplies the active filter.
 */
package com.privenex.appshut.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.appshut.R;
import com.privenex.appshut.db.AppEntity;
import com.privenex.appshut.db.ExceptionAppDB;
import com.privenex.appshut.events.AppSelectionChanged;
import com.privenex.appshut.events.ExceptionListChangedEvent;
import com.privenex.appshut.model.AppInfo;
import com.privenex.appshut.utils.UiUtil;
import com.privenex.taflib.helpers.IntentHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.helpers.ThemeHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.RecyclerViewHolder> {
  
    public static String TAG = AppsAdapter.class.getSimpleName();
  
    private Context mContext;
    /**
     * Held weakly so the adapter does not keep the activity alive; it supplies UI-thread posting,
     * the row inflater and themed resources.
     */
    private WeakReference<Activity> mActivityPtr;

    private List<AppInfo>mData;
    /**
     * Holds only the matches for mFilterQuery, and is read instead of mData whenever that query is
     * non-empty.
     */
    private List<AppInfo>mFilteredData;
    /**
     * Empty means no filter; it is changed only in the UI-thread step of filter and in setData.
     */
    String mFilterQuery;
    /**
     * Set by selectAll and cleared by any single row change or deselectAll; setData uses it to
     * select every new row instead of matching by package.
     */
    boolean allSelected;


    public AppsAdapter(Activity activity) {
        allSelected =false;
        mActivityPtr = new WeakReference(activity);
        mContext = activity.getApplicationContext();
        mData = new ArrayList<>();
        mFilteredData = new ArrayList<>();
        mFilterQuery = "";
    }

    /**
     * runOnUiThread runs the notify at once when already on the UI thread and otherwise queues it;
     * nothing happens once the activity is gone.
     */
    public void notifyDataSetChangedOnUi(){
        if(this.mActivityPtr.get() != null)
        this.mActivityPtr.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void filter(String query){
        filter(query, true);
    }

    /**
     * Matching is a case-insensitive substring test on each title in mData, so query "ma" keeps
     * "Maps" and "Gmail" but not "Phone". An empty query gives an empty list, which does no harm
     * because getData ignores mFilteredData when the query is empty.
     */
    public void filter(final String query, final boolean notifyChange){
        LogHelper.log(TAG, "filter "+ query);

        final List<AppInfo> filteredData = new ArrayList<>();

        if(!query.isEmpty()){
            for(AppInfo info:mData){
                if(info.getAppTitle().toLowerCase().contains(query.toLowerCase()))
                filteredData.add(info);
            }
        }

        // The list reads mFilteredData and mFilterQuery on the UI thread, so they change there;
        // called on the UI thread, this runs at once. Nothing changes if the activity is gone.
        if(this.mActivityPtr.get() != null)
        this.mActivityPtr.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A query that is already applied is skipped, so identical repeated text causes no
                // refresh; setData clears mFilterQuery first so that its reapply is not skipped.
                if(query.equals(mFilterQuery))
                return;

                mFilteredData.clear();
                mFilteredData.addAll(filteredData);
                mFilterQuery = query;

                if(notifyChange)
                notifyDataSetChangedOnUi();
            }
        });
    }

    /**
     * Every other read in the adapter goes through here, so counts, selection and select-all act
     * only on the visible rows.
     */
    public List<AppInfo> getData(){
        if(mFilterQuery.isEmpty())
        return this.mData;
        else
            return this.mFilteredData;
    }

    /**
     * Returns null for a position outside the visible list, such as RecyclerView.NO_POSITION (-1).
     */
    public AppInfo getItem(int index) {
        if (index >= 0 && index < getData().size()) {
            return getData().get(index);
        }

        return null;
    }

    public int getSelectedAppsCount(){
        return getSelectedApps().size();
    }

    public List<AppInfo> getSelectedApps(){
        List<AppInfo>selectedApps = new ArrayList<>();
        for(AppInfo info:getData())
            if(info.getSelected())
            selectedApps.add(info);

        return selectedApps;
    }

    /**
     * Sums getSize of the selected visible entries into a long.
     */
    public long getSelectedAppsSize(){
        long size = 0;
        for(AppInfo info:getData())
            if(info.getSelected())
                size = size+ info.getSize();

        return size;
    }

    /**
     * Any single change ends the select-all state, even one that selects a row.
     */
    public void setSelected(AppInfo appInfo, boolean selected){
        appInfo.setSelected(selected);
        allSelected = false;
    }

    public boolean getSelectAll(){
        return allSelected;
    }

    /**
     * Marks only the visible rows; the flag makes a later setData select every new row as well.
     */
    public void selectAll(){
        for(AppInfo info:getData())
            info.setSelected(true);

        allSelected = true;

        notifyDataSetChanged();
    }

    public void deselectAll(){
        for(AppInfo info:getData())
            info.setSelected(false);

        allSelected = false;

        notifyDataSetChanged();
    }

    static class holder {}

	@Override
	public void onBindViewHolder(final RecyclerViewHolder holder, int index)
	{
        // Binding is skipped when the activity is gone, which leaves the recycled views showing
        // what they held before.
        Activity context = mActivityPtr.get();
		if(context != null){

            final AppInfo entry = getData().get(index);

            // The label and icon are looked up through PackageHelper by package name, not taken
            // from the AppInfo title that filtering uses.
            holder.appName.setText(PackageHelper.getAppLabel(mContext, entry.getPackageName()));
            holder.appIcon.setImageDrawable(PackageHelper.getAppIcon(mContext, entry.getPackageName()));

            int infoStyleIcon = R.drawable.ic_app_info;

            Drawable infoIcon = UiUtil.tintIcon(context, infoStyleIcon);

            int infoBackground = ThemeHelper.getResourceId(context, android.R.attr.selectableItemBackground);
            holder.showAppInfo.setImageDrawable(infoIcon);
            holder.showAppInfo.setBackgroundResource(infoBackground);

            holder.selected.setChecked(entry.getSelected());


            holder.showAppInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentHelper.showAppInfoPage(mContext, entry.getPackageName());
                }
            });

            // This replaces the holder's own click listener on the same view. Tapping the row
            // flips the selection and updates the checkbox by hand, and the posted event lets the
            // screen uncheck its select-all box.
            holder.row.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    setSelected(entry, !entry.getSelected());
                    holder.selected.setChecked(entry.getSelected());
                    EventBus.getDefault().post(new AppSelectionChanged(entry.getPackageName()));
                }
            });

            holder.selected.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The checkbox has already toggled itself when this runs, so its new state is
                    // copied into the entry.
                    setSelected(entry, holder.selected.isChecked());
                    EventBus.getDefault().post(new AppSelectionChanged(entry.getPackageName()));
                }
            });
        }
	}

  
  
    /**
     * Records which packages were selected among the visible rows before the lists are cleared,
     * then marks the same packages in the new data. Each matched name is removed once used, so a
     * package that appears twice in data is marked only once. For example, selected {a, b} with
     * data [a, c, b] leaves a and b selected and c not.
     */
    public void setData(List<AppInfo> data) {
        if(data != null){
            List<AppInfo>selectedItems = getSelectedApps();
            List<String>selectedPkg = new ArrayList<>();

            for(AppInfo info:selectedItems)
                selectedPkg.add(info.getPackageName());

            mData.clear();
            mFilteredData.clear();

            // Under select-all no matching is needed, because every row is selected after the
            // filter below.
            if(!allSelected && !selectedPkg.isEmpty()) {
                for(AppInfo info:data){
                    if(selectedPkg.contains(info.getPackageName())) {
                        info.setSelected(true);
                        selectedPkg.remove(info.getPackageName());
                    }
                    mData.add(info);
                }
            }else{
                mData.addAll(data);
            }

            // The query is cleared first so filter does not skip it as already applied. Notify is
            // off because the whole list is refreshed at the end. Called here on the UI thread,
            // filter applies its result before the next step runs.
            if(!mFilterQuery.isEmpty()){
                String query = mFilterQuery;
                mFilterQuery = "";
                filter(query, false);
            }

            // After the filter, so that select-all reaches the rows that are visible again.
            if(allSelected) {
                for (AppInfo info : getData())
                    info.setSelected(true);
            }

        }else{
            // With null data both lists are emptied but the query is kept, so a later setData
            // reapplies it.
            mData.clear();
            mFilteredData.clear();
        }

        this.notifyDataSetChanged();


    }
    
    
	@Override
	public RecyclerViewHolder onCreateViewHolder(ViewGroup parent,int viewType)
	{
		// Inflating through the activity rather than the application context gives the row the
		// activity's theme.
		LayoutInflater inflater = LayoutInflater.from(mActivityPtr.get());
    
		View row = inflater.inflate(R.layout.row_app,parent,false);
		
		RecyclerViewHolder holder = new RecyclerViewHolder(row, this);
	
		return holder;
	}

  
	@Override
	public int getItemCount()
	{
        return getData().size();
    }
  
    /**
     * Holds the views of one row and builds its context menu; the adapter is held weakly and may
     * be gone by the time a menu callback runs.
     */
    static class RecyclerViewHolder extends RecyclerView.ViewHolder
		 implements View.OnClickListener, View.OnCreateContextMenuListener {
    
        public static String TAG = RecyclerViewHolder.class.getSimpleName();
    
        private Context mContext;
        private WeakReference<AppsAdapter> mAdapterPtr;
		
		public View row;
        public TextView appName;
        public ImageView appIcon;
        public ImageView showAppInfo;
        public CheckBox selected;
    
    
    
        public RecyclerViewHolder(View itemView, AppsAdapter adapter){
			super(itemView);
            mAdapterPtr = new WeakReference(adapter);
            mContext = adapter.mContext.getApplicationContext();
            
            int selectableItemBackground = ThemeHelper.getResourceId(adapter.mActivityPtr.get(),android.R.attr.selectableItemBackground);
            itemView.setBackgroundResource(selectableItemBackground);
            
            itemView.setClickable(true);
            // Registering this listener makes a long press on the row open the menu built below.
            itemView.setOnCreateContextMenuListener(this);
            itemView.setOnClickListener(this);
		
            row = itemView;
            appIcon = (ImageView) row.findViewById(R.id.app_icon);
            appName = (TextView) row.findViewById(R.id.app_name);
            selected = (CheckBox) row.findViewById(R.id.selected);
            showAppInfo = (ImageView) itemView.findViewById(R.id.show_app_info);
		}

        /**
         * Does nothing; once a row is bound, the adapter's listener on the same view replaces this
         * one.
         */
        @Override
        public void onClick(final View v) {
        }

        /**
         * Inflates the menu through the activity and gives each item the same listener, which
         * finds the row when the item is clicked.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, final View v,ContextMenu.ContextMenuInfo menuInfo) {
            AppsAdapter adapter = mAdapterPtr.get();
			if(adapter == null)
            return;
    
            getAdapterPosition();

            if(adapter.mActivityPtr.get() != null){
                ((Activity)adapter.mActivityPtr.get()).getMenuInflater().inflate(R.menu.context_menu_apps, menu);
                for(int i = 0; i < menu.size(); i++){
                    menu.getItem(i).setOnMenuItemClickListener(mOnMyActionClickListener);
                }
            }
           
        }

        /**
         * Looks up the row by its current adapter position when the item is clicked. Adding an
         * exception stores the package and posts ExceptionListChangedEvent, which makes the list
         * screen reload the apps; any other item returns false.
         */
        private final MenuItem.OnMenuItemClickListener mOnMyActionClickListener = new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = false;
                AppsAdapter adapter = mAdapterPtr.get();
                if(adapter == null)
                    return false;


                    AppInfo appData = adapter.getItem(getAdapterPosition());
                    // No row when the list changed while the menu was open.
                    if(appData == null)
                        return false;
                    String packageName = appData.getPackageName();
                    switch (item.getItemId()) {
                        case R.id.action_add_exception:
                            ExceptionAppDB.add(new AppEntity(packageName));

                            EventBus.getDefault().post(new ExceptionListChangedEvent());

                            result = true;
                            break;
                    }

                return result;
            }
        };

	}
  
  
}
