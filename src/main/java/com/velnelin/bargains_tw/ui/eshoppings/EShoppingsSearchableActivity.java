/*
 * Search screen with two swipeable pages, recent and popular searches, mirrored as action-bar
 * tabs. It also routes incoming search intents. A VIEW intent opens the item screen and a SEARCH
 * intent opens global results; both save the query to the history provider and finish this
 * activity. Banner ads prefer the WSAd banner and fall back to AdMob when it fails. The time the
 * screen was left is stored at stop, and onRestart re-registers GCM after more than an hour away.
 */
package com.velnelin.bargains_tw.ui.eshoppings;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.gcm.GCM;
import com.velnelin.bargains_tw.io.HistorySearchProvider;
import com.velnelin.bargains_tw.ui.global_search.GlobalSearchResultsActivity;
import com.velnelin.bargains_tw.ui.search.HistorySearchFragment;
import com.velnelin.bargains_tw.ui.search.PopularSearchFragment;
import com.velnelin.bargains_tw.util.AnalyticsUtils;
import com.velnelin.bargains_tw.util.Configs;
import com.velnelin.bargains_tw.util.DockButtonsUtils;
import com.velnelin.bargains_tw.util.ParserUtils;
import com.waystorm.ads.WSAdBanner;
import com.waystorm.ads.WSAdListener;

import java.util.ArrayList;
import java.util.Date;

/**
 * Activity which searches history and popular search
 * 
 */
public class EShoppingsSearchableActivity extends FragmentActivity implements
		ActionBar.TabListener {
	/**
	 * Used both as the log tag and as the analytics event category in onSearchRequested.
	 */
	private static final String LOG_TAG = EShoppingsSearchableActivity.class
			.getSimpleName();

	private static final int ACTIONBAR_TITLE = R.string.search_actionbar_title;
	/**
	 * Filter-bar labels indexed by pager position, so their order must match the adapter's pages
	 * (0 recent, 1 popular).
	 */
	private static final int[] SEARCHABLE_FILTERBAR_TEXT = {
			R.string.recently_searched, R.string.popular_searched };
	/**
	 * Read from the launching intent's "CurrentActivity" extra and passed on to both pages and the
	 * results screen; stays 0 when the intent has no extras.
	 */
	private int currentActivity;
	private AnalyticsUtils mAnalyticsUtils;
	private ViewPager mViewPager;
	private TextView mSearchableFilterbar;
	private AdView mAdMobView;
	private WSAdBanner mWSAdBanner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchable_activity);

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setTitle(getResources().getString(ACTIONBAR_TITLE));

		final SearchPagerAdapter mSearchPagerAdapter = new SearchPagerAdapter(
				getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setAdapter(mSearchPagerAdapter);
		mSearchableFilterbar = (TextView) findViewById(R.id.searchable_filterbar);
		// Swiping updates the selected tab and filter text, and onTabSelected moves the pager the
		// other way, so tabs and pages stay in step.
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						actionBar.setSelectedNavigationItem(position);
						mSearchableFilterbar
								.setText(SEARCHABLE_FILTERBAR_TEXT[position]);
						// The fragment comes from the adapter's cache, which holds only pages the
						// adapter has instantiated. Any action mode on the recent-search page is
						// ended whenever the page changes.
						HistorySearchFragment hsf = (HistorySearchFragment) mSearchPagerAdapter
								.getRegisteredFragment(0);
						hsf.finishActionMode();
					}
				});

		// One tab per adapter page, added in page order, so a tab's position equals its pager
		// position.
		for (int i = 0; i < mSearchPagerAdapter.getCount(); i++) {
			actionBar.addTab(actionBar.newTab()
					.setText(mSearchPagerAdapter.getPageTitle(i))
					.setTabListener(this));
		}

		// Receive activity information from previous intent
		Bundle params = getIntent().getExtras();
		if (params != null) {
			currentActivity = params.getInt("CurrentActivity");
		}

		/*****************************************************************************************/
		mAdMobView = new AdView(this);
		mAdMobView.setAdSize(AdSize.BANNER);
		mAdMobView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Start loading the ad in the background.
		mAdMobView.loadAd(adRequest);

		final LinearLayout mAdLayout = (LinearLayout) findViewById(R.id.searchable_ad);

		// WSAdBanner
		mWSAdBanner = new WSAdBanner(this);
		mWSAdBanner.setApplicationId("YOUR_WSAD_APPLICATION_ID");
		mWSAdBanner.limitSizeInLandscapeOrientation(true);

		// Both banners sit in the same layout and the listener shows exactly one. WSAd is shown
		// when it receives an ad, and AdMob is shown when WSAd fails.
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

		mAdLayout.addView(mAdMobView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		mAdLayout.addView(mWSAdBanner, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// AdMob starts hidden, so nothing but the WSAd banner can show until its listener reports
		// a result.
		mAdMobView.setVisibility(View.GONE);

		/*****************************************************************************************/
		final View mDock = findViewById(R.id.searchable_dockbuttons);
		// The four dock buttons get their click handling from DockButtonsUtils, with this activity
		// as the context.
		final Button mHomepageButton = (Button) mDock
				.findViewById(R.id.homepage_button);
		final Button mFavButton = (Button) mDock.findViewById(R.id.fave_button);
		final Button mPreferenceButton = (Button) mDock
				.findViewById(R.id.preference_button);
		final Button mAboutButton = (Button) mDock
				.findViewById(R.id.about_button);

		DockButtonsUtils.registerButtonOnClickListener(this, mHomepageButton);
		DockButtonsUtils.registerButtonOnClickListener(this, mFavButton);
		DockButtonsUtils
				.registerButtonOnClickListener(this, mPreferenceButton);
		DockButtonsUtils.registerButtonOnClickListener(this, mAboutButton);

		mAnalyticsUtils = new AnalyticsUtils(this);

		handleIntent(getIntent());
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAdMobView != null)
			mAdMobView.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mAdMobView != null)
			mAdMobView.pause();
	}

	@Override
	public void onStop() {
		super.onStop();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// Wall-clock time the screen went to the background, read back in onRestart.
		editor.putLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY,
				new Date().getTime());
		editor.apply();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The default is the current time, so with no stored value the difference is about 0 and
		// GCM is not registered. For example, leaving at 10:00 and returning at 11:30 gives
		// 5,400,000 ms, which is above 3,600,000, so registration runs.
		long leftAt = prefs.getLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY,
				new Date().getTime());
		Date now = new Date();
		// If Application stays in background for 1 hour, register GCM
		if ((now.getTime() - leftAt) > 3600000L) {
			GCM.registerGCM(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mWSAdBanner != null) {
			mWSAdBanner.destroy();
		}

		if (mAdMobView != null) {
			mAdMobView.destroy();
		}

		// Analytics activity tracking is stopped only when AnalyticsUtils provides a tracker.
		EasyTracker mTracker = mAnalyticsUtils.getTracker();
		if (mTracker != null) {
			mTracker.activityStop(this);
			Log.d(AnalyticsUtils.class.getSimpleName(),
					"Destroy Google Analytics");
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the stored intent means later getIntent calls see this newest intent rather
		// than the one that created the activity.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Handle Search based on search intent
	 */
	private void handleIntent(Intent intent) {
		// VIEW data must have the form "eid/title" with at least one slash. For example,
		// "123/Shoes/Red" gives eid "123" and title "Shoes/Red", because the limit of 2 keeps
		// later slashes in the title.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Intent targetIntent = new Intent(this, EShoppingActivity.class);
			String data = intent.getDataString();
			String mEid = data.split("/")[0];
			String mTitle = data.split("/", 2)[1];
			ArrayList<String> mEidList = new ArrayList<String>();
			ArrayList<String> mTitleList = new ArrayList<String>();
			mEidList.add(mEid);
			mTitleList.add(mTitle);

			// Insert search text into HistorySearch Db
			insertQuery(mTitle);

			// One-item lists with position 0 make the item screen open on this single entry.
			Bundle params = new Bundle();
			params.putInt("position", 0);
			params.putStringArrayList("eidList", mEidList);
			params.putStringArrayList("titleList", mTitleList);
			targetIntent.putExtras(params);

			startActivity(targetIntent);
			finish();
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// A query shorter than 2 characters after ParserUtils strips ignored characters does
			// nothing, so the activity stays open. For example, "a" starts no search and records
			// no history.
			String query = intent.getStringExtra(SearchManager.QUERY);
			// Only search when the query is long enough
			if (ParserUtils.ignoreCharactersForSearchQuery(query).length() >= 2) {
			    Intent targetIntent = new Intent(this, GlobalSearchResultsActivity.class);
			    
			    Bundle params = new Bundle();
			    params.putInt("currentActivity",
					currentActivity);
			    // Passes the same currentSearchable value 1 that the pager gives both of its
			    // pages.
			    params.putInt("currentSearchable",
					1);
			    params.putString("SearchQuery",
					query);
			    targetIntent.putExtras(params);

			    // Insert search text into HistorySearch Db
			    insertQuery(query);

			    startActivity(targetIntent);
			    finish();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.searchable_actionbar, menu);

		// Searchview implementation:
		if (Build.VERSION.SDK_INT >= 11) {
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			SearchView searchView = (SearchView) menu.findItem(
					R.id.action_search).getActionView();

			searchView.setSearchableInfo(searchManager
					.getSearchableInfo(getComponentName()));

			final MenuItem searchMenuItem = menu.findItem(R.id.action_search);

			// The search field is expanded as soon as the menu is built, and the focus listener
			// collapses it again when it loses focus.
			searchMenuItem.expandActionView();

			searchView
					.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View view, boolean hasfocus) {
							if (!hasfocus) {
								searchMenuItem.collapseActionView();
							}
						}
					});
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_search:
			// On API 11 and above this returns true and does nothing more, because the expanded
			// SearchView handles the input itself.
			if (Build.VERSION.SDK_INT < 11)
				onSearchRequested();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onSearchRequested() {
		// An analytics click event is recorded before the default search dialog is shown.
		mAnalyticsUtils.trackEvent(LOG_TAG, "Click",
				"\u641c\u5c0b", 0L);
		return super.onSearchRequested();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
		// Selecting a tab moves the pager to the same position and hides the soft keyboard, which
		// may still be open from the search field.
		mViewPager.setCurrentItem(tab.getPosition());
		InputMethodManager mgr = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(mViewPager.getWindowToken(), 0);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}

	/**
	 * Supplies the two search pages and caches each live fragment by position, so the activity can
	 * reach the recent-search page.
	 */
	private class SearchPagerAdapter extends FragmentPagerAdapter {
		private int[] ACTIONBART_TAB_TITLE = { R.string.history_search,
				R.string.popular_search };
		/**
		 * Filled in instantiateItem and cleared in destroyItem, so it holds only fragments that
		 * are currently attached.
		 */
		SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

		public SearchPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			Bundle params = new Bundle();
			params.putInt("currentActivity",
					currentActivity);
			params.putInt("currentSearchable",
					1);
			// Both pages get the same arguments: the originating activity and currentSearchable 1.
			// The default branch gives the recent-search page, though getCount of 2 means only
			// positions 0 and 1 are requested.
			switch (position) {
			case 0: // History Search of eShoppings
				fragment = new HistorySearchFragment();
				fragment.setArguments(params);
				break;
			case 1: // Popular Search of eShoppings
				fragment = new PopularSearchFragment();
				fragment.setArguments(params);
				break;
			default: // History Search of eShoppings
				fragment = new HistorySearchFragment();
				fragment.setArguments(params);
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Position must be 0 or 1, the indices of the title array.
			return getResources().getString(ACTIONBART_TAB_TITLE[position]);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super may hand back a fragment the FragmentManager already holds, without calling
			// getItem. Registering here covers both new and reused fragments.
			Fragment fragment = (Fragment) super.instantiateItem(container,
					position);
			registeredFragments.put(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			registeredFragments.remove(position);
			super.destroyItem(container, position, object);
		}

		public Fragment getRegisteredFragment(int position) {
			return registeredFragments.get(position);
		}
	}

	/**
	 * Each call inserts one row whose searchText column is the raw query as given, and it is used
	 * for both VIEW titles and SEARCH queries.
	 */
	private void insertQuery(String query) {
		ContentResolver resolver = getContentResolver();
		ContentValues cv = new ContentValues();
		cv.put("searchText", query); // The search Text.
		resolver.insert(HistorySearchProvider.TEXT_URI, cv);
	}
}
