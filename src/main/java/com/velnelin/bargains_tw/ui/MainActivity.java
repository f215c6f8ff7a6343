/*
 * Hosts a two-page swipe view with the bargains list at position 0 and the e-shopping list at
 * position 1, plus a filter bar, an ad container and a row of dock buttons. The page listener
 * keeps currentFragment, the action-bar title and the filter-bar views in step with the visible
 * page. Filter dialogs report changes through the two RefreshFragmentListener callbacks. Each
 * callback re-reads the shared preferences to relabel the filter bar, then finds the visible list
 * fragment by the pager's fragment tag and asks it to reload. onStop records when the activity was
 * left, and onRestart re-registers GCM after an hour away.
 */
package com.velnelin.bargains_tw.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.velnelin.bargains_tw.ui.filter.BargainsFilterFragment;
import com.velnelin.bargains_tw.ui.filter.BargainsFilterTemplateFragment;
import com.velnelin.bargains_tw.ui.filter.EShoppingsFilterFragment;
import com.velnelin.bargains_tw.ui.filter.EShoppingsFilterTemplateFragment;
import com.velnelin.bargains_tw.ui.global_search.GlobalSearchableActivity;
import com.velnelin.bargains_tw.util.AnalyticsUtils;
import com.velnelin.bargains_tw.util.Configs;
import com.velnelin.bargains_tw.util.DockButtonsUtils;
import com.velnelin.bargains_tw.util.ParserUtils;
import com.waystorm.ads.WSAdBanner;
import com.waystorm.ads.WSAdListener;

import java.util.Date;

public class MainActivity extends FragmentActivity implements
BargainsFilterTemplateFragment.RefreshFragmentListener,
EShoppingsFilterTemplateFragment.RefreshFragmentListener{
	// Global variable
	private AnalyticsUtils mAnalyticsUtils;
	private final static String LOG_TAG = MainActivity.class.getSimpleName();
	/**
	 * Page index requested by the launching intent; used once in onCreate to choose the starting
	 * page and title.
	 */
	private int selectedFragment;
	/**
	 * Index of the page on screen, updated by the page listener. It decides which filter dialog
	 * opens, what the search activity is told and which fragment a refresh callback casts.
	 */
	private int currentFragment;
	/**
	 * Assigned in onCreate before the first filter-bar refresh; both refresh methods read it and
	 * would fail if called earlier.
	 */
	private SharedPreferences prefs;

	// UI variable
	private AdView mAdMobView;
	private WSAdBanner mWSAdBanner;
	private MainPagerAdapter mMainPagerAdapter;
	private ViewPager mViewPager;
	private TextView mBargainsFilterbarPlace, mBargainsFilterbarSeparator1,
	mBargainsFilterbarCategory,mBargainsFilterbarSeparator2,mBargainsFilterbarOrder;
	private TextView mEShoppingsFilterbarSource,mEShoppingsFilterbarCategory,
	mEShoppingsFilterbarSeparator1,mEShoppingsFilterbarOrder;

	/**
	 * Indexed by page position, so its length must match MainPagerAdapter.getCount().
	 */
	static final int[] ACTIONBAR_TITLES = new int[]{R.string.bargains_list_actionbar_title, R.string.eshoppings_list_actionbar_title};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		mMainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

		mViewPager = (ViewPager)findViewById(R.id.viewpager);
		mViewPager.setAdapter(mMainPagerAdapter);

		// Falls back to page 0 when the extras bundle has no "SelectedFragment" key.
		selectedFragment = getIntent().getExtras().getInt("SelectedFragment", 0);

		// The filter-bar fields are looked up later in onCreate, but this listener first fires
		// from setCurrentItem below, after they are assigned.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {					
				actionBar.setTitle(getResources().getString(ACTIONBAR_TITLES[position]));
				currentFragment = position;
				// The place, source, category and order views of the lists are toggled here, along
				// with their separators.
				if(currentFragment == 0){
					mBargainsFilterbarPlace.setVisibility(View.VISIBLE);
					mBargainsFilterbarSeparator1.setVisibility(View.VISIBLE);
					mBargainsFilterbarCategory.setVisibility(View.VISIBLE);
					mBargainsFilterbarSeparator2.setVisibility(View.VISIBLE);
					mBargainsFilterbarOrder.setVisibility(View.VISIBLE);
					mEShoppingsFilterbarSource.setVisibility(View.GONE);
					mEShoppingsFilterbarCategory.setVisibility(View.GONE);
					mEShoppingsFilterbarSeparator1.setVisibility(View.GONE);
					mEShoppingsFilterbarOrder.setVisibility(View.GONE);
				}else if(currentFragment == 1){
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

		// Google Admob Ads
		mAdMobView = new AdView(this);
		mAdMobView.setAdSize(AdSize.BANNER);
		// The AdMob banner is the fallback: it stays hidden while the WayStorm banner is showing
		// and appears only when that banner fails to load.
		mAdMobView.setAdUnitId("ADMOB_AD_UNIT_ID");

		AdRequest adRequest = new AdRequest.Builder().build();
		mAdMobView.loadAd(adRequest);

		// Ads parent container
		final LinearLayout mAdLayout = (LinearLayout)findViewById(R.id.main_ad);
		// WayStorm Ads
		mWSAdBanner = new WSAdBanner(this);
		mWSAdBanner.setApplicationId("WAYSTORM_APP_ID");
		mWSAdBanner.limitSizeInLandscapeOrientation(true);
		// The two callbacks swap visibility between the two banners so only one occupies the
		// shared container, then invalidate the container so it redraws.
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

		// Both banners go into the same vertical container, with AdMob above WayStorm; hiding
		// AdMob at the start leaves the WayStorm banner as the only visible ad.
		mAdLayout.addView(mAdMobView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mAdLayout.addView(mWSAdBanner, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mAdMobView.setVisibility(View.GONE);

		// FilterBar UI
		View mFilterBar = findViewById(R.id.filterbar);

		mBargainsFilterbarPlace = (TextView)mFilterBar.findViewById(R.id.bargains_filterbar_place);
		mBargainsFilterbarSeparator1 = (TextView)mFilterBar.findViewById(R.id.bargains_filterbar_separator1);
		mBargainsFilterbarCategory = (TextView)mFilterBar.findViewById(R.id.bargains_filterbar_category);
		mBargainsFilterbarSeparator2 = (TextView)mFilterBar.findViewById(R.id.bargains_filterbar_separator2);
		mBargainsFilterbarOrder = (TextView)mFilterBar.findViewById(R.id.bargains_filterbar_order);
		mEShoppingsFilterbarSource = (TextView)mFilterBar.findViewById(R.id.eshoppings_filterbar_source);
		mEShoppingsFilterbarCategory = (TextView)mFilterBar.findViewById(R.id.eshoppings_filterbar_category);
		mEShoppingsFilterbarSeparator1 = (TextView)mFilterBar.findViewById(R.id.eshoppings_filterbar_separator1);
		mEShoppingsFilterbarOrder = (TextView)mFilterBar.findViewById(R.id.eshoppings_filterbar_order);

		// currentFragment still holds its default 0 here, so this first branch runs and shows the
		// bargains views.
		if(currentFragment == 0){
			mBargainsFilterbarPlace.setVisibility(View.VISIBLE);
			mBargainsFilterbarSeparator1.setVisibility(View.VISIBLE);
			mBargainsFilterbarCategory.setVisibility(View.VISIBLE);
			mBargainsFilterbarSeparator2.setVisibility(View.VISIBLE);
			mBargainsFilterbarOrder.setVisibility(View.VISIBLE);
			mEShoppingsFilterbarSource.setVisibility(View.GONE);
			mEShoppingsFilterbarCategory.setVisibility(View.GONE);
			mEShoppingsFilterbarSeparator1.setVisibility(View.GONE);
			mEShoppingsFilterbarOrder.setVisibility(View.GONE);
		}else if(currentFragment == 1){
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

		// If selectedFragment is 1, the page changes, and onPageSelected swaps the bar to the
		// e-shopping views. If it is 0, the page does not change and no callback fires, so the
		// block above and the title set on the next line provide the starting state.
		mViewPager.setCurrentItem(selectedFragment);
		actionBar.setTitle(getResources().getString(ACTIONBAR_TITLES[selectedFragment]));
		currentFragment = selectedFragment;

		// Both bars are filled now, although one is hidden, so switching pages later shows current
		// labels without another refresh.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		refreshBargainsFilterBar();
		refreshEShoppingsFilterBar();

		// Bottom button set
		View mDock = findViewById(R.id.main_dockbuttons);
		Button mHomepageButton = (Button)mDock.findViewById(R.id.homepage_button);
		Button mFavButton = (Button)mDock.findViewById(R.id.fave_button);
		Button mPreferenceButton = (Button)mDock.findViewById(R.id.preference_button);
		Button mAboutButton = (Button)mDock.findViewById(R.id.about_button);

		// All four dock buttons get their click handling from the shared utility rather than from
		// this activity.
		DockButtonsUtils.registerButtonOnClickListener(this, mHomepageButton);
		DockButtonsUtils.registerButtonOnClickListener(this, mFavButton);
		DockButtonsUtils.registerButtonOnClickListener(this, mPreferenceButton);
		DockButtonsUtils.registerButtonOnClickListener(this, mAboutButton);

		// Init AnalyticsUtils
		mAnalyticsUtils = new AnalyticsUtils(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Forwards the activity's resume and pause to the AdMob view so its ad refresh follows the
		// activity lifecycle.
		if(mAdMobView != null)
			mAdMobView.resume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if(mAdMobView != null)
			mAdMobView.pause();
	}

	@Override
	public void onStop(){
		super.onStop();
		// Save the leave time for determine whether or not to redo GCM or not
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The time is stored in epoch milliseconds, the same unit onRestart subtracts from.
		Editor editor = prefs.edit();
		editor.putLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, new Date().getTime());
		editor.apply();
	}

	@Override
	public void onRestart(){
		super.onRestart();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// If nothing was saved, the default is the current time, so the difference is about zero
		// and GCM is not re-registered.
		long leftAt = prefs.getLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, new Date().getTime());
		Date now = new Date();
		// For example, after 90 minutes away the difference is 5,400,000 ms, which exceeds
		// 3,600,000, so registration runs. After 30 minutes (1,800,000 ms) it does not.
		if((now.getTime() - leftAt) > 3600000)// 1 hr = 3600000 ms
			GCM.registerGCM(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(mWSAdBanner != null){
			mWSAdBanner.destroy();
		}
		if(mAdMobView != null)
			mAdMobView.destroy();

		// mAnalyticsUtils is created at the end of onCreate, and the tracker it returns is checked
		// for null before stopping activity tracking.
		EasyTracker mTracker = mAnalyticsUtils.getTracker();
		if(mTracker != null){
			mTracker.activityStop(this);
			Log.d(AnalyticsUtils.class.getSimpleName(), "Destroy Google Analytics");
		}		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_actionbar, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.action_filter:
			// The dialog follows the visible page; any page other than 0 gets the e-shopping
			// filter.
			if(currentFragment == 0){
				BargainsFilterFragment dialog = new BargainsFilterFragment();
				dialog.show(getFragmentManager(), "BargainsFilterFragment");
			}
			else{
				EShoppingsFilterFragment dialog = new EShoppingsFilterFragment();
				dialog.show(getFragmentManager(), "EShoppingsFilterFragment");
			}
			break;
		case R.id.action_search:
			// Start global searchable activity
			Intent intent = new Intent(this, GlobalSearchableActivity.class);
			Bundle params = new Bundle();
			// Tell the GlobalSearchableActivity which activity is now
			// and which searchable is now, so that it can decide the appropriate UI
			params.putInt("currentActivity", 0);
			// 0 in "currentActivity" identifies this activity, and "currentSearchable" passes the
			// page index so the search screen can match the list being viewed.
			params.putInt("currentSearchable", currentFragment);
			intent.putExtras(params);
			startActivity(intent);

			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onSearchRequested()
	{
		// Logs a click event under this class's tag before handing off to the default search
		// behaviour.
		mAnalyticsUtils.trackEvent(LOG_TAG, "Click", "搜尋", 0);
		return super.onSearchRequested();
	}

	public Fragment getFragmentByPosition(int position){
		// Rebuilds the tag the pager's fragment manager gives each page, so it finds the existing
		// fragment instead of creating a new one. The lookup returns null if that page has not
		// been added yet.
		String tag = mMainPagerAdapter.makeFragmentName(mViewPager.getId(), position);
		return getSupportFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Supplies one list fragment per page. getItem is only called when the fragment manager has no
	 * fragment under that page's tag.
	 */
	public class MainPagerAdapter extends FragmentPagerAdapter
	{
		public MainPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int i)
		{
			ListFragment fragment;
			switch (i)
			{
			case 0:
				fragment = new BargainsListFragment();
				break;
			case 1:
				fragment = new EShoppingsListFragment();
				break;
			// Out-of-range positions fall back to the bargains list. With getCount returning 2,
			// only 0 and 1 are requested.
			default:
				fragment = new BargainsListFragment();
				break;
			}
			return fragment;
		}

		@Override
		public int getCount()
		{
			return 2;
		}

		/**
		 * Reproduces the "android:switcher:<viewId>:<itemId>" tag format FragmentPagerAdapter
		 * uses, with the position as the item id.
		 */
		public String makeFragmentName(int viewPagerId, int position){
			return "android:switcher:" + viewPagerId + ":" + position;
		}
	}

	// Controller method for filter change
	@Override
	public void refreshBargainsListFragment() {
		// Refresh Filter Bar
		refreshBargainsFilterBar();
		// Refresh List
		BargainsListFragment blf = (BargainsListFragment)this.getFragmentByPosition(currentFragment);
		// The cast assumes the visible page is the bargains list. That holds because the bargains
		// filter dialog is only opened while currentFragment is 0.
		blf.refreshListFragment();
	}

	/**
	 * Sets the text and colour of the place, category and order labels from stored preferences.
	 * Yellow marks a filter the user has narrowed, and white marks the default "all" or "newest"
	 * state.
	 */
	private void refreshBargainsFilterBar() {
		// Get preference
		String bargainsOrderBy = prefs.getString("bargainsOrderBy", "newest");
		String bargainsPlaceFilter = prefs.getString("bargainsPlaceFilter", "");
		String bargainsCategoryFilter = prefs.getString("bargainsCategoryFilter", "");

		// Place Filter
		String[] placeFilters = ParserUtils.splitComma(bargainsPlaceFilter);
		int index = -1;

		// A list of zero or one entries is matched by comparing the whole stored string with each
		// "alias" entry in BargainPlaces.info. For example, the empty default matches no alias, so
		// the label falls through to "all" in white. A value such as "a,b" splits into two entries
		// and shows the "multiple" label instead.
		if(placeFilters.length <= 1){ // Single filter
			for(int i=0;i<BargainPlaces.info.size();i++){
				if(BargainPlaces.info.get(i).get("alias").equals(bargainsPlaceFilter)){
					index = i;
					break;
				}
			}
			// index stays -1 when no alias matches, which also covers a stored value that is no
			// longer in the list.
			if(index != -1){
				mBargainsFilterbarPlace.setText(BargainPlaces.info.get(index).get("title"));
				mBargainsFilterbarPlace.setTextColor(getResources().getColor(R.color.Yellow));
			}
			else{
				mBargainsFilterbarPlace.setText(getResources().getString(R.string.filterbar_place_all));
				mBargainsFilterbarPlace.setTextColor(getResources().getColor(R.color.White));
			}
		}
		else{ // Multiple filter
			mBargainsFilterbarPlace.setText(getResources().getString(R.string.filterbar_place_multiple));
			mBargainsFilterbarPlace.setTextColor(getResources().getColor(R.color.Yellow));
		}

		// Category Filter
		String[] categoryFilters = ParserUtils.splitComma(bargainsCategoryFilter);
		// index is reset so the category lookup does not reuse the place result.
		index = -1;

		if(categoryFilters.length <= 1){ // Single filter
			for(int i=0;i<BargainCategories.info.size();i++){
				if(BargainCategories.info.get(i).get("alias").equals(bargainsCategoryFilter)){
					index = i;
					break;
				}
			}

			if(index != -1){
				mBargainsFilterbarCategory.setText(BargainCategories.info.get(index).get("title"));
				mBargainsFilterbarCategory.setTextColor(getResources().getColor(R.color.Yellow));
			}
			else{
				mBargainsFilterbarCategory.setText(getResources().getString(R.string.filterbar_category_all));
				mBargainsFilterbarCategory.setTextColor(getResources().getColor(R.color.White));
			}
		}
		else{ // Multiple filter
			mBargainsFilterbarCategory.setText(getResources().getString(R.string.filterbar_category_multiple));
			mBargainsFilterbarCategory.setTextColor(getResources().getColor(R.color.Yellow));
		}

		// Only the three known values change the label. Any other stored value leaves the order
		// label showing its previous text.
		if(bargainsOrderBy.equals("newest")){
			mBargainsFilterbarOrder.setText(getResources().getString(R.string.filterbar_newest));
			mBargainsFilterbarOrder.setTextColor(getResources().getColor(R.color.White));
		}
		else if(bargainsOrderBy.equals("starttime")){
			mBargainsFilterbarOrder.setText(getResources().getString(R.string.filterbar_starttime));
			mBargainsFilterbarOrder.setTextColor(getResources().getColor(R.color.Yellow));
		}
		else if(bargainsOrderBy.equals("endtime")){
			mBargainsFilterbarOrder.setText(getResources().getString(R.string.filterbar_endtime));
			mBargainsFilterbarOrder.setTextColor(getResources().getColor(R.color.Yellow));
		}
	}

	@Override
	public void refreshEShoppingsListFragment() {
		// Refresh Filter Bar
		refreshEShoppingsFilterBar();
		// Refresh List
		EShoppingsListFragment elf = (EShoppingsListFragment)this.getFragmentByPosition(currentFragment);
		// The cast assumes the visible page is the e-shopping list, because its filter dialog is
		// only opened while currentFragment is not 0.
		elf.refreshListFragment();

	}

	/**
	 * Follows the same rules as refreshBargainsFilterBar, using the e-shopping preference keys and
	 * the EShoppingSources and EShoppingCategories alias tables.
	 */
	private void refreshEShoppingsFilterBar() {
		// Get preference
		String eShoppingsOrderBy = prefs.getString("eShoppingsOrderBy", "newest");
		String eShoppingsSourceFilter = prefs.getString("eShoppingsSourceFilter", "");
		String eShoppingsCategoryFilter = prefs.getString("eShoppingsCategoryFilter", "");

		// Source Filter
		String[] sourceFilters = ParserUtils.splitComma(eShoppingsSourceFilter);
		int index = -1;

		// The stored source string is compared whole against each alias. An empty value or a value
		// with no match shows "all" in white, and two or more comma-separated entries show
		// "multiple" in yellow.
		if(sourceFilters.length <= 1){ // Single filter
			for(int i=0;i<EShoppingSources.info.size();i++){
				if(EShoppingSources.info.get(i).get("alias").equals(eShoppingsSourceFilter)){
					index = i;
					break;
				}
			}
			if(index != -1){
				mEShoppingsFilterbarSource.setText(EShoppingSources.info.get(index).get("title"));
				mEShoppingsFilterbarSource.setTextColor(getResources().getColor(R.color.Yellow));
			}
			else{
				mEShoppingsFilterbarSource.setText(getResources().getString(R.string.filterbar_source_all));
				mEShoppingsFilterbarSource.setTextColor(getResources().getColor(R.color.White));
			}
		}
		else{ // Multiple filter
			mEShoppingsFilterbarSource.setText(getResources().getString(R.string.filterbar_source_multiple));
			mEShoppingsFilterbarSource.setTextColor(getResources().getColor(R.color.Yellow));
		}

		// Category Filter
		String[] categoryFilters = ParserUtils.splitComma(eShoppingsCategoryFilter);
		// index is reset so a match left from the source lookup cannot carry into the category
		// label.
		index = -1;

		if(categoryFilters.length <= 1){ // Single filter
			for(int i=0;i<EShoppingCategories.info.size();i++){
				if(EShoppingCategories.info.get(i).get("alias").equals(eShoppingsCategoryFilter)){
					index = i;
					break;
				}
			}

			if(index != -1){
				mEShoppingsFilterbarCategory.setText(EShoppingCategories.info.get(index).get("title"));
				mEShoppingsFilterbarCategory.setTextColor(getResources().getColor(R.color.Yellow));
			}
			else{
				mEShoppingsFilterbarCategory.setText(getResources().getString(R.string.filterbar_category_all));
				mEShoppingsFilterbarCategory.setTextColor(getResources().getColor(R.color.White));
			}
		}
		else{ // Multiple filter
			mEShoppingsFilterbarCategory.setText(getResources().getString(R.string.filterbar_category_multiple));
			mEShoppingsFilterbarCategory.setTextColor(getResources().getColor(R.color.Yellow));
		}

		// "newest" is the default and stays white. "starttime" and "endtime" turn yellow, and any
		// other value leaves the label unchanged.
		if(eShoppingsOrderBy.equals("newest")){
			mEShoppingsFilterbarOrder.setText(getResources().getString(R.string.filterbar_newest));
			mEShoppingsFilterbarOrder.setTextColor(getResources().getColor(R.color.White));
		}
		else if(eShoppingsOrderBy.equals("starttime")){
			mEShoppingsFilterbarOrder.setText(getResources().getString(R.string.filterbar_starttime));
			mEShoppingsFilterbarOrder.setTextColor(getResources().getColor(R.color.Yellow));
		}
		else if(eShoppingsOrderBy.equals("endtime")){
			mEShoppingsFilterbarOrder.setText(getResources().getString(R.string.filterbar_endtime));
			mEShoppingsFilterbarOrder.setTextColor(getResources().getColor(R.color.Yellow));
		}
	}
}
