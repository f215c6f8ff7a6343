/*
 * Shows a paged, pull-to-refresh list of bargains fetched as JSON from a remote service. Without a
 * search query it lists all bargains, filtered by category, place and order from shared
 * preferences; with one it runs a search. LoadBargainItemsTask runs loadBargainItems off the UI
 * thread, which parses a page into bargainItemsTemp and advances the page counter. Its
 * onPostExecute appends that page to bargainItems, which backs the adapter, and extends the id and
 * title lists handed to BargainActivity. The flags isFirstStart, isRefresh and isLoading decide
 * whether a load shows a blocking dialog, the swipe spinner or a list footer. A long press toggles
 * a favourite: removal deletes the provider row at once, while adding first fetches full details
 * with LoadBargainItemTask and then stores them.
 */
package com.velnelin.bargains_tw.ui.bargains;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.io.bargains.FaveBargainsProvider;
import com.velnelin.bargains_tw.misc.BargainCategories;
import com.velnelin.bargains_tw.misc.BargainItem;
import com.velnelin.bargains_tw.misc.BargainPlaces;
import com.velnelin.bargains_tw.ui.adapter.BargainsListAdapter;
import com.velnelin.bargains_tw.util.AnalyticsUtils;
import com.velnelin.bargains_tw.util.Configs;
import com.velnelin.bargains_tw.util.HttpUtils;
import com.velnelin.bargains_tw.util.ParserUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own long-click and pull-to-refresh listener, so both gestures route into methods of
 * this class.
 */
public class BargainsListFragment extends ListFragment implements
		AdapterView.OnItemLongClickListener, SwipeRefreshLayout.OnRefreshListener {

	private static final String LOG_TAG = BargainsListFragment.class
			.getSimpleName();

	private SwipeRefreshLayout bargainsListSwipeLayout;
	/**
	 * Inflated without a parent and attached to the list only while a scroll-triggered page loads.
	 */
	private View loadingFooter;
	private TextView emptyViewText;
	private ListView listView;
	private LinearLayout bargainsListLoadFail;
	private ProgressDialog mProgressDialog;

	private AnalyticsUtils mAnalyticsUtils;
	private BargainsListAdapter mAdapter;
	/**
	 * Backing list of the adapter; it is changed only on the UI thread, while background parsing
	 * writes into bargainItemsTemp instead.
	 */
	private ArrayList<BargainItem> bargainItems;
	/**
	 * Holds the page parsed by the latest background load; it is cleared at the start of each
	 * parse and copied into bargainItems only on success.
	 */
	private ArrayList<BargainItem> bargainItemsTemp;
	private View rootView;
	private Activity mActivity;
	private SharedPreferences prefs;

	/**
	 * Latest list task, kept so onDestroy can cancel it.
	 */
	private LoadBargainItemsTask loadBargainItemsTask;
	private LoadBargainItemTask loadBargainItemTask;

	/**
	 * Set only by the scroll listener while a next-page load runs; it blocks further scroll loads
	 * and makes refreshes wait.
	 */
	private boolean isLoading;
	// A refresh asked for while the next page loads runs once that load has ended
	private boolean isRefreshPending = false;
	/**
	 * True until the first successful load; while set, loads use the blocking dialog and scrolling
	 * fetches no pages. A refresh after a failure sets it again.
	 */
	private boolean isFirstStart = true;
	/**
	 * True while a refresh after a successful load runs; such loads use the swipe spinner instead
	 * of the footer.
	 */
	private boolean isRefresh = false;
	/**
	 * Set when the last list load failed; it keeps the swipe gesture disabled and makes the next
	 * refresh take the first-start path.
	 */
	private boolean isLoadFail = false;

	/**
	 * Null means the plain listing endpoint; otherwise the search endpoint is used with this
	 * query.
	 */
	private String searchQuery = null;
	private String bargainsCategoryFilter;
	private String bargainsPlaceFilter;
	private String bargainsOrderBy;
	/**
	 * Next page to request, starting at 1; it advances only when a non-empty page is fully parsed.
	 */
	private int bargainItemsPage;
	/**
	 * Number of items already copied into mBidList and mTitleList, so only the newest page is
	 * appended to them.
	 */
	private int bargainItemsOffset;
	/**
	 * Size of the latest parsed page; zero for an empty page.
	 */
	private int bargainItemsUpdateItemCount;
	/**
	 * Set by an empty response; it stops scroll loads until a refresh clears it.
	 */
	private boolean bargainItemsNoMoreData = false;

	/**
	 * Ids, and below titles, in the same order as bargainItems; passed to BargainActivity with the
	 * tapped position.
	 */
	private ArrayList<String> mBidList = new ArrayList<String>();
	private ArrayList<String> mTitleList = new ArrayList<String>();

	// Fragment lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActivity = getActivity();
		prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

		// Set global variables
		bargainItemsPage = 1;
		bargainItemsOffset = 0;

		bargainItems = new ArrayList<BargainItem>();
		bargainItemsTemp = new ArrayList<BargainItem>();

		// Get arguments
		Bundle params = getArguments();
		if (params != null) {
			// A SearchQuery argument switches every request to search mode for the fragment's
			// lifetime.
			searchQuery = params.getString("SearchQuery");
		}

		// Defaults are an empty category and place filter and newest-first order;
		// refreshListFragment rereads these same keys.
		bargainsCategoryFilter = prefs.getString("bargainsCategoryFilter", "");
		bargainsPlaceFilter = prefs.getString("bargainsPlaceFilter", "");
		bargainsOrderBy = prefs.getString("bargainsOrderBy", "newest");

		// Prepare the progress dialog
		mProgressDialog = new ProgressDialog(mActivity);

		mAnalyticsUtils = new AnalyticsUtils(mActivity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.bargains_list_fragment, container,
				false);

		// Set SwipeRefreshLayout
		bargainsListSwipeLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.bargains_list_fragment_swipeLayout);
		// Pull-to-refresh calls onRefresh on this fragment.
		bargainsListSwipeLayout.setOnRefreshListener(this);
		bargainsListSwipeLayout.setColorSchemeResources(
				R.color.FerrariRed, R.color.Orange,
				R.color.Red, R.color.Purple);

		// Loading footer
		loadingFooter = inflater.inflate(R.layout.loadingfooter, null);

		// Empty text
		emptyViewText = (TextView) rootView.findViewById(android.R.id.empty);

		// Set load fail layout
		bargainsListLoadFail = (LinearLayout) rootView
				.findViewById(R.id.bargains_list_load_fail);

		Button reloadButton = (Button) rootView.findViewById(R.id.reload_button);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// refreshListFragment sets isFirstStart after a failure, so this retry shows the
				// blocking dialog.
				bargainsListLoadFail.setVisibility(View.GONE);
				refreshListFragment();

			}
		});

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
		// Adding the footer before setAdapter makes the ListView wrap the adapter so footers can
		// be added later; removing it straight away leaves nothing shown until a next page loads.
		super.onActivityCreated(savedInstanceState);

		// Set list adapter
		mAdapter = new BargainsListAdapter(mActivity, R.layout.bargains_list_item,
				bargainItems);

		// Add footer before setting adapter
		listView.addFooterView(loadingFooter);

		// Set adapter
		listView.setAdapter(mAdapter);

		// Remove loadingfooter
		listView.removeFooterView(loadingFooter);

		// Set scroll listener for load more feature
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Runs on every scroll change and after layout; it both triggers loading the next page
			// and decides whether the swipe gesture is allowed.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// For load more feature
				if (!isFirstStart && !isRefresh
						&& firstVisibleItem + visibleItemCount == totalItemCount
						&& !isLoading && !bargainItemsNoMoreData) {
					// Fires when the last row is visible, e.g. first 12 plus 8 visible equals 20
					// total. isLoading is set before execute so further onScroll calls during the
					// request start no second task.
					isLoading = true;
					loadBargainItemsTask = new LoadBargainItemsTask();
					loadBargainItemsTask.execute();
				}

				// For SwipeRefreshLayout
				if (!isLoadFail && firstVisibleItem == 0) {
					// At firstVisibleItem 0 the top row may still be partly scrolled off.
					if (totalItemCount > 0) {
						// A negative top, such as -30, disables the swipe so an upward drag
						// scrolls the list instead of refreshing.
						int topRowVerticalPosition = (listView == null || listView
								.getChildCount() == 0) ? 0 : listView
								.getChildAt(0).getTop();
						bargainsListSwipeLayout
								.setEnabled(topRowVerticalPosition >= 0);

					} else if (totalItemCount == 0) {
						// An empty list cannot scroll, so pull-to-refresh stays on.
						bargainsListSwipeLayout.setEnabled(true);
					}

				} else {
					// After a failed load the reload button is the only way to retry.
					bargainsListSwipeLayout.setEnabled(false);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		// Load the first page of bargain items
		if (isFirstStart) {
			// Only the first run fetches page one; otherwise the adapter is rebuilt over the items
			// already held.
			loadBargainItemsTask = new LoadBargainItemsTask();
			loadBargainItemsTask.execute();
		}

		// tracking Google Analytics
		mAnalyticsUtils.trackScreen("實體店鋪：特賣會列表");
	}

	@Override
	public void onResume() {
		// Rechecks every shown item against the favourites provider, since favourites may change
		// on other screens; a row for an item's id means it is a favourite.
		super.onResume();

		// Update fave status
		for (int i = 0; i < bargainItems.size(); i++) {
			ContentResolver contentResolver = mActivity.getContentResolver();
			Uri uri = Uri.withAppendedPath(FaveBargainsProvider.ITEM_URI,
					bargainItems.get(i).getID());
			Cursor c = contentResolver.query(uri, null, null, null, null);

			boolean isFave;
			try {
				// moveToNext is true exactly when the query returned at least one row.
				isFave = c.moveToNext();
			} finally {
				c.close();
			}

			bargainItems.get(i).setFave(isFave);
		}

		// Redraw only when there are rows whose fave state could have changed.
		if (bargainItems.size() != 0) {
			resetList();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no result is applied
		// to this destroyed fragment.
		if (loadBargainItemsTask != null) {
			loadBargainItemsTask.cancel(true);
		}

		if (loadBargainItemTask != null) {
			loadBargainItemTask.cancel(true);
		}
		// Shared dialog, dismissed in case a task was still showing it.
		mProgressDialog.dismiss();

		// Stop Google Analytics
		EasyTracker mTracker = mAnalyticsUtils.getTracker();
		if (mTracker != null) {
			mTracker.activityStop(mActivity);
			Log.d(AnalyticsUtils.class.getSimpleName(),
					"Destroy Google Analytics");
		}
	}

	// Show BargainActivity
	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		super.onListItemClick(list, view, position, id);

		// BargainActivity gets the full id and title lists plus the tapped position, which indexes
		// into them because they follow bargainItems order.
		Intent intent = new Intent(mActivity, BargainActivity.class);
		Bundle params = new Bundle();
		params.putInt("position", position);
		params.putStringArrayList("bidList", mBidList);
		params.putStringArrayList("titleList", mTitleList);
		intent.putExtras(params);
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		// Returning true consumes the long press so no ordinary click follows.
		toggleFave(mActivity, view, position, bargainItems);

		return true;
	}

	public void toggleFave(Context context, View view, int position,
			ArrayList<BargainItem> bargainItems) {

		// The id comes from the row's bid view, and the current state from the provider, not from
		// the item's own fave flag.
		String mBid = ((TextView) view.findViewById(R.id.bargains_item_bid))
				.getText().toString();

		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(FaveBargainsProvider.ITEM_URI, mBid);

		Cursor c = contentResolver.query(uri, null, null, null, null);

		boolean isFave;
		try {
			isFave = c.moveToNext();
		} finally {
			c.close();
		}

		// Removal is local and immediate; adding needs details the list response lacks, so it goes
		// through LoadBargainItemTask before anything is stored.
		if (isFave) {
			contentResolver.delete(uri, null, null);
			bargainItems.get(position).setFave(false);

			resetList();
			Toast.makeText(context, getString(R.string.removed_from_fave),
					Toast.LENGTH_SHORT).show();

		} else {
			// The task fills this same BargainItem with the fetched details.
			loadBargainItemTask = new LoadBargainItemTask(bargainItems.get(position), mBid, position);
			loadBargainItemTask.execute();
		}
	}

	@Override
	public void onRefresh() {
		refreshListFragment();
	}

	private void resetList() {
		mAdapter.notifyDataSetChanged();
	}

	public void refreshListFragment() {
		// A refresh during a next-page load is remembered and rerun from that task's
		// onPostExecute, rather than starting a second list task alongside it.
		if (isLoading) {
			isRefreshPending = true;
			return;
		}
		// Filters are reread so preference changes made elsewhere apply to the new listing.
		bargainsCategoryFilter = prefs.getString("bargainsCategoryFilter", "");
		bargainsPlaceFilter = prefs.getString("bargainsPlaceFilter", "");
		bargainsOrderBy = prefs.getString("bargainsOrderBy", "newest");
		// After a success the reload shows the swipe spinner; after a failure the list is hidden,
		// so it goes through the first-start path and its dialog.
		if (!isLoadFail) {
			isRefresh = true;
		} else {
			isFirstStart = true;
		}
		// The old items go at once; the adapter is notified again when the new page arrives.
		bargainItems.clear();
		mAdapter.notifyDataSetInvalidated();

		// Paging returns to page 1 and offset 0 with empty activity lists, so
		// setBargainActivityParams rebuilds them from index 0.
		bargainItemsNoMoreData = false;
		bargainItemsPage = 1;
		bargainItemsOffset = 0;
		mBidList.clear();
		mTitleList.clear();
		loadBargainItemsTask = new LoadBargainItemsTask();
		loadBargainItemsTask.execute();
	}

	// Progress dialog
	private void setUpdating(String msg) {
		// The dialog cannot be dismissed by the user; only dismissUpdating hides it once the load
		// or save ends.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
	}

	private void dismissUpdating() {
		mProgressDialog.dismiss();
	}

	/**
	 * Loads one page; onPreExecute and onPostExecute run on the UI thread and pick the indicator
	 * from the mode flags, while doInBackground only fetches and parses.
	 */
	private class LoadBargainItemsTask extends
			AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// The empty view reads as loading until a result arrives, then as no data found.
			emptyViewText.setText(getString(R.string.update_data));
			if (isFirstStart) {
				setUpdating(getString(R.string.update_data));
			} else if (!isRefresh) {
				// A non-selectable footer, shown only for a next-page load.
				listView.addFooterView(loadingFooter, null, false);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			if (!loadBargainItems(mActivity, bargainItemsPage,
					bargainsCategoryFilter, bargainsPlaceFilter,
					bargainsOrderBy)) {
				return false;
			} else {
				return true;
			}
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Checks the field, which points at the newest list task.
			if (!loadBargainItemsTask.isCancelled()) {
				emptyViewText.setText(getString(R.string.cannot_find_data));
				if (result) {
					isLoadFail = false;
					// Copy temp items to items
					bargainItems.addAll(bargainItemsTemp);
					// Appends ids and titles from the old offset, then advances it: with 20 items
					// listed and a 10-item page, indexes 20 to 29 are added and the offset becomes
					// 30.
					setBargainActivityParams(bargainItemsOffset);
					bargainItemsOffset += bargainItemsUpdateItemCount;

					// Exactly one indicator is cleared, matching the one onPreExecute showed;
					// isLoading is reset only in the next-page branch because only that path sets
					// it.
					if (isFirstStart) {
						dismissUpdating();
						isFirstStart = false;
					} else if (isRefresh) {
						bargainsListSwipeLayout.setRefreshing(false);
						// A refresh shows the new list from its top.
						listView.setSelection(0);
						isRefresh = false;
					} else {
						listView.removeFooterView(loadingFooter);
						isLoading = false;
					}
					mAdapter.notifyDataSetChanged();

					bargainsListLoadFail.setVisibility(View.GONE);

				} else {
					// isFirstStart is left unchanged here, so a failed first load stays a first
					// start.
					isLoadFail = true;
					if (isFirstStart) {
						dismissUpdating();
					} else if (isRefresh) {
						bargainsListSwipeLayout.setRefreshing(false);
						isRefresh = false;
					} else {
						listView.removeFooterView(loadingFooter);
						isLoading = false;
					}

					// The list and empty text give way to the reload panel.
					listView.setVisibility(View.GONE);
					emptyViewText.setVisibility(View.GONE);
					bargainsListLoadFail.setVisibility(View.VISIBLE);

					// onScroll keeps it disabled too while isLoadFail is set.
					bargainsListSwipeLayout.setEnabled(false);
				}
				// A refresh requested during this load runs now that isLoading is clear.
				if (isRefreshPending) {
					isRefreshPending = false;
					refreshListFragment();
				}
			}
		}

	}

	/**
	 * Fetches one bargain's details and, on success, stores it and its related lists in the
	 * favourites provider.
	 */
	private class LoadBargainItemTask extends
			AsyncTask<Void, Void, Boolean> {

		/**
		 * b is the item to fill, mBid its id as read from the row, and position its index in
		 * bargainItems, from which the stored values are read.
		 */
		private BargainItem b;
		private String mBid;
		private int position;

		public LoadBargainItemTask(BargainItem b, String mBid, int position) {
			this.b = b;
			this.mBid = mBid;
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			// Blocks the screen until the save ends or fails.
			setUpdating(getString(R.string.in_progress));
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// loadBargainItem fills b in place and reports success.
			if (!loadBargainItem(mActivity, b)) {
				return false;
			} else {
				return true;
			}
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!loadBargainItemTask.isCancelled()) {
				if (result) {
					// The main row is stored first, keyed by bid, with the details loaded in the
					// background and the current time as updated_at.
					ContentResolver contentResolver = mActivity
							.getContentResolver();
					Uri uri = Uri.withAppendedPath(
							FaveBargainsProvider.ITEM_URI, mBid);
					ContentValues cv = new ContentValues();

					cv.put("bid", mBid);
					cv.put("title",
							bargainItems.get(position).getTitle());
					cv.put("date_start",
							bargainItems.get(position).getDateStart());
					cv.put("date_end",
							bargainItems.get(position).getDateEnd());
					cv.put("content",
							bargainItems.get(position).getContent());
					cv.put("pageviews", bargainItems
							.get(position).getPageviews());
					cv.put("url",
							bargainItems.get(position).getUrl());
					cv.put("updated_at",
							ParserUtils.formatDateTimeSec(new Date()));

					contentResolver.insert(uri, cv);

					// Add places
					HashMap<String, String> placesInfo = new HashMap<String, String>();
					// Title-to-alias map, since the item holds place titles but the provider
					// stores aliases.
					for (int i = 0; i < BargainPlaces.info.size(); i++) {
						placesInfo.put(BargainPlaces.info.get(i).get("title"),
								BargainPlaces.info.get(i).get("alias"));
					}

					// splitComma splits the string loadBargainItems joined with ", "; a title with
					// no map entry yields a null palias.
					String[] places = ParserUtils
							.splitComma(bargainItems.get(position).getPlaces());
					uri = Uri.withAppendedPath(
							FaveBargainsProvider.ITEM_PLACES_URI, mBid);
					ContentValues[] cvs = new ContentValues[places.length];
					for (int i = 0; i < places.length; i++) {
						cv = new ContentValues();
						cv.put("bid", mBid);
						cv.put("palias",
								placesInfo.get(places[i]));
						cvs[i] = cv;
					}
					contentResolver.bulkInsert(uri, cvs);

					// Add categories
					HashMap<String, String> categoriesInfo = new HashMap<String, String>();
					for (int i = 0; i < BargainCategories.info.size(); i++) {
						categoriesInfo.put(BargainCategories.info.get(i).get(
								"title"), BargainCategories.info.get(i).get(
								"alias"));
					}

					// Categories follow the same title-to-alias lookup as places.
					String[] categories = ParserUtils
							.splitComma(bargainItems.get(position)
									.getCategories());
					uri = Uri.withAppendedPath(
							FaveBargainsProvider.ITEM_CATEGORIES_URI, mBid);
					cvs = new ContentValues[categories.length];
					for (int i = 0; i < categories.length; i++) {
						cv = new ContentValues();
						cv.put("bid",
								mBid);
						cv.put(
								"calias",
								categoriesInfo.get(categories[i]));
						cvs[i] = cv;
					}
					contentResolver.bulkInsert(uri, cvs);

					// Add images
					if (bargainItems.get(position).getImages() != null) {
						// These lists are optional in the detail response and stay null when
						// absent, so each is written only when present.
						uri = Uri.withAppendedPath(
								FaveBargainsProvider.ITEM_IMAGES_URI, mBid);
						cvs = new ContentValues[bargainItems.get(position)
								.getImages().size()];
						for (int i = 0; i < bargainItems.get(position)
								.getImages().size(); i++) {
							cv = new ContentValues();
							cv.put("bid", mBid);
							cv.put("title",
									bargainItems.get(position).getImages()
											.get(i).get("title"));
							cv.put("url",
									bargainItems.get(position).getImages()
											.get(i).get("url"));
							cvs[i] = cv;
						}
						contentResolver.bulkInsert(uri, cvs);
					}

					// Add phones
					if (bargainItems.get(position).getPhones() != null) {
						uri = Uri.withAppendedPath(
								FaveBargainsProvider.ITEM_PHONES_URI, mBid);
						cvs = new ContentValues[bargainItems.get(position)
								.getPhones().size()];
						for (int i = 0; i < bargainItems.get(position)
								.getPhones().size(); i++) {
							cv = new ContentValues();
							cv.put("bid", mBid);
							cv.put("title",
									bargainItems.get(position).getPhones()
											.get(i).get("title"));
							cv.put("number",
									bargainItems.get(position).getPhones()
											.get(i).get("number"));
							cvs[i] = cv;
						}
						contentResolver.bulkInsert(uri, cvs);
					}

					// Add addresses
					if (bargainItems.get(position).getAddresses() != null) {
						uri = Uri.withAppendedPath(
								FaveBargainsProvider.ITEM_ADDRESSES_URI, mBid);
						cvs = new ContentValues[bargainItems.get(position)
								.getAddresses().size()];
						for (int i = 0; i < bargainItems.get(position)
								.getAddresses().size(); i++) {
							cv = new ContentValues();
							cv.put("bid",
									mBid);
							cv.put("title",
									bargainItems.get(position).getAddresses()
											.get(i).get("title"));
							cv.put("info",
									bargainItems.get(position).getAddresses()
											.get(i).get("info"));
							cvs[i] = cv;
						}
						contentResolver.bulkInsert(uri, cvs);
					}

					// Add links
					if (bargainItems.get(position).getLinks() != null) {
						uri = Uri.withAppendedPath(
								FaveBargainsProvider.ITEM_LINKS_URI, mBid);
						cvs = new ContentValues[bargainItems.get(position)
								.getLinks().size()];
						for (int i = 0; i < bargainItems.get(position)
								.getLinks().size(); i++) {
							cv = new ContentValues();
							cv.put("bid", mBid);
							cv.put("title",
									bargainItems.get(position).getLinks().get(i)
											.get("title"));
							cv.put("url",
									bargainItems.get(position).getLinks().get(i)
											.get("url"));
							cvs[i] = cv;
						}
						contentResolver.bulkInsert(uri, cvs);
					}

					// Marked and redrawn only after every row is written.
					bargainItems.get(position).setFave(true);

					resetList();
					Toast.makeText(mActivity,
							getString(R.string.added_to_fave),
							Toast.LENGTH_SHORT).show();

				} else {
					// On failure nothing is stored and the item stays unmarked.
					new AlertDialog.Builder(mActivity)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(getString(R.string.update_fail))
							.setMessage(
									getString(R.string.bargains_update_fail))
							.setPositiveButton(getString(R.string.confirm),
									null).show();
				}
				// The dialog from onPreExecute is dismissed in both outcomes.
				dismissUpdating();
			}
		}
	}

	// JSON
	private boolean loadBargainItems(Context context, int page,
			String categories, String places, String order) {
		// Runs on the background thread: builds the URL, fetches a JSON array, parses it into
		// bargainItemsTemp and advances the page; any failure returns false with the page
		// unchanged.
		String bargainItemsUri;

		// Check if search or not
		if (searchQuery == null) {
			// For example, page 2 with empty filters and the default order requests
			// ?page=2&categories=&places=&order=newest.
			bargainItemsUri = Configs.BARGAINS_ITEMS_URL + "?page=" + page
					+ "&categories=" + categories + "&places=" + places
					+ "&order=" + order;

		} else {
			try {
				String type = "bargain";
				// UTF-8 URL encoding keeps spaces and non-ASCII query text intact in the query
				// string.
				String encodedQuery = URLEncoder.encode(searchQuery, "utf8");
				bargainItemsUri = Configs.SEARCH_URL + "?type=" + type
						+ "&page=" + page + "&query=" + encodedQuery
						+ "&categories=" + categories + "&places=" + places
						+ "&order=" + order;
			} catch (UnsupportedEncodingException e) {
				Log.e(LOG_TAG, "Retrieve Bargain items failed: " + e.toString());
				return false;
			}
		}

		try {
			String json = HttpUtils.getJSONString(context, bargainItemsUri);

			JSONArray bargainItemsArray = new JSONArray(json);

			// Create temp list
			bargainItemsTemp.clear();
			// Reset first so an empty page adds nothing to the offset.
			bargainItemsUpdateItemCount = 0;

			// An empty array marks the end of the listing, and the page counter stays put.
			if (bargainItemsArray.length() == 0) {
				bargainItemsNoMoreData = true;
			} else {

				// Add bargain items
				for (int i = 0; i < bargainItemsArray.length(); i++) {
					JSONObject object = bargainItemsArray.optJSONObject(i);

					BargainItem b = new BargainItem();

					b.setID(object.optString("id"));
					b.setTitle(object.optString("title"));

					// image is optional, but when present getString throws if title or url is
					// missing, failing the whole page.
					if (object.optJSONObject("image") != null) {
						b.setImageTitle(object.optJSONObject("image").getString("title"));
						b.setImageUrl(object.optJSONObject("image").getString("url"));
					}

					// getJSONArray throws if categories or places is missing; each is stored as
					// one string joined with ", ".
					b.setCategories(ParserUtils.joinString(
							object.getJSONArray("categories"), ", "));
					b.setPlaces(ParserUtils.joinString(
							object.getJSONArray("places"), ", "));
					b.setDateStart(object.optLong("date_start"));
					b.setDateEnd(object.optLong("date_end"));
					b.setPageviews(object.optInt("pageviews"));

					// Each item's fave flag comes from one provider query per item.
					ContentResolver contentResolver = mActivity
							.getContentResolver();
					Uri uri = Uri.withAppendedPath(
							FaveBargainsProvider.ITEM_URI, b.getID());
					Cursor c = contentResolver
							.query(uri, null, null, null, null);

					boolean isFave;
					try {
						isFave = c.moveToNext();
					} finally {
						c.close();
					}

					b.setFave(isFave);
					bargainItemsTemp.add(b);
				}
				// Advanced only after the whole page parsed, so a failed page is retried with the
				// same number.
				bargainItemsPage++;
				bargainItemsUpdateItemCount = bargainItemsArray.length();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Retrieve Bargain items failed: " + e.toString());
			return false;
		}
		return true;
	}

	private boolean loadBargainItem(Context context, BargainItem b) {
		// Appends the id to BARGAINS_ITEM_URL, then adds content, url and the optional lists to
		// the same item; returns false on any failure.
		String bargainItemUri = Configs.BARGAINS_ITEM_URL + b.getID();

		try {
			// Send request to remote servers and parse http response to string
			String json = HttpUtils.getJSONString(context, bargainItemUri);

			// Get JSONObject from JSON string
			JSONObject bargainItemObject = new JSONObject(json);

			// Set content
			b.setContent(bargainItemObject.optString("content"));

			// Add images
			JSONArray imagesArray = bargainItemObject.optJSONArray("images");
			// An absent array leaves the item's list as it was.
			if (imagesArray != null) {
				ArrayList<HashMap<String, String>> images = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < imagesArray.length(); i++) {
					JSONObject object = imagesArray.optJSONObject(i);
					HashMap<String, String> image = new HashMap<String, String>();
					image.put("title", object.optString("title"));
					image.put("url", object.optString("url"));
					images.add(image);
				}
				b.setImages(images);
			}

			// Add phones
			JSONArray phonesArray = bargainItemObject.optJSONArray("phones");
			if (phonesArray != null) {
				ArrayList<HashMap<String, String>> phones = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < phonesArray.length(); i++) {
					JSONObject object = phonesArray.optJSONObject(i);
					HashMap<String, String> phone = new HashMap<String, String>();
					phone.put("title", object.optString("title"));
					phone.put("number", object.optString("number"));
					phones.add(phone);
				}
				b.setPhones(phones);
			}

			// Add addresses
			JSONArray addressesArray = bargainItemObject
					.optJSONArray("addresses");
			if (addressesArray != null) {
				ArrayList<HashMap<String, String>> addresses = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < addressesArray.length(); i++) {
					JSONObject object = addressesArray.optJSONObject(i);
					HashMap<String, String> address = new HashMap<String, String>();
					address.put("title", object.optString("title"));
					address.put("info", object.optString("info"));
					addresses.add(address);
				}
				b.setAddresses(addresses);
			}

			// Add links
			JSONArray linksArray = bargainItemObject.optJSONArray("links");
			if (linksArray != null) {
				ArrayList<HashMap<String, String>> links = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < linksArray.length(); i++) {
					JSONObject object = linksArray.optJSONObject(i);
					HashMap<String, String> link = new HashMap<String, String>();
					link.put("title", object.optString("title"));
					link.put("url", object.optString("url"));
					links.add(link);
				}
				b.setLinks(links);
			}

			// Set other information
			b.setUrl(bargainItemObject.optString("url"));

		} catch (Exception e) {
			Log.e(LOG_TAG, "Retrieve Bargain item failed: " + e.toString());
			return false;
		}

		return true;
	}

	/**
	 * Appends ids and titles from offset to the end of bargainItems; it is called right after a
	 * page is added, with the offset from before that page.
	 */
	private void setBargainActivityParams(int offset) {
		for (int i = offset; i < bargainItems.size(); i++) {
			mBidList.add(bargainItems.get(i).getID());
			mTitleList.add(bargainItems.get(i).getTitle());
		}
	}

}
