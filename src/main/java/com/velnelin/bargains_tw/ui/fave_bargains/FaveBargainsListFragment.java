/*
 * Lists the favorite bargains stored by FaveBargainsProvider, filtered and sorted by a search
 * query and saved preferences. When it is created it deletes outdated entries through the
 * provider; then a CursorLoader with ID 0 queries the items URI, and a SimpleCursorAdapter with a
 * custom ViewBinder binds each row's image, fave icon and countdown. Each finished load also
 * rebuilds parallel lists of bids and titles, so tapping a row opens FaveBargainActivity at that
 * row with the whole set. Tapping a row's fave icon or long-pressing the row deletes that bargain
 * from favorites and restarts the loader. onResume also restarts the loader and scrolls back to
 * the spot saved in onPause.
 */
package com.velnelin.bargains_tw.ui.fave_bargains;

import android.app.Activity;
import android.content.ContentResolver;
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
import com.velnelin.bargains_tw.io.bargains.FaveBargainsProvider;
import com.velnelin.bargains_tw.util.Configs;
import com.velnelin.bargains_tw.util.UIUtils;
import com.velnelin.bargains_tw.util.UImageLoader;

import java.util.ArrayList;

public class FaveBargainsListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemLongClickListener {

    private static final String LOG_TAG = FaveBargainsListFragment.class.getSimpleName();

    /**
     * Cursor columns and view IDs pair up by index: column i is bound into the view with ID i, so
     * both arrays must keep the same length and order.
     */
    private static String[] LIST_MAPPING_SOURCE = {"bid", "image_url", "pageviews", "title",
            "date_start", "date_end", "countdown", "categories", "places", "fave"};
    private static int[] LIST_MAPPING_TARGET = {R.id.bargains_item_bid, R.id.bargains_item_image, R.id.bargains_item_pageviews,
            R.id.bargains_item_title, R.id.bargains_item_start, R.id.bargains_item_end, R.id.bargains_item_countdown,
            R.id.bargains_item_category, R.id.bargains_item_place, R.id.bargains_item_fave};

    private View rootView;
    private ListView listView;

    // adapter for binding data between the rows (list of parsed bargains) and the layout for each row
    private SimpleCursorAdapter mAdapter;
    private SharedPreferences prefs;

    private String searchQuery;
    private String faveBargainsCategoryFilter;
    private String faveBargainsPlaceFilter;
    private String faveBargainsOrderBy;

    private Activity mActivity;
    private UImageLoader uImageLoader;

    /**
     * First visible row and its pixel offset, saved in onPause and restored in onResume; both are
     * 0 before the first pause.
     */
    private int mPos;
    private int mTop;

    /**
     * Rebuilt on every load, so index i of each list matches cursor row i and page i of
     * FaveBargainActivity.
     */
    private ArrayList<String> mBidList = new ArrayList<String>();
    private ArrayList<String> mTitleList = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();

        // receive parameters
        Bundle params = getArguments();
        if (params != null) {
            searchQuery = params.getString("SearchQuery");
        } else {
            searchQuery = "";
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

        // These are the same keys refreshListFragment reads again; the order value, "newest" by
        // default, is passed straight through as the loader's sort order.
        faveBargainsCategoryFilter = prefs.getString("bargainsCategoryFilter", "");
        faveBargainsPlaceFilter = prefs.getString("bargainsPlaceFilter", "");
        faveBargainsOrderBy = prefs.getString("bargainsOrderBy", "newest");

        uImageLoader = new UImageLoader(mActivity);

        // remove outdated bargains
        ContentResolver contentResolver = mActivity.getContentResolver();
        Uri uri = FaveBargainsProvider.OUTDATED_URI;
        // Runs in onCreate, before the loader starts in onActivityCreated, so the first query
        // already leaves out the deleted entries.
        contentResolver.delete(uri, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create main view
        rootView = inflater.inflate(R.layout.bargains_list_fragment, container, false);

        // Create swipe layout for the main view
        SwipeRefreshLayout bargainsListSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.bargains_list_fragment_swipeLayout);
        // Pull-to-refresh is turned off; the list reloads only through loader restarts.
        bargainsListSwipeLayout.setEnabled(false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = getListView();
        listView.setOnItemLongClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView is overridden so every row, new or recycled, gets a fresh listener on its fave
        // icon bound to that row; toggleFave then reads the bid back from the row.
        mAdapter = new SimpleCursorAdapter(mActivity, R.layout.bargains_list_item, null, LIST_MAPPING_SOURCE, LIST_MAPPING_TARGET, 2) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Get the current view for the bargains list item
                final View row = super.getView(position, convertView, parent);

                // Set OnClickListener for the "add to favorite" button
                ImageView fave = (ImageView) row.findViewById(R.id.bargains_item_fave);
                fave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleFave(mActivity, row);
                    }
                });

                return row;
            }
        };

        // Set ViewBinder so that we can bind view to content provider
        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                boolean result = false;

                final int viewId = view.getId();

                if (view instanceof ImageView) {
                    int resId;
                    ImageView iv = (ImageView) view;
                    switch (viewId) {
                        case R.id.bargains_item_image:
                            String image_url = cursor.getString(columnIndex);
                            // An empty URL picks a built-in image by row position modulo the array
                            // length; with 4 images, for example, row 6 gets index 2, so
                            // neighbouring rows differ.
                            if (!image_url.equals("")) {
                                uImageLoader.initImageLoader(Configs.LOAD_IMAGE.LISTVIEW);
                                uImageLoader.getInstance().displayImage(image_url, iv, uImageLoader.getOptions(), uImageLoader.getImageLoadingListener());
                            } else {
                                iv.setImageDrawable(mActivity.getResources().getDrawable(Configs.LIST_DEFAULT_IMAGES[cursor.getPosition() % Configs.LIST_DEFAULT_IMAGES.length]));
                            }
                            result = true;
                            break;
                        case R.id.bargains_item_fave:
                            // The fave column holds a drawable resource name, which is turned into
                            // a resource ID when the row is bound.
                            resId = mActivity.getResources().getIdentifier(cursor.getString(columnIndex), "drawable", mActivity.getPackageName());
                            iv.setImageDrawable(getResources().getDrawable(resId));
                            result = true;
                            break;
                        default:
                            break;
                    }
                } else if (view instanceof TextView) {
                    TextView tv = (TextView) view;
                    switch (viewId) {
                        // The countdown column's own value is not used; the text and its colour
                        // come from date_start and date_end, with one colour each for not started,
                        // running and ended.
                        case R.id.bargains_item_countdown:

                            int dateStartColumnIndex = cursor.getColumnIndex("date_start");
                            int dateEndColumnIndex = cursor.getColumnIndex("date_end");
                            long dateStart = cursor.getLong(dateStartColumnIndex);
                            long dateEnd = cursor.getLong(dateEndColumnIndex);

                            Configs.IS_START isStart = UIUtils.isBargainStart(dateStart, dateEnd);
                            switch (isStart) {
                                case NOT_START:
                                    tv.setTextColor(getResources().getColor(R.color.DarkGreen));
                                    break;
                                case ALREADY_START:
                                    tv.setTextColor(getResources().getColor(R.color.FireBrick));
                                    break;
                                case ALREADY_END:
                                    tv.setTextColor(getResources().getColor(R.color.DarkBlue));
                                    break;
                                default:
                                    break;
                            }

                            tv.setText(UIUtils.getBargainsDateCountdown(dateStart, dateEnd));
                            result = true;
                    }
                }

                return result;
            }
        });

        listView.setAdapter(mAdapter);

        // loaderID, args, callback that implements LoaderCallbacks interface
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loader is restarted on every resume, so favorites removed elsewhere disappear when
        // the user returns; the saved scroll spot is then applied.
        resetList();

        listView.setSelectionFromTop(mPos, mTop);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // The spot is saved only when the list has rows; any exception, such as when no child
            // view is laid out yet, is logged and the previous values are kept.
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
        // The selection string is null, so the query, place and category filters reach the
        // provider only as these positional arguments.
        String[] selectionArgs = {searchQuery, faveBargainsPlaceFilter, faveBargainsCategoryFilter};
        String sortOrder = faveBargainsOrderBy;
        return new CursorLoader(mActivity, FaveBargainsProvider.ITEMS_URI, null, null, selectionArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Build list of Bids and Titles from current cursor
        setBargainActivityParams(data);

        // Passing cursor to adapter
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        mAdapter.swapCursor(null);
    }

    /**
     * Event Handling
     **/

    // Fired by Item Click --> Go to FaveBargainActivity
    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        super.onListItemClick(list, view, position, id);
        // The whole bid and title lists go along with the clicked position, so the pager can swipe
        // through every listed favorite.
        Intent intent = new Intent(mActivity, FaveBargainActivity.class);
        Bundle params = new Bundle();
        params.putInt("position", position);
        params.putStringArrayList("bidList", mBidList);
        params.putStringArrayList("titleList", mTitleList);
        intent.putExtras(params);
        startActivity(intent);
    }

    // Fired by Item Long Click --> Remove Target from Fave
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press, so it is not handled further.
        toggleFave(mActivity, view);
        return true;
    }

    private void toggleFave(Context context, View view) {
        // The bid is read from the text bound into the row's bid view, then appended to the item
        // URI to delete that single favorite.
        String mBid = ((TextView) view.findViewById(R.id.bargains_item_bid)).getText().toString();
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(FaveBargainsProvider.ITEM_URI, mBid);
        contentResolver.delete(uri, null, null);
        Toast.makeText(context, getString(R.string.removed_from_fave), Toast.LENGTH_SHORT).show();
        resetList();
    }

    /**
     * Called from outside after preferences change: it reads the filters again, reloads the list
     * and jumps to the top.
     */
    public void refreshListFragment() {
        faveBargainsCategoryFilter = prefs.getString("bargainsCategoryFilter", "");
        faveBargainsPlaceFilter = prefs.getString("bargainsPlaceFilter", "");
        faveBargainsOrderBy = prefs.getString("bargainsOrderBy", "newest");

        resetList();
        listView.setSelection(0);
    }

    /**
     * restartLoader drops the current loader and calls onCreateLoader again, which picks up the
     * current query, filters and order.
     */
    private void resetList() {
        // Restart the loader to refresh the ListView
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Collects the bids and titles from the loaded cursor, to be passed
     * to FaveBargainActivity when a list item is clicked
     */
    private void setBargainActivityParams(Cursor data) {
        // Cleared first so stale entries never outlive a reload; for example, rows (b1, "A") and
        // (b2, "B") yield [b1, b2] and ["A", "B"].
        mBidList.clear();
        mTitleList.clear();

        int bidIndex = data.getColumnIndex("bid");
        int titleIndex = data.getColumnIndex("title");
        if (data.getCount() > 0) {
            // A loader may hand back a cursor that was read already, so start before its first row.
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                mBidList.add(data.getString(bidIndex));
                mTitleList.add(data.getString(titleIndex));
            }
        }
    }
}
