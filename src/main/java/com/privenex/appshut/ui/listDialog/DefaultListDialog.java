/*
 * A list dialog whose content is built off the UI thread. LoadEntriesTask asks the EntryFactory
 * for the entries and for the icons of each item that has an id, then hands the finished rows to
 * onEntriesLoaded. EntriesAdapter draws those rows and keeps the checked entries. Listeners hear
 * the result through ItemSelectionListener. The title, factory, theme and mode must be set before
 * onCreateDialog runs, because it reads them.
 */
package com.privenex.appshut.ui.listDialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privenex.appshut.R;
import com.privenex.taflib.ui.PersistingDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the entries an EntryFactory builds off the UI thread, with their icons; title-only entries
 * are section headers. In single mode a tapped item is reported at once; in multiple mode the
 * checked items are reported when OK is pressed.
 */
public class DefaultListDialog extends PersistingDialogFragment {
    public static String TAG = DefaultListDialog.class.getSimpleName();

    /**
     * Any value other than SELECTION_MODE_MULTIPLE behaves as single mode, since only equality
     * with MULTIPLE is tested.
     */
    public static int SELECTION_MODE_SINGLE = 0;
    public static int SELECTION_MODE_MULTIPLE = 1;

    /**
     * Called from a background thread; buildEntries may return null for an empty list, and the
     * icon methods run only for entries that have an id.
     */
    public interface EntryFactory {
        List<Entry> buildEntries();

        Drawable buildIcon(Entry entry);

        Drawable buildEndIcon(Entry entry);
    }

    /**
     * Single mode calls onItemSelected; multiple mode calls onItemsSelected, possibly with an
     * empty list.
     */
    public interface ItemSelectionListener {
        void onItemSelected(Entry item);

        void onItemsSelected(List<Entry> items);
    }

    /**
     * Kept only in fields, not in arguments or saved state, so these values last across recreation
     * only while this same instance is kept.
     */
    private String mTitle;
    private EntryFactory mEntryFactory;
    /**
     * Passed to AlertDialog.Builder, where 0 falls back to the context's default dialog theme.
     */
    private int mTheme;
    private int mSelectionMode = SELECTION_MODE_SINGLE;
    /**
     * Listeners are kept in order of addition; a listener added twice is still called once.
     */
    private List<ItemSelectionListener> mListeners = new ArrayList<>();
    private EntriesAdapter mAdapter;
    private View mProgressView;

    /**
     * Lets the framework re-create the fragment; an instance made this way has no title and no
     * factory.
     */
    public DefaultListDialog() {
    }

    public DefaultListDialog(String title, EntryFactory entryFactory) {
        mTitle = title;
        mEntryFactory = entryFactory;
    }

    public void setTheme(int theme) {
        mTheme = theme;
    }

    public void setSelectionMode(int selectionMode) {
        mSelectionMode = selectionMode;
    }

    public void addItemSelectionListener(ItemSelectionListener listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_list, null);
        // Looked up on every creation, because each dialog inflates a new layout; onEntriesLoaded
        // hides whichever progress view is current.
        mProgressView = view.findViewById(R.id.progress);
        ListView listView = (ListView) view.findViewById(R.id.list);

        // The dialog is retained, so the entries are built once and kept across recreation.
        if (mAdapter == null) {
            mAdapter = new EntriesAdapter();
            // The task reports to this retained instance, so rows loaded during a recreation still
            // reach the adapter.
            new LoadEntriesTask(this).execute();
        } else {
            mProgressView.setVisibility(View.GONE);
        }
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows are disabled in the adapter, so ListView reports taps only on items
                // that have an id.
                Entry entry = mAdapter.getItem(position).entry;
                if (mSelectionMode == SELECTION_MODE_MULTIPLE) {
                    // Multiple mode only marks the entry; listeners hear nothing until OK is
                    // pressed.
                    mAdapter.toggle(entry);
                } else {
                    for (ItemSelectionListener listener : mListeners) {
                        listener.onItemSelected(entry);
                    }
                    // Listeners run before dismiss, while the dialog is still attached.
                    dismiss();
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), mTheme)
                .setTitle(mTitle)
                .setView(view);
        // Single mode gets no buttons: a tap selects, and the back key cancels.
        if (mSelectionMode == SELECTION_MODE_MULTIPLE) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    for (ItemSelectionListener listener : mListeners) {
                        // getChecked builds a new list for each listener, so one listener changing
                        // its list does not affect the next.
                        listener.onItemsSelected(mAdapter.getChecked());
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        return builder.create();
    }

    /**
     * Runs on the UI thread once loading finishes; the rows replace the adapter's whole list.
     */
    void onEntriesLoaded(List<Row> rows) {
        mAdapter.setRows(rows);
        if (mProgressView != null)
            mProgressView.setVisibility(View.GONE);
    }

    /**
     * A loaded entry with its icons, prepared off the UI thread so that getView does no loading; a
     * header keeps both icons null.
     */
    static class Row {
        Entry entry;
        Drawable icon;
        Drawable endIcon;
    }

    class EntriesAdapter extends BaseAdapter {
        private List<Row> mRows = new ArrayList<>();
        /**
         * Holds the Entry objects themselves, since Entry does not override equals; two entries
         * with the same id are checked separately.
         */
        private Set<Entry> mChecked = new HashSet<>();

        void setRows(List<Row> rows) {
            mRows = rows;
            notifyDataSetChanged();
        }

        void toggle(Entry entry) {
            // remove returns false when the entry was not checked, and then it is added, so one
            // call flips the state.
            if (!mChecked.remove(entry))
                mChecked.add(entry);
            notifyDataSetChanged();
        }

        /**
         * The checked entries, in list order.
         */
        List<Entry> getChecked() {
            List<Entry> checked = new ArrayList<>();
            // Walks the rows rather than the set, whose order is undefined; for example, rows A,
            // B, C with C and then A checked give [A, C].
            for (Row row : mRows) {
                if (mChecked.contains(row.entry))
                    checked.add(row.entry);
            }
            return checked;
        }

        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public Row getItem(int position) {
            return mRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes ListView ask isEnabled for each row, so headers cannot be
            // clicked.
            return false;
        }

        /**
         * Headers cannot be chosen.
         */
        @Override
        public boolean isEnabled(int position) {
            return getItem(position).entry.getId() != null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view keeps the previous row's state, so every field below is set on each
            // call, visibility included.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.row_list_dialog, parent, false);
            Row row = getItem(position);
            boolean header = row.entry.getId() == null;

            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(row.entry.getTitle());
            title.setTypeface(null, header ? Typeface.BOLD : Typeface.NORMAL);

            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            icon.setImageDrawable(row.icon);
            icon.setVisibility(header ? View.GONE : View.VISIBLE);

            ImageView endIcon = (ImageView) view.findViewById(R.id.end_icon);
            endIcon.setImageDrawable(row.endIcon);
            // The end icon shows wherever the factory gave one; headers never have one, because
            // their icons are not built.
            endIcon.setVisibility(row.endIcon == null ? View.GONE : View.VISIBLE);

            CheckBox check = (CheckBox) view.findViewById(R.id.check);
            check.setChecked(mChecked.contains(row.entry));
            // The check box appears only for items, and only in multiple mode.
            check.setVisibility(!header && mSelectionMode == SELECTION_MODE_MULTIPLE ? View.VISIBLE : View.GONE);
            return view;
        }
    }

    /**
     * Holds the dialog weakly, so a dialog closed meanwhile gets no result.
     */
    static class LoadEntriesTask extends AsyncTask<Void, Void, List<Row>> {
        private WeakReference<DefaultListDialog> mDialogPtr;
        private EntryFactory mEntryFactory;

        LoadEntriesTask(DefaultListDialog dialog) {
            mDialogPtr = new WeakReference<>(dialog);
            // The factory is read here, on the UI thread, so doInBackground never touches the
            // dialog itself.
            mEntryFactory = dialog.mEntryFactory;
        }

        @Override
        protected List<Row> doInBackground(Void... params) {
            List<Row> rows = new ArrayList<>();
            List<Entry> entries = mEntryFactory.buildEntries();
            // A null list from the factory gives an empty dialog instead of an error.
            if (entries != null) {
                for (Entry entry : entries) {
                    Row row = new Row();
                    row.entry = entry;
                    // A header's icons stay null, and getView hides its start icon.
                    if (entry.getId() != null) {
                        row.icon = mEntryFactory.buildIcon(entry);
                        row.endIcon = mEntryFactory.buildEndIcon(entry);
                    }
                    rows.add(row);
                }
            }
            return rows;
        }

        @Override
        protected void onPostExecute(List<Row> rows) {
            DefaultListDialog dialog = mDialogPtr.get();
            if (dialog != null)
                dialog.onEntriesLoaded(rows);
        }
    }
}
