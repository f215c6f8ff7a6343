/*
 * Shows the results of a search within favourite e-shopping items in a one-page ViewPager, with a
 * filter bar summarising the saved filter preferences, two ad banners and a row of dock buttons.
 * The query comes from the launching intent's "SearchQuery" extra. It is appended to the action
 * bar title and passed as an argument to the list fragment that the pager adapter builds. When the
 * RefreshFragmentListener callback fires, the activity re-reads the shared preferences into the
 * filter bar and tells the list fragment at pager position 0 to reload. Shared preferences also
 * hold the time the activity last stopped, which onRestart compares with the current time to
 * decide whether to register with GCM again.
 */
package com.velnelin.bargains_tw.ui.fave_eshoppings;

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
import com.velnelin.bargains_tw.misc.EShoppingCategories;
import com.velnelin.bargains_tw.misc.EShoppingSources;
import com.velnelin.bargains_tw.ui.fave_bargains.FaveBargainsListFragment;
import com.velnelin.bargains_tw.ui.filter.EShoppingsFilterFragment;
import com.velnelin.bargains_tw.ui.filter.EShoppingsFilterTemplateFragment;
import com.velnelin.bargains_tw.util.AnalyticsUtils;
import com.velnelin.bargains_tw.util.Configs;
import com.velnelin.bargains_tw.util.DockButtonsUtils;
import com.velnelin.bargains_tw.util.ParserUtils;
import com.waystorm.ads.WSAdBanner;
import com.waystorm.ads.WSAdListener;

import java.util.Date;

/**
 * Implements RefreshFragmentListener so that refreshEShoppingsListFragment can be called after the
 * filter preferences change.
 */
public class FaveEShoppingsSearchResultsActivity extends FragmentActivity implements EShoppingsFilterTemplateFragment.RefreshFragmentListener {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = FaveEShoppingsSearchResultsActivity.class.getSimpleName();
    private static final int ACTIONBAR_TITLE = R.string.fave_eshoppings_search_results_actionbar_title;
    private static String[] LIST_MAPPING_SOURCE = new String[] {"eid", "image_url", "pageviews", "title", "date_start", "date_end", "countdown", "categories", "fave"};
    private static int[] LIST_MAPPING_TARGET = new int[] {R.id.eshoppings_item_eid, R.id.eshoppings_item_image, R.id.eshoppings_item_pageviews, R.id.eshoppings_item_title, R.id.eshoppings_item_start, R.id.eshoppings_item_end, R.id.eshoppings_item_countdown, R.id.eshoppings_item_category, R.id.eshoppings_item_fave};
    private String searchQuery;
    private FaveEShoppingsSearchPagerAdapter mFaveEShoppingsSearchPagerAdapter;
    private ViewPager mViewPager;
    private TextView mFaveSearchEShoppingsFilterbarCategory;
    private TextView mFaveSearchEShoppingsFilterbarSource;
    private TextView mFaveSearchEShoppingsFilterbarOrder;
    /**
     * Copies of the three filter preferences, overwritten on each refreshFaveEShoppingsFilterBar
     * call. Until onCreate's first refresh they are null.
     */
    private String faveSearchEShoppingsOrderBy;
    private String faveSearchEShoppingsSourceFilter;
    private String faveSearchEShoppingsCategoryFilter;
    private SharedPreferences prefs;
    private WSAdBanner mWSAdBanner;
    private AdView mAdMobView;
    private AnalyticsUtils mAnalyticsUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eshoppings_search_results_activity);

        // Setup action bar, show the 'Up' button in the action bar.
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Setup ViewPager
        mFaveEShoppingsSearchPagerAdapter = new FaveEShoppingsSearchPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(mFaveEShoppingsSearchPagerAdapter);

        // Extract search query from extras
        Bundle params = getIntent().getExtras();
        if(params != null) {
            searchQuery = params.getString("SearchQuery");
        }

        // Setup custom actionbar title
        actionBar.setTitle(getResources().getString(ACTIONBAR_TITLE)+searchQuery);

        // Setup Filter Bar views
        View mFilterBar = findViewById(R.id.eshoppings_filterbar);
        mFaveSearchEShoppingsFilterbarCategory = (TextView) mFilterBar.findViewById(R.id.eshoppings_filterbar_category);
        mFaveSearchEShoppingsFilterbarSource = (TextView) mFilterBar.findViewById(R.id.eshoppings_filterbar_source);
        mFaveSearchEShoppingsFilterbarOrder = (TextView) mFilterBar.findViewById(R.id.eshoppings_filterbar_order);

        // prefs and the three filter bar TextViews must be assigned before the refresh below,
        // because refreshFaveEShoppingsFilterBar reads and writes all of them.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        refreshFaveEShoppingsFilterBar();

        // Instantiate MobAd
        mAdMobView = new AdView(this);
        mAdMobView.setAdSize(AdSize.BANNER);
        mAdMobView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdMobView.loadAd(adRequest);

        // Instantiate WSAd
        final LinearLayout mAdLayout = (LinearLayout) findViewById(R.id.search_result_ad);
        mWSAdBanner = new WSAdBanner(this);
        mWSAdBanner.setApplicationId("YOUR_WSAD_APPLICATION_ID");
        mWSAdBanner.limitSizeInLandscapeOrientation(true);
        // The two banners swap visibility. When a WSAd arrives, it is shown and AdMob is hidden.
        // When it fails, AdMob takes its place. Invalidating the shared layout makes it redraw
        // after the swap.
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

        // Add both banner to layout
        mAdLayout.addView(mAdMobView, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mAdLayout.addView(mWSAdBanner, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Hide AdMob until WSAd fails to receive an ad
        mAdMobView.setVisibility(View.GONE);

        // Bind Dock buttons
        View mDock = findViewById(R.id.search_result_dockbuttons);
        Button mHomepageButton = (Button) mDock.findViewById(R.id.homepage_button);
        Button mFavButton = (Button) mDock.findViewById(R.id.fave_button);
        Button mPreferenceButton = (Button) mDock.findViewById(R.id.preference_button);
        Button mAboutButton = (Button) mDock.findViewById(R.id.about_button);
        // Each dock button gets its click handling from DockButtonsUtils, with this activity as
        // the context.
        DockButtonsUtils.registerButtonOnClickListener(this, mHomepageButton);
        DockButtonsUtils.registerButtonOnClickListener(this, mFavButton);
        DockButtonsUtils.registerButtonOnClickListener(this, mPreferenceButton);
        DockButtonsUtils.registerButtonOnClickListener(this, mAboutButton);

        // Instantiate Google Analytics util
        mAnalyticsUtils = new AnalyticsUtils(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the activity's resume and pause to the AdMob view. The null check covers any
        // call made before onCreate has created the view.
        if(mAdMobView!=null)
            mAdMobView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mAdMobView!=null)
            mAdMobView.pause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Remember the time this activity stopped
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the stop time in milliseconds since the epoch. onRestart measures the time spent
        // in the background against this value.
        editor.putLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, new Date().getTime());
        editor.apply();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // Re-register GCM if this activity has been in background for more than 1 hr
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // When the key is missing, the default is the current time, so the elapsed time comes out
        // near zero and GCM is not registered again. For example, a stop 90 minutes ago gives
        // 5,400,000 ms, which is more than the 3,600,000 ms threshold, so registerGCM runs.
        long leftAt = prefs.getLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, new Date().getTime());
        Date now = new Date();
        if( (now.getTime()-leftAt) > 1000*60*60) {
            GCM.registerGCM(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroys both ad views and then ends the Analytics tracking started through
        // AnalyticsUtils, if that helper returned a tracker.
        if(mWSAdBanner!=null)
            mWSAdBanner.destroy();
        if(mAdMobView!=null) {
            mAdMobView.destroy();
        }
        // Release Google Analytics
        EasyTracker mTracker = mAnalyticsUtils.getTracker();
        if(mTracker!=null) {
            mTracker.activityStop(this);
            Log.d(AnalyticsUtils.class.getSimpleName(), "Destroy Google Analytics");
        }

    }

    /**
     * The inflated menu supplies the action_filter item handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.eshoppings_search_results_actionbar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch(item.getItemId()) {
            case R.id.action_filter:
                // Bring up the filter dialog
                EShoppingsFilterFragment df = new EShoppingsFilterFragment();
                // The dialog is shown through the platform FragmentManager, not the support one
                // used by the pager. Any other menu item, such as the Up button, falls through to
                // the default handling.
                df.show(getFragmentManager(), "EShoppingsFilterFragment");
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Looks up a pager page by the tag that FragmentPagerAdapter gives to the fragments it adds.
     * For a pager id of 42 and position 0, the tag is "android:switcher:42:0". The result is null
     * if the adapter has not yet added the page.
     */
    private Fragment getFragmentByPosition(int position) {
        String tag = mFaveEShoppingsSearchPagerAdapter.makeFragmentName(mViewPager.getId(), position);
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public void refreshEShoppingsListFragment() {
        // Refresh Filter Bar
        refreshFaveEShoppingsFilterBar();
        // Retrieve the eshoppings list fragment to call refresh on it
        FaveEShoppingsListFragment listFragment = (FaveEShoppingsListFragment) getFragmentByPosition(0);
        listFragment.refreshListFragment();
    }

    /**
     * Turns the saved order, source and category preferences into filter bar labels. A yellow
     * label marks a narrowed choice, and a white label marks the "all" or newest default.
     */
    private void refreshFaveEShoppingsFilterBar() {
        // Update Filter Bar by referencing existing preferences
        faveSearchEShoppingsOrderBy = prefs.getString("eShoppingsOrderBy", "newest");
        faveSearchEShoppingsSourceFilter = prefs.getString("eShoppingsSourceFilter", "");
        faveSearchEShoppingsCategoryFilter = prefs.getString("eShoppingsCategoryFilter", "");

        // Set filter source
        String[] filters = ParserUtils.splitComma(faveSearchEShoppingsSourceFilter);
        int index = -1;
        if(filters.length<=1) {
            for(int i=0; i<EShoppingSources.info.size(); i++) {
                if(EShoppingSources.info.get(i).get("alias").equals(faveSearchEShoppingsSourceFilter)) {
                    index = i;
                    break;
                }
            }
            if(index!=-1) {
                mFaveSearchEShoppingsFilterbarSource.setText(EShoppingSources.info.get(index).get("title"));
                mFaveSearchEShoppingsFilterbarSource.setTextColor(getResources().getColor(R.color.Yellow));
            } else {
                mFaveSearchEShoppingsFilterbarSource.setText(getResources().getString(R.string.filterbar_source_all));
                mFaveSearchEShoppingsFilterbarSource.setTextColor(getResources().getColor(R.color.White));
            }
        } else {
            mFaveSearchEShoppingsFilterbarSource.setText(getResources().getString(R.string.filterbar_source_multiple));
            mFaveSearchEShoppingsFilterbarSource.setTextColor(getResources().getColor(R.color.Yellow));
        }

        // Set filter category
        filters = ParserUtils.splitComma(faveSearchEShoppingsCategoryFilter);
        index = -1;
        if(filters.length<=1) {
            for(int i=0; i< EShoppingCategories.info.size(); i++) {
                if(EShoppingCategories.info.get(i).get("alias").equals(faveSearchEShoppingsCategoryFilter)) {
                    index = i;
                    break;
                }
            }
            if(index!=-1) {
                mFaveSearchEShoppingsFilterbarCategory.setText(EShoppingCategories.info.get(index).get("title"));
                mFaveSearchEShoppingsFilterbarCategory.setTextColor(getResources().getColor(R.color.Yellow));
            } else {
                mFaveSearchEShoppingsFilterbarCategory.setText(getResources().getString(R.string.filterbar_category_all));
                mFaveSearchEShoppingsFilterbarCategory.setTextColor(getResources().getColor(R.color.White));
            }
        } else {
            mFaveSearchEShoppingsFilterbarCategory.setText(getResources().getString(R.string.filterbar_category_multiple));
            mFaveSearchEShoppingsFilterbarCategory.setTextColor(getResources().getColor(R.color.Yellow));
        }

        // Set order by
        if(faveSearchEShoppingsOrderBy.equals("newest")) {
            mFaveSearchEShoppingsFilterbarOrder.setText(getResources().getString(R.string.filterbar_newest));
            mFaveSearchEShoppingsFilterbarOrder.setTextColor(getResources().getColor(R.color.White));
        } else if(faveSearchEShoppingsOrderBy.equals("starttime")) {
            mFaveSearchEShoppingsFilterbarOrder.setText(getResources().getString(R.string.filterbar_starttime));
            mFaveSearchEShoppingsFilterbarOrder.setTextColor(getResources().getColor(R.color.Yellow));
        } else if(faveSearchEShoppingsOrderBy.equals("endtime")) {
            mFaveSearchEShoppingsFilterbarOrder.setText(getResources().getString(R.string.filterbar_endtime));
            mFaveSearchEShoppingsFilterbarOrder.setTextColor(getResources().getColor(R.color.Yellow));
        }

    }


    /**
     * An inner (non-static) class, so getItem can read the activity's searchQuery when it creates
     * a page.
     */
    public class FaveEShoppingsSearchPagerAdapter extends FragmentPagerAdapter {
        public FaveEShoppingsSearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Every call builds a new fragment and a new argument bundle. The query is attached only
         * to the position 0 list fragment. Because getCount returns 1, the pager requests only
         * position 0, so the default branch is not reached.
         */
        @Override
        public Fragment getItem(int i) {
            Fragment pagerFragment = null;
            Bundle params = new Bundle();
            params.putString("SearchQuery", searchQuery);
            switch(i) {
                case 0:
                    FaveEShoppingsListFragment eshoppingsFragment = new FaveEShoppingsListFragment();
                    eshoppingsFragment.setArguments(params);
                    pagerFragment = eshoppingsFragment;
                    break;
                default:
                    pagerFragment = new FaveBargainsListFragment();
                    break;
            }

            return pagerFragment;
        }

        @Override
        public int getCount() {
            // One fragment only
            return 1;
        }

        /**
         * Must produce the same tag format that FragmentPagerAdapter uses when it adds a page.
         * Otherwise getFragmentByPosition finds nothing, and refreshEShoppingsListFragment gets a
         * null fragment.
         */
        public String makeFragmentName(int viewPagerId, int position) {
            return "android:switcher:" + viewPagerId + ":" + position;
        }
    }
}
