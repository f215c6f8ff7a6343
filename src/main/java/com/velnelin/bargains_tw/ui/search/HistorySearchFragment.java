/*
 * Lists past search texts from HistorySearchProvider through a CursorLoader. Tapping a row reruns
 * that search in GlobalSearchResultsActivity, and rows selected in a contextual action mode can be
 * deleted. onLoadFinished copies the cursor's searchText column into historySearchText, so that
 * positions checked in the list map to the strings to delete. The loader is restarted on every
 * resume and after deletions, and the scroll position saved in onPause is restored in onResume.
 * The currentActivity and currentSearchable arguments are only passed on to the results screen.
 */
package com.velnelin.bargains_tw.ui.search;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.io.HistorySearchProvider;
import com.velnelin.bargains_tw.ui.global_search.GlobalSearchResultsActivity;
import com.velnelin.bargains_tw.util.AnalyticsUtils;

import java.util.ArrayList;

public class HistorySearchFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String LOG_TAG = HistorySearchFragment.class.getSimpleName();

    /**
     * Each row shows the provider's searchText column in the built-in text1 view.
     */
    private static String[] LIST_MAPPING_SOURCE = new String[]{"searchText"};
    private static int[] LIST_MAPPING_TARGET = new int[]{android.R.id.text1};

    private SimpleCursorAdapter mAdapter;
    private Activity mActivity;
    private ListView listView;
    private ActionMode mActionMode;
    private AnalyticsUtils mAnalyticsUtils;

    private int currentActivity;
    private int currentSearchable;

    private int mPos, mTop; // Save the scroll position.
    /**
     * Holds a copy of the loaded rows in cursor order, so index i is the text of list position i.
     * It is rebuilt on each load and trimmed during deletion.
     */
    ArrayList<String> historySearchText;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mActivity = this.getActivity();
        Bundle mBundle = getArguments();
        // getArguments must not be null, so the fragment has to be created with a bundle. Missing
        // ints read as 0.
        currentActivity = mBundle.getInt("currentActivity");
        currentSearchable = mBundle.getInt("currentSearchable");
        historySearchText = new ArrayList<>();
        mAnalyticsUtils = new AnalyticsUtils(mActivity);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mAnalyticsUtils.trackScreen("歷史搜尋列表");
        return inflater.inflate(R.layout.history_search_fragment, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = this.getListView();

        // Modal multiple choice opens an action mode once a row is checked. The listener keeps the
        // mode's title in step with the number of checked rows.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

                int checkedCount = listView.getCheckedItemCount();
                // With 3 rows checked, the title is history_search_selected_1, then "3", then
                // history_search_selected_2.
                mode.setTitle(getString(R.string.history_search_selected_1) +
                        checkedCount + getString(R.string.history_search_selected_2));

            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // The mode is kept so that finishActionMode can close it from outside the
                // listener.
                mActionMode = mode;

                mode.getMenuInflater().inflate(R.menu.history_search_delete_contexual_menu, menu);

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false reports that the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.item_select_all:
                        selectAllItems();
                        break;
                    case R.id.item_delete:
                        deleteSelectedItems();
                        // Finishing the mode after a delete leads to onDestroyActionMode, which
                        // clears the checks. Select all keeps the mode open.
                        mode.finish();
                        break;
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                listView.clearChoices();
            }
        });
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter starts without a cursor, and rows appear once the loader delivers one. The
        // activated layout highlights checked rows.
        mAdapter = new SimpleCursorAdapter(mActivity, android.R.layout.simple_list_item_activated_1,
                null, LIST_MAPPING_SOURCE, LIST_MAPPING_TARGET, 0x0002);
        listView.setAdapter(mAdapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // The soft keyboard is hidden as soon as the user starts scrolling the list.
                    case 1: // 捲動時
                        InputMethodManager mgr = (InputMethodManager) mActivity.
                                getSystemService(mActivity.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Loader id 0 is reused by resetList, which restarts this same loader.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting the loader on every resume makes the list reflect the provider's current rows
        // whenever the fragment returns.
        resetList();

        // 捲軸位置
        getListView().setSelectionFromTop(mPos, mTop);
    }

    @Override
    public void onPause() {
        super.onPause();
        // 捲軸位置
        ListView list = getListView();
        try {
            // The position is saved only when rows exist. If no child is laid out, getChildAt(0)
            // is null and the catch keeps the previously saved values.
            if (list.getCount() > 0) {
                mPos = list.getFirstVisiblePosition();
                mTop = list.getChildAt(0).getTop();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "onPause error");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EasyTracker mTracker = mAnalyticsUtils.getTracker();

        if (mTracker != null) {
            mTracker.activityStop(mActivity);
            Log.d(AnalyticsUtils.class.getSimpleName(), "Destroy Google Analytics");
        }
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = new CursorLoader(mActivity, HistorySearchProvider.TEXTS_URI, null,
                null, null, null);
        return cursorLoader;
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor gives the adapter the new cursor without closing the old one, which the
        // loader manages.
        mAdapter.swapCursor(data);
        historySearchText.clear();

        int searchTextIndex = data.getColumnIndex("searchText");
        // For an empty result the loop is skipped and historySearchText stays empty.
        if (data.getCount() > 0 && data.moveToFirst()) {
            do {
                historySearchText.add(data.getString(searchTextIndex));
            } while (data.moveToNext());
        }
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // 搜尋
        String searchWord = ((TextView) v.findViewById(android.R.id.text1)).getText().toString();

        Intent intent = new Intent(mActivity, GlobalSearchResultsActivity.class);
        Bundle mBundle = new Bundle();

        mBundle.putInt("currentActivity", currentActivity);
        mBundle.putInt("currentSearchable", currentSearchable);
        mBundle.putString("SearchQuery", searchWord);
        intent.putExtras(mBundle);
        startActivity(intent);
    }

    public void resetList() {
        getLoaderManager().restartLoader(0, null, this);
    }

    private void selectAllItems() {
        // Every setItemChecked call fires onItemCheckedStateChanged, so the title ends up showing
        // the full count.
        for (int i = 0; i < listView.getCount(); i++) {
            listView.setItemChecked(i, true);
        }
    }

    private void deleteSelectedItems() {
        ContentResolver resolver = mActivity.getContentResolver();
        SparseBooleanArray isSelected = listView.getCheckedItemPositions();

        // The loop walks checked positions from highest to lowest so that removing an entry does
        // not shift indexes still to be handled. Example: with positions 1 and 3 checked, 3 goes
        // first. Removing 1 first would move old index 3 to 2. The valueAt check skips positions
        // recorded as unchecked.
        for (int i = isSelected.size() - 1; i >= 0; i--) {
            if (isSelected.valueAt(i)) {
                String searchText = historySearchText.get(isSelected.keyAt(i));
                // Deleting by text removes every stored row with that same search text.
                resolver.delete(HistorySearchProvider.TEXT_URI,
                        "searchText = ?", new String[]{searchText});
                // The cast to int selects remove(int index) rather than remove(Object).
                historySearchText.remove((int) isSelected.keyAt(i));
            }
        }
        resetList();
    }

    public void finishActionMode() {
        // Nothing happens if no action mode has been created yet.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }
}
