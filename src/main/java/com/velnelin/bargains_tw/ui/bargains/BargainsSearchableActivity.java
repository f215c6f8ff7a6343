/*
 * Runs a two-page search screen: a ViewPager holding a history page and a popular page, kept in
 * step with action bar tabs and a filter bar caption, along with a banner ad area and dock
 * buttons. onCreate and onNewIntent both pass incoming intents to handleIntent. A VIEW intent
 * whose data is "bid/title" opens BargainActivity for that one item. A SEARCH intent whose query
 * keeps at least two characters after ParserUtils filtering opens GlobalSearchResultsActivity.
 * Both paths save the query through HistorySearchProvider and finish this activity. onStop stores
 * when the screen was left, and onRestart reads that time to re-register GCM after more than an
 * hour away.
 */
package com.velnelin.bargains_tw.ui.bargains;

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
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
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
 * Serves as the listener for its own action bar tabs, so tab clicks and page swipes each drive the
 * other.
 */
public class BargainsSearchableActivity extends FragmentActivity implements
		ActionBar.TabListener{

	private AdView mAdMobView;
	private WSAdBanner mWSAdBanner;
	private AnalyticsUtils mAnalyticsUtils;
	private ViewPager mViewPager;
	private TextView mSearchableFilterbar;
	/**
	 * Parent-screen code read from the launching intent's "CurrentActivity" extra; it stays 0 when
	 * there are no extras and is forwarded as "currentActivity" to both pages and to the search
	 * results screen.
	 */
	private int currentActivity;
	
	private static final String LOG_TAG = BargainsSearchableActivity.class.getSimpleName();
	/**
	 * Filter bar caption for each page, indexed by pager position, so it must keep the adapter's
	 * page order and count.
	 */
	private static final int[] SEARCHABLE_FILTERBAR_TEXT = {R.string.recently_searched,
															R.string.popular_searched};
	private static final int ACTIONBAR_TITLE = R.string.search_actionbar_title;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchable_activity);

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setTitle(getResources().getString(R.string.search_actionbar_title));
		
		// Declared final so the page change listener below can reach the adapter's fragment
		// registry.
		final SearchPagerAdapter mSearchPagerAdapter = new SearchPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setAdapter(mSearchPagerAdapter);
		mSearchableFilterbar = (TextView)findViewById(R.id.searchable_filterbar);
		
		// When swiping between different sections, select the corresponding
		// tab. We can also use ActionBar.Tab#select() to do this if we have
		// a reference to the Tab.
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						// Keeps the selected tab and the caption in step with the swiped page.
						actionBar.setSelectedNavigationItem(position);
						mSearchableFilterbar.setText(SEARCHABLE_FILTERBAR_TEXT[position]);
						//Cancel action mode
						HistorySearchFragment hsf = (HistorySearchFragment)mSearchPagerAdapter.getRegisteredFragment(0);
						hsf.finishActionMode();
					}
				});
		
		// For each of the sections in the app, add a tab to the action bar.
		for (int i = 0; i < mSearchPagerAdapter.getCount(); i++) {
			// Create a tab with text corresponding to the page title defined by
			// the adapter. Also specify this Activity object, which implements
			// the TabListener interface, as the callback (listener) for when
			// this tab is selected.
			actionBar.addTab(actionBar
					.newTab()
					.setText(mSearchPagerAdapter.getPageTitle(i))
					.setTabListener(this));
		}
		
		// Check Parent Activity
		Bundle params = getIntent().getExtras();
		if (params != null)
        	currentActivity = params.getInt("CurrentActivity");
		
		/* Google AdMob Codes */
		mAdMobView = new AdView(this);
		// The AdMob banner starts loading at once but is hidden further down; it is only shown if
		// the WSAd banner fails.
		mAdMobView.setAdSize(AdSize.BANNER);
		mAdMobView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdMobView.loadAd(adRequest);

		/* WSAds Codes */
		final LinearLayout mAdLayout = (LinearLayout) findViewById(R.id.searchable_ad);
		mWSAdBanner = new WSAdBanner(this);
		mWSAdBanner.setApplicationId("YOUR_WSAD_APPLICATION_ID");
		mWSAdBanner.limitSizeInLandscapeOrientation(true);
		// Only one banner is visible at a time: a received WSAd ad hides AdMob, and a failure
		// swaps them back.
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
		
		// Both banners share one layout with AdMob added first; hiding AdMob right after makes
		// WSAd the default until its listener reports.
		mAdLayout.addView(mAdMobView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mAdLayout.addView(mWSAdBanner, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mAdMobView.setVisibility(View.GONE);
				
		/* Dock Button Implementation */
		View mDock = findViewById(R.id.searchable_dockbuttons);
		Button mHomepageButton = (Button)mDock.findViewById(R.id.homepage_button);
		Button mFavButton = (Button)mDock.findViewById(R.id.fave_button);
		Button mPreferenceButton = (Button)mDock.findViewById(R.id.preference_button);
		Button mAboutButton = (Button)mDock.findViewById(R.id.about_button);
		
		// Each dock button gets its click handling from DockButtonsUtils.
		DockButtonsUtils.registerButtonOnClickListener(this, mHomepageButton);
		DockButtonsUtils.registerButtonOnClickListener(this, mFavButton);
		DockButtonsUtils.registerButtonOnClickListener(this, mPreferenceButton);
		DockButtonsUtils.registerButtonOnClickListener(this, mAboutButton);
		
		// Created before handleIntent so it is set even when the intent finishes the activity at
		// once; onSearchRequested and onDestroy both read it.
		mAnalyticsUtils = new AnalyticsUtils(this);
		handleIntent(getIntent());

	}
	
	@Override
	public void onResume(){
		super.onResume();
		if(mAdMobView!=null)
			mAdMobView.resume();
	}
	   @Override
	public void onPause(){
		super.onPause();
		if(mAdMobView!=null)
			mAdMobView.pause();
	}
	   
	@Override
	public void onStop(){
		super.onStop();
		/* save current time as preference */
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mPrefs.edit();
        Date mDate = new Date();
        // Milliseconds since the epoch, compared in onRestart.
        editor.putLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, mDate.getTime());
        editor.apply();
	}
	
	@Override
	public void onRestart(){
		super.onRestart();
		/* check last left date; re-register GCM after more than one hour away */
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With no stored time the default is now, so the difference is about zero and nothing
        // happens. 3600000 ms is one hour: leaving for 61 minutes gives 3660000, which calls
        // registerGCM.
        long lastActive = mPrefs.getLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, new Date().getTime());
        Date mDate = new Date();
        if(mDate.getTime()-lastActive > 3600000L ){
        	GCM.registerGCM(this);
        }
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(mWSAdBanner!=null)
			mWSAdBanner.destroy();
		if(mAdMobView!=null)
			mAdMobView.destroy();
		//GA
		EasyTracker mTracker = mAnalyticsUtils.getTracker();
		if(mTracker!=null){
			mTracker.activityStop(this);
			Log.d(AnalyticsUtils.class.getSimpleName(),"Destroy Google Analytics");
			}	
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		// setIntent keeps getIntent() pointing at the newest intent before it is handled.
		setIntent(intent);
		handleIntent(intent);
	}
	
	private void handleIntent(Intent intent){
		if(Intent.ACTION_VIEW.equals(intent.getAction())) {
            Intent targetIntent = new Intent(this, BargainActivity.class);
            // The bid is the text before the first slash, and the title is everything after it, so
            // slashes inside the title survive; "123/a/b" gives bid "123" and title "a/b".
            String data = intent.getDataString();
            String mBid = data.split("/")[0];
            String mTitle = data.split("/", 2)[1];
            ArrayList<String> mBidList = new ArrayList<String>();
            ArrayList<String> mTitleList = new ArrayList<String>();
            mBidList.add(mBid);
            mTitleList.add(mTitle);
            // The title, not the bid, is saved as search history.
            insertQuery(mTitle);
                   
            Bundle params = new Bundle();
            // Position 0 selects the only entry of the one-element bid and title lists.
            params.putInt("position", 0);
            params.putStringArrayList("bidList", mBidList);
            params.putStringArrayList("titleList", mTitleList);
            targetIntent.putExtras(params);
                   
            startActivity(targetIntent);
            // Finishing removes this screen, so going back skips it.
            finish();
        }else if(Intent.ACTION_SEARCH.equals(intent.getAction())){  
            String query = intent.getStringExtra(SearchManager.QUERY);
            // Queries with fewer than two characters left after ParserUtils filtering are dropped:
            // nothing is saved and the activity stays open.
            if(ParserUtils.ignoreCharactersForSearchQuery(query).length() >= 2){
            	Intent targetIntent = new Intent(this, GlobalSearchResultsActivity.class);
	            //Bundle the parent activity, searchable type and query
	            Bundle params = new Bundle();
	            params.putInt("currentActivity",this.currentActivity);
	            // Searchable type 0 is the same value the adapter gives both pages.
	            params.putInt("currentSearchable", 0);
	            params.putString("SearchQuery", query);
	            targetIntent.putExtras(params);
	            insertQuery(query);
	            startActivity(targetIntent);
	            finish();
            }
       }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.searchable_actionbar, menu);
		// The action bar SearchView is wired only from Honeycomb on; older versions fall back to
		// onSearchRequested in onOptionsItemSelected.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		    SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		    final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
		    // Expanded at once so the search field shows when the menu is built; losing focus
		    // collapses it.
		    searchMenuItem.expandActionView();

			searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() { 
			    public void onFocusChange(View view, boolean queryTextFocused) {
			        if(!queryTextFocused) 
			        	searchMenuItem.collapseActionView();
			    }
			});
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.action_search:
			// Below Honeycomb the item opens the system search dialog; otherwise the action view
			// handles search and the click is only consumed.
			if(Build.VERSION.SDK_INT< Build.VERSION_CODES.HONEYCOMB)
				onSearchRequested();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	} 
	
	@Override
	public boolean onSearchRequested() {
		// Each search request is logged as an analytics click event before the system search
		// starts.
		mAnalyticsUtils.trackEvent(LOG_TAG, "Click", "搜尋", 0L);
		return super.onSearchRequested();
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
		// When the given tab is selected, switch to the corresponding page in
		// the ViewPager.
		mViewPager.setCurrentItem(tab.getPosition());
		// The soft keyboard is hidden whenever a tab is selected.
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    mgr.hideSoftInputFromWindow(mViewPager.getWindowToken(), 0);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}
	
	private void insertQuery(String query){
		ContentResolver resolver = this.getContentResolver();
		ContentValues cv = new ContentValues();
		cv.put("searchText", query);
		// Stores the query in column searchText through HistorySearchProvider, the same text used
		// by the VIEW and SEARCH paths; the query is passed as is, with no check for repeats.
		resolver.insert(HistorySearchProvider.TEXT_URI,cv);
}
	
	private class SearchPagerAdapter extends FragmentPagerAdapter{
		/**
		 * Tab titles by position; the length must match getCount.
		 */
		private int[] ACTIONBART_TAB_TITLE = {R.string.history_search,R.string.popular_search};
		/**
		 * Fragments currently attached, keyed by position: filled in instantiateItem and cleared
		 * in destroyItem, so getRegisteredFragment returns null for a page that is not attached.
		 */
		SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
		
		public SearchPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			//Bundle the current Activity
			Bundle params = new Bundle();
			// Each page gets the parent code, read when the page is created, and searchable type 0
			// as its arguments.
			params.putInt("currentActivity",currentActivity);
			params.putInt("currentSearchable", 0);

            switch(position){
            case 0:
            	ListFragment mHistorySearch = new HistorySearchFragment();
            	mHistorySearch.setArguments(params);
            	return mHistorySearch;
            case 1:
            	ListFragment mPopularSearch = new PopularSearchFragment();
            	mPopularSearch.setArguments(params);
            	return mPopularSearch;
            // Any position beyond 1 falls back to a history page.
            default:
            	ListFragment mDefault = new HistorySearchFragment();
            	mDefault.setArguments(params);
            	return mDefault;
            }
        }

		@Override
		public int getCount() {
			// Fixed at two pages; both title arrays and the getItem cases depend on this count.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getResources().getString(ACTIONBART_TAB_TITLE[position]);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
		    // The superclass may hand back a fragment restored by the FragmentManager without
		    // calling getItem, so recording here covers both new and restored pages.
		    Fragment fragment = (Fragment) super.instantiateItem(container, position);
		    registeredFragments.put(position, fragment);
		    return fragment;
		}
		
	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        // Removed before the superclass detaches it, so the registry never holds a destroyed
	        // page.
	        registeredFragments.remove(position);
	        super.destroyItem(container, position, object);
	    }
	    
	    public Fragment getRegisteredFragment(int position) {
	        return registeredFragments.get(position);
	    }

	}
}
