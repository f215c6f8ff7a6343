/*
 * Shows search results for the query passed in the intent, in a one-page ViewPager that holds a
 * BargainsListFragment. A filter bar summarizes the place, category and order settings stored in
 * the default SharedPreferences. The action bar's filter item opens BargainsFilterFragment.
 * refreshBargainsListFragment, the RefreshFragmentListener callback, rereads the preferences into
 * the bar and tells the page to reload. Ads are set up the same way as in BargainActivity: the
 * AdMob banner appears only when the WSAdBanner fails to load. Dock buttons get their click
 * handlers from DockButtonsUtils. The analytics tracker created in onCreate is stopped in
 * onDestroy. onStop and onRestart share the leave-time key and the one-hour GCM rule.
 */
package com.velnelin.bargains_tw.ui.bargains;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.velnelin.bargains_tw.ui.filter.BargainsFilterFragment;
import com.velnelin.bargains_tw.ui.filter.BargainsFilterTemplateFragment;
import com.velnelin.bargains_tw.util.AnalyticsUtils;
import com.velnelin.bargains_tw.util.Configs;
import com.velnelin.bargains_tw.util.DockButtonsUtils;
import com.velnelin.bargains_tw.util.ParserUtils;
import com.waystorm.ads.WSAdBanner;
import com.waystorm.ads.WSAdListener;

import java.util.Date;

public class BargainsSearchResultsActivity extends FragmentActivity implements
		BargainsFilterTemplateFragment.RefreshFragmentListener {

	private static final String LOG_TAG = BargainsSearchResultsActivity.class.getSimpleName();
	/**
	 * String resource for the title prefix; the search query is appended to it.
	 */
	private static final int ACTIONBAR_TITLE = R.string.bargains_search_results_actionbar_title;

	private String searchQuery;
	/**
	 * Cached copies of the three preference values, rewritten on every refreshBargainsFilterBar
	 * call.
	 */
	private String searchBargainsOrderBy;
	private String searchBargainsPlaceFilter;
	private String searchBargainsCategoryFilter;
	
	private TextView mSearchBargainsFilterbarPlace;
	private TextView mSearchBargainsFilterbarCategory;
	private TextView mSearchBargainsFilterbarOrder;
	
	private SharedPreferences prefs;

	private BargainsSearchPagerAdapter mBargainsSearchPagerAdapter;
	private ViewPager mViewPager;
	
	private AnalyticsUtils mAnalyticsUtils;
	
	private AdView mAdMobView;
	private WSAdBanner mWSAdBanner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bargains_search_results_activity);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		mBargainsSearchPagerAdapter = new BargainsSearchPagerAdapter(
				getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setAdapter(mBargainsSearchPagerAdapter);
		
		// Extras are optional here; without them searchQuery stays null.
		Bundle params = getIntent().getExtras();
		if (params != null) {
			searchQuery = params.getString("SearchQuery");
		}
		
		actionBar.setTitle(getResources().getString(ACTIONBAR_TITLE)+searchQuery);
		
		View mFilterBar = findViewById(R.id.bargains_filterbar);
		mSearchBargainsFilterbarPlace 
			= (TextView) mFilterBar.findViewById(R.id.bargains_filterbar_place);
		mSearchBargainsFilterbarCategory 
			= (TextView) mFilterBar.findViewById(R.id.bargains_filterbar_category);
		mSearchBargainsFilterbarOrder 
			= (TextView) mFilterBar.findViewById(R.id.bargains_filterbar_order);
		
		// Must be assigned before refreshBargainsFilterBar, which reads every filter from it.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		refreshBargainsFilterBar();
		
		mAdMobView = new AdView(this);
		mAdMobView.setAdSize(AdSize.BANNER);
		mAdMobView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
		
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdMobView.loadAd(adRequest);
		
		final LinearLayout mAdLayout = (LinearLayout) findViewById(R.id.search_result_ad);
		mWSAdBanner = new WSAdBanner(this);
		mWSAdBanner.setApplicationId("YOUR_WSAD_APPLICATION_ID");
		mWSAdBanner.limitSizeInLandscapeOrientation(true);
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
		mAdLayout.addView(mAdMobView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mAdLayout.addView(mWSAdBanner, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Hidden until onFailedToReceive reveals it; onReceived hides it again.
		mAdMobView.setVisibility(View.GONE);
		
		View mDock = findViewById(R.id.search_result_dockbuttons);

		Button mHomepageButton = (Button) mDock.findViewById(R.id.homepage_button);
		Button mFavButton = (Button) mDock.findViewById(R.id.fave_button);
		Button mPreferenceButton = (Button) mDock.findViewById(R.id.preference_button);
		Button mAboutButton = (Button) mDock.findViewById(R.id.about_button);
		
		// Each of the four dock buttons is handed separately to DockButtonsUtils to get its click
		// handler.
		DockButtonsUtils.registerButtonOnClickListener(this,
				mHomepageButton);
		DockButtonsUtils.registerButtonOnClickListener(this,
				mFavButton);
		DockButtonsUtils.registerButtonOnClickListener(this,
				mPreferenceButton);
		DockButtonsUtils.registerButtonOnClickListener(this,
				mAboutButton);
		
		// Created last in onCreate; onDestroy reads its tracker and stops it.
		mAnalyticsUtils = new AnalyticsUtils(this);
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
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, (new Date()).getTime());
		editor.apply();
	}
	@Override
	public void onRestart() {
		super.onRestart();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final long leftAt = prefs.getLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, (new Date()).getTime());
		
		final Date now = new Date();
		
		// if the app is left for more than 60 mins
		if (now.getTime() - leftAt > 3600000) {
		    // register GCM again
		    GCM.registerGCM(this);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mWSAdBanner != null)
			mWSAdBanner.destroy();
		if (mAdMobView != null)
			mAdMobView.destroy();
		
		EasyTracker mTracker = mAnalyticsUtils.getTracker();
		if (mTracker != null) {
			mTracker.activityStop(this);
			Log.d(AnalyticsUtils.class.getSimpleName(), "Destroy Google Analytics");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.bargains_search_results_actionbar, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_filter:
			BargainsFilterFragment dialog = new BargainsFilterFragment();
			// The dialog goes through the framework fragment manager, while the result pages live
			// in the support fragment manager.
			dialog.show(getFragmentManager(), "BargainsFilterFragment");
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Rebuilds the tag the pager gave the page's fragment and looks it up. The result is null if
	 * that fragment has not been added.
	 */
	private Fragment getFragmentByPosition(int position) {
		String tag = mBargainsSearchPagerAdapter.makeFragmentName(
				mViewPager.getId(), position);
		return getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Override
	public void refreshBargainsListFragment() {
		refreshBargainsFilterBar();
		
		// Position 0 is the only page, since getCount returns 1.
		BargainsListFragment blf = (BargainsListFragment) getFragmentByPosition(
				0);
		blf.refreshListFragment();
	}
	
	private void refreshBargainsFilterBar() {		
		// Defaults apply when a key is absent: order "newest", and empty place and category
		// filters.
		searchBargainsOrderBy = prefs.getString("bargainsOrderBy", "newest");
		searchBargainsPlaceFilter = prefs.getString("bargainsPlaceFilter", "");
		searchBargainsCategoryFilter = prefs.getString("bargainsCategoryFilter", "");
		// -1 means no entry matched; it is reset before the category search so a place match does
		// not carry over.
		int index = -1;
		
		// A comma list with more than one entry shows the "multiple" label. Otherwise the single
		// value is matched against each entry's "alias". For example, "a,b" splits into two
		// entries and shows "multiple" in yellow. A single alias matching entry 3 shows entry 3's
		// "title" in yellow. No match shows the "all" label in white. Yellow marks an active
		// filter, white the default.
		String[] filters = ParserUtils.splitComma(searchBargainsPlaceFilter);
		if (filters.length > 1) {
			mSearchBargainsFilterbarPlace.setText(getResources().getString(
					R.string.filterbar_place_multiple));
			mSearchBargainsFilterbarPlace.setTextColor(getResources().getColor(R.color.Yellow));
		} else {
			for (int i=0; i<BargainPlaces.info.size(); ++i) {
				if (BargainPlaces.info.get(i).get("alias").equals(searchBargainsPlaceFilter)) {
					index = i;
					break;
				}
			}
			
			if (index != -1) {
				mSearchBargainsFilterbarPlace.setText(
						BargainPlaces.info.get(index).get("title"));
				mSearchBargainsFilterbarPlace.setTextColor(getResources().getColor(R.color.Yellow));
			} else {
				mSearchBargainsFilterbarPlace.setText(
						getResources().getString(R.string.filterbar_place_all));
				mSearchBargainsFilterbarPlace.setTextColor(getResources().getColor(R.color.White));
			}
		}
		
		// Same rules as for places, applied to BargainCategories.
		filters = ParserUtils.splitComma(searchBargainsCategoryFilter);
		index = -1;
		
		if (filters.length > 1) {
			mSearchBargainsFilterbarCategory.setText(getResources().getString(
					R.string.filterbar_category_multiple));
			mSearchBargainsFilterbarCategory.setTextColor(getResources().getColor(R.color.Yellow));
		} else {
			for (int i=0; i<BargainCategories.info.size(); ++i) {
				if (BargainCategories.info.get(i).get("alias").equals(searchBargainsCategoryFilter)) {
					index = i;
					break;
				}
			}
			
			if (index != -1) {
				mSearchBargainsFilterbarCategory.setText(
						BargainCategories.info.get(index).get("title"));
				mSearchBargainsFilterbarCategory.setTextColor(getResources().getColor(R.color.Yellow));
			} else {
				mSearchBargainsFilterbarCategory.setText(
						getResources().getString(R.string.filterbar_category_all));
				mSearchBargainsFilterbarCategory.setTextColor(getResources().getColor(R.color.White));
			}
		}
		
		// Set order by text
		if (searchBargainsOrderBy.equals("newest")) {
			// "newest" is the default order, so it is white. starttime and endtime are yellow. Any
			// other stored value leaves the order label as it was.
			mSearchBargainsFilterbarOrder.setText(getResources().getString(
					R.string.filterbar_newest));
			mSearchBargainsFilterbarOrder.setTextColor(getResources().getColor(R.color.White));
		} else if (searchBargainsOrderBy.equals("starttime")) {
			mSearchBargainsFilterbarOrder.setText(getResources().getString(
					R.string.filterbar_starttime));
			mSearchBargainsFilterbarOrder.setTextColor(getResources().getColor(R.color.Yellow));
		} else if (searchBargainsOrderBy.equals("endtime")) {
			mSearchBargainsFilterbarOrder.setText(getResources().getString(
					R.string.filterbar_endtime));
			mSearchBargainsFilterbarOrder.setTextColor(getResources().getColor(R.color.Yellow));
		}
	}

	public class BargainsSearchPagerAdapter extends FragmentPagerAdapter {

		public BargainsSearchPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Every position yields a BargainsListFragment, but only position 0 gets the query
		 * arguments; with a count of 1, position 0 is the only one requested.
		 */
		@Override
		public Fragment getItem(int position) {

			Fragment fragment;
			Bundle params = new Bundle();

			// Passing search query to BargainsListFragment via Bundle
			params.putString("SearchQuery", searchQuery);

			switch (position) {
			case 0:
				fragment = new BargainsListFragment();
				fragment.setArguments(params);
				break;
			default:
				fragment = new BargainsListFragment();
				break;
			}
			
			return fragment;
		}

		@Override
		public int getCount() {
			// A single page; refreshBargainsListFragment relies on it being at position 0.
			return 1;
		}

		/**
		 * Matches the tag format FragmentPagerAdapter gives the fragments it adds,
		 * "android:switcher:" plus the pager id and the position, so findFragmentByTag can locate
		 * them.
		 */
		public String makeFragmentName(int viewPagerId, int position) {
			return "android:switcher:" + viewPagerId + ":" + position;
		}
	}

}
