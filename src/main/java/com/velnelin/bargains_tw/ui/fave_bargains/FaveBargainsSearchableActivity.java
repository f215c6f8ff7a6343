package com.velnelin.bargains_tw.ui.fave_bargains;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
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
 * Hosts the history and popular search pages as action bar tabs over a ViewPager. A VIEW or a
 * valid SEARCH intent is forwarded to another activity, and this one finishes.
 */
public class FaveBargainsSearchableActivity extends FragmentActivity implements ActionBar.TabListener {
	
	private static final String LOG_TAG = FaveBargainsSearchableActivity.class.getSimpleName();
	
	private static final int ACTIONBAR_TITLE = R.string.search_actionbar_title; 		//Actionbar Title
	/**
	 * Indexed by page position, so the order must match the adapter's tab titles and getItem: 0 is
	 * history, 1 is popular.
	 */
	private static final int[] SEARCHABLE_FILTERBAR_TEXT = {								//Filter bar title
		R.string.recently_searched,
		R.string.popular_searched
	};
	
	private int currentActivity;								//currentActivity
	
	private ViewPager mViewPager;
	
	private TextView mSearchableFilterbar;
	
	private AnalyticsUtils mAnalyticsUtils;		//Google Analytics
	
	private AdView mAdMobView; 					//Admob --> fallback
	/**
	 * WSAd is tried first, and AdMob becomes visible only after WSAd reports a failure.
	 */
	private WSAdBanner mWSAdBanner;				//WSAd  --> shown first
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchable_activity);		
				
		// Set up the action bar.
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setTitle(getResources().getString(ACTIONBAR_TITLE));
				
		// Create the adapter that will return a fragment for each section
		// of the activity.
		final SearchPagerAdapter mSearchPagerAdapter = new SearchPagerAdapter(getSupportFragmentManager());
		
		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setAdapter(mSearchPagerAdapter);	//Set Adapter
		
		//Search filter bar
		mSearchableFilterbar = (TextView) findViewById(R.id.searchable_filterbar);
		
		//On Swiped
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
					
					@Override
					public void onPageSelected(int position) {
						//Set tab selection
						actionBar.setSelectedNavigationItem(position);
						
						//Change filter bar text
						mSearchableFilterbar.setText(SEARCHABLE_FILTERBAR_TEXT[position]);
						
						//Finish action mode when swiping
						HistorySearchFragment hsf = (HistorySearchFragment) mSearchPagerAdapter.getRegisteredFragment(0);
						// Page 0 is the history fragment, and the adapter holds only fragments
						// that currently exist. This ends any action mode left open there when the
						// user moves to another page.
						hsf.finishActionMode();
					}
		});
		
		// For each of the sections in the app, add a tab to the action bar.
		for (int i = 0; i < mSearchPagerAdapter.getCount(); i++) {
			// Create a tab with text corresponding to the page title defined by
			// the adapter.
			// Also specify this Activity object, which implements the TabListener
			// interface, as the callback (listener) for when this tab is
			// selected.
			actionBar.addTab(
					actionBar.newTab()
							.setText(mSearchPagerAdapter.getPageTitle(i))
							.setTabListener(this));
		}
		
		//Get Current Activity
		currentActivity = getIntent().getExtras().getInt("CurrentActivity");
		
		//Google Admob
		mAdMobView = new AdView(this);
        mAdMobView.setAdSize(AdSize.BANNER);
        mAdMobView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        //Load Admob
        AdRequest adRequest = new AdRequest.Builder().build();
	    mAdMobView.loadAd(adRequest);
	    LinearLayout mAdLayout = (LinearLayout) findViewById(R.id.searchable_ad);
	    
	    //mWSAd
	    mWSAdBanner = new WSAdBanner(this);
	    mWSAdBanner.setApplicationId("YOUR_WSAD_APPLICATION_ID");
	    mWSAdBanner.limitSizeInLandscapeOrientation(true);
	    mWSAdBanner.setWSAdListener(new WSAdListener() {
			
			@Override
			public void onReceived(){
				mWSAdBanner.setVisibility(View.VISIBLE);
				// Exactly one banner stays visible at a time.
				mAdMobView.setVisibility(View.GONE);
				mAdLayout.invalidate();
			}
			
			@Override
			public void onFailedToReceive(){
				mWSAdBanner.setVisibility(View.GONE);
				mAdMobView.setVisibility(View.VISIBLE);
				mAdLayout.invalidate();
			}
		});
	    
	    //Add Views to adLayout
	    mAdLayout.addView(mAdMobView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    mAdLayout.addView(mWSAdBanner, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    
	    //Firstly, we set Admob to GONE
	    mAdMobView.setVisibility(View.GONE);
        
      //dock buttons
  	  View mDock = findViewById(R.id.searchable_dockbuttons);
  	  Button mHomepageButton = (Button) mDock.findViewById(R.id.homepage_button);
	  Button mFavButton = (Button) mDock.findViewById(R.id.fave_button);
	  Button mPreferenceButton = (Button) mDock.findViewById(R.id.preference_button);
	  Button mAboutButton = (Button) mDock.findViewById(R.id.about_button);
	  
	  //Register button click listener
	  DockButtonsUtils.registerButtonOnClickListener(this, mHomepageButton);
	  DockButtonsUtils.registerButtonOnClickListener(this, mFavButton);
	  DockButtonsUtils.registerButtonOnClickListener(this, mPreferenceButton);
	  DockButtonsUtils.registerButtonOnClickListener(this, mAboutButton);
		
		//Initialize Google Analytics
	  	mAnalyticsUtils = new AnalyticsUtils(this);
			
		handleIntent(getIntent());
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    if (mAdMobView != null) {
	    	// Forwards the lifecycle so the AdMob view resumes its activity.
	    	mAdMobView.resume();
	    }
	  }

	  @Override
	  public void onPause() {
	    super.onPause();
	    if (mAdMobView != null) {
	    	// Pauses AdMob activity while this screen is not in the foreground.
	    	mAdMobView.pause();
	    }
	  }
	
	  @Override
	  public void onStop(){
		  super.onStop();
		  
		  //Get SharedPreference Editor
	      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	      final SharedPreferences.Editor editor = prefs.edit();
	      
	      //Store the epochs time in Java
	      Date lastDate = new Date();
	      // Milliseconds since the epoch, read back in onRestart.
	      editor.putLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, lastDate.getTime());
	      
	      editor.apply();
	  }
	  
	  @Override
	  public void onRestart(){
		  super.onRestart();
		  
		  //Check Time Interval between Current Time and Last Active Time
		  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		  // Defaulting to the current time makes a missing value give an interval near 0, so GCM
		  // is not re-registered.
		  long lastTime = prefs.getLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, new Date().getTime());
		  Date todaysDate = new Date();
		  long interval = todaysDate.getTime() - lastTime;
		  
		  //If interval greater than 1 hour, re-register GCM
		  if(interval > 3600000){
			  // 3600000 ms is 1 hour, so re-registration happens only after more than an hour in
			  // the background.
			  GCM.registerGCM(this);
		  }
	  }
		  
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		//Destroy mWSAdBanner if needed
		if (mWSAdBanner != null) {
			mWSAdBanner.destroy();
		}

		//Destroy adview
		if (mAdMobView != null) {
	    	mAdMobView.destroy();
	    }
		
		//Destroy tracker
		EasyTracker mTracker = mAnalyticsUtils.getTracker();
		if(mTracker != null) {
			mTracker.activityStop(this);
			Log.d(AnalyticsUtils.class.getSimpleName(), "Destroy Google Analytics");
		}
	}
	
	@Override
	protected void onNewIntent(final Intent intent) {
		// Replacing the intent makes later getIntent() calls return the newest one rather than the
		// launching one.
		setIntent(intent);
		handleIntent(intent);
	}
	
	private void handleIntent(final Intent intent) {
		if(Intent.ACTION_VIEW.equals(intent.getAction())) {
			Intent targetIntent = new Intent(this, FaveBargainActivity.class);
			
			String data = intent.getDataString();
			// The data string must hold at least one "/". The first segment is the bid and the
			// second is the title, and anything after a second "/" is dropped from the title.
			String mBid = data.split("/")[0];
			String mTitle = data.split("/", 2)[1];
			
			//Declare arraylists
			ArrayList<String> mBidList = new ArrayList<String>();
			ArrayList<String> mTitleList = new ArrayList<String>();
			
			//Add data
			mBidList.add(mBid);
			mTitleList.add(mTitle);
			
			//Insert query
			insertQuery(mTitle);
			
			Bundle params = new Bundle();
			params.putInt("position", 0);	//Position is semantically 0 because there is only one item in data set
			params.putStringArrayList("bidList", mBidList);
			params.putStringArrayList("titleList", mTitleList);
			
			targetIntent.putExtras(params);
			
			startActivity(targetIntent);
			// Finishing keeps this activity off the back stack, so Back skips it.
			finish();
		}
		else if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// If fewer than 2 characters remain after stripping ignored characters, nothing
			// happens and this activity stays open.
			String query = intent.getStringExtra(SearchManager.QUERY);
			
			//Strip ignored characters before checking the length
			String ignoredQuery = ParserUtils.ignoreCharactersForSearchQuery(query);
			
			//If at least 2 characters, start the search
			if(ignoredQuery.length() >= 2) {
				//Create intent and pass the search parameters to it
				Intent targetIntent = new Intent(this, GlobalSearchResultsActivity.class);
				
				Bundle params = new Bundle();
				params.putInt("currentActivity", currentActivity);
				params.putInt("currentSearchable", 0);
				// The unstripped query is both passed on and saved to history, and the stripped
				// form is used only for the length check.
				params.putString("SearchQuery", query);
				targetIntent.putExtras(params);
				
				//Insert query
				insertQuery(query);
				
				startActivity(targetIntent);
				finish();	
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.searchable_actionbar, menu);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        SearchManager searchManager =
	               (SearchManager) getSystemService(SEARCH_SERVICE);
	        SearchView searchView =
	                (SearchView) menu.findItem(R.id.action_search).getActionView();
	        searchView.setSearchableInfo(
	                searchManager.getSearchableInfo(getComponentName()));
	        
	        //Collapse the search view when it loses focus
	    	final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
			// Opens the search field as soon as the menu is built.
			searchMenuItem.expandActionView();
	    	searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
	    		@Override
	    		public void onFocusChange(View view, boolean queryTextFocused) {
	    			if(!queryTextFocused) {
	    				// Collapsing on focus loss closes the expanded field when the user taps
	    				// elsewhere.
	    				searchMenuItem.collapseActionView();
	    			}
	    		}
	    	});  
	    }
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_search:
			//If Honeycomb version or above, Actionbar search UI works
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				onSearchRequested();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		//Track if user clicked search on actionbar
		mAnalyticsUtils.trackEvent(LOG_TAG, "Click", "搜尋", 0L);
		
		return super.onSearchRequested();
	}
	
	/**
	 * Action bar tab listener
	 */

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		//Set selected page
		mViewPager.setCurrentItem(tab.getPosition());
		
		//Force hide keyboard
		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Hides any keyboard left open from the search field when the user switches tabs.
		mgr.hideSoftInputFromWindow(mViewPager.getWindowToken(), 0);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}
 
	/*
	*  Store the query in the search history
	*/

	private void insertQuery(final String query) {
		ContentResolver resolver = this.getContentResolver();
		ContentValues cv = new ContentValues();
		cv.put("searchText", query);
		// Each call adds a row, so the same query searched twice is stored twice.
		resolver.insert(HistorySearchProvider.TEXT_URI, cv);
		}
	
	/**
	* A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment
	* corresponding to one of the sections/tabs/pages.
	*/
	private class SearchPagerAdapter extends FragmentPagerAdapter {
		
		/**
		 * Order must match SEARCHABLE_FILTERBAR_TEXT and the cases in getItem.
		 */
		private int[] ACTIONBART_TAB_TITLE = {
			R.string.history_search,
			R.string.popular_search
		};
		
		//To hold reference for fragment, so action mode can be finished when the page changes
		SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
	  
	    public SearchPagerAdapter(FragmentManager fm) {
	        super(fm);
	    }
		
	    /**
	     * getItem is called to instantiate the fragment for the given page.
	     */
	    @Override
	    public Fragment getItem(int position) {
	    	//Bundle to carry current Activity and Searchable
	    	Bundle params = new Bundle();
	    	params.putInt("currentActivity", currentActivity);
	    	// Both pages get the same arguments as the SEARCH forward, with currentSearchable
	    	// fixed at 0.
	    	params.putInt("currentSearchable", 0);
	    	
	        Fragment fragment;
	    	
	        switch(position) {

	        //If swiped to 0, it is the history search fragment
	        case 0:
	        	fragment = new HistorySearchFragment();
	        	fragment.setArguments(params);
	            break;
	            
	        //If swiped to 1, it is the popular search fragment
	        case 1:
	        	fragment = new PopularSearchFragment();
	        	fragment.setArguments(params);
	            break;
	            
	        //If anything else, fall back to the history search fragment
	        default:
	        	fragment = new HistorySearchFragment();
	        	fragment.setArguments(params);
	        	break;
	        }
	        
	        return fragment;
	    }

	    @Override
	    public int getCount() {
	        // Must not exceed the length of ACTIONBART_TAB_TITLE, because getPageTitle indexes it
	        // directly.
	        return 2;
	    }

	    @Override
	    public CharSequence getPageTitle(int position) {	        
	        return getResources().getString(ACTIONBART_TAB_TITLE[position]);
	    }
	    
	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	        Fragment fragment = (Fragment) super.instantiateItem(container, position);
	        // This runs for fragments that FragmentPagerAdapter reuses as well as new ones, while
	        // getItem runs only for new ones. Recording the fragment here keeps the map correct
	        // after a restore.
	        registeredFragments.put(position, fragment);
	        return fragment;
	    }

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        // Removing the entry makes getRegisteredFragment return null for a torn-down page
	        // instead of a stale fragment.
	        registeredFragments.remove(position);
	        super.destroyItem(container, position, object);
	    }

	    public Fragment getRegisteredFragment(int position) {
	        return registeredFragments.get(position);
	    }
	}
}
