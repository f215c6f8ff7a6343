/*
 * Shows a paged list of popular search keywords, fetched as a JSON array of strings over HTTP,
 * with swipe-to-refresh, loading of the next page when the list is scrolled to the bottom, and a
 * reload panel when a load fails. Each load runs in a LoadPopularSearchKeywordsTask. Its
 * onPreExecute and onPostExecute use the isFirstStart and isRefresh flags to pick between a
 * blocking progress dialog, the swipe spinner, and a loading footer for paging. The background
 * step fills searchKeywordsTemp and advances searchKeywordsPage, and the UI thread then appends
 * that list to searchKeywords, which backs the adapter. Tapping a keyword opens
 * GlobalSearchResultsActivity with that query and the two ints taken from the fragment arguments.
 */
package com.velnelin.bargains_tw.ui.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.ui.global_search.GlobalSearchResultsActivity;
import com.velnelin.bargains_tw.util.AnalyticsUtils;
import com.velnelin.bargains_tw.util.Configs;
import com.velnelin.bargains_tw.util.HttpUtils;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Implements OnRefreshListener so that the swipe layout calls onRefresh when the user pulls down.
 */
public class PopularSearchFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {

    // LOG_TAG
    private static final String LOG_TAG = PopularSearchFragment.class.getSimpleName();

    // AsyncTask
    private LoadPopularSearchKeywordsTask loadPopularSearchKeywordsTask;

    // variables
    private Activity mActivity;
    private View rootView;
    private SwipeRefreshLayout popularSearchSwipeLayout;
    private ListView listView;
    private View loadingFooter;
    private ProgressDialog mProgressDialog;
    private ArrayAdapter<String> mAdapter;
    private TextView emptyViewText;
    private LinearLayout popularSearchLoadFail;
    private AnalyticsUtils mAnalyticsUtils;

    // arrange variables
    private int currentActivity;
    /**
     * Like currentActivity, this is only read from the fragment arguments in onCreate and passed
     * on unchanged in onListItemClick.
     */
    private int currentSearchable;

    // basic controller
    private boolean isFirstStart = true;
    /**
     * True while a swipe refresh's task runs; onScroll skips paging then, and onPreExecute shows
     * no footer because the swipe layout is already spinning.
     */
    private boolean isRefresh = false;
    /**
     * Set to true only by onScroll when it starts a next-page task, and cleared in the paging
     * branch of onPostExecute; it stops a second page load from starting and makes
     * refreshListFragment defer.
     */
    private boolean isLoading;
    // A refresh asked for while the next page loads runs once that load has ended
    private boolean isRefreshPending = false;
    /**
     * Set by every task that finishes; while it is true, onScroll keeps swipe disabled, and the
     * next refresh runs in first-start mode.
     */
    private boolean isLoadFail = false;

    // local data
    private ArrayList<String> searchKeywords;
    /**
     * Written by loadPopularSearchKeywords on the background thread and copied into searchKeywords
     * in onPostExecute, so the adapter's list is only changed on the UI thread.
     */
    private ArrayList<String> searchKeywordsTemp;
    /**
     * Set once a page comes back empty; it stops onScroll from requesting more pages until
     * refreshListFragment resets it.
     */
    private boolean searchKeywordsNoMoreData = false;

    // JSON arrays controller
    private int searchKeywordsPage = 1;

    public PopularSearchFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create array list
        mActivity = getActivity();
        searchKeywords = new ArrayList<String>();
        searchKeywordsTemp = new ArrayList<String>();

        // get arrange from Bundle
        Bundle params = getArguments();
        // getArguments returns null when no arguments were set, so the fragment must be created
        // with a Bundle; a missing key reads as 0.
        currentActivity = params.getInt("currentActivity");
        currentSearchable = params.getInt("currentSearchable");

        // initial ProgressDialog for first start of application
        mProgressDialog = new ProgressDialog(mActivity);

        // initial Google Analytics Utils
        mAnalyticsUtils = new AnalyticsUtils(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.popular_search_fragment, container, false);

        // initial SwipeRefreshLayout
        popularSearchSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.popular_search_fragment_swipeLayout);
        popularSearchSwipeLayout.setOnRefreshListener(this);
        popularSearchSwipeLayout.setColorSchemeResources(R.color.FerrariRed, R.color.Orange, R.color.Red, R.color.Purple);

        // get LoadingFooter View
        loadingFooter = inflater.inflate(R.layout.loadingfooter, null);

        // get emptyViewText
        emptyViewText = (TextView) rootView.findViewById(android.R.id.empty);

        // get loadFail View
        popularSearchLoadFail = (LinearLayout) rootView.findViewById(R.id.popular_search_list_load_fail);
        Button reloadButton = (Button) rootView.findViewById(R.id.reload_button);

        // Reload Button Responder Listener
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide soft keyboard
                InputMethodManager mgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(listView.getWindowToken(), 0);

                // hide popularSearchLoadFail
                popularSearchLoadFail.setVisibility(View.GONE);

                // refresh
                refreshListFragment();
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // get ListView
        listView = getListView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initial adapter
        mAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, searchKeywords);

        // set ListAdapter
        listView.addFooterView(loadingFooter);
        // The footer is added before setAdapter and removed right after it, so the adapter is
        // wrapped to accept a footer; this lets onPreExecute add the loading footer later, which
        // older Android versions otherwise refuse after setAdapter.
        listView.setAdapter(mAdapter);
        listView.removeFooterView(loadingFooter);

        // Override Scroll Listener
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        // Hide soft keyboard when touch the list
                        InputMethodManager mgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load more content when the list is at he bottom
                if (!isFirstStart && !isRefresh && ((firstVisibleItem + visibleItemCount) == totalItemCount)) {
                    if (!isLoading && !searchKeywordsNoMoreData) {
                        // isLoading is set before execute so that further onScroll calls made
                        // while the task runs do not start another task.
                        isLoading = true;
                        loadPopularSearchKeywordsTask = new LoadPopularSearchKeywordsTask();
                        loadPopularSearchKeywordsTask.execute();
                    }
                }

                // active swipeLayout when the list is at the top or reach the top
                if (!isLoadFail && firstVisibleItem == 0) {
                    if (totalItemCount > 0) {
                        boolean enable = true;
                        if (listView != null && listView.getChildCount() != 0) {
                            // check if the first item of the list is visible
                            enable = (listView.getChildAt(0).getTop() >= 0);
                        }
                        popularSearchSwipeLayout.setEnabled(enable);
                    }
                    else if (totalItemCount == 0) {
                        // An empty list has no children to measure, so pulling down is always
                        // allowed.
                        popularSearchSwipeLayout.setEnabled(true);
                    }
                }
                else {
                    popularSearchSwipeLayout.setEnabled(false);
                }
            }
        });

        // Load data if it is the first start
        if (isFirstStart) {
            loadPopularSearchKeywordsTask = new LoadPopularSearchKeywordsTask();
            loadPopularSearchKeywordsTask.execute();
        }

        // Send screen name to Google Analytics
        mAnalyticsUtils.trackScreen("熱門搜尋列表");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so a late result
        // does not reach the views. The dialog is dismissed in case the first load is still
        // showing it.
        if (loadPopularSearchKeywordsTask != null)
            loadPopularSearchKeywordsTask.cancel(true);
        mProgressDialog.dismiss();

        // End Google Analytics session
        EasyTracker mTracker = mAnalyticsUtils.getTracker();
        if (mTracker != null) {
            mTracker.activityStop(mActivity);
            Log.d(AnalyticsUtils.class.getSimpleName(), "Destroy Google Analytics");
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // get text1 (search keyword) from the selected item
        String query = ((TextView) v.findViewById(android.R.id.text1)).getText().toString();

        // Start GlobalSearchResultsActivity
        Intent intent = new Intent(mActivity, GlobalSearchResultsActivity.class);
        Bundle params = new Bundle();
        params.putInt("currentActivity", currentActivity);
        params.putInt("currentSearchable", currentSearchable);
        params.putString("SearchQuery", query);
        intent.putExtras(params);
        startActivity(intent);

    }

    @Override
    public void onRefresh() {
        // hide soft keyboard
        InputMethodManager mgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(listView.getWindowToken(), 0);

        // refresh
        refreshListFragment();
    }

    public void refreshListFragment() {
        // A refresh asked for during a next-page load is only recorded here, and onPostExecute
        // runs it once that load ends, so the refresh does not run alongside the page task.
        if (isLoading) {
            isRefreshPending = true;
            return;
        }
        // check of it is load fail before swipe to refresh
        if (!isLoadFail) {
            isRefresh = true;
        } else {
            isFirstStart = true;
        }

        // clear adapter and reload data
        searchKeywords.clear();
        mAdapter.notifyDataSetInvalidated();
        searchKeywordsNoMoreData = false;
        // Paging restarts from page 1, and loadPopularSearchKeywords increments it after each page
        // that is not empty.
        searchKeywordsPage = 1;
        loadPopularSearchKeywordsTask = new LoadPopularSearchKeywordsTask();
        loadPopularSearchKeywordsTask.execute();
    }

    /**
     * --------------------------
     * | Multi-Thread Area |
     * --------------------------
     */

    private class LoadPopularSearchKeywordsTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            // The empty view shows the updating message while data loads, and onPostExecute swaps
            // it for the not-found message.
            emptyViewText.setText(getString(R.string.update_data));

            if (isFirstStart) {
                setUpdating(getString(R.string.update_data));
            } else if (!isRefresh) {
                // The footer is added as not selectable, so tapping it does not reach
                // onListItemClick.
                listView.addFooterView(loadingFooter, null, false);
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // retrieve keywords of the current page from JSON
            if (!loadPopularSearchKeywords(mActivity, searchKeywordsPage)) {
                return false;
            }

            return true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // This checks the task held in the field, which is this task unless a newer one has
            // already been started.
            if (!loadPopularSearchKeywordsTask.isCancelled()) {
                emptyViewText.setText(getString(R.string.cannot_find_data));

                if (result) {
                    // data has been loaded
                    isLoadFail = false;
                    // The new keywords are appended rather than replacing the list;
                    // refreshListFragment clears searchKeywords first. For an empty last page
                    // searchKeywordsTemp was cleared, so nothing is added.
                    searchKeywords.addAll(searchKeywordsTemp);

                    // The flags are checked in the same order as in onPreExecute, so the indicator
                    // shown there is the one removed here.
                    if (isFirstStart) {
                        dismissUpdating();
                        isFirstStart = false;
                    } else if (isRefresh) {
                        popularSearchSwipeLayout.setRefreshing(false);
                        listView.setSelection(0);
                        isRefresh = false;
                    } else {
                        listView.removeFooterView(loadingFooter);
                        isLoading = false;
                    }

                    mAdapter.notifyDataSetChanged();
                    popularSearchLoadFail.setVisibility(View.GONE);

                } else {
                    // load data failed
                    isLoadFail = true;

                    if (isFirstStart) {
                        dismissUpdating();
                        isFirstStart = false;
                    } else if (isRefresh) {
                        popularSearchSwipeLayout.setRefreshing(false);
                        isRefresh = false;
                    } else {
                        listView.removeFooterView(loadingFooter);
                        isLoading = false;
                    }

                    // Only the reload panel stays visible, and swipe is disabled, so the reload
                    // button is the way back; it refreshes in first-start mode because isLoadFail
                    // is now true.
                    listView.setVisibility(View.GONE);
                    emptyViewText.setVisibility(View.GONE);

                    popularSearchLoadFail.setVisibility(View.VISIBLE);

                    popularSearchSwipeLayout.setEnabled(false);
                }
                // A refresh deferred by refreshListFragment starts here, after the paging branch
                // has set isLoading back to false.
                if (isRefreshPending) {
                    isRefreshPending = false;
                    refreshListFragment();
                }
            }
        }
    }

    /**
     * ---------------------------
     * | Member Method Area |
     * ---------------------------
     */

    private boolean loadPopularSearchKeywords(Context context, int page) {
        // Fetches one page from Configs.POPULAR_SEARCH with a page query, e.g. page 3 gives
        // ?page=3. Any exception from the request, the JSON parsing or getString is logged and
        // gives false, leaving the page number unchanged.
        boolean result = true;

        // setup HTTP URL
        String searchKeywordsUri = Configs.POPULAR_SEARCH + "?page=" + page;

        try {
            // get JSON from URL
            String json = HttpUtils.getJSONString(context, searchKeywordsUri);

            // create JSON array
            JSONArray searchKeywordsArray = new JSONArray(json);

            // clear temporary storage
            searchKeywordsTemp.clear();

            // check if there are any more data
            if (searchKeywordsArray.length() == 0) {
                // An empty array marks the end of the data and leaves the page number as it is.
                searchKeywordsNoMoreData = true;
            } else {
                for (int i = 0; i < searchKeywordsArray.length(); i++) {
                    // get keyword
                    searchKeywordsTemp.add(searchKeywordsArray.getString(i));
                }
                // plus 1 page
                searchKeywordsPage++;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Retrieve Popular Search Keywords failed: " + e.toString());
            result = false;
        }

        return result;
    }

    // show updating message by dialog (only in the beginning of the start)
    private void setUpdating(String msg) {
        // Back and outside touches cannot close the dialog, so it stays until dismissUpdating in
        // onPostExecute or the dismiss in onDestroy.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(msg);
        mProgressDialog.show();
    }

    // stop dialog (only in the beginning of the start)
    private void dismissUpdating() {
        mProgressDialog.dismiss();
    }
}
