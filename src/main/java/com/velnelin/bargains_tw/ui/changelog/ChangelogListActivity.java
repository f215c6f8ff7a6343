/*
 * Shows a paged list of changelog entries fetched as JSON from a server, with pull-to-refresh,
 * loading of further pages on scroll, and a reload panel when a load fails. onCreate wires the
 * views and two ad banners, then setupListView starts the first LoadChangelogItemsTask. That task
 * parses one page off the UI thread into changelogItemsTemp, and onPostExecute appends it to
 * changelogItems, the list the adapter displays. The flags isFirstStart, isRefresh, isLoading and
 * isLoadFail choose which progress indicator a load uses and whether scrolling may start another
 * load. Tapping an entry opens a dialog with its version, release date and content.
 */
package com.velnelin.bargains_tw.ui.changelog;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.velnelin.bargains_tw.gcm.GCM;
import com.velnelin.bargains_tw.misc.ChangelogItem;
import com.velnelin.bargains_tw.ui.adapter.ChangelogListAdapter;
import com.velnelin.bargains_tw.ui.alert.AlertDialogFragment;
import com.velnelin.bargains_tw.util.AnalyticsUtils;
import com.velnelin.bargains_tw.util.Configs;
import com.velnelin.bargains_tw.util.HttpUtils;
import com.velnelin.bargains_tw.util.UIUtils;
import com.waystorm.ads.WSAdBanner;
import com.waystorm.ads.WSAdListener;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangelogListActivity extends ListActivity implements
		SwipeRefreshLayout.OnRefreshListener {
	private static final String LOG_TAG = ChangelogListActivity.class
			.getSimpleName();
	static final int ACTIONBAR_TITLE = R.string.changelog_actionbar_title;
	private ProgressDialog mProgressDialog;
	private AnalyticsUtils mAnalyticsUtils;
	private WSAdBanner mWSAdBanner;
	private AdView mAdMobView;
	private ArrayList<ChangelogItem> changelogItems;
	/**
	 * Filled by the background task and copied into changelogItems only in onPostExecute on the UI
	 * thread, so the adapter's list is not changed from the worker thread.
	 */
	private ArrayList<ChangelogItem> changelogItemsTemp;
	private SwipeRefreshLayout changelogListSwipeLayout;
	private ListView listView;
	private ChangelogListAdapter mAdapter;
	private View loadingFooter;
	private TextView emptyViewText;
	private LoadChangelogItemsTask loadChangelogItemsTask;
	private LinearLayout changelogListLoadFail;

	/**
	 * True while a page load started by scrolling is running, so onScroll does not start a second
	 * one; onPostExecute clears it.
	 */
	private boolean isLoading;
	/**
	 * isFirstStart selects the blocking progress dialog and isRefresh the swipe spinner; when
	 * neither is set, a load is a next-page load with a footer spinner. isLoadFail keeps swipe
	 * refresh disabled after a failed load.
	 */
	private boolean isFirstStart = true, isRefresh = false, isLoadFail = false;
	private boolean changelogItemsNoMoreData = false;
	/**
	 * Next page to request, starting at 1; it advances only when a page returns at least one item.
	 */
	private int changelogItemsPage = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changelog_activity);

		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setTitle(getResources().getString(ACTIONBAR_TITLE));

		changelogItems = new ArrayList<ChangelogItem>();
		changelogItemsTemp = new ArrayList<ChangelogItem>();
		changelogListSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.changelog_list_activity_swipeLayout);
		changelogListSwipeLayout.setOnRefreshListener(this);
		changelogListSwipeLayout.setColorSchemeResources(R.color.FerrariRed,
				R.color.Orange, R.color.Red, R.color.Purple);
		// Inflated once and reused as the list footer while a further page loads.
		loadingFooter = getLayoutInflater().inflate(R.layout.loadingfooter,
				null);
		listView = (ListView) findViewById(android.R.id.list);
		emptyViewText = (TextView) findViewById(android.R.id.empty);
		changelogListLoadFail = (LinearLayout) findViewById(R.id.changelog_list_load_fail);
		Button reloadButton = (Button) findViewById(R.id.reload_button);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changelogListLoadFail.setVisibility(View.GONE);
				refreshList();
			}
		});

		mProgressDialog = new ProgressDialog(this);
		mAnalyticsUtils = new AnalyticsUtils(this);
		mAdMobView = new AdView(this);
		mAdMobView.setAdSize(AdSize.BANNER);
		mAdMobView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdMobView.loadAd(adRequest);
		final LinearLayout mAdLayout = (LinearLayout) findViewById(R.id.changelog_ad);
		mWSAdBanner = new WSAdBanner(ChangelogListActivity.this);
		mWSAdBanner.setApplicationId("YOUR_WAYSTORM_APP_ID");
		mWSAdBanner.limitSizeInLandscapeOrientation(true);
		// Show the WaystormAd banner when it loads, fall back to AdMob otherwise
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
		// Both banners are added, but AdMob starts hidden and only onFailedToReceive makes it
		// visible.
		mAdLayout.addView(mAdMobView, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mAdLayout.addView(mWSAdBanner, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mAdMobView.setVisibility(View.GONE);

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
	public void onStop() {
		super.onStop();
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// Records when the activity went to the background; onRestart measures the time away from
		// this value.
		editor.putLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, new Date().getTime());
		editor.apply();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Defaults to now when nothing is stored, so the elapsed time is about zero and no
		// re-registration happens. Example: left 5,400,000 ms ago, which is over 3,600,000, so
		// GCM.registerGCM runs.
		long leftAt = mSharedPreferences.getLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY,
				new Date().getTime());
		Date now = new Date();
		// Re-register with GCM if the user was away for more than an hour
		if (now.getTime() - leftAt > 3600000) {
			GCM.registerGCM(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) interrupts a running load, and a cancelled AsyncTask gets onCancelled
		// instead of onPostExecute, so no views are updated after destruction.
		if (loadChangelogItemsTask != null) {
			loadChangelogItemsTask.cancel(true);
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

		AlertDialogFragment alertDialog = new AlertDialogFragment();
		Bundle params = new Bundle();
		// The title is the version followed by the formatted release date in parentheses; position
		// indexes changelogItems directly.
		params.putString(
				"title",
				changelogItems.get(position).getVersion()
						+ " ("
						+ UIUtils.getDateString(changelogItems.get(position)
								.getReleasedAt()) + ")");
		params.putString("message", changelogItems.get(position).getContent());
		params.putBoolean("showNotShowAgainButton", false);
		alertDialog.setArguments(params);
		alertDialog.show(getFragmentManager(), "ChangelogDialogFragment");
	}

	@Override
	public void onRefresh() {
		refreshList();
	}

	public void refreshList() {
		// After a failed load, a reload takes the first-start path, so the blocking dialog shows
		// instead of the swipe spinner; otherwise it counts as a swipe refresh.
		if (!isLoadFail) {
			isRefresh = true;
		} else {
			isFirstStart = true;
		}
		// Clearing the list and resetting paging makes the new task fetch page 1, so its results
		// replace the old entries instead of being appended.
		changelogItems.clear();
		mAdapter.notifyDataSetInvalidated();
		changelogItemsNoMoreData = false;
		changelogItemsPage = 1;
		loadChangelogItemsTask = new LoadChangelogItemsTask();
		loadChangelogItemsTask.execute();
	}

	private void setupListView() {
		mAdapter = new ChangelogListAdapter(this,
				R.layout.changelog_list_item, changelogItems);
		// Adding a footer before setAdapter allows footers to be added later
		listView.addFooterView(loadingFooter);
		listView.setAdapter(mAdapter);
		// Removed right away so the footer appears only while a page load runs; onPreExecute adds
		// it back then.
		listView.removeFooterView(loadingFooter);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loads the next page only when the last row is visible, no first load or refresh
				// is running, no page load is in flight, and no empty page has been seen. Example:
				// first 0, visible 10, total 10 gives 0 + 10 == 10, so a load starts.
				if (isFirstStart == false && isRefresh == false
						&& (firstVisibleItem + visibleItemCount == totalItemCount)
						&& isLoading == false && changelogItemsNoMoreData == false) {
					isLoading = true;
					loadChangelogItemsTask = new LoadChangelogItemsTask();
					loadChangelogItemsTask.execute();
				}

				// Swipe refresh is enabled only at the very top, meaning row 0 is first and its
				// top is not above the list edge (getTop() >= 0). It is always enabled for an
				// empty list and disabled after a failure.
				if (isLoadFail == false && firstVisibleItem == 0) {
					if (totalItemCount > 0) {

						int topRowVerticalPosition = (listView == null || listView
								.getChildCount() == 0) ? 0 : listView
								.getChildAt(0).getTop();
						changelogListSwipeLayout
								.setEnabled(topRowVerticalPosition >= 0);
					} else if (totalItemCount == 0) {
						changelogListSwipeLayout.setEnabled(true);
					}
				} else {
					changelogListSwipeLayout.setEnabled(false);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		// isFirstStart is still true here, so creation always starts the initial load with the
		// blocking dialog.
		if (isFirstStart) {
			loadChangelogItemsTask = new LoadChangelogItemsTask();
			loadChangelogItemsTask.execute();
		}
	}

	/**
	 * Fetches one page synchronously from doInBackground and returns false on any exception from
	 * the request or parsing. An empty array marks the end of the data and leaves the page number
	 * unchanged. Example: page 3 with 20 entries leaves 20 items in changelogItemsTemp and sets
	 * the page to 4.
	 */
	private boolean loadChangelogItems(int page) {
		boolean success = true;

		String changelogItemsUri = Configs.CHANGELOGS_URL + "?page="
				+ page;
		try {
			String json = HttpUtils.getJSONString(this, changelogItemsUri);
			JSONArray changelogItemsArray = new JSONArray(json);
			changelogItemsTemp.clear();
			if (changelogItemsArray.length() == 0) {
				changelogItemsNoMoreData = true;
			} else {
				for (int i = 0; i < changelogItemsArray.length(); ++i) {
					// A non-object element gives null here; the exception that follows is caught
					// below and fails the whole page.
					JSONObject object = changelogItemsArray.optJSONObject(i);
					ChangelogItem c = new ChangelogItem();
					c.setVersion(object.optString("version"));
					c.setContent(object.optString("content"));
					// A missing released_at reads as 0.
					c.setReleasedAt(object.optLong("released_at"));
					changelogItemsTemp.add(c);
				}
				changelogItemsPage++;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Retrieve Changelog items failed: " + e.toString());
			success = false;
		}

		return success;
	}

	private void setUpdating(String msg) {
		// Not cancelable, so the user cannot dismiss it while the first load runs; onPostExecute
		// dismisses it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
	}

	private void dismissUpdating() {
		mProgressDialog.dismiss();
	}

	private class LoadChangelogItemsTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			// The empty view shows the loading text during a load; onPostExecute then switches it
			// to the no-data text, which is visible only when the list is empty.
			emptyViewText.setText(getString(R.string.update_data));
			if (isFirstStart) {
				setUpdating(getString(R.string.update_data));
			} else {
				if (!isRefresh) {
					// A next-page load shows a footer that cannot be selected; a refresh relies on
					// the swipe spinner instead.
					listView.addFooterView(loadingFooter, null, false);
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs on a worker thread and reads and advances changelogItemsPage, which the UI
			// thread also resets in refreshList.
			if (!loadChangelogItems(changelogItemsPage)) {
				return false;
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (loadChangelogItemsTask.isCancelled()) {
				return;
			}

			emptyViewText.setText(getString(R.string.cannot_find_data));

			if (result) {
				isLoadFail = false;
				// Appends, so page loads extend the list; for a refresh, refreshList has already
				// cleared it.
				changelogItems.addAll(changelogItemsTemp);

				if (isFirstStart) {
					dismissUpdating();
					isFirstStart = false;
				} else {
					if (isRefresh) {
						changelogListSwipeLayout.setRefreshing(false);
						// Returns to the top so the refreshed first page is in view.
						listView.setSelection(0);
						isRefresh = false;
					} else {
						listView.removeFooterView(loadingFooter);
						isLoading = false;
					}
				}

				mAdapter.notifyDataSetChanged();
				changelogListLoadFail.setVisibility(View.GONE);
			} else {
				// Each branch stops the indicator its load started, then the list and empty text
				// are hidden and the reload panel is shown. Swipe stays disabled, so the reload
				// button is the way to recover.
				isLoadFail = true;
				if (isFirstStart) {
					dismissUpdating();
				} else {
					if (isRefresh) {
						changelogListSwipeLayout.setRefreshing(false);
						isRefresh = false;
					} else {
						listView.removeFooterView(loadingFooter);
						isLoading = false;
					}
				}
				listView.setVisibility(View.GONE);
				emptyViewText.setVisibility(View.GONE);
				changelogListLoadFail.setVisibility(View.VISIBLE);
				changelogListSwipeLayout.setEnabled(false);
			}
		}
	}
}
