/*
 * Shows a paged list of online-shopping deals fetched as JSON from a server. It loads either a
 * general listing or search results when a "SearchQuery" argument is given, filtered by category,
 * source and order values read from shared preferences. LoadEShoppingItemsTask parses one page in
 * the background into eShoppingItemsTemp, and its onPostExecute merges that page into
 * eShoppingItems (the adapter's list) and into the parallel id and title lists passed to
 * EShoppingActivity. The flags isFirstStart, isRefresh and isLoading mark which load kind is
 * running (first load with a progress dialog, pull-to-refresh, or next page with a footer), and
 * onPostExecute clears the one that applies. A long press toggles a favourite: removal deletes the
 * provider row at once, while adding first fetches the item's detail with LoadEShoppingItemTask
 * and then writes it, its categories, images and links to FaveEShoppingsProvider.
 */
package com.velnelin.bargains_tw.ui.eshoppings;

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
import com.velnelin.bargains_tw.io.eshoppings.FaveEShoppingsProvider;
import com.velnelin.bargains_tw.misc.EShoppingCategories;
import com.velnelin.bargains_tw.misc.EShoppingItem;
import com.velnelin.bargains_tw.misc.EShoppingSources;
import com.velnelin.bargains_tw.ui.adapter.EShoppingsListAdapter;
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

public class EShoppingsListFragment extends ListFragment implements
AdapterView.OnItemLongClickListener, SwipeRefreshLayout.OnRefreshListener {

	private Activity mActivity;
	private View rootView;
	private View loadingFooter;
	private SwipeRefreshLayout eShoppingsListSwipeLayout;
	private LinearLayout eShoppingsListLoadFail;	
	private ListView listView;
	private TextView emptyViewText;
	/**
	 * True until a page loads successfully; while true the list shows the blocking progress dialog
	 * and the scroll listener starts no next-page loads.
	 */
	private boolean isFirstStart = true;
	/**
	 * True while a pull-to-refresh load runs, so the swipe spinner is stopped and the list
	 * scrolled to the top when it ends.
	 */
	private boolean isRefresh = false;
	/**
	 * Holds the last load's outcome; while true pull-to-refresh stays disabled, so only the reload
	 * button restarts loading.
	 */
	private boolean isLoadFail = false;
	/**
	 * Set only by the scroll listener and cleared only in the next-page branch of onPostExecute,
	 * so it marks a next-page load in flight.
	 */
	private boolean isLoading;
	// A refresh asked for while the next page loads runs once that load has ended
	private boolean isRefreshPending = false;
	private String searchQuery = null;
	/**
	 * Set when the server returns an empty array; stops further next-page loads until
	 * refreshListFragment resets it.
	 */
	private boolean eShoppingItemsNoMoreData = false;	
	private LoadEShoppingItemsTask loadEShoppingItemsTask;
	private LoadEShoppingItemTask loadEShoppingItemTask;
	/**
	 * Next page number to request, starting at 1 and advanced only after a non-empty page parses.
	 */
	private int eShoppingItemsPage = 1;
	/**
	 * Index in eShoppingItems where the newest page begins, so only that page's ids and titles are
	 * appended to mEidList and mTitleList.
	 */
	private int eShoppingItemsOffset = 0;
	/**
	 * Size of the last parsed page, or 0 when the page was empty.
	 */
	private int eShoppingItemsUpdateItemCount = 0;
	private String eShoppingsCategoryFilter;
	private String eShoppingsSourceFilter;
	private String eShoppingsOrderBy;
	/**
	 * Kept in the same order as eShoppingItems, so a clicked list position picks the matching id
	 * and title in EShoppingActivity.
	 */
	private ArrayList<String> mEidList = new ArrayList<String>();
	private ArrayList<String> mTitleList = new ArrayList<String>();		
	private ArrayList<EShoppingItem> eShoppingItems;
	/**
	 * A page is parsed here off the main thread and merged into eShoppingItems only in
	 * onPostExecute, so the adapter's list is changed only on the UI thread.
	 */
	private ArrayList<EShoppingItem> eShoppingItemsTemp;
	private EShoppingsListAdapter mAdapter;
	private ProgressDialog mProgressDialog;		
	private SharedPreferences prefs;
	private AnalyticsUtils mAnalyticsUtils;
	private static final String LOG_TAG = EShoppingsListFragment.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		eShoppingItems = new ArrayList<EShoppingItem>();
		eShoppingItemsTemp = new ArrayList<EShoppingItem>();
		Bundle params = getArguments();
		if (params != null) {
			searchQuery = params.getString("SearchQuery");
		}
		// Filters are read once here and again in refreshListFragment, so changed preferences take
		// effect only on a refresh.
		eShoppingsCategoryFilter = prefs.getString("eShoppingsCategoryFilter", "");;
		eShoppingsSourceFilter = prefs.getString("eShoppingsSourceFilter", "");;
		eShoppingsOrderBy = prefs.getString("eShoppingsOrderBy", "newest");;
		// One dialog is shared by the first page load and the favourite detail fetch.
		mProgressDialog = new ProgressDialog(mActivity);
		mAnalyticsUtils = new AnalyticsUtils(mActivity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.eshoppings_list_fragment, 
				container, false);		
		eShoppingsListSwipeLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.eshoppings_list_fragment_swipeLayout);
		eShoppingsListSwipeLayout.setOnRefreshListener(this);
		eShoppingsListSwipeLayout.setColorSchemeResources(R.color.FerrariRed, 
				R.color.Orange, R.color.Red, R.color.Purple);
		// Inflated without a parent; it is attached to the list only while a next page loads.
		loadingFooter = inflater.inflate(R.layout.loadingfooter, null);		
		emptyViewText = (TextView) rootView.findViewById(android.R.id.empty);
		eShoppingsListLoadFail = (LinearLayout) rootView
				.findViewById(R.id.eshoppings_list_load_fail);
		Button reloadButton = (Button) rootView.findViewById(R.id.reload_button);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eShoppingsListLoadFail.setVisibility(View.GONE);
				// isLoadFail is still true here, so refreshListFragment sets isFirstStart and the
				// retry shows the progress dialog.
				refreshListFragment();
			}
		});
		return rootView;
	}

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = getListView();
		listView.setOnItemLongClickListener(this);		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new EShoppingsListAdapter(mActivity, 
				R.layout.eshoppings_list_item, eShoppingItems);
		// Adding and removing a footer before setAdapter makes the ListView wrap the adapter so it
		// can take a footer again later; on older platform versions addFooterView after setAdapter
		// otherwise fails.
		listView.addFooterView(loadingFooter);
		listView.setAdapter(mAdapter);
		listView.removeFooterView(loadingFooter);	
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged (AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, 
					int visibleItemCount, int totalItemCount) {
				// Load the next page once the end of the list is reached
				if (!isFirstStart && !isRefresh && 
						firstVisibleItem + visibleItemCount == totalItemCount && 
						!isLoading && !eShoppingItemsNoMoreData) {
					isLoading = true;
					loadEShoppingItemsTask = new LoadEShoppingItemsTask();
					loadEShoppingItemsTask.execute();
				}
				// Pull-to-refresh is only allowed while the list is scrolled to the top
				if (!isLoadFail && firstVisibleItem == 0) {
					if (totalItemCount > 0) {
						int firstVisiblePosition;
						if(listView == null || listView.getChildCount() == 0) {
							firstVisiblePosition = 0;
						} else {
							firstVisiblePosition = 
									listView.getChildAt(0).getTop();
						}			
						eShoppingsListSwipeLayout.
						setEnabled(firstVisiblePosition >= 0);
					} else if (totalItemCount == 0) {
						eShoppingsListSwipeLayout.setEnabled(true);
					}
				} else {
					eShoppingsListSwipeLayout.setEnabled(false);
				}
			}
		});
		// isFirstStart is true for a fresh fragment or after a failed first load, so a recreated
		// view that keeps its items does not refetch.
		if (isFirstStart) {		
			loadEShoppingItemsTask = new LoadEShoppingItemsTask();
			loadEShoppingItemsTask.execute();
		}
		mAnalyticsUtils.trackScreen("\u7db2\u8def\u5e97\u92ea\uff1a\u6bcf\u65e5\u597d\u5eb7\u5217\u8868");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Favourites may change on another screen, so each shown item's id is queried again; a
		// returned row means it is a favourite.
		for (int i = 0; i < eShoppingItems.size(); i++) {
			ContentResolver contentResolver = mActivity.getContentResolver();
			Uri uri = Uri.withAppendedPath(FaveEShoppingsProvider.ITEM_URI, 
					eShoppingItems.get(i).getID());
			Cursor c = contentResolver.query(uri, null, null, null, null);
			boolean isFave;
			try {
				isFave = c.moveToNext();
			} finally {
				c.close();
			}
			eShoppingItems.get(i).setFave(isFave);
		}
		// The adapter is notified only when there are rows whose flags may have changed.
		if (eShoppingItems.size() != 0) {
			resetList();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A cancelled AsyncTask does not run onPostExecute, so no view is touched after the
		// fragment is destroyed.
		if (loadEShoppingItemsTask != null) {
			loadEShoppingItemsTask.cancel(true);
		}
		if (loadEShoppingItemTask != null) {
			loadEShoppingItemTask.cancel(true);
		}
		// Dismissed here so a dialog still showing from a running load does not outlive the
		// fragment.
		mProgressDialog.dismiss();
		EasyTracker mTracker = mAnalyticsUtils.getTracker();
		if (mTracker != null) {
			mTracker.activityStop(mActivity);
			Log.d(AnalyticsUtils.class.getSimpleName(), 
					String.format("Destroy Google Analytics"));
		}
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		super.onListItemClick(list, view, position, id);
		Intent intent = new Intent(mActivity, EShoppingActivity.class);
		Bundle params = new Bundle();
		// No header view is added, so position indexes mEidList and mTitleList directly.
		params.putInt("position", position);
		params.putStringArrayList("eidList", mEidList);
		params.putStringArrayList("titleList", mTitleList);
		intent.putExtras(params);	
		startActivity(intent);
	}	

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, 
			View view, int position, long id) {
		toggleFave(mActivity, view, position, eShoppingItems);
		// Returning true consumes the long press, so onListItemClick does not also open the item.
		return true;
	}

	public void toggleFave(Context context, View view, 
			int position, ArrayList<EShoppingItem> eShoppingItems) {
		// The id is read from the row's TextView rather than from eShoppingItems.
		String mEid = 
				((TextView) view.findViewById(R.id.eshoppings_item_eid)).
				getText().toString();
		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(FaveEShoppingsProvider.ITEM_URI, mEid);
		Cursor c = contentResolver.query(uri, null, null, null, null);
		boolean isFave;
		try {
			isFave = c.moveToNext();
		} finally {
			c.close();
		}
		// A row from the provider means the item is already a favourite, so this long press
		// removes it.
		if (isFave) {
			contentResolver.delete(uri, null, null);
			eShoppingItems.get(position).setFave(false);
			resetList();
			Toast.makeText(context, getString(R.string.removed_from_fave), 
					Toast.LENGTH_SHORT).show();
		} else {
			// Adding needs the item's detail content, which is fetched first; the provider rows
			// are written in that task's onPostExecute.
			loadEShoppingItemTask = 
					new LoadEShoppingItemTask(eShoppingItems.get(position), mEid, position);
			loadEShoppingItemTask.execute();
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
		// A refresh during a next-page load is deferred; that load's onPostExecute replays it
		// through isRefreshPending.
		if (isLoading) {
			isRefreshPending = true;
			return;
		}
		eShoppingsCategoryFilter = prefs.getString("eShoppingsCategoryFilter", "");
		eShoppingsSourceFilter = prefs.getString("eShoppingsSourceFilter", "");
		eShoppingsOrderBy = prefs.getString("eShoppingsOrderBy", "newest");
		// After a failed load the refresh is run as a first start so the progress dialog shows;
		// otherwise the swipe spinner stands for it.
		if (!isLoadFail) {
			isRefresh = true;
		} else {
			isFirstStart = true;
		}	
		// Items, paging and the id and title lists are reset together so the first page lands at
		// offset 0.
		eShoppingItems.clear();
		mAdapter.notifyDataSetInvalidated();
		eShoppingItemsNoMoreData = false;
		eShoppingItemsPage = 1;
		eShoppingItemsOffset = 0;
		mEidList.clear();
		mTitleList.clear();		
		loadEShoppingItemsTask = new LoadEShoppingItemsTask();
		loadEShoppingItemsTask.execute();		
	}

	/**
	 * Runs on the background thread: builds the request URL, fetches and parses one page into
	 * eShoppingItemsTemp, and returns false on any failure. A page that fails part way may leave
	 * eShoppingItemsTemp partly filled, but it is merged only when true is returned.
	 */
	private boolean loadEShoppingItems(Context context, int page, 
			String categories, String sources, String order) {
		String eShoppingItemsUri;
		if (searchQuery == null) {
			// Example: page 2 with no filters and the default order gives
			// "?page=2&categories=&sources=&order=newest" after ESHOPPINGS_ITEMS_URL.
			eShoppingItemsUri = Configs.ESHOPPINGS_ITEMS_URL + "?" +
					"page=" + page + "&categories=" + categories + "&sources=" +
					sources + "&order=" + order;
		} else {
			try {
				String type = "eshopping";
				// Only the search text is URL-encoded; the filter values are appended as stored.
				String encodedQuery = URLEncoder.encode(searchQuery, "utf8");
				eShoppingItemsUri = Configs.SEARCH_URL + "?" +
						"type=" + type + "&page=" + page + "&query=" + encodedQuery + 
						"&categories=" + categories + "&sources=" + sources + "&order=" + order;
			} catch (UnsupportedEncodingException e) {
				Log.e(LOG_TAG, "Retrieve eShopping items failed: " + e.toString());
				return false;
			}		
		}
		try {
			String json = HttpUtils.getJSONString(context, eShoppingItemsUri);
			JSONArray eShoppingItemsArray = new JSONArray(json);
			eShoppingItemsTemp.clear();
			eShoppingItemsUpdateItemCount = 0;
			// An empty array still counts as success, but it leaves the page number unchanged and
			// the added item count at 0.
			if (eShoppingItemsArray.length() == 0) {
				eShoppingItemsNoMoreData = true;
			} else {
				for (int i = 0; i < eShoppingItemsArray.length(); i++) {
					JSONObject object = eShoppingItemsArray.optJSONObject(i);
					EShoppingItem e = new EShoppingItem();
					e.setID(object.optString("id"));
					e.setTitle(object.optString("title"));
					// The image object is optional; without it the item's image fields are not
					// set.
					if (object.optJSONObject("image")!=null) {
						e.setImageTitle(object.optJSONObject("image").getString("title"));
						e.setImageUrl(object.optJSONObject("image").getString("url"));
					}					
					// getJSONArray throws when "categories" is missing, which fails the whole
					// page.
					e.setCategories(ParserUtils.
							joinString(object.getJSONArray("categories"), ", "));					
					e.setSource(object.optString("source"));					
					e.setDateStart(object.optLong("date_start"));					
					e.setDateEnd(object.optLong("date_end"));					
					e.setDateExpired(object.optLong("date_expired"));
					e.setPageviews(object.optInt("pageviews"));
					// Each item's favourite flag comes from a provider query by its id, as in
					// onResume.
					ContentResolver contentResolver = mActivity.getContentResolver();
					Uri uri = Uri.withAppendedPath(FaveEShoppingsProvider.ITEM_URI, e.getID());
					Cursor c = contentResolver.query(uri, null, null, null, null);
					boolean isFave;
					try {
						isFave = c.moveToNext();
					} finally {
						c.close();
					}
					e.setFave(isFave);					
					eShoppingItemsTemp.add(e);
				}
				eShoppingItemsPage++;
				eShoppingItemsUpdateItemCount = eShoppingItemsArray.length();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Retrieve eShopping items failed: " + e.toString());
			return false;
		}
		return true;
	}	

	/**
	 * Fills the detail fields of the given item in place; it is the same object held in
	 * eShoppingItems, so onPostExecute reads them back through position.
	 */
	private boolean loadEShoppingItem(Context context, EShoppingItem e) {
		String eshoppingItemUri = Configs.ESHOPPINGS_ITEM_URL + e.getID();
		try {
			String json = HttpUtils.getJSONString(context, eshoppingItemUri);
			JSONObject eShoppingItemObject = new JSONObject(json);
			e.setContent(eShoppingItemObject.optString("content"));
			// When "images" or "links" is absent, the item's images or links are left as they
			// were.
			JSONArray imagesArray = eShoppingItemObject.optJSONArray("images");
			if (imagesArray != null) {
				ArrayList<HashMap<String, String>> images = 
						new ArrayList<HashMap<String, String>>();				  
				for (int i = 0; i < imagesArray.length(); i++) {
					JSONObject object = imagesArray.optJSONObject(i);
					HashMap<String, String> image = new HashMap<String, String>();
					image.put("title", object.optString("title"));
					image.put("url", object.optString("url"));					
					images.add(image);
				}
				e.setImages(images);
			}
			JSONArray linksArray = eShoppingItemObject.optJSONArray("links");
			if (linksArray != null) {
				ArrayList<HashMap<String, String>> links = 
						new ArrayList<HashMap<String, String>>();				  
				for (int i = 0; i < linksArray.length(); i++) {
					JSONObject object = linksArray.optJSONObject(i);
					HashMap<String, String> link = new HashMap<String, String>();
					link.put("title", object.optString("title"));
					link.put("url", object.optString("url"));					
					links.add(link);
				}
				e.setLinks(links);
			}
			e.setUrl(eShoppingItemObject.optString("url"));
		} catch (Exception e2) {
			Log.e(LOG_TAG, "Retrieve eShopping item failed: " + e2.toString());
			return false;
		}
		return true;
	}

	private class LoadEShoppingItemsTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {

			emptyViewText.setText(getString(R.string.update_data));
			if (isFirstStart) {				
				setUpdating(getString(R.string.update_data));				
			} else if (!isRefresh) {
				// The footer is added only for next-page loads and is not selectable.
				listView.addFooterView(loadingFooter, null, false);
			}
		}

		@Override
		protected Boolean doInBackground(Void... n) {
			if (!loadEShoppingItems(mActivity, eShoppingItemsPage, 
					eShoppingsCategoryFilter, eShoppingsSourceFilter, eShoppingsOrderBy)) {
				return false;
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Void... n) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The task is read through the field, which at this point holds the most recently
			// started load task.
			if (!loadEShoppingItemsTask.isCancelled()) {
				emptyViewText.setText(getString(R.string.cannot_find_data));
				if (result) {
					isLoadFail = false;
					eShoppingItems.addAll(eShoppingItemsTemp);
					// Example: a first page of 20 copies ids 0 to 19 and moves the offset to 20; a
					// second page of 20 then copies ids 20 to 39.
					setEShoppingActivityParams(eShoppingItemsOffset);
					eShoppingItemsOffset += eShoppingItemsUpdateItemCount;
					if (isFirstStart) {
						dismissUpdating();
						isFirstStart = false;
					} else if (isRefresh) {
						eShoppingsListSwipeLayout.setRefreshing(false);
						// After a refresh the list jumps back to the top of the new first page.
						listView.setSelection(0);
						isRefresh = false;
					} else {						
						listView.removeFooterView(loadingFooter);
						isLoading = false;
					}		
					mAdapter.notifyDataSetChanged();
					eShoppingsListLoadFail.setVisibility(View.GONE);
				} else {
					isLoadFail = true;
					if (isFirstStart) {
						dismissUpdating();
					} else if (isRefresh) {
						eShoppingsListSwipeLayout.setRefreshing(false);
						isRefresh = false;
					} else {						
						listView.removeFooterView(loadingFooter);
						isLoading = false;
					}
					// On failure the list and empty text are hidden behind the reload panel, and
					// the swipe layout is disabled.
					listView.setVisibility(View.GONE);
					emptyViewText.setVisibility(View.GONE);
					eShoppingsListLoadFail.setVisibility(View.VISIBLE);
					eShoppingsListSwipeLayout.setEnabled(false);					
				}
				// By now isLoading has been cleared in the next-page branch, so the replayed
				// refresh is not deferred again.
				if (isRefreshPending) {
					isRefreshPending = false;
					refreshListFragment();
				}
			}
		}
	}

	private class LoadEShoppingItemTask extends AsyncTask<Void, Void, Boolean> {
		private EShoppingItem e;
		private String mEid;
		private int position;

		public LoadEShoppingItemTask(EShoppingItem e, String mEid, int position) {
			this.e = e;
			this.mEid = mEid;
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			setUpdating(getString(R.string.in_progress));;
		}

		@Override
		protected Boolean doInBackground(Void... n) {
			if (!loadEShoppingItem(mActivity, e)) {			
				return false;
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Void... n) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A failed detail fetch writes nothing; only the alert below is shown.
			if (!loadEShoppingItemTask.isCancelled()) {
				if (result) {
					ContentResolver contentResolver = mActivity.getContentResolver();
					Uri uri = Uri.withAppendedPath(FaveEShoppingsProvider.ITEM_URI, mEid);
					ContentValues cv = new ContentValues();
					cv.put("eid", mEid);
					cv.put("title", eShoppingItems.get(position).getTitle());					
					// Maps source titles to aliases; a source title missing from
					// EShoppingSources.info stores a null alias.
					HashMap<String, String> sourcesInfo = new HashMap<String, String>();
					for (int i = 0; i < EShoppingSources.info.size(); i++) {
						sourcesInfo.put(
								EShoppingSources.info.get(i).get("title"),
								EShoppingSources.info.get(i).get("alias"));
					}	
					cv.put("source_alias", sourcesInfo.get(eShoppingItems.get(position).getSource()));
					cv.put("date_start", eShoppingItems.get(position).getDateStart());					
					cv.put("date_end", eShoppingItems.get(position).getDateEnd());					
					cv.put("date_expired", eShoppingItems.get(position).getDateExpired());
					cv.put("content", eShoppingItems.get(position).getContent());
					cv.put("pageviews", eShoppingItems.get(position).getPageviews());					
					cv.put("url", eShoppingItems.get(position).getUrl());
					cv.put("updated_at", ParserUtils.formatDateTimeSec(new Date()));
					// The main favourite row is inserted before its category, image and link rows,
					// which all share the same eid.
					contentResolver.insert(uri, cv);
					HashMap<String, String> categoriesInfo = new HashMap<String, String>();
					for (int i = 0; i < EShoppingCategories.info.size(); i++) {
						categoriesInfo.put(
								EShoppingCategories.info.get(i).get("title"), 
								EShoppingCategories.info.get(i).get("alias"));
					}
					// The categories string was joined with ", " during parsing and is split back
					// here so each name can be mapped to its alias.
					String[] categories = 
							ParserUtils.splitComma(eShoppingItems.get(position).getCategories());
					uri = Uri.withAppendedPath(
							FaveEShoppingsProvider.ITEM_CATEGORIES_URI, mEid);
					ContentValues[] cvs = new ContentValues[categories.length];
					for (int i = 0; i < categories.length; i++) {
						ContentValues cv1 = new ContentValues();
						cv1.put("eid", mEid);
						cv1.put("calias", categoriesInfo.get(categories[i]));
						cvs[i] = cv1;
					}
					contentResolver.bulkInsert(uri, cvs);
					// Image and link rows are written only when the detail response had those
					// arrays; an empty array gives a zero-length bulkInsert.
					if (eShoppingItems.get(position).getImages() != null) {
						uri = Uri.withAppendedPath(
								FaveEShoppingsProvider.ITEM_IMAGES_URI, mEid);
						cvs = new ContentValues[eShoppingItems.get(position).getImages().size()];
						for (int i = 0; i < eShoppingItems.get(position).getImages().size(); i++) {
							ContentValues cv1 = new ContentValues();
							cv1.put("eid", mEid);
							cv1.put("title", 
									eShoppingItems.get(position).getImages().get(i).get("title"));
							cv1.put("url", 
									eShoppingItems.get(position).getImages().get(i).get("url"));
							cvs[i] = cv1;
						}
						contentResolver.bulkInsert(uri, cvs);
					}
					if (eShoppingItems.get(position).getLinks() != null) {
						uri = Uri.withAppendedPath(
								FaveEShoppingsProvider.ITEM_LINKS_URI, mEid);
						cvs = new ContentValues[eShoppingItems.get(position).getLinks().size()];
						for (int i = 0; i < eShoppingItems.get(position).getLinks().size(); i++) {
							ContentValues cv1 = new ContentValues();
							cv1.put("eid", mEid);
							cv1.put("title", 
									eShoppingItems.get(position).getLinks().get(i).get("title"));
							cv1.put("url", 
									eShoppingItems.get(position).getLinks().get(i).get("url"));
							cvs[i] = cv1;
						}
						contentResolver.bulkInsert(uri, cvs);
					}
					// The in-memory flag is set only after the provider writes, so the row shows
					// as a favourite once the data is stored.
					eShoppingItems.get(position).setFave(true);
					resetList();
					Toast.makeText(mActivity, getString(R.string.added_to_fave), 
							Toast.LENGTH_SHORT).show();
				} else {
					new AlertDialog.Builder(mActivity)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.update_fail))
					.setMessage(getString(R.string.eshoppings_update_fail))
					.setPositiveButton(getString(R.string.confirm), null)
					.show();
				}
				// Dismissed on both outcomes, closing the dialog opened in onPreExecute.
				dismissUpdating();
			}
		}
	}

	private void setUpdating(String msg) {
		// The dialog cannot be cancelled by back or outside touches, so it stays until a load's
		// onPostExecute dismisses it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
	}

	private void dismissUpdating() {
		mProgressDialog.dismiss();
	}

	private void setEShoppingActivityParams(int offset) {
		// Appends the id and title of every item from offset to the list's end, which after a
		// merge is exactly the newest page.
		for (int i = offset; i < eShoppingItems.size(); i++) {
			mEidList.add(eShoppingItems.get(i).getID());
			mTitleList.add(eShoppingItems.get(i).getTitle());
		}
	}
}
