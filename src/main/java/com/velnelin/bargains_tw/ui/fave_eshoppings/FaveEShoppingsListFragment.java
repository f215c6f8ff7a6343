/*
 * Shows the saved favourite e-shopping items through a CursorLoader on FaveEShoppingsProvider,
 * passing a search query from its arguments plus category, source and order preferences. Each
 * finished load fills the row adapter and rebuilds parallel eid and title lists. A row click hands
 * those lists and the clicked position to FaveEShoppingActivity. Long-pressing a row or tapping
 * its fave icon deletes that item's favourite entry and restarts the loader. Scroll position is
 * saved in onPause and restored in onResume after the loader restarts.
 */
package com.velnelin.bargains_tw.ui.fave_eshoppings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.io.eshoppings.FaveEShoppingsProvider;
import com.velnelin.bargains_tw.util.Configs;
import com.velnelin.bargains_tw.util.UIUtils;
import com.velnelin.bargains_tw.util.UImageLoader;

import java.util.ArrayList;

public class FaveEShoppingsListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener {

    private static final String LOG_TAG = FaveEShoppingsListFragment.class
            .getSimpleName();

    private Activity mActivity;
    private SimpleCursorAdapter mAdapter;

    private UImageLoader uImageLoader;

    /**
     * Passed as selection arguments and sort order to the loader. They are read from preferences
     * in onCreate and read again by refreshListFragment.
     */
    private String faveEShoppingsCategoryFilter;
    private String faveEShoppingsSourceFilter;
    private String faveEShoppingsOrderBy;
    private String searchQuery;

    /**
     * Paired by index with LIST_MAPPING_TARGET: SimpleCursorAdapter binds column i to view id i.
     * Both hold 11 entries and must stay the same length and in the same order.
     */
    private static String[] LIST_MAPPING_SOURCE = {
            "eid", "image_url",
            "pageviews",
            "title",
            "date_start",
            "date_end",
            "countdown",
            "categories",
            "fave",
            "on_sale",
            "end_label",
    };

    private static int[] LIST_MAPPING_TARGET = {
            R.id.eshoppings_item_eid, R.id.eshoppings_item_image,
            R.id.eshoppings_item_pageviews, R.id.eshoppings_item_title,
            R.id.eshoppings_item_start, R.id.eshoppings_item_end,
            R.id.eshoppings_item_countdown, R.id.eshoppings_item_category,
            R.id.eshoppings_item_fave, R.id.eshoppings_item_on_sale,
            R.id.eshoppings_item_end_label
    };

    private SharedPreferences prefs;

    private ListView listView;

    /**
     * First visible row index and the pixel offset of its top edge, saved in onPause. Both are 0
     * before the first pause, so the first resume shows the top.
     */
    private int mPos;
    private int mTop;
    private View rootView;

    /**
     * Cleared and refilled on every load. These same list objects go into the Bundle when a row is
     * clicked.
     */
    private ArrayList<String> mEidList = new ArrayList<String>();
    private ArrayList<String> mTitleList = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = getActivity();

        Bundle params = getArguments();
        if (params != null) {
            // Without arguments the query is an empty string rather than null.
            searchQuery = params.getString("SearchQuery");
        } else {
            searchQuery = "";
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        faveEShoppingsCategoryFilter = prefs.getString(
                "eShoppingsCategoryFilter", "");
        faveEShoppingsSourceFilter = prefs.getString(
                "eShoppingsSourceFilter", "");
        faveEShoppingsOrderBy = prefs.getString(
                "eShoppingsOrderBy",
                "newest");

        uImageLoader = new UImageLoader(mActivity);

        // Asks the provider to delete rows under OUTDATED_URI before the first load runs.
        mActivity.getContentResolver().delete(FaveEShoppingsProvider.OUTDATED_URI, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.eshoppings_list_fragment, container, false);
        final SwipeRefreshLayout eShoppingsListSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.eshoppings_list_fragment_swipeLayout);
        // Pull-to-refresh stays off for this list.
        eShoppingsListSwipeLayout.setEnabled(false);

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = getListView();
        listView.setOnItemLongClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /** Adapter binding the fave items to the list rows **/
        mAdapter = new SimpleCursorAdapter(mActivity,
                R.layout.eshoppings_list_item, null, LIST_MAPPING_SOURCE,
                LIST_MAPPING_TARGET,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
            // The fave listener is set on every getView because rows are recycled. It captures
            // this row, so the eid is read from whatever the row shows at click time.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View row = super.getView(position, convertView, parent);

                ImageView fave = (ImageView) row
                        .findViewById(R.id.eshoppings_item_fave);
                fave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleFave(mActivity, row);
                    }
                });

                return row;
            }
        };

        // Returning true means the binder has set the view itself; returning false leaves
        // SimpleCursorAdapter's default binding, which covers eid, pageviews, title and
        // categories.
        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor,
                                        int columnIndex) {

                int viewId = view.getId();
                if (view instanceof ImageView) {
                    final ImageView iv;

                    switch (viewId) {
                        case R.id.eshoppings_item_image:
                            iv = (ImageView) view;
                            String imageUrl = cursor.getString(columnIndex);
                            // An empty URL gets a fallback image chosen by row position modulo the
                            // array length. With 3 fallback images, row 4 would use index 1.
                            if (!imageUrl.equals("")) {
                                uImageLoader
                                        .initImageLoader(Configs.LOAD_IMAGE.LISTVIEW);
                                uImageLoader.getInstance().displayImage(imageUrl, iv,
                                        uImageLoader.getOptions(), uImageLoader.getImageLoadingListener());
                            } else {
                                iv.setImageDrawable(
                                        mActivity.getResources().getDrawable(
                                                Configs.LIST_DEFAULT_IMAGES[cursor
                                                        .getPosition()
                                                        % Configs.LIST_DEFAULT_IMAGES.length]));
                            }
                            return true;
                        case R.id.eshoppings_item_fave:
                            iv = (ImageView) view;
                            // The column holds the drawable resource name
                            int fave_drawable_id = mActivity.getResources()
                                    .getIdentifier(cursor.getString(columnIndex),
                                            "drawable", mActivity.getPackageName());
                            iv.setImageDrawable(getResources().getDrawable(
                                    fave_drawable_id));
                            return true;
                    }

                } else if (view instanceof TextView) {
                    TextView tv;
                    int dateStartIndex;
                    int dateEndIndex;
                    long dateStart;
                    long dateEnd;
                    Configs.IS_START isStart;
                    switch (viewId) {
                        case R.id.eshoppings_item_start:
                            tv = (TextView) view;
                            dateStartIndex = cursor
                                    .getColumnIndex("date_start");
                            dateStart = cursor.getLong(dateStartIndex);
                            // A start of -1 marks a missing start date, and the view is then
                            // removed from the layout.
                            if (dateStart != -1L) {
                                tv.setText(UIUtils.getDateTimeString(dateStart));
                                tv.setVisibility(View.VISIBLE);
                            } else {
                                tv.setVisibility(View.GONE);
                            }
                            return true;
                        case R.id.eshoppings_item_on_sale:
                            tv = (TextView) view;
                            dateStartIndex = cursor
                                    .getColumnIndex("date_start");
                            dateStart = cursor.getLong(dateStartIndex);
                            // The inverse of the start view: the on-sale label appears only when
                            // there is no start date.
                            if (dateStart != -1L) {
                                tv.setVisibility(View.GONE);
                            } else {
                                tv.setVisibility(View.VISIBLE);
                            }
                            return true;
                        case R.id.eshoppings_item_end:
                            tv = (TextView) view;
                            // Bound from its own mapped column. INVISIBLE, unlike GONE, keeps the
                            // row's layout space when there is no end date.
                            dateEnd = cursor.getLong(columnIndex);
                            if (dateEnd != -1L) {
                                tv.setText(UIUtils.getDateTimeString(dateEnd));
                                tv.setVisibility(View.VISIBLE);
                            } else {
                                tv.setVisibility(View.INVISIBLE);
                            }
                            return true;
                        case R.id.eshoppings_item_countdown:
                            tv = (TextView) view;
                            dateStartIndex = cursor
                                    .getColumnIndex("date_start");
                            dateEndIndex = cursor.getColumnIndex("date_end");
                            dateStart = cursor.getLong(dateStartIndex);
                            dateEnd = cursor.getLong(dateEndIndex);
                            // The text colour marks the stage: green before the start, red while
                            // running, blue after the end.
                            isStart = UIUtils.isEShoppingStart(dateStart,
                                    dateEnd);
                            switch (isStart) {
                                case NOT_START:
                                    tv.setTextColor(getResources().getColor(
                                            R.color.DarkGreen));
                                    break;
                                case ALREADY_START:
                                    tv.setTextColor(getResources().getColor(
                                            R.color.FireBrick));
                                    break;
                                case ALREADY_END:
                                    tv.setTextColor(getResources().getColor(
                                            R.color.DarkBlue));
                                    break;
                            }
                            tv.setText(UIUtils.getEShoppingsDateCountdown(
                                    dateStart, dateEnd));
                            tv.setVisibility(View.VISIBLE);

                            return true;
                        case R.id.eshoppings_item_end_label:
                            tv = (TextView) view;
                            dateEndIndex = cursor.getColumnIndex("date_end");
                            dateEnd = cursor.getLong(dateEndIndex);
                            // The end label is shown only alongside an actual end date, mirroring
                            // the end view.
                            if (dateEnd != -1L) {
                                tv.setVisibility(View.VISIBLE);
                            } else {
                                tv.setVisibility(View.GONE);
                            }
                            return true;
                    }
                }

                return false;
            }

        });

        listView.setAdapter(mAdapter);
        // Loader id 0 is the only one used; resetList restarts this same id.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume rather than relying on the content observer alone, then restores
        // the scroll position saved in onPause.
        resetList();
        listView.setSelectionFromTop(mPos, mTop);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // With no rows, getChildAt(0) would have no child, so the old values are kept. Any
            // other failure is only logged.
            if (listView.getCount() > 0) {
                mPos = listView.getFirstVisiblePosition();
                mTop = listView.getChildAt(0).getTop();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "onPause() error");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // There is no selection string, only three positional arguments in the order query,
        // category, source. The order preference, "newest" by default, goes to the provider as the
        // sort order.
        String[] selectionArgs = {searchQuery,
                faveEShoppingsCategoryFilter, faveEShoppingsSourceFilter};
        String sortOrder = faveEShoppingsOrderBy;
        return new CursorLoader(mActivity,
                FaveEShoppingsProvider.ITEMS_URI, null, null,
                selectionArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The lists are rebuilt before the swap so that a click indexes lists built from the same
        // cursor rows the adapter shows.
        setEShoppingActivityParams(data);
        // swapCursor leaves the old cursor open; the loader owns and closes it.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        super.onListItemClick(list, view, position, id);

        // The clicked row index doubles as the index into both lists, since both follow the
        // cursor's row order.
        Intent intent = new Intent(mActivity, FaveEShoppingActivity.class);

        Bundle params = new Bundle();
        params.putInt("position", position);
        params.putStringArrayList("eidList", mEidList);
        params.putStringArrayList("titleList", mTitleList);
        intent.putExtras(params);

        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        toggleFave(mActivity, view);
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    /**
     * Only removes: it reads the eid from the row's eid view, deletes ITEM_URI with that eid
     * appended, shows a toast and restarts the loader.
     */
    private void toggleFave(Context context, View view) {
        String mEid = ((TextView) view.findViewById(R.id.eshoppings_item_eid))
                .getText().toString();
        context.getContentResolver().delete(
                Uri.withAppendedPath(FaveEShoppingsProvider.ITEM_URI, mEid),
                null, null);
        Toast.makeText(context, getString(R.string.removed_from_fave),
                Toast.LENGTH_SHORT).show();
        resetList();
    }

    /**
     * Public entry point for callers that changed the filter or order preferences. It reads all
     * three values again, reloads, and jumps to the top because the old scroll position no longer
     * fits the new result.
     */
    public void refreshListFragment() {
        faveEShoppingsCategoryFilter = prefs.getString(
                "eShoppingsCategoryFilter", "");
        faveEShoppingsSourceFilter = prefs.getString(
                "eShoppingsSourceFilter", "");
        faveEShoppingsOrderBy = prefs.getString(
                "eShoppingsOrderBy",
                "newest");
        resetList();
        listView.setSelection(0);

    }

    private void resetList() {
        // restartLoader discards the old loader and calls onCreateLoader again, so the current
        // filter fields and query are used.
        getLoaderManager().restartLoader(0, null, this);
    }

    private void setEShoppingActivityParams(Cursor data) {
        mEidList.clear();
        mTitleList.clear();
        // Column indexes are looked up once by name before walking the rows.
        final int eidIndex = data.getColumnIndex("eid");
        final int titleIndex = data.getColumnIndex("title");
        if (data.getCount() > 0) {
            // Starting from before the first row, moveToNext() reads each row once; a loader may
            // hand back a cursor that was read already. An empty cursor leaves both lists empty.
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                mEidList.add(data.getString(eidIndex));
                mTitleList.add(data.getString(titleIndex));
            }
        }
    }

}
