/*
 * Hosts the favourites screen: a two-page ViewPager of saved bargain and e-shopping lists, kept in
 * step with action-bar tabs, above a filter bar, an ad slot and a dock of navigation buttons.
 * Swiping or tapping a tab updates currentFragment, which decides which half of the filter bar is
 * visible, which filter dialog the filter action opens and which page the search action targets.
 * Filter dialogs call back through refreshBargainsListFragment or refreshEShoppingsListFragment,
 * which redraw the filter bar from shared preferences before reloading the visible list. onStop
 * and onRestart share a timestamp in preferences to decide whether GCM registration runs again.
 */
package com.velnelin.bargains_tw.ui;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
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
import com.velnelin.bargains_tw.ui.fave_bargains.FaveBargainsListFragment;
import com.velnelin.bargains_tw.ui.fave_eshoppings.FaveEShoppingsListFragment;
import com.velnelin.bargains_tw.ui.filter.BargainsFilterTemplateFragment;
import com.velnelin.bargains_tw.ui.filter.EShoppingsFilterTemplateFragment;
import com.velnelin.bargains_tw.ui.filter.FaveBargainsFilterFragment;
import com.velnelin.bargains_tw.ui.filter.FaveEShoppingsFilterFragment;
import com.velnelin.bargains_tw.ui.global_search.FaveGlobalSearchableActivity;
import com.velnelin.bargains_tw.util.AnalyticsUtils;
import com.velnelin.bargains_tw.util.Configs;
import com.velnelin.bargains_tw.util.DockButtonsUtils;
import com.velnelin.bargains_tw.util.ParserUtils;
import com.waystorm.ads.WSAdBanner;
import com.waystorm.ads.WSAdListener;

import java.util.Date;

/**
 * Acts as the tab listener for the action bar and as the refresh listener for both kinds of filter
 * dialog, so those dialogs can call back into this activity.
 */
public class FaveActivity extends FragmentActivity implements
		ActionBar.TabListener,
		BargainsFilterTemplateFragment.RefreshFragmentListener,
        EShoppingsFilterTemplateFragment.RefreshFragmentListener {
	
	private final static String LOG_TAG = FaveActivity.class.getSimpleName();
		
	private FavePagerAdapter mFavePagerAdapter;
	private ViewPager mViewPager;
	/**
	 * Filter-bar labels for the bargains page; they are visible only while page 0 is selected.
	 */
	private TextView mBargainsFilterbarPlace;
	private TextView mBargainsFilterbarSeparator1;
	private TextView mBargainsFilterbarCategory;
	private TextView mBargainsFilterbarSeparator2;
	private TextView mBargainsFilterbarOrder;
	/**
	 * Filter-bar labels for the e-shopping page; they are visible only while page 1 is selected.
	 */
	private TextView mEShoppingsFilterbarSource;
    private TextView mEShoppingsFilterbarCategory;
    private TextView mEShoppingsFilterbarSeparator1;
    private TextView mEShoppingsFilterbarOrder;
	/**
	 * Default shared preferences, assigned in onCreate before the first filter-bar refresh; both
	 * refresh methods read their filter and order values from it.
	 */
	private SharedPreferences prefs;
	
	/**
	 * Both banners sit in the same fave_ad layout, and the WSAdBanner listener swaps which one is
	 * visible.
	 */
	private WSAdBanner mWSAdBanner;
	private AdView mAdMobView;
    private AnalyticsUtils mAnalyticsUtils;
    
    static final int ACTIONBAR_TITLE = R.string.fave_actionbar_title;
    
    /**
     * Index of the selected pager page, 0 for bargains and 1 for e-shoppings; set to 0 in
     * onCreate, then updated by onPageSelected and read by the menu actions and refresh callbacks.
     */
    private int currentFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//set activity layout
		setContentView(R.layout.fave_activity);
		
		//
		//ACTIONBAR
		//
		final ActionBar actionBar = getActionBar();
	    actionBar.setHomeButtonEnabled(false);
	    actionBar.setTitle(getResources().getString(ACTIONBAR_TITLE));
			
		//set up pager adapter		
		mFavePagerAdapter = new FavePagerAdapter( getSupportFragmentManager() );
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		// The adapter works with the support FragmentManager, which is also where
		// getFragmentByPosition looks pages up later.
		mViewPager.setAdapter( mFavePagerAdapter );
		
		//enable tab navigation
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Starts at 0 to match the pager's first page and the filter-bar visibility set further
		// down.
		currentFragment = 0;
			
		//add page change listener for filter bar
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Keeps the action-bar tab in step with swipes; onTabSelected moves the pager the
				// other way, so tabs and pages stay matched.
				actionBar.setSelectedNavigationItem(position);
				currentFragment = position;
				
				// Only the selected page's half of the filter bar stays visible; a position other
				// than 0 or 1 changes nothing. The labels' text is not refreshed here, only their
				// visibility.
				if( currentFragment == 0 ){
					mBargainsFilterbarPlace.setVisibility(View.VISIBLE);
					mBargainsFilterbarSeparator1.setVisibility(View.VISIBLE);
					mBargainsFilterbarCategory.setVisibility(View.VISIBLE);
					mBargainsFilterbarSeparator2.setVisibility(View.VISIBLE);
					mBargainsFilterbarOrder.setVisibility(View.VISIBLE);
					
					mEShoppingsFilterbarSource.setVisibility(View.GONE);
					mEShoppingsFilterbarCategory.setVisibility(View.GONE);
		            mEShoppingsFilterbarSeparator1.setVisibility(View.GONE);
		            mEShoppingsFilterbarOrder.setVisibility(View.GONE);
				}
				else if (currentFragment == 1){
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

        //add tabs
        for (int i = 0; i < mFavePagerAdapter.getCount(); i++) {
	        // One tab per adapter page, titled by getPageTitle; this activity is each tab's
	        // listener, so a tab tap moves the pager.
	        actionBar.addTab(actionBar.newTab().setText(mFavePagerAdapter.getPageTitle(i)).setTabListener(this));
        }
            
        //
        //ADS
        //
        
        // Create an ad.
        mAdMobView = new AdView(this);
        mAdMobView.setAdSize(AdSize.BANNER);
        mAdMobView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        
        // Initiate a generic request to load it with an ad.
        AdRequest adRequest = new AdRequest.Builder().build();
        // The AdMob banner is asked to load here although it is hidden further down; it becomes
        // visible only when the WSAdBanner reports a failure.
        mAdMobView.loadAd(adRequest);

        // Register AdView with a layout.
        final LinearLayout mAdLayout = (LinearLayout) findViewById(R.id.fave_ad);
        
        //Initial AdView with Waystorm
        mWSAdBanner = new WSAdBanner(this);
        mWSAdBanner.setApplicationId("YOUR_WS_APPLICATION_ID");
        mWSAdBanner.limitSizeInLandscapeOrientation(true);
        mWSAdBanner.setWSAdListener(new WSAdListener(){
        	@Override public void onReceived(){
        		// A received WSAdBanner ad hides the AdMob banner; invalidate asks the layout to
        		// redraw with the swapped visibility.
        		mWSAdBanner.setVisibility(View.VISIBLE);
        		mAdMobView.setVisibility(View.GONE);
        		mAdLayout.invalidate();
        	}
        	
        	@Override public void onFailedToReceive(){
        		// On failure the AdMob banner, whose load was requested above, takes the slot
        		// instead.
        		mWSAdBanner.setVisibility(View.GONE);
                mAdMobView.setVisibility(View.VISIBLE);
                mAdLayout.invalidate();
        	}
        });
        
        //add ad layout in to linear layout
        mAdLayout.addView(mAdMobView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Both banners are added to the same layout at full width, AdMob first; only their
        // visibility decides which one shows.
        mAdLayout.addView(mWSAdBanner, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        //set default visibility
        mAdMobView.setVisibility(View.GONE);
		
		//
		//FILTERBAR
		//
		View mFilterBar = findViewById(R.id.filterbar);
		
		// The page listener registered above and the refresh calls below both dereference these
		// fields, so they must be assigned before either runs.
		mBargainsFilterbarPlace = (TextView) mFilterBar.findViewById(R.id.bargains_filterbar_place);
		mBargainsFilterbarSeparator1 = (TextView) mFilterBar.findViewById(R.id.bargains_filterbar_separator1);
		mBargainsFilterbarCategory = (TextView) mFilterBar.findViewById(R.id.bargains_filterbar_category);
		mBargainsFilterbarSeparator2 = (TextView) mFilterBar.findViewById(R.id.bargains_filterbar_separator2);
		mBargainsFilterbarOrder = (TextView) mFilterBar.findViewById(R.id.bargains_filterbar_order);
		mEShoppingsFilterbarSource = (TextView) mFilterBar.findViewById(R.id.eshoppings_filterbar_source);
	        mEShoppingsFilterbarCategory = (TextView) mFilterBar.findViewById(R.id.eshoppings_filterbar_category);
	        mEShoppingsFilterbarSeparator1 = (TextView) mFilterBar.findViewById(R.id.eshoppings_filterbar_separator1);
	        mEShoppingsFilterbarOrder = (TextView) mFilterBar.findViewById(R.id.eshoppings_filterbar_order);
		
		//set default visibility
		mBargainsFilterbarPlace.setVisibility(View.VISIBLE);
		mBargainsFilterbarSeparator1.setVisibility(View.VISIBLE);
		mBargainsFilterbarCategory.setVisibility(View.VISIBLE);
		mBargainsFilterbarSeparator2.setVisibility(View.VISIBLE);
		mBargainsFilterbarOrder.setVisibility(View.VISIBLE);
		
		mEShoppingsFilterbarSource.setVisibility(View.GONE);
		mEShoppingsFilterbarCategory.setVisibility(View.GONE);
		mEShoppingsFilterbarSeparator1.setVisibility(View.GONE);
		mEShoppingsFilterbarOrder.setVisibility(View.GONE);

		//get saved preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
			
		//refresh filterbar from shared preference
		refreshFaveBargainsFilterBar();
		// Both halves get their text now, even the hidden one, because switching pages only
		// toggles visibility and does not refresh the labels.
		refreshFaveEShoppingsFilterBar();
		
		//
		//INITIALIZE DOCK BUTTONS
		//
		View mDock = findViewById(R.id.fave_dockbuttons);
		
		Button mHomepageButton = (Button) mDock.findViewById(R.id.homepage_button);
		Button mFavButton = (Button) mDock.findViewById(R.id.fave_button);
		Button mPreferenceButton = (Button) mDock.findViewById(R.id.preference_button);
		Button mAboutButton = (Button) mDock.findViewById(R.id.about_button);
		
		//change dock button (current page) appearance
		Drawable drawableTop = getResources().getDrawable(R.drawable.file_b82904);
		// Marks the favourites button as the current page; unlike the other three dock buttons it
		// gets no click listener.
		mFavButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);
		mFavButton.setTextColor(getResources().getColor(R.color.FerrariRed));	
		
		//register onclick listeners
		DockButtonsUtils.registerButtonOnClickListener(this, mHomepageButton);
		DockButtonsUtils.registerButtonOnClickListener(this, mPreferenceButton);
		DockButtonsUtils.registerButtonOnClickListener(this, mAboutButton);
		
		//
		//GOOGLE ANALYTICS
		//
		mAnalyticsUtils = new AnalyticsUtils(this);
		
	}
        
	/** Called when the Activity becomes visible. */
    @Override
    public void onResume() {
        super.onResume();
        // The null check covers the AdMob view not having been created.
        if( mAdMobView != null ) mAdMobView.resume();
    }

    /** Called when another Activity is taking focus. */
    @Override
    public void onPause() {
        super.onPause();
        if( mAdMobView != null ) mAdMobView.pause();
    }
    
    @Override
    public void onStop() {
        super.onStop();
		// Records when the activity left the foreground, in epoch milliseconds; apply writes
		// asynchronously, and onRestart reads the value back.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
	    Date date = new Date();
		editor.putLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, date.getTime());
		editor.apply();
    }
    
    @Override
    public void onRestart() {
        super.onRestart();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// If no time was saved, the default is the current time, so the elapsed time is about zero
		// and GCM is not registered again.
		long leftAt = prefs.getLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, new Date().getTime());
		Date date = new Date();
		// re-register GCM after more than an hour in the background
		if( (date.getTime() - leftAt) > 3600000L ){
			// Example: left 2 hours ago gives 7200000 ms, which is over 3600000, so registration
			// runs; 30 minutes gives 1800000, so it is skipped.
			GCM.registerGCM(this);
		}
    }

    /** Called before the Activity is destroyed. */
    @Override
    public void onDestroy() {
    	super.onDestroy();
        // Both ad views are released here; the null checks cover views that were never created.
        if( mWSAdBanner != null ) mWSAdBanner.destroy();
        if( mAdMobView != null ) mAdMobView.destroy();
		
        //track destroy
	EasyTracker mTracker = mAnalyticsUtils.getTracker();
	// Stops EasyTracker activity tracking for this activity; skipped when AnalyticsUtils returns
	// no tracker.
	if( mTracker != null ){
		mTracker.activityStop(this);
		Log.d( AnalyticsUtils.class.getSimpleName(), "Destroy Google Analytics" );
	}
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.fave_actionbar, menu);
        
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_search:
        		// Search opens with the key currentActivity fixed at 1 and the visible page index
        		// passed as currentSearchable.
        		Intent intent = new Intent(this, FaveGlobalSearchableActivity.class);
        	    Bundle params = new Bundle();
        	    params.putInt("currentActivity", 1);
        	    params.putInt("currentSearchable", currentFragment);
        	    intent.putExtras(params);
        	    startActivity(intent);
                return true;
        case R.id.action_filter:
        		// The dialog follows the visible page; any page other than 0 gets the e-shopping
        		// dialog. The dialogs use the framework FragmentManager, not the support one that
        		// holds the pages.
        		if( currentFragment == 0 ){
	            	FaveBargainsFilterFragment mFaveBargainsFilterFragment = new FaveBargainsFilterFragment();
	            	mFaveBargainsFilterFragment.show(getFragmentManager(), "FaveBargainsFilterFragment");
        		}
        		else{
        		    FaveEShoppingsFilterFragment mFaveEShoppingsFilterFragment = new FaveEShoppingsFilterFragment();
        		    mFaveEShoppingsFilterFragment.show(getFragmentManager(), "FaveEShoppingsFilterFragment");
        		}
                return super.onOptionsItemSelected(item);
        default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
	public boolean onSearchRequested() {
    	    // Sends a click event under this class's name, with value 0, before the default search
    	    // handling runs.
    	    mAnalyticsUtils.trackEvent(LOG_TAG, "Click", "搜尋", 0L);
    	    return super.onSearchRequested();
	}
	
    // convenience method for fragment retrieval
    private Fragment getFragmentByPosition( int position ) {
    		// FragmentPagerAdapter tags each page fragment it adds with a name of this form, so
    		// rebuilding the tag finds the live fragment; the lookup returns null if that page has
    		// not been created.
    		String tag = mFavePagerAdapter.makeFragmentName( mViewPager.getId(), position );
	    return getSupportFragmentManager().findFragmentByTag(tag);
	}
	
	/**
	 * Supplies the two list pages; FragmentPagerAdapter keeps created pages in the
	 * FragmentManager, where makeFragmentName finds them again.
	 */
	public class FavePagerAdapter extends FragmentPagerAdapter {

        /**
         * Tab titles indexed by page position, so only positions 0 and 1 are valid.
         */
        private int[] ACTIONBART_TAB_TITLE = {R.string.bargains, R.string.eshoppings};
        
		public FavePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
            ListFragment fragment;
			// FragmentPagerAdapter calls this only when no fragment exists yet for the position;
			// any index other than 1 yields a bargains list.
			switch (i) {
			case 0: //handle 1st tab
				fragment = new FaveBargainsListFragment();
				break;
			case 1: //handle 2nd tab
				fragment = new FaveEShoppingsListFragment();
				break;
			default: //handle default tab
				fragment = new FaveBargainsListFragment();
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// A fixed count of 2, which also sets how many tabs onCreate adds.
			return 2;
		}
		
        public String makeFragmentName(int viewPagerId, int position) {
            // Example: a pager id of 42 and position 1 give "android:switcher:42:1".
            return "android:switcher:" + viewPagerId + ":" + position;
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
			// A position outside 0 and 1 throws ArrayIndexOutOfBoundsException.
			return FaveActivity.this.getResources().getString(ACTIONBART_TAB_TITLE[position]);
        }

    }

	/**
	 * Callback from the bargains filter dialog: it redraws the filter bar first, then reloads the
	 * list at currentFragment.
	 */
	@Override
	public void refreshBargainsListFragment() {
		//refresh filter bar first
		refreshFaveBargainsFilterBar();
		//then actually refresh fragment
		FaveBargainsListFragment fblf = (FaveBargainsListFragment) getFragmentByPosition(currentFragment);
		// The cast requires the current page to be a FaveBargainsListFragment that already exists;
		// a null lookup would fail here.
		fblf.refreshListFragment();
	}
	
	/**
	 * Rewrites the three bargains filter-bar labels from preferences; yellow marks a narrowed
	 * filter or a non-default order, white marks the unfiltered or newest state.
	 */
	private void refreshFaveBargainsFilterBar() {
	    
		//get values from PreferenceManager
    	    String bargainsOrderBy = prefs.getString("bargainsOrderBy", "newest");
    	    String bargainsPlaceFilter = prefs.getString("bargainsPlaceFilter", "");
    	    String bargainsCategoryFilter = prefs.getString("bargainsCategoryFilter", "");
    	    
    	    //place filter
    	    String[] filters = ParserUtils.splitComma(bargainsPlaceFilter);
    	    // A value with at most one comma-separated item is looked up by alias in
    	    // BargainPlaces.info. With more, for example "a,b", the label reads "multiple" in
    	    // yellow.
    	    if( filters.length <= 1 ){
    	        //find corresponding index
                int index = -1;
                for(int i=0; i<BargainPlaces.info.size(); i++){
                    // The whole stored string, not filters[0], is compared with each alias, and
                    // the first match wins. A match shows that entry's title in yellow; no match
                    // shows the "all" label in white.
                    if(BargainPlaces.info.get(i).get("alias").equals(bargainsPlaceFilter)) {
                        index = i;
                        break;
                    }
                }
                
                //show filter accordingly
                if( index != -1 ) {
                        mBargainsFilterbarPlace.setText(BargainPlaces.info.get(index).get("title"));
                        mBargainsFilterbarPlace.setTextColor(getResources().getColor(R.color.Yellow));
                }
    			else {
    			    	mBargainsFilterbarPlace.setText(getResources().getString(R.string.filterbar_place_all));
    			    	mBargainsFilterbarPlace.setTextColor(getResources().getColor(R.color.White));
    			}
    	    }
    	    else{
    	        	mBargainsFilterbarPlace.setText(getResources().getString(R.string.filterbar_place_multiple));
    	        	mBargainsFilterbarPlace.setTextColor(getResources().getColor(R.color.Yellow));
    	    }
    		
    	    //category filter
    	    filters = ParserUtils.splitComma(bargainsCategoryFilter);
    	    // Same rule as the place filter, looked up by alias in BargainCategories.info.
    	    if( filters.length <= 1 ){
    	        //find corresponding index
                int index = -1;
                for(int i=0; i<BargainCategories.info.size(); i++){
                    if(BargainCategories.info.get(i).get("alias").equals(bargainsCategoryFilter)) {
                        index = i;
                        break;
                    }
                }
                
                //show filter accordingly
                if( index != -1 ) {
                        mBargainsFilterbarCategory.setText(BargainCategories.info.get(index).get("title"));
                        mBargainsFilterbarCategory.setTextColor(getResources().getColor(R.color.Yellow));
                }
    			else {
    			    	mBargainsFilterbarCategory.setText(getResources().getString(R.string.filterbar_category_all));
    			    	mBargainsFilterbarCategory.setTextColor(getResources().getColor(R.color.White));
    			}
    	    }
    	    else{
    	        	mBargainsFilterbarCategory.setText(getResources().getString(R.string.filterbar_category_multiple));
    	        	mBargainsFilterbarCategory.setTextColor(getResources().getColor(R.color.Yellow));
    	    }
    		
    	    //order by
    		if( bargainsOrderBy.equals("newest") ){
    			mBargainsFilterbarOrder.setText(getResources().getString(R.string.filterbar_newest));
    			mBargainsFilterbarOrder.setTextColor(getResources().getColor(R.color.White));
    		}
    		else if( bargainsOrderBy.equals("starttime") ) {
    			mBargainsFilterbarOrder.setText(getResources().getString(R.string.filterbar_starttime));
    			mBargainsFilterbarOrder.setTextColor(getResources().getColor(R.color.Yellow));
    		}
    		else if( bargainsOrderBy.equals("endtime") ) {
    			mBargainsFilterbarOrder.setText(getResources().getString(R.string.filterbar_endtime));
    			mBargainsFilterbarOrder.setTextColor(getResources().getColor(R.color.Yellow));
    		}
	}
	
	/**
	 * Callback from the e-shopping filter dialog: it redraws the filter bar first, then reloads
	 * the list at currentFragment.
	 */
	@Override
	public void refreshEShoppingsListFragment() {
		//refresh filter bar first
		refreshFaveEShoppingsFilterBar();
		//then actually refresh fragment
		FaveEShoppingsListFragment felf = (FaveEShoppingsListFragment) getFragmentByPosition(currentFragment);
		// The cast requires the current page to be an existing FaveEShoppingsListFragment; a null
		// lookup would fail here.
		felf.refreshListFragment();
	}
	
	/**
	 * Mirrors refreshFaveBargainsFilterBar for the e-shopping labels, with sources from
	 * EShoppingSources.info and categories from EShoppingCategories.info.
	 */
	private void refreshFaveEShoppingsFilterBar() {
        //get values from PreferenceManager
        String eShoppingsOrderBy = prefs.getString("eShoppingsOrderBy", "newest");
        String eShoppingsSourceFilter = prefs.getString("eShoppingsSourceFilter", "");
        String eShoppingsCategoryFilter = prefs.getString("eShoppingsCategoryFilter", "");
        
        //source filter
        String[] filters = ParserUtils.splitComma(eShoppingsSourceFilter);
        // With at most one item, the whole stored string is matched against each source alias;
        // with several items the label reads "multiple" in yellow.
        if( filters.length <= 1 ){
            //find corresponding index
            int index = -1;
            for(int i=0; i<EShoppingSources.info.size(); i++){
                if(EShoppingSources.info.get(i).get("alias").equals(eShoppingsSourceFilter)) {
                    index = i;
                    break;
                }
            }
            
            //show filter accordingly
            if( index != -1 ) {
                mEShoppingsFilterbarSource.setText(EShoppingSources.info.get(index).get("title"));
                mEShoppingsFilterbarSource.setTextColor(getResources().getColor(R.color.Yellow));
            }
            else {
                mEShoppingsFilterbarSource.setText(getResources().getString(R.string.filterbar_source_all));
                mEShoppingsFilterbarSource.setTextColor(getResources().getColor(R.color.White));
            }
        }
        else{
            mEShoppingsFilterbarSource.setText(getResources().getString(R.string.filterbar_source_multiple));
            mEShoppingsFilterbarSource.setTextColor(getResources().getColor(R.color.Yellow));
        }
        
        //category filter
        filters = ParserUtils.splitComma(eShoppingsCategoryFilter);
        // Same rule as the source filter, matched against EShoppingCategories.info aliases.
        if( filters.length <= 1 ){
            //find corresponding index
            int index = -1;
            for(int i=0; i<EShoppingCategories.info.size(); i++){
                if(EShoppingCategories.info.get(i).get("alias").equals(eShoppingsCategoryFilter)) {
                    index = i;
                    break;
                }
            }
            
            //show filter accordingly
            if( index != -1 ) {
                mEShoppingsFilterbarCategory.setText(EShoppingCategories.info.get(index).get("title"));
                mEShoppingsFilterbarCategory.setTextColor(getResources().getColor(R.color.Yellow));
            }
            else {
                mEShoppingsFilterbarCategory.setText(getResources().getString(R.string.filterbar_category_all));
                mEShoppingsFilterbarCategory.setTextColor(getResources().getColor(R.color.White));
            }
        }
        else{
            mEShoppingsFilterbarCategory.setText(getResources().getString(R.string.filterbar_category_multiple));
            mEShoppingsFilterbarCategory.setTextColor(getResources().getColor(R.color.Yellow));
        }
        
        //order by
        if( eShoppingsOrderBy.equals("newest") ){
            mEShoppingsFilterbarOrder.setText(getResources().getString(R.string.filterbar_newest));
            mEShoppingsFilterbarOrder.setTextColor(getResources().getColor(R.color.White));
        }
        else if( eShoppingsOrderBy.equals("starttime") ) {
            mEShoppingsFilterbarOrder.setText(getResources().getString(R.string.filterbar_starttime));
            mEShoppingsFilterbarOrder.setTextColor(getResources().getColor(R.color.Yellow));
        }
        else if( eShoppingsOrderBy.equals("endtime") ) {
            mEShoppingsFilterbarOrder.setText(getResources().getString(R.string.filterbar_endtime));
            mEShoppingsFilterbarOrder.setTextColor(getResources().getColor(R.color.Yellow));
        }
	}

	/**
	 * No-op; nothing needs undoing when a tab loses selection.
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// A tab tap moves the pager; when the page changes, onPageSelected then updates
		// currentFragment and the filter bar.
		mViewPager.setCurrentItem(tab.getPosition());		
	}

	/**
	 * No-op, so the setSelectedNavigationItem call in onPageSelected does nothing further when the
	 * tab is already selected.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}	
	
}
