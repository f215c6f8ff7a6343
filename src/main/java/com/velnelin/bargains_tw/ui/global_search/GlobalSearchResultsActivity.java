/*
 * Shows search results for one query in two swipeable pages, one of bargains and one of
 * e-shoppings. Each page is a list fragment chosen by the intent's "currentActivity" flag: 0 picks
 * the plain lists and 1 the favourite lists. Action-bar tabs and the ViewPager mirror each other:
 * a tab moves the pager, and a page change selects the tab, stores the page in currentFragment and
 * swaps which half of the shared filter bar is visible. Filter dialogs call back into the two
 * refresh methods, which redraw the filter bar from shared preferences and reload the current
 * page's list.
 */
package com.velnelin.bargains_tw.ui.global_search;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.gcm.GCM;
import com.velnelin.bargains_tw.misc.BargainCategories;
import com.velnelin.bargains_tw.misc.BargainPlaces;
import com.velnelin.bargains_tw.misc.EShoppingCategories;
import com.velnelin.bargains_tw.misc.EShoppingSources;
import com.velnelin.bargains_tw.ui.bargains.BargainsListFragment;
import com.velnelin.bargains_tw.ui.eshoppings.EShoppingsListFragment;
import com.velnelin.bargains_tw.ui.fave_bargains.FaveBargainsListFragment;
import com.velnelin.bargains_tw.ui.fave_eshoppings.FaveEShoppingsListFragment;
import com.velnelin.bargains_tw.ui.filter.BargainsFilterFragment;
import com.velnelin.bargains_tw.ui.filter.BargainsFilterTemplateFragment;
import com.velnelin.bargains_tw.ui.filter.EShoppingsFilterFragment;
import com.velnelin.bargains_tw.ui.filter.EShoppingsFilterTemplateFragment;
import com.velnelin.bargains_tw.ui.filter.FaveBargainsFilterFragment;
import com.velnelin.bargains_tw.ui.filter.FaveEShoppingsFilterFragment;
import com.velnelin.bargains_tw.util.AnalyticsUtils;
import com.velnelin.bargains_tw.util.Configs;
import com.velnelin.bargains_tw.util.DockButtonsUtils;
import com.velnelin.bargains_tw.util.ParserUtils;
import com.waystorm.ads.WSAdBanner;
import com.waystorm.ads.WSAdListener;

import java.util.Date;

/**
 * Acts as its own tab listener and as the refresh listener for both filter-template fragment
 * types, so the dialogs it opens report back here.
 */
public class GlobalSearchResultsActivity extends FragmentActivity
		implements ActionBar.TabListener, BargainsFilterTemplateFragment.RefreshFragmentListener,
		EShoppingsFilterTemplateFragment.RefreshFragmentListener{
	private static final String LOG_TAG = GlobalSearchResultsActivity.class.getSimpleName();

	/**
	 * Fallback banner; it stays hidden unless the WSAdBanner fails to load.
	 */
	private AdView mAdMobView;
	private WSAdBanner mWSAdBanner;

	/**
	 * Default shared preferences, read by both filter-bar refresh methods; it must be assigned
	 * before either of them runs.
	 */
	private SharedPreferences prefs;

	private GlobalSearchPagerAdapter mGlobalSearchPagerAdapter;
	private ViewPager mViewPager;

	// Filterbar for Bargains list
	private TextView mBargainsFilterbarPlace;
	private TextView mBargainsFilterbarSeparator1;
	private TextView mBargainsFilterbarCategory;
	private TextView mBargainsFilterbarSeparator2;
	private TextView mBargainsFilterbarOrder;
	// Filterbar for E-Shoppings list
	private TextView mEShoppingsFilterbarSource;
	private TextView mEShoppingsFilterbarCategory;
	private TextView mEShoppingsFilterbarSeparator1;
	private TextView mEShoppingsFilterbarOrder;

	private AnalyticsUtils mAnalyticsUtils;

	/**
	 * 0 selects the plain list fragments and 1 the favourite list fragments; the pager, the
	 * filter-dialog choice and the refresh casts all branch on it.
	 */
	private int currentActivity;
	/**
	 * Index of the page on screen: 0 for bargains, 1 for e-shoppings. It starts from the intent
	 * extra and follows every page change.
	 */
	private int currentFragment;
	/**
	 * Copy of the page index passed in the intent; it is not changed after onCreate.
	 */
	private int currentSearchable;
	/**
	 * Query text shown in the title and passed to every list fragment the adapter creates.
	 */
	private String searchQuery;

	/**
	 * String resource used as the title prefix; the query is appended to it directly, with nothing
	 * in between.
	 */
	static final int ACTIONBAR_TITLES = R.string.search_results_actionbar_title;

	/**
	 * Sets up the pager, tabs, ad banners, filter bar and dock from the layout and from the intent
	 * extras "currentActivity", "currentSearchable" and "SearchQuery". The fields that getItem
	 * reads are set in this method, before the activity finishes starting.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// ViewPager and its adapters use support library fragments, so use
		// getSupportFragmentManager.
		mGlobalSearchPagerAdapter = new GlobalSearchPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setAdapter(mGlobalSearchPagerAdapter);

		// Read the search parameters passed in the intent extras
		final Bundle params = getIntent().getExtras();
		// Read before any page fragment exists, because the adapter's getItem branches on this
		// value when it builds each page.
		currentActivity = params.getInt("currentActivity");
		// The requested starting page is kept both as the live page index and as
		// currentSearchable.
		currentFragment = params.getInt("currentSearchable");
		currentSearchable = currentFragment;
		searchQuery = params.getString("SearchQuery");

		// When swiping between different pages, select the corresponding tab
		// and show the matching filter bar.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Keeps the tab in step with a swipe; onTabSelected then sets the same page again.
				actionBar.setSelectedNavigationItem(position);
				currentFragment = position;

				// Only positions 0 and 1 exist (getCount returns 2), so these two branches cover
				// every page.
				if (position == 0) {
					// The bargains controls and the e-shoppings source, category and order
					// controls are toggled here.
					mBargainsFilterbarPlace.setVisibility(View.VISIBLE);
					mBargainsFilterbarSeparator1.setVisibility(View.VISIBLE);
					mBargainsFilterbarCategory.setVisibility(View.VISIBLE);
					mBargainsFilterbarSeparator2.setVisibility(View.VISIBLE);
					mBargainsFilterbarOrder.setVisibility(View.VISIBLE);

					mEShoppingsFilterbarSource.setVisibility(View.GONE);
					mEShoppingsFilterbarCategory.setVisibility(View.GONE);
					mEShoppingsFilterbarSeparator1.setVisibility(View.GONE);
					mEShoppingsFilterbarOrder.setVisibility(View.GONE);
				} else if (position == 1) {
					mBargainsFilterbarPlace.setVisibility(View.GONE);
					mBargainsFilterbarSeparator1.setVisibility(View.GONE);
					mBargainsFilterbarCategory.setVisibility(View.GONE);
					mBargainsFilterbarSeparator2.setVisibility(View.GONE);
					mBargainsFilterbarOrder.setVisibility(View.GONE);

					mEShoppingsFilterbarSource.setVisibility(View.VISIBLE);
					mEShoppingsFilterbarCategory.setVisibility(View.VISIBLE);
					mEShoppingsFilterbarSeparator1.setVisibility(View.VISIBLE);
					mEShoppingsFilterbarOrder.setVisibility(View.VISIBLE);
				}
			}
		});

		// For each of the pages, add a tab to the action bar.
		for (int i = 0; i < mGlobalSearchPagerAdapter.getCount(); i++) {
			// Create a tab with text corresponding to the page title defined by
			// the adapter. Also specify this Activity object, which implements the
			// TabListener interface, as the callback (listener) for when this tab
			// is selected.
			actionBar.addTab(
				actionBar.newTab()
					.setText(mGlobalSearchPagerAdapter.getPageTitle(i))
					.setTabListener(this)
			);
		}

		// The AdMob banner is created and starts loading at once, even though it is shown only if
		// the WSAdBanner fails.
		mAdMobView = new AdView(this);
		mAdMobView.setAdSize(AdSize.BANNER);
		mAdMobView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		AdRequest adRequest = new AdRequest.Builder().build();
		mAdMobView.loadAd(adRequest);

		final LinearLayout mAdLayout = (LinearLayout) findViewById(R.id.main_ad);
		mWSAdBanner = new WSAdBanner(this);
		mWSAdBanner.setApplicationId("YOUR_WSAD_APPLICATION_ID");
		// Limit the banner size in landscape orientation
		mWSAdBanner.limitSizeInLandscapeOrientation(true);
		// Show the WSAd banner when it loads, otherwise fall back to AdMob
		mWSAdBanner.setWSAdListener(new WSAdListener() {
			@Override
			public void onReceived() {
				// Only one banner is visible at a time: a received WSAd ad hides the AdMob view,
				// and a failure below reverses that.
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

		// Both banners share the ad layout. The AdMob one is added first, then hidden, so the
		// WSAdBanner is what shows until its listener decides.
		mAdLayout.addView(mAdMobView, LinearLayout.LayoutParams.MATCH_PARENT,
		                  LinearLayout.LayoutParams.WRAP_CONTENT);
		mAdLayout.addView(mWSAdBanner, LinearLayout.LayoutParams.MATCH_PARENT,
		                  LinearLayout.LayoutParams.WRAP_CONTENT);
		mAdMobView.setVisibility(View.GONE);

		// Build the filter bar for bargains list
		View mFilterBar = findViewById(R.id.filterbar);

		// Both sets of controls live in one filter-bar view; switching pages only toggles their
		// visibility.
		mBargainsFilterbarPlace = (TextView) mFilterBar.findViewById(R.id.bargains_filterbar_place);
		mBargainsFilterbarSeparator1 =
			(TextView) mFilterBar.findViewById(R.id.bargains_filterbar_separator1);
		mBargainsFilterbarCategory = (TextView) mFilterBar.findViewById(R.id.bargains_filterbar_category);
		mBargainsFilterbarSeparator2 =
			(TextView) mFilterBar.findViewById(R.id.bargains_filterbar_separator2);
		mBargainsFilterbarOrder = (TextView) mFilterBar.findViewById(R.id.bargains_filterbar_order);

		// Build the filter bar for E-Shopping list
		mEShoppingsFilterbarSource = (TextView) mFilterBar.findViewById(R.id.eshoppings_filterbar_source);
		mEShoppingsFilterbarCategory =
			(TextView) mFilterBar.findViewById(R.id.eshoppings_filterbar_category);
		mEShoppingsFilterbarSeparator1 =
			(TextView) mFilterBar.findViewById(R.id.eshoppings_filterbar_separator1);
		mEShoppingsFilterbarOrder =
			(TextView) mFilterBar.findViewById(R.id.eshoppings_filterbar_order);

		// Applies the starting visibility directly, since the page listener fires only when the
		// page actually changes. A start on page 0 would otherwise leave both halves in their
		// layout defaults.
		if (currentFragment == 0) {
			mBargainsFilterbarPlace.setVisibility(View.VISIBLE);
			mBargainsFilterbarSeparator1.setVisibility(View.VISIBLE);
			mBargainsFilterbarCategory.setVisibility(View.VISIBLE);
			mBargainsFilterbarSeparator2.setVisibility(View.VISIBLE);
			mBargainsFilterbarOrder.setVisibility(View.VISIBLE);

			mEShoppingsFilterbarSource.setVisibility(View.GONE);
			mEShoppingsFilterbarCategory.setVisibility(View.GONE);
			mEShoppingsFilterbarSeparator1.setVisibility(View.GONE);
			mEShoppingsFilterbarOrder.setVisibility(View.GONE);
		} else if (currentFragment == 1) {
			mBargainsFilterbarPlace.setVisibility(View.GONE);
			mBargainsFilterbarSeparator1.setVisibility(View.GONE);
			mBargainsFilterbarCategory.setVisibility(View.GONE);
			mBargainsFilterbarSeparator2.setVisibility(View.GONE);
			mBargainsFilterbarOrder.setVisibility(View.GONE);

			mEShoppingsFilterbarSource.setVisibility(View.VISIBLE);
			mEShoppingsFilterbarCategory.setVisibility(View.VISIBLE);
			mEShoppingsFilterbarSeparator1.setVisibility(View.VISIBLE);
			mEShoppingsFilterbarOrder.setVisibility(View.VISIBLE);
		}

		// Moves to the requested page; if it differs from the current one, the page listener also
		// selects the matching tab.
		mViewPager.setCurrentItem(currentFragment);
		// For example, a prefix resource followed by the query "shoes" yields the prefix with
		// "shoes" appended.
		actionBar.setTitle(getResources().getString(ACTIONBAR_TITLES)+searchQuery);

		// Must come before the two refresh calls below, which read filter values from prefs.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		refreshBargainsFilterBar();
		refreshEShoppingsFilterBar();

		// Build the dock bar
		final View mDock = findViewById(R.id.main_dockbuttons);
		// The four dock buttons get their click handling from DockButtonsUtils; this activity does
		// not handle those clicks itself.
		final Button mHomepageButton = (Button) mDock.findViewById(R.id.homepage_button);
		final Button mFavButton = (Button) mDock.findViewById(R.id.fave_button);
		final Button mPreferenceButton = (Button) mDock.findViewById(R.id.preference_button);
		final Button mAboutButton = (Button) mDock.findViewById(R.id.about_button);

		DockButtonsUtils.registerButtonOnClickListener(this, mHomepageButton);
		DockButtonsUtils.registerButtonOnClickListener(this, mFavButton);
		DockButtonsUtils.registerButtonOnClickListener(this, mPreferenceButton);
		DockButtonsUtils.registerButtonOnClickListener(this, mAboutButton);

		// Kept so onDestroy can stop the analytics tracker that this helper provides.
		mAnalyticsUtils = new AnalyticsUtils(this);
	}

	/**
	 * Resumes the AdMob banner along with the activity; the null check covers a call before the
	 * banner exists.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Resume the AdMob banner
		if (mAdMobView != null) {
			mAdMobView.resume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pause the AdMob banner
		if (mAdMobView != null) {
			mAdMobView.pause();
		}
	}

	/**
	 * Records in milliseconds when the activity was left, so onRestart can measure how long it was
	 * away.
	 */
	@Override
	public void onStop() {
		super.onStop();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, new Date().getTime());
		editor.apply();

	}

	/**
	 * Reads the time stored by onStop. If no time is stored, the default is now, which gives a
	 * difference near zero and so no re-registration.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		long leftAt = prefs.getLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, new Date().getTime());
		Date now = new Date();
		// For example, leaving at T and returning at T+90 minutes gives 5,400,000 ms. That exceeds
		// the 3,600,000 ms limit, so GCM registration runs again.
		long difference = now.getTime() - leftAt;
		// Re-register with GCM after being away for more than an hour
		if (difference > 3600000L) {
			GCM.registerGCM(this);
		}
	}

	/**
	 * Releases both banners, then stops the analytics tracker for this activity when the helper
	 * returns one.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Destroy the ad banners
		if (mWSAdBanner != null) {
			mWSAdBanner.destroy();
		}
		if (mAdMobView != null) {
			mAdMobView.destroy();
		}

		final EasyTracker mTracker = mAnalyticsUtils.getTracker();
		if (mTracker != null) {
			mTracker.activityStop(this);
			Log.d(AnalyticsUtils.class.getSimpleName(), "Destroy Google Analytics");
		}
	}

	/**
	 * Inflates the search action bar menu, which holds the action_filter item handled below.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.global_search_actionbar, menu);
		return true;
	}

	/**
	 * Home closes the screen. The filter item opens one of four dialogs, chosen from the 2×2
	 * combination of list type and current page.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				// This is called when the Home (Up) button is pressed
				// in the Action Bar.
				finish();
				handled = true;
				break;
			case R.id.action_filter:
				// The dialogs are shown on the framework fragment manager, while the pages live in
				// the support manager. The two sets of fragments are therefore managed apart.
				if (currentActivity == 0 && currentFragment == 0) {
					final BargainsFilterFragment frag = new BargainsFilterFragment();
					frag.show(getFragmentManager(), "BargainsFilterFragment");
				} else if (currentActivity == 0 && currentFragment == 1) {
					final EShoppingsFilterFragment frag = new EShoppingsFilterFragment();
					frag.show(getFragmentManager(), "EShoppingsFilterFragment");
				} else if (currentActivity == 1 && currentFragment == 0) {
					final FaveBargainsFilterFragment frag = new FaveBargainsFilterFragment();
					frag.show(getFragmentManager(), "FaveBargainsFilterFragment");
				} else if (currentActivity == 1 && currentFragment == 1) {
					final FaveEShoppingsFilterFragment frag = new FaveEShoppingsFilterFragment();
					frag.show(getFragmentManager(), "FaveEShoppingsFilterFragment");
				}
				// The filter item counts as handled even when no combination matched and no dialog
				// opened.
				handled = true;
				break;
		}

		// Items not handled here, such as others from the inflated menu, go to the default
		// handling.
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	// Looks up the fragment the ViewPager adapter created for the given position,
	// so its public methods (such as a list refresh) can be called directly.
	public Fragment getFragmentByPosition(int position) {
		// FragmentPagerAdapter files each page under a tag built from the pager id and position.
		// Rebuilding that tag finds the page, and the lookup gives null if the page has not been
		// created yet.
		final String tag = mGlobalSearchPagerAdapter.makeFragmentName(mViewPager.getId(), position);
		return getSupportFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Called back by a bargains filter dialog. It redraws the bargains half of the filter bar,
	 * then reloads the current page. The cast follows currentActivity only, so the current page
	 * must hold the matching bargains list.
	 */
	@Override
	public void refreshBargainsListFragment() {
		refreshBargainsFilterBar();

		if (currentActivity == 0) {
			final BargainsListFragment blf =
				(BargainsListFragment) getFragmentByPosition(currentFragment);
			blf.refreshListFragment();
		} else if (currentActivity == 1) {
			final FaveBargainsListFragment fblf =
				(FaveBargainsListFragment) getFragmentByPosition(currentFragment);
			fblf.refreshListFragment();
		}
	}

	/**
	 * Reads the bargains place, category and order filters from prefs and sets each filter-bar
	 * label's text and colour. Yellow marks a narrowed filter or a non-default order, and white
	 * marks "all" or the default "newest".
	 */
	private void refreshBargainsFilterBar() {
		String bargainsOrderBy =
			prefs.getString("bargainsOrderBy", "newest");
		String bargainsPlaceFilter =
			prefs.getString("bargainsPlaceFilter", "");
		String bargainsCategoryFilter =
			prefs.getString("bargainsCategoryFilter", "");

		// -1 means no table entry matched the stored filter value.
		int index = -1;
		String[] filters = ParserUtils.splitComma(bargainsPlaceFilter);
		// At most one comma-separated part means a single alias, or none. It is matched against
		// the whole stored string, not against the split part.
		if (filters.length <= 1) {
			for (int i=0; i<BargainPlaces.info.size(); i++) {
				// A linear scan of BargainPlaces.info; the first entry whose "alias" equals the
				// stored value supplies the label title.
				if (BargainPlaces.info.get(i).get("alias").equals(bargainsPlaceFilter)) {
					index = i;
					break;
				}
			}
			// An unmatched value falls back to the "all places" label in white, the same look as
			// no filter.
			if (index != -1) {
				mBargainsFilterbarPlace.setText(BargainPlaces.info.get(index).get("title"));
				mBargainsFilterbarPlace.setTextColor(getResources().getColor(R.color.Yellow));
			} else {
				mBargainsFilterbarPlace.setText(getResources().getString(R.string.filterbar_place_all));
				mBargainsFilterbarPlace.setTextColor(getResources().getColor(R.color.White));
			}
		} else {
			// Two or more parts, for example "a,b", show the "multiple" label in yellow instead of
			// a title.
			mBargainsFilterbarPlace.setText(getResources().getString(R.string.filterbar_place_multiple));
			mBargainsFilterbarPlace.setTextColor(getResources().getColor(R.color.Yellow));
		}

		// Same three-way choice as for places, this time against BargainCategories.info. index is
		// reset so the place result does not carry over.
		index = -1;
		filters = ParserUtils.splitComma(bargainsCategoryFilter);
		if (filters.length <= 1) {
			for (int i=0; i<BargainCategories.info.size(); i++) {
				if (BargainCategories.info.get(i).get("alias").equals(bargainsCategoryFilter)) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				mBargainsFilterbarCategory.setText(BargainCategories.info.get(index).get("title"));
				mBargainsFilterbarCategory.setTextColor(getResources().getColor(R.color.Yellow));
			} else {
				mBargainsFilterbarCategory.setText(getResources().getString(R.string.filterbar_category_all));
				mBargainsFilterbarCategory.setTextColor(getResources().getColor(R.color.White));
			}
		} else {
			mBargainsFilterbarCategory.setText(getResources().getString(R.string.filterbar_category_multiple));
			mBargainsFilterbarCategory.setTextColor(getResources().getColor(R.color.Yellow));
		}

		// Only these three order values update the label. Any other value leaves the previous text
		// and colour in place.
		if (bargainsOrderBy.equals("newest")) {
			mBargainsFilterbarOrder.setText(getResources().getString(R.string.filterbar_newest));
			mBargainsFilterbarOrder.setTextColor(getResources().getColor(R.color.White));
		} else if (bargainsOrderBy.equals("starttime")) {
			mBargainsFilterbarOrder.setText(getResources().getString(R.string.filterbar_starttime));
			mBargainsFilterbarOrder.setTextColor(getResources().getColor(R.color.Yellow));
		} else if (bargainsOrderBy.equals("endtime")) {
			mBargainsFilterbarOrder.setText(getResources().getString(R.string.filterbar_endtime));
			mBargainsFilterbarOrder.setTextColor(getResources().getColor(R.color.Yellow));
		}
	}

	/**
	 * The e-shoppings counterpart of refreshBargainsListFragment. The current page must hold the
	 * list type that currentActivity implies for e-shoppings, or the cast fails.
	 */
	@Override
	public void refreshEShoppingsListFragment() {
		refreshEShoppingsFilterBar();

		if (currentActivity == 0) {
			final EShoppingsListFragment elf =
				(EShoppingsListFragment) getFragmentByPosition(currentFragment);
			elf.refreshListFragment();
		} else if (currentActivity == 1) {
			final FaveEShoppingsListFragment felf =
				(FaveEShoppingsListFragment) getFragmentByPosition(currentFragment);
			felf.refreshListFragment();
		}
	}

	/**
	 * Mirrors the bargains version. It uses the e-shopping source and category tables and its own
	 * preference keys, with the same rules for single, multiple and unmatched values and for
	 * colours.
	 */
	private void refreshEShoppingsFilterBar() {
		String eShoppingsOrderBy =
			prefs.getString("eShoppingsOrderBy", "newest");
		String eShoppingsSourceFilter =
			prefs.getString("eShoppingsSourceFilter", "");
		String eShoppingsCategoryFilter =
			prefs.getString("eShoppingsCategoryFilter",
			"");

		int index = -1;
		String[] filters = ParserUtils.splitComma(eShoppingsSourceFilter);
		// A single value is looked up whole in EShoppingSources.info. Two or more comma-separated
		// parts show the "multiple sources" label.
		if (filters.length <= 1) {
			for (int i=0; i<EShoppingSources.info.size(); i++) {
				if (EShoppingSources.info.get(i).get("alias").equals(eShoppingsSourceFilter)) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				mEShoppingsFilterbarSource.setText(EShoppingSources.info.get(index).get("title"));
				mEShoppingsFilterbarSource.setTextColor(getResources().getColor(R.color.Yellow));
			} else {
				mEShoppingsFilterbarSource.setText(getResources().getString(R.string.filterbar_source_all));
				mEShoppingsFilterbarSource.setTextColor(getResources().getColor(R.color.White));
			}
		} else {
			mEShoppingsFilterbarSource.setText(getResources().getString(R.string.filterbar_source_multiple));
			mEShoppingsFilterbarSource.setTextColor(getResources().getColor(R.color.Yellow));
		}

		index = -1;
		// The category label reuses the same "all" and "multiple" strings as the bargains filter
		// bar.
		filters = ParserUtils.splitComma(eShoppingsCategoryFilter);
		if (filters.length <= 1) {
			for (int i=0; i<EShoppingCategories.info.size(); i++) {
				if (EShoppingCategories.info.get(i).get("alias").equals(eShoppingsCategoryFilter)) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				mEShoppingsFilterbarCategory.setText(EShoppingCategories.info.get(index).get("title"));
				mEShoppingsFilterbarCategory.setTextColor(getResources().getColor(R.color.Yellow));
			} else {
				mEShoppingsFilterbarCategory.setText(getResources().getString(R.string.filterbar_category_all));
				mEShoppingsFilterbarCategory.setTextColor(getResources().getColor(R.color.White));
			}
		} else {
			mEShoppingsFilterbarCategory.setText(getResources().getString(R.string.filterbar_category_multiple));
			mEShoppingsFilterbarCategory.setTextColor(getResources().getColor(R.color.Yellow));
		}

		// As for bargains, "newest" is the default and shows white, while the other two orders
		// show yellow.
		if (eShoppingsOrderBy.equals("newest")) {
			mEShoppingsFilterbarOrder.setText(getResources().getString(R.string.filterbar_newest));
			mEShoppingsFilterbarOrder.setTextColor(getResources().getColor(R.color.White));
		} else if (eShoppingsOrderBy.equals("starttime")) {
			mEShoppingsFilterbarOrder.setText(getResources().getString(R.string.filterbar_starttime));
			mEShoppingsFilterbarOrder.setTextColor(getResources().getColor(R.color.Yellow));
		} else if (eShoppingsOrderBy.equals("endtime")) {
			mEShoppingsFilterbarOrder.setText(getResources().getString(R.string.filterbar_endtime));
			mEShoppingsFilterbarOrder.setTextColor(getResources().getColor(R.color.Yellow));
		}
	}

	/**
	 * Tab unselect and reselect need no action; only selection moves the pager.
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// When the given tab is selected, switch to the corresponding page in
		// the ViewPager.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}

	/**
	 * Creates the two result pages on demand. FragmentPagerAdapter keeps a created fragment under
	 * its tag and reuses it, so getItem runs at most once per position while that fragment is
	 * kept.
	 */
	public class GlobalSearchPagerAdapter extends FragmentPagerAdapter {

		public GlobalSearchPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Chooses the fragment class from currentActivity and the position, and passes the query
		 * to it as the "SearchQuery" argument. With a currentActivity other than 0 or 1, it
		 * returns null.
		 */
		@Override
		public Fragment getItem(int i) {
			// Pass the search query to the fragment
			final Bundle params = new Bundle();
			params.putString("SearchQuery", searchQuery);

			ListFragment fragment;
			if (currentActivity == 0) {
				switch (i) {
					case 0:
						fragment = new BargainsListFragment();
						fragment.setArguments(params);
						break;
					case 1:
						fragment = new EShoppingsListFragment();
						fragment.setArguments(params);
						break;
					// Unreachable while getCount returns 2; unlike the two real cases, this
					// fragment gets no arguments.
					default:
						fragment = new BargainsListFragment();
						break;
				}
			} else if (currentActivity == 1) {
				switch (i) {
					case 0:
						fragment = new FaveBargainsListFragment();
						fragment.setArguments(params);
						break;
					case 1:
						fragment = new FaveEShoppingsListFragment();
						fragment.setArguments(params);
						break;
					default:
						fragment = new FaveBargainsListFragment();
						break;
				}
			} else {
				fragment = null;
			}
			return fragment;
		}

		/**
		 * Fixed at two pages. This bounds the tab loop in onCreate and keeps getPageTitle within
		 * the title array.
		 */
		@Override
		public int getCount() {
			return 2;
		}

		/**
		 * Tab titles by position: index 0 is bargains and index 1 is e-shoppings, matching the
		 * page order in getItem.
		 */
		private int[] ACTIONBART_TAB_TITLE = {
			R.string.bargains, R.string.eshoppings
		};

		@Override
		public CharSequence getPageTitle(int position) {
			return getResources().getString(ACTIONBART_TAB_TITLE[position]);
		}

		/**
		 * Builds the tag under which FragmentPagerAdapter stores a page's fragment:
		 * "android:switcher:" + ViewPager id + ":" + position.
		 */
		public String makeFragmentName(int viewPagerId, int index) {
			// For example, a pager id of 7 and index 1 give "android:switcher:7:1".
			return "android:switcher:" + viewPagerId + ":" + index;
		}
	}

}
