/*
 * Shows a paged list of announcements fetched as JSON from Configs.ANNOUNCEMENT_URL, with
 * pull-to-refresh, load-more on scroll, a reload panel after failures and a banner ad area.
 * onCreate finds the views and sets up the ads, then setupListView attaches the adapter and scroll
 * listener and starts the first LoadAnnouncementItemsTask. Each task fetches one page off the UI
 * thread into a temporary list, and onPostExecute appends it to the adapter's list and notifies
 * the adapter. The flags isFirstStart, isRefresh and isLoading decide which loading indicator a
 * task shows and later clears: the progress dialog, the swipe spinner or the list footer. Tapping
 * an item opens its full text in an AlertDialogFragment.
 */
package com.velnelin.bargains_tw.ui.announcement;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.misc.AnnouncementItem;
import com.velnelin.bargains_tw.ui.adapter.AnnouncementListAdapter;
import com.velnelin.bargains_tw.ui.alert.AlertDialogFragment;
import com.velnelin.bargains_tw.util.AnalyticsUtils;
import com.velnelin.bargains_tw.util.Configs;
import com.velnelin.bargains_tw.util.HttpUtils;
import com.velnelin.bargains_tw.util.UIUtils;
import com.waystorm.ads.WSAdBanner;
import com.waystorm.ads.WSAdListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnnouncementListActivity extends ListActivity implements SwipeRefreshLayout.OnRefreshListener {
    private static final String LOG_TAG = AnnouncementListActivity.class.getSimpleName();

    static final int ACTIONBAR_TITLE = R.string.announcement_actionbar_title;

    /**
     * Stays true until a load succeeds. While it is true, loads show the blocking progress dialog
     * and onScroll never starts paging.
     */
    private boolean isFirstStart = true;
    /**
     * Set by refreshList when the previous load succeeded. It routes the task to the swipe spinner
     * and blocks paging until the refresh finishes.
     */
    private boolean isRefresh = false;
    /**
     * Set by a failed load. It makes refreshList take the first-start path, and it keeps
     * pull-to-refresh disabled in onScroll.
     */
    private boolean isLoadFail = false;
    /**
     * Guards against starting a second page load from onScroll while a footer load is still
     * running. Only the paging path sets and clears it.
     */
    private boolean isLoading;
    private ProgressDialog mProgressDialog;
    private ArrayList<AnnouncementItem> announcementItems;
    /**
     * Filled on the background thread and copied into announcementItems in onPostExecute, so the
     * adapter's own list changes only on the UI thread.
     */
    private ArrayList<AnnouncementItem> announcementItemsTemp;
    private LoadAnnouncementItemsTask loadAnnouncementItemsTask;
    private AnnouncementListAdapter mAdapter;
    /**
     * Set when a page comes back as an empty array. It stops further paging until refreshList
     * resets it.
     */
    private boolean announcementItemsNoMoreData = false;
    /**
     * The next page to request, starting at 1 and incremented only after a non-empty page. For
     * example, after pages 1 and 2 load it is 3.
     */
    private int announcementItemsPage = 1;
    private ListView listView;
    private View loadingFooter;
    private TextView emptyViewText;
    private LinearLayout announcementListLoadFail;
    private SwipeRefreshLayout announcementListSwipeLayout;
    private AdView mAdMobView;
    private WSAdBanner mWSAdBanner;
    private AnalyticsUtils mAnalyticsUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.announcement_activity);

        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setTitle(getResources().getString(ACTIONBAR_TITLE));

        announcementItems = new ArrayList<>();
        announcementItemsTemp = new ArrayList<>();

        announcementListSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.announcement_list_activity_swipeLayout);
        announcementListSwipeLayout.setOnRefreshListener(this);
        announcementListSwipeLayout.setColorSchemeResources(R.color.FerrariRed, R.color.Orange,
                R.color.Red, R.color.Purple);

        // Create the footer loading animation
        loadingFooter = getLayoutInflater().inflate(R.layout.loadingfooter, null);
        listView = (ListView) findViewById(android.R.id.list);
        emptyViewText = (TextView) findViewById(android.R.id.empty);
        announcementListLoadFail = (LinearLayout) findViewById(R.id.announcement_list_load_fail);
        Button reloadButton = (Button) findViewById(R.id.reload_button);
        // The reload button is only visible after a failure, so isLoadFail is true here and
        // refreshList reloads through the progress-dialog path.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                announcementListLoadFail.setVisibility(View.GONE);
                refreshList();
            }
        });

        mProgressDialog = new ProgressDialog(this);
        mAnalyticsUtils = new AnalyticsUtils(this);

        // Create the adView.
        mAdMobView = new AdView(this);
        mAdMobView.setAdSize(AdSize.BANNER);
        mAdMobView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // Initiate a generic request to load it with an ad
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdMobView.loadAd(adRequest);
        final LinearLayout mAdLayout = (LinearLayout) findViewById(R.id.announcement_ad);

        mWSAdBanner = new WSAdBanner(this);
        mWSAdBanner.setApplicationId("0000000TW");
        mWSAdBanner.limitSizeInLandscapeOrientation(true);
        // Whichever banner last reported a result stays visible. The other ad view starts hidden
        // and is shown only when this banner fails to receive an ad.
        mWSAdBanner.setWSAdListener(new WSAdListener() {
            @Override
            public void onReceived() {
                mWSAdBanner.setVisibility(View.VISIBLE);
                mAdMobView.setVisibility(View.GONE);
                mAdLayout.invalidate();
            }

            @Override
            public void onFailedToReceive() {
                mWSAdBanner.setVisibility(View.GONE);
                mAdMobView.setVisibility(View.VISIBLE);
                mAdLayout.invalidate();
            }
        });

        // Add the adViews to the layout.
        mAdLayout.addView(mAdMobView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mAdLayout.addView(mWSAdBanner, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        mAdMobView.setVisibility(View.GONE);

        // Must come after the views and the footer are set up, because setupListView uses them and
        // starts the first load.
        setupListView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdMobView != null) {
            mAdMobView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdMobView != null) {
            mAdMobView.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling makes onPostExecute skip its UI work for a task that finishes after the
        // activity is gone.
        if (loadAnnouncementItemsTask != null) {
            loadAnnouncementItemsTask.cancel(true);
        }
        mProgressDialog.dismiss();
        if (mWSAdBanner != null) {
            mWSAdBanner.destroy();
        }
        if (mAdMobView != null) {
            mAdMobView.destroy();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The position indexes announcementItems directly. The title reads "version (date)", and
        // with the flag false the dialog needs no type or id.
        AlertDialogFragment alertDialog = new AlertDialogFragment();
        Bundle params = new Bundle();
        params.putString("title", announcementItems.get(position).getVersion() + " ("
                + UIUtils.getDateString(announcementItems.get(position).getPublishedAt()) + ")");
        params.putString("message", announcementItems.get(position).getContent());
        params.putBoolean("showNotShowAgainButton", false);
        alertDialog.setArguments(params);

        alertDialog.show(getFragmentManager(), "AnnouncementDialogFragment");
    }

    @Override
    public void onRefresh() {
        refreshList();
    }

    public void refreshList() {

        // After a successful load this is a swipe refresh. After a failure it is treated as a
        // first start, so the blocking progress dialog is shown instead.
        if (!isLoadFail) {
            isRefresh = true;
        } else {
            isFirstStart = true;
        }

        // The list is emptied and invalidated first, so old items disappear while page 1 is being
        // fetched again.
        announcementItems.clear();

        mAdapter.notifyDataSetInvalidated();

        announcementItemsNoMoreData = false;
        // Resetting the page and the end flag makes the reload start from page 1 and allows paging
        // again.
        announcementItemsPage = 1;
        loadAnnouncementItemsTask = new LoadAnnouncementItemsTask();
        loadAnnouncementItemsTask.execute();
    }

    private void setupListView() {
        mAdapter = new AnnouncementListAdapter(this, R.layout.announcement_list_item, announcementItems);

        // On platform versions before API 19, ListView accepts footers only if one was added
        // before setAdapter. Adding and then removing the footer here lets onPreExecute attach the
        // loading footer later.
        listView.addFooterView(loadingFooter);
        listView.setAdapter(mAdapter);
        listView.removeFooterView(loadingFooter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging starts when the last row is visible. For example, with firstVisibleItem
                // 0, visibleItemCount 10 and totalItemCount 10, 0 + 10 equals 10. It is skipped
                // during a first load or a refresh.
                if (isFirstStart == false && isRefresh == false && firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (isLoading == false && announcementItemsNoMoreData == false) {
                        isLoading = true;
                        loadAnnouncementItemsTask = new LoadAnnouncementItemsTask();
                        loadAnnouncementItemsTask.execute();
                    }
                }

                //fix swipe refresh layout will not be click when there is no item
                //or adding other view beside list
                if (isLoadFail == false && firstVisibleItem == 0) {
                    if (totalItemCount > 0) {
                        int topOffset = 0;

                        if (listView != null && listView.getChildCount() != 0) {
                            topOffset = listView.getChildAt(0).getTop();
                        }

                        announcementListSwipeLayout.setEnabled(topOffset < 0 ? false : true);
                    } else if (totalItemCount == 0) {
                        announcementListSwipeLayout.setEnabled(true);
                    }
                } else {
                    announcementListSwipeLayout.setEnabled(false);
                }
            }

        });

        // Only the first creation starts the initial load. Later loads come from scrolling,
        // refreshing or the reload button.
        if (isFirstStart) {
            loadAnnouncementItemsTask = new LoadAnnouncementItemsTask();
            loadAnnouncementItemsTask.execute();
        }
    }

    /**
     * Runs on the background thread and fetches one page as a JSON array of objects with version,
     * content and published_at fields. Missing fields fall back to the opt defaults. Any network
     * or parse exception returns false and leaves the page number unchanged, so a retry asks for
     * the same page.
     */
    private boolean loadAnnouncementItems(int page) {
        boolean success = true;
        String announcementItemsUri = Configs.ANNOUNCEMENT_URL + "?page="
                + page;

        try {
            String json = HttpUtils.getJSONString(this, announcementItemsUri);
            JSONArray announcementItemsArray = new JSONArray(json);
            // Cleared on every call, so onPostExecute appends only this page's items.
            announcementItemsTemp.clear();

            // An empty page still counts as success but does not advance the page, so paging stops
            // at the end.
            if (announcementItemsArray.length() == 0) {
                announcementItemsNoMoreData = true;
            } else {
                for (int i = 0; i < announcementItemsArray.length(); i++) {
                    JSONObject object = announcementItemsArray.optJSONObject(i);
                    AnnouncementItem item = new AnnouncementItem();

                    item.setVersion(object.optString("version"));
                    item.setContent(object.optString("content"));
                    item.setPublishedAt(object.optLong("published_at"));

                    announcementItemsTemp.add(item);
                }
                announcementItemsPage++;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Retrieve Announcement items failed: " + e.toString());
            success = false;
        }

        return success;
    }

    /**
     * The dialog cannot be cancelled by back press or an outside touch, which keeps the user out
     * of an empty list during the first load.
     */
    private void setUpdating(String msg) {
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(msg);
        mProgressDialog.show();
    }

    private void dismissUpdating() {
        mProgressDialog.dismiss();
    }

    private class LoadAnnouncementItemsTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Picks the indicator for the current mode. A refresh already shows the swipe spinner, so
         * it adds nothing here. The paging footer is added as non-selectable.
         */
        protected void onPreExecute() {

            emptyViewText.setText(getString(R.string.update_data));

            if (isFirstStart) {
                setUpdating(getString(R.string.update_data));
            } else if (isRefresh == false) {
                listView.addFooterView(loadingFooter, null, false);
            }
        }

        protected Boolean doInBackground(Void... net) {
            boolean success = loadAnnouncementItems(announcementItemsPage);

            if (success) {
                return true;
            } else {
                return false;
            }
        }

        protected void onProgressUpdate(Void... progress) {
        }

        /**
         * Results are ignored if the task was cancelled. On success, the page is appended and only
         * the indicator for the active mode is cleared. On failure, the list is hidden, the reload
         * panel is shown and swipe is disabled until a reload.
         */
        protected void onPostExecute(Boolean result) {
            if (!loadAnnouncementItemsTask.isCancelled()) {
                emptyViewText.setText(getString(R.string.cannot_find_data));
                if (result) {
                    isLoadFail = false;
                    announcementItems.addAll(announcementItemsTemp);
                    if (isFirstStart) {
                        dismissUpdating();
                        isFirstStart = false;
                    } else if (isRefresh) {
                        announcementListSwipeLayout.setRefreshing(false);
                        // Scrolls back to the top after a refresh, because the list was rebuilt
                        // from page 1.
                        listView.setSelection(0);
                        isRefresh = false;
                    } else {
                        listView.removeFooterView(loadingFooter);
                        isLoading = false;
                    }

                    mAdapter.notifyDataSetChanged();
                    announcementListLoadFail.setVisibility(View.GONE);
                } else {
                    isLoadFail = true;
                    if (isFirstStart) {
                        dismissUpdating();
                    } else if (isRefresh) {
                        announcementListSwipeLayout.setRefreshing(false);
                        isRefresh = false;
                    } else {
                        listView.removeFooterView(loadingFooter);
                        isLoading = false;
                    }

                    listView.setVisibility(View.GONE);
                    emptyViewText.setVisibility(View.GONE);
                    announcementListLoadFail.setVisibility(View.VISIBLE);
                    announcementListSwipeLayout.setEnabled(false);
                }
            }
        }
    }
}
