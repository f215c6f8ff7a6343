/*
 * Shows search results for the query passed as the SearchQuery extra in a one-page pager whose
 * list fragment receives that query. A filter bar shows the source, category and sort order stored
 * in the default SharedPreferences. The filter action opens EShoppingsFilterFragment, and its
 * refresh callback re-reads those preferences into the bar and reloads the page-zero list. Found
 * by the tag the pager gives it, that list is reloaded in place. AdMob and WS banners share one
 * slot with AdMob shown only after a WS failure, dock buttons get shared click handlers, and GCM
 * is re-registered after more than an hour away. On destroy the ad views are destroyed and the
 * analytics tracker is stopped.
 */
package com.velnelin.bargains_tw.ui.eshoppings;

import android.app.ActionBar;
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
import com.velnelin.bargains_tw.misc.EShoppingCategories;
import com.velnelin.bargains_tw.misc.EShoppingSources;
import com.velnelin.bargains_tw.ui.bargains.BargainsListFragment;
import com.velnelin.bargains_tw.ui.filter.EShoppingsFilterFragment;
import com.velnelin.bargains_tw.ui.filter.EShoppingsFilterTemplateFragment;
import com.velnelin.bargains_tw.util.AnalyticsUtils;
import com.velnelin.bargains_tw.util.Configs;
import com.velnelin.bargains_tw.util.DockButtonsUtils;
import com.velnelin.bargains_tw.util.ParserUtils;
import com.waystorm.ads.WSAdBanner;
import com.waystorm.ads.WSAdListener;

import java.util.Date;

public class EShoppingsSearchResultsActivity extends FragmentActivity
        implements EShoppingsFilterTemplateFragment.RefreshFragmentListener {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = EShoppingsSearchResultsActivity.class.getSimpleName();
    /**
     * String resource placed in front of the search query in the action bar title.
     */
    private static final int ACTIONBAR_TITLE = R.string.eshoppings_search_results_actionbar_title;

    private ViewPager mViewPager;
    private AdView mAdMobView;
    private WSAdBanner mWSAdBanner;
    private AnalyticsUtils mAnalyticsUtils;

    private EShoppingsSearchPagerAdapter mEShoppingsSearchPagerAdapter;

    private TextView mSearchEShoppingsFilterbarCategory;
    private TextView mSearchEShoppingsFilterbarSource;
    private TextView mSearchEShoppingsFilterbarOrder;

    /**
     * Default shared preferences holding the filter and order values; assigned in onCreate before
     * the filter bar is first filled.
     */
    private SharedPreferences prefs;
    /**
     * The three filter values below are reloaded from prefs each time the filter bar is refreshed.
     */
    private String searchEShoppingsCategoryFilter;
    private String searchEShoppingsSourceFilter;
    private String searchEShoppingsOrderBy;
    private String searchQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eshoppings_search_results_activity);

        final ActionBar actionBar = this.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        mEShoppingsSearchPagerAdapter = new EShoppingsSearchPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(mEShoppingsSearchPagerAdapter);

        Bundle params = getIntent().getExtras();
        // Without extras the query stays null, and the adapter passes that same field to the list
        // fragment as its SearchQuery argument.
        if (params != null) searchQuery = params.getString("SearchQuery");
        actionBar.setTitle(getResources().getString(ACTIONBAR_TITLE) + searchQuery);

        View mFilterBar = findViewById(R.id.eshoppings_filterbar);
        mSearchEShoppingsFilterbarCategory = (TextView) mFilterBar
                .findViewById(R.id.eshoppings_filterbar_category);
        mSearchEShoppingsFilterbarSource = (TextView) mFilterBar
                .findViewById(R.id.eshoppings_filterbar_source);
        mSearchEShoppingsFilterbarOrder = (TextView) mFilterBar
                .findViewById(R.id.eshoppings_filterbar_order);

        // Must be assigned before refreshEShoppingsFilterBar, which reads every filter value from
        // it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        refreshEShoppingsFilterBar();

        /* Ads setting */
        mAdMobView = new AdView(this);
        mAdMobView.setAdSize(AdSize.BANNER);
        mAdMobView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdMobView.loadAd(adRequest);

        final LinearLayout mAdLayout = (LinearLayout) findViewById(R.id.search_result_ad);

        mWSAdBanner = new WSAdBanner(this);
        mWSAdBanner.setApplicationId("YOUR_WSADS_APPLICATION_ID");
        mWSAdBanner.limitSizeInLandscapeOrientation(true);

        // Only one banner is visible at a time: a received WS ad hides AdMob, a failed one shows
        // AdMob instead.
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

        // Hidden so the WS banner gets the slot unless its listener reports a failure.
        mAdMobView.setVisibility(View.GONE);

        /* DockBar Button setting */
        View mDock = findViewById(R.id.search_result_dockbuttons);
        Button mHomepageButton = (Button) mDock.findViewById(R.id.homepage_button);
        Button mFavButton = (Button) mDock.findViewById(R.id.fave_button);
        Button mPreferenceButton = (Button) mDock.findViewById(R.id.preference_button);
        Button mAboutButton = (Button) mDock.findViewById(R.id.about_button);

        // Each dock button gets its click handler from the shared DockButtonsUtils helper.
        DockButtonsUtils.registerButtonOnClickListener(this, mHomepageButton);
        DockButtonsUtils.registerButtonOnClickListener(this, mFavButton);
        DockButtonsUtils.registerButtonOnClickListener(this, mPreferenceButton);
        DockButtonsUtils.registerButtonOnClickListener(this, mAboutButton);

        /* Google Analytics */
        mAnalyticsUtils = new AnalyticsUtils(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdMobView != null) mAdMobView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdMobView != null) mAdMobView.pause();
    }

    @Override
    public void onStop() {
        super.onStop();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Records when the activity was left so onRestart can measure the time away.
        editor.putLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, new Date().getTime());
        editor.apply();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaulting to now gives a duration of 0 when no stop time was stored. Both activities
        // share the Configs.ACTIVITY_LEFT_AT_PREF_KEY key, so the last stop of either one counts.
        long leftAt = prefs.getLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, new Date().getTime());
        Date now = new Date();
        long timeDuration = now.getTime() - leftAt;
        /* Re-register GCM ids on server */
        if (timeDuration > 1000 * 60 * 60) GCM.registerGCM(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWSAdBanner != null) mWSAdBanner.destroy();
        if (mAdMobView != null) mAdMobView.destroy();

        /* Destroy Google Analytics */
        EasyTracker mTracker = mAnalyticsUtils.getTracker();
        if (mTracker != null) {
            mTracker.activityStop(this);
            Log.d(AnalyticsUtils.class.getSimpleName(), "Destroy Google Analytics");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.eshoppings_search_results_actionbar, menu);
        return (true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_filter:
                EShoppingsFilterFragment dialog = new EShoppingsFilterFragment();
                // Shown through getFragmentManager, not the support manager that holds the pager's
                // pages.
                dialog.show(getFragmentManager(), "EShoppingsFilterFragment");
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return (result);
    }

    /*
     * Looks up the fragment the pager created for a position by its tag.
     */
    private Fragment getFragmentByPosition(int position) {
        // Works only while this tag matches the one FragmentPagerAdapter gives the page;
        // findFragmentByTag returns null if that page was never added.
        String tag = mEShoppingsSearchPagerAdapter.makeFragmentName(mViewPager.getId(), position);
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public void refreshEShoppingsListFragment() {
        // Update Filterbar
        refreshEShoppingsFilterBar();
        // Refresh the list
        EShoppingsListFragment elf = (EShoppingsListFragment) getFragmentByPosition(0);
        elf.refreshListFragment();
    }

    private void refreshEShoppingsFilterBar() {
        // Defaults: order newest, with empty source and category filters.
        searchEShoppingsOrderBy = prefs.getString("eShoppingsOrderBy", "newest");
        searchEShoppingsSourceFilter = prefs.getString("eShoppingsSourceFilter", "");
        searchEShoppingsCategoryFilter = prefs.getString("eShoppingsCategoryFilter", "");
        // Update Filterbar
        String[] filters = ParserUtils.splitComma(searchEShoppingsSourceFilter);
        int index = -1;
        if (filters.length <= 1) {
            for (int i = 0; i < EShoppingSources.info.size(); i++) {
                // The whole stored filter string is compared with each alias, not the split entry.
                if (EShoppingSources.info.get(i).get("alias").equals(searchEShoppingsSourceFilter)) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                mSearchEShoppingsFilterbarSource.setText(EShoppingSources.info.get(index).get("title"));
                // Yellow marks a narrowed filter; white marks the unfiltered default.
                mSearchEShoppingsFilterbarSource.setTextColor(getResources().getColor(R.color.Yellow));
            } else {
                mSearchEShoppingsFilterbarSource.setText(getResources().getString(R.string.filterbar_source_all));
                mSearchEShoppingsFilterbarSource.setTextColor(getResources().getColor(R.color.White));
            }
        } else { // Multiple sources
            mSearchEShoppingsFilterbarSource.setText(getResources()
                    .getString(R.string.filterbar_source_multiple));
            mSearchEShoppingsFilterbarSource.setTextColor(getResources().getColor(R.color.Yellow));
        }
        // Categories use the same rule: one or no entry is matched by alias, more show the
        // multiple label.
        filters = ParserUtils.splitComma(searchEShoppingsCategoryFilter);
        index = -1;
        if (filters.length <= 1) {
            for (int i = 0; i < EShoppingCategories.info.size(); i++) {
                if (EShoppingCategories.info.get(i).get("alias")
                        .equals(searchEShoppingsCategoryFilter)) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                mSearchEShoppingsFilterbarCategory.setText(EShoppingCategories.info.get(index).get("title"));
                mSearchEShoppingsFilterbarCategory.setTextColor(getResources().getColor(R.color.Yellow));
            } else {
                mSearchEShoppingsFilterbarCategory.setText(getResources().getString(
                        R.string.filterbar_category_all));
                mSearchEShoppingsFilterbarCategory.setTextColor(getResources().getColor(R.color.White));
            }
        } else { // Multiple categories
            mSearchEShoppingsFilterbarCategory.setText(getResources().getString(
                    R.string.filterbar_category_multiple));
            mSearchEShoppingsFilterbarCategory.setTextColor(getResources().getColor(R.color.Yellow));
        }
        // Newest is the default order and is shown in white; the other two orders show in yellow.
        if (searchEShoppingsOrderBy.equals("newest")) {
            mSearchEShoppingsFilterbarOrder.setText(getResources().getString(R.string.filterbar_newest));
            mSearchEShoppingsFilterbarOrder.setTextColor(getResources().getColor(R.color.White));
        } else if (searchEShoppingsOrderBy.equals("starttime")) {
            mSearchEShoppingsFilterbarOrder.setText(getResources().getString(R.string.filterbar_starttime));
            mSearchEShoppingsFilterbarOrder.setTextColor(getResources().getColor(R.color.Yellow));
        } else if (searchEShoppingsOrderBy.equals("endtime")) {
            mSearchEShoppingsFilterbarOrder.setText(getResources().getString(R.string.filterbar_endtime));
            mSearchEShoppingsFilterbarOrder.setTextColor(getResources().getColor(R.color.Yellow));
        }
    }

    /**
     * Pager adapter for the search results; it reports a single page.
     */
    public class EShoppingsSearchPagerAdapter extends FragmentPagerAdapter {

        public EShoppingsSearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            ListFragment fragment;
            Bundle params = new Bundle();
            // The query is put in the arguments bundle, which only the position-0 list fragment
            // receives.
            params.putString("SearchQuery", searchQuery);
            switch (position) {
                case 0:
                    fragment = new EShoppingsListFragment();
                    fragment.setArguments(params);
                    break;
                default:
                    fragment = new BargainsListFragment();
                    break;
            }
            return (fragment);
        }

        @Override
        public int getCount() {
            // One page only, so getItem is asked for position 0 alone.
            return (1);
        }

        /* Same tag format FragmentPagerAdapter uses for its fragments */
        public String makeFragmentName(int viewPagerId, int position) {
            // For example, a pager id of 5 and position 0 give the tag android:switcher:5:0.
            return ("android:switcher:" + viewPagerId + ":" + position);
        }

    }
}
