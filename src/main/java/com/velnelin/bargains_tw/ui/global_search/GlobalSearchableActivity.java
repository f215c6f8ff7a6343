/*
 * Lets the user start a search from either a history tab or a popular-searches tab, and sends the
 * result on to the screen that handles it. Extras from the launching intent are kept in two fields
 * and passed to both tab fragments and to the results screen. An action bar tab and a ViewPager
 * page are kept in step with each other through listeners. An intent carrying a picked suggestion
 * opens the matching detail activity. An intent carrying typed text opens
 * GlobalSearchResultsActivity. In both cases the text is saved to search history and this activity
 * closes.
 */
package com.velnelin.bargains_tw.ui.global_search;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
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
import com.velnelin.bargains_tw.io.HistorySearchProvider;
import com.velnelin.bargains_tw.ui.bargains.BargainActivity;
import com.velnelin.bargains_tw.ui.eshoppings.EShoppingActivity;
import com.velnelin.bargains_tw.ui.search.HistorySearchFragment;
import com.velnelin.bargains_tw.ui.search.PopularSearchFragment;
import com.velnelin.bargains_tw.util.AnalyticsUtils;
import com.velnelin.bargains_tw.util.DockButtonsUtils;
import com.velnelin.bargains_tw.util.ParserUtils;
import com.waystorm.ads.WSAdBanner;
import com.waystorm.ads.WSAdListener;

import java.util.ArrayList;

/**
 * Acts as its own tab listener, so every tab added in onCreate reports selection back to
 * onTabSelected.
 */
public class GlobalSearchableActivity extends FragmentActivity implements ActionBar.TabListener{

	private static final String LOG_TAG = GlobalSearchableActivity.class.getSimpleName();

	// Tab Related
	private static final int ACTIONBAR_TITLE = R.string.search_actionbar_title;
	private ViewPager mViewPager;
	private TextView mSearchableFilterbar;
	private static final int[] SEARCHABLE_FILTERBAR_TEXT = {
		R.string.recently_searched,
		R.string.popular_searched
	};
    
    // Ad Objects
	private AdView mAdMobView;
    
    // Google Analytics
	private AnalyticsUtils mAnalyticsUtils;
	private WSAdBanner mWSAdBanner;

	// Data from intent
	private int currentActivity;
	private int currentSearchable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchable_activity);
		
		// With no extras, the fields keep Java's default int value of zero.
		Bundle params = getIntent().getExtras();
    	if (params != null) {
    		currentActivity = params.getInt("currentActivity");
    		currentSearchable = params.getInt("currentSearchable");
    	} else {
    		currentActivity = 0;
    		currentActivity = 0;
    	}
    	
		// Tabs navigation mode is set before any tab is added, and the ViewPager below is assigned
		// before the tabs exist, because onTabSelected reads mViewPager.
		final ActionBar actionBar = getActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);	    
	    actionBar.setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_TABS);
	    actionBar.setTitle(getResources().getString(ACTIONBAR_TITLE));

	    // Create the adapter that will return a fragment for each of the two tabs
		final SearchPagerAdapter mSearchPagerAdapter = new SearchPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setAdapter(mSearchPagerAdapter);
		mSearchableFilterbar = (TextView) findViewById(R.id.searchable_filterbar);
	    // Swiping a page selects the matching tab and swaps the filter bar text, so the page index
	    // must stay a valid index into SEARCHABLE_FILTERBAR_TEXT (0 or 1).
	    mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
	        @Override
	        public void onPageSelected(int position) {
	            actionBar.setSelectedNavigationItem(position);
	            mSearchableFilterbar.setText(SEARCHABLE_FILTERBAR_TEXT[position]);
	            
	    		// On any page change, ends an action mode still open in the history fragment at
	    		// position 0, found through the adapter's registry of live fragments.
	    		HistorySearchFragment hsf = (HistorySearchFragment) mSearchPagerAdapter.getRegisteredFragment(0);
	    		hsf.finishActionMode();
	        }
	    });
	    
		// Adds one tab per adapter page, two here, titled from getPageTitle, so tab positions line
		// up with page positions.
		for (int i = 0; i < mSearchPagerAdapter.getCount(); i++) {
	        actionBar.addTab(actionBar.newTab().setText(mSearchPagerAdapter.getPageTitle(i))
	                .setTabListener(this));
	    }
		
        // Create the AdMob view and load a request.
        mAdMobView = new AdView(this);
        // A standard banner is requested up front but stays hidden (see the GONE below) until the
        // WSAdBanner reports a failure.
        mAdMobView.setAdSize(AdSize.BANNER);
        mAdMobView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdMobView.loadAd(adRequest);
        
        // Add WSAd banner view; AdMob is shown only when it fails to receive an ad
        final LinearLayout mAdLayout = (LinearLayout) findViewById(R.id.searchable_ad);

        mWSAdBanner = new WSAdBanner(this);
        mWSAdBanner.setApplicationId("0000000TW");
        mWSAdBanner.limitSizeInLandscapeOrientation(true);
        // The two listener callbacks swap which banner is visible, so at most one of them shows at
        // a time.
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
        // Both banners share the ad layout, with AdMob first.
        mAdLayout.addView(mAdMobView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mAdLayout.addView(mWSAdBanner, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Starts hidden, so before either callback fires only the WSAdBanner slot can show.
        mAdMobView.setVisibility(View.GONE);

        View mDock = findViewById(R.id.searchable_dockbuttons);
		Button mHomepageButton = (Button) mDock.findViewById(R.id.homepage_button);
		Button mFavButton = (Button) mDock.findViewById(R.id.fave_button);
		Button mPreferenceButton = (Button) mDock.findViewById(R.id.preference_button);
		Button mAboutButton = (Button) mDock.findViewById(R.id.about_button);		
		DockButtonsUtils.registerButtonOnClickListener(this, mHomepageButton);
		DockButtonsUtils.registerButtonOnClickListener(this, mFavButton);
		DockButtonsUtils.registerButtonOnClickListener(this, mPreferenceButton);
		DockButtonsUtils.registerButtonOnClickListener(this, mAboutButton);
		
        // Obtain the Google Analytics tracker
        mAnalyticsUtils = new AnalyticsUtils(this);
        
        // Handles the launching intent the same way onNewIntent handles later ones, so a search or
        // suggestion intent can route away as soon as the activity is created.
        handleIntent(getIntent());
	}
    
    @Override
    public void onResume() {
      super.onResume();
      // Null checks guard the ad view in lifecycle callbacks.
      if(mAdMobView != null) {
    	  mAdMobView.resume();
      }
    }
    
    @Override
    public void onPause() {
      super.onPause();
      if(mAdMobView != null){
    	  mAdMobView.pause();
      }
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if(mWSAdBanner != null) {
    		mWSAdBanner.destroy();
    	}    	
    	if(mAdMobView != null) {
     	  mAdMobView.destroy();
       }
    	// Stops the analytics tracker that AnalyticsUtils set up for this activity, logging only
    	// when a tracker exists.
    	EasyTracker mTracker = mAnalyticsUtils.getTracker();
    	if(mTracker != null){
    		mTracker.activityStop(this);
  		  	Log.d(AnalyticsUtils.class.getSimpleName(), "Destroy Google Analytics");
    	}
    	
	}

    @Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent so later getIntent calls see the new one, then routes it.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		
		// A view action carries a picked suggestion as data shaped id/type/title.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			try {
				String data = intent.getDataString();
				
				// Data format: id/type/title
				String mBid = data.split("/")[0];
				String type = data.split("/")[1];
				// The title is everything after the second slash, so titles that contain slashes
				// stay whole. For example, "12/bargain/Big/Sale" gives id "12", type "bargain",
				// and substring from 2+7+2=11, which is "Big/Sale".
				String mTitle = data.substring(mBid.length() + type.length() + 2);
				Intent targetIntent = null;

				if(type.equals("bargain")) {
					targetIntent = new Intent(this, BargainActivity.class);
				} else if(type.equals("eshopping")) {
					targetIntent = new Intent(this, EShoppingActivity.class);
				}
				
				// The title is saved to history before the type is checked, so it is stored even
				// when the type matches neither case below.
				insertQuery(mTitle);
				
				Bundle params = new Bundle();
		    	// Both targets receive single-element lists plus position 0. The list key is
		    	// bidList for bargains and eidList for e-shopping items.
		    	if(type.equals("bargain")) {
		    		ArrayList<String> mBidList = new ArrayList<String>();
		    		ArrayList<String> mTitleList = new ArrayList<String>();
		    		mBidList.add(mBid);
		    		mTitleList.add(mTitle);
			    	params.putInt("position", 0); // Only support 1 searchable item, so 0 is OK
			    	params.putStringArrayList("bidList", mBidList);
			    	params.putStringArrayList("titleList", mTitleList);
		    	} else if(type.equals("eshopping")){
		    		ArrayList<String> mEidList = new ArrayList<String>();
		    		ArrayList<String> mTitleList = new ArrayList<String>();
		    		mEidList.add(mBid);
		    		mTitleList.add(mTitle);
		    		params.putInt("position", 0); // Only support 1 searchable item, so 0 is OK
		    		params.putStringArrayList("eidList", mEidList);
			    	params.putStringArrayList("titleList", mTitleList);
		    	}
		    	
		    	// An unknown type leaves targetIntent null, so this line throws. The catch below
		    	// logs it and closes the activity. A null data string fails the same way at the
		    	// split.
		    	targetIntent.putExtras(params);
		    	startActivity(targetIntent);		        	
		    	finish();
			} catch (NullPointerException e) {
				Log.e(LOG_TAG, "Wrong type: " + e.toString());
				finish();
			}
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			
			// Only search when at least two characters remain after ignoring special characters
			String query = intent.getStringExtra(SearchManager.QUERY);

			// Shorter queries do nothing, and the activity stays open on the tabs.
			if( ParserUtils.ignoreCharactersForSearchQuery(query).length() >= 2) {
				
            	Intent targetIntent = new Intent(this, GlobalSearchResultsActivity.class);
            	Bundle params = new Bundle();
            	// Forwards the launch extras unchanged, together with the raw, uncleaned query
            	// under SearchQuery.
            	params.putInt("currentActivity", currentActivity);
            	params.putInt("currentSearchable", currentSearchable);
            	params.putString("SearchQuery", query);
            	targetIntent.putExtras(params);

            	insertQuery(query);
        		startActivity(targetIntent);
        		finish();
            } 
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.searchable_actionbar, menu);
	    
	    // SearchView as an action view exists only from Honeycomb on. Older devices use
	    // onSearchRequested from onOptionsItemSelected.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		    SearchManager searchManager =
			           (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			    SearchView searchView =
			            (SearchView) menu.findItem(R.id.action_search).getActionView();
			    // Binds the view to this activity's searchable configuration, so submitted text
			    // arrives as an ACTION_SEARCH intent.
			    searchView.setSearchableInfo(
			            searchManager.getSearchableInfo(getComponentName()));
			    
			    // Expand the search view
			    final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
			    // Opens already expanded so the user can type at once.
			    searchMenuItem.expandActionView();
			    
			 // Dismiss the search box when it is un-focused.
			    searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			    	@Override
			        public void onFocusChange(View view, boolean queryTextFocused) {
			            // Losing focus collapses the box, for example when a tab is tapped.
			            if(!queryTextFocused) {
			                searchMenuItem.collapseActionView();
			            }
			        }
			    });
	    }

	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	// Up just closes this screen and returns to whatever launched it.
	        	finish();
	            return true;

	   		case R.id.action_search:
	       		// Below-than-3.0 search method
	   			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	   				onSearchRequested();
	    		}
	       		return true;

	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
    @Override
    public boolean onSearchRequested() {
  	  // This call is made when the user clicks on the Search icon
	  mAnalyticsUtils.trackEvent(LOG_TAG, "Click", "搜尋", 0L);
        
      // Now call the super implementation
      return super.onSearchRequested();	
  	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) { 
		// When the tab is selected, switch to the corresponding page in the ViewPager.
		mViewPager.setCurrentItem(tab.getPosition());
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Hides the keyboard that the expanded search box may have left open.
	    mgr.hideSoftInputFromWindow(mViewPager.getWindowToken(), 0);

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}
	
	/**
	 * Builds the two tab fragments. It also keeps a position-to-fragment map of the ones that are
	 * currently live, so the activity can reach them.
	 */
	private class SearchPagerAdapter extends FragmentPagerAdapter {

		private int[] ACTIONBART_TAB_TITLE = {R.string.history_search,
								   			  R.string.popular_search};
        /**
         * Filled in instantiateItem and cleared in destroyItem. A lookup for a page not currently
         * instantiated returns null.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

		public SearchPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			// Each fragment gets the same launch extras, so it can carry them into the searches it
			// starts.
			Bundle params = new Bundle();
	    	params.putInt("currentActivity", currentActivity);
	    	params.putInt("currentSearchable", currentSearchable);
	    			
			switch (position) {
			case 0:
				fragment = new HistorySearchFragment();
				fragment.setArguments(params);
				break;
			case 1:
				fragment = new PopularSearchFragment();
				fragment.setArguments(params);
				break;
			// Any position other than 0 or 1 falls back to a history fragment, though getCount
			// limits positions to 0 and 1.
			default:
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
			// Indexes the title array directly, so the position must be 0 or 1.
			return getResources().getString(ACTIONBART_TAB_TITLE[position]);
		}
		
		// Allows us to reference a fragment later on
		@Override
	    public Object instantiateItem(ViewGroup container, int position) {
	       // The superclass may return an existing fragment rather than a new one from getItem.
	       // Recording its result keeps the map correct in either case.
	       Fragment fragment = (Fragment) super.instantiateItem(container, position);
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
	 * Adds one row to the history content provider, with the text under the searchText column. It
	 * is used for both typed queries and picked suggestion titles.
	 */
	private void insertQuery(String query) {
  		ContentResolver resolver = getContentResolver();
		ContentValues cv = new ContentValues();

		cv.put("searchText", query);
		resolver.insert(HistorySearchProvider.TEXT_URI, cv);
  	}
	
}
