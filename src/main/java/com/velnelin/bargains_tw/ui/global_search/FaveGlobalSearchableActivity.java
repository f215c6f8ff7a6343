/*
 * Activity opened for a search: it forwards a picked suggestion (ACTION_VIEW) or a typed query
 * (ACTION_SEARCH) to another activity and finishes, and otherwise shows two swipeable tabs of
 * history and popular searches. onCreate reads currentActivity and currentSearchable from the
 * launching extras, builds tabs, ad banners, dock buttons and analytics, and only then calls
 * handleIntent; onNewIntent runs handleIntent again for later intents. Each forwarded query or
 * title is written to the history provider through insertQuery before the next activity starts.
 * The ViewPager and the action bar tabs drive each other: a swipe selects a tab, and a tab
 * selection moves the pager.
 */
package com.velnelin.bargains_tw.ui.global_search;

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
import com.velnelin.bargains_tw.ui.fave_bargains.FaveBargainActivity;
import com.velnelin.bargains_tw.ui.fave_eshoppings.FaveEShoppingActivity;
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

public class FaveGlobalSearchableActivity extends FragmentActivity implements
        ActionBar.TabListener {
    private static final String LOG_TAG = FaveGlobalSearchableActivity.class.getSimpleName();

    /**
     * Filter bar text looked up by page position, so its order must match the adapter pages (0
     * history, 1 popular).
     */
    private static final int[] SEARCHABLE_FILTERBAR_TEXT = {
            R.string.recently_searched,
            R.string.popular_searched
    };
    private static final int ACTIONBAR_TITLE = R.string.search_actionbar_title;

    /**
     * Both values come from the launching intent's extras and are handed on to each tab fragment
     * and to GlobalSearchResultsActivity.
     */
    private int currentActivity;
    private int currentSearchable;

    private ViewPager mViewPager;
    private TextView mSearchableFilterbar;

    private WSAdBanner mWSAdBanner;
    private AdView mAdMobView;
    private AnalyticsUtils mAnalyticsUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.searchable_activity);

        // Receive the intent from prior activity
        Bundle params = getIntent().getExtras();
        // The launching intent must carry extras; a missing key reads as 0.
        currentActivity = params.getInt("currentActivity");
        currentSearchable = params.getInt("currentSearchable");

        // Set up tabbed navigation using view pager
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setTitle(getResources().getString(ACTIONBAR_TITLE));
        final SearchPagerAdapter mSearchPagerAdapter = new SearchPagerAdapter(
                getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(mSearchPagerAdapter);

        mSearchableFilterbar = (TextView) findViewById(R.id.searchable_filterbar);

        // When swiping between different sections, select the corresponding
        // tab.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
                // Swapping the filter bar text here keeps it in step with the page, whether the
                // change came from a swipe or from a tab tap.
                mSearchableFilterbar.setText(SEARCHABLE_FILTERBAR_TEXT[position]);

                // Close any action mode left open in the history list
                HistorySearchFragment hsf = (HistorySearchFragment) mSearchPagerAdapter
                        .getRegisteredFragment(0);
                // The history fragment sits at page 0 and is found through the adapter's
                // live-fragment map, so a selection mode started in the history list does not stay
                // open after a page change.
                hsf.finishActionMode();
            }
        });

        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < mSearchPagerAdapter.getCount(); i++) {
            actionBar.addTab(actionBar.newTab().setText(mSearchPagerAdapter.getPageTitle(i))
                    .setTabListener(this));
        }

        // AdMob Banner
        mAdMobView = new AdView(this);
        mAdMobView.setAdSize(AdSize.BANNER);
        mAdMobView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdMobView.loadAd(adRequest);

        // WS Banner
        final LinearLayout mAdLayout = (LinearLayout) findViewById(R.id.searchable_ad);
        mWSAdBanner = new WSAdBanner(this);
        mWSAdBanner.setApplicationId("YOUR_WAYSTORM_APP_ID");
        mWSAdBanner.limitSizeInLandscapeOrientation(true);
        mWSAdBanner.setWSAdListener(new WSAdListener() {
            @Override
            public void onReceived() {
                mWSAdBanner.setVisibility(View.VISIBLE);
                mAdMobView.setVisibility(View.GONE);
                mAdLayout.invalidate(); // Make sure ads were refreshed
            }

            @Override
            public void onFailedToReceive() {
                mWSAdBanner.setVisibility(View.GONE);
                mAdMobView.setVisibility(View.VISIBLE);
                mAdLayout.invalidate(); // Make sure ads were refreshed
            }
        });
        // AdMob is added first and then hidden, so only the WS banner can appear until one of its
        // listener callbacks runs.
        mAdLayout.addView(mAdMobView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mAdLayout.addView(mWSAdBanner, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mAdMobView.setVisibility(View.GONE);

        View mDock = findViewById(R.id.searchable_dockbuttons);
        Button mHomepageButton = (Button) mDock.findViewById(R.id.homepage_button);
        Button mFavButton = (Button) mDock.findViewById(R.id.fave_button);
        Button mPreferenceButton = (Button) mDock.findViewById(R.id.preference_button);
        Button mAboutButton = (Button) mDock.findViewById(R.id.about_button);
        // Each dock button gets its click behaviour from DockButtonsUtils, with this activity
        // passed as the context.
        DockButtonsUtils.registerButtonOnClickListener(this, mHomepageButton);
        DockButtonsUtils.registerButtonOnClickListener(this, mFavButton);
        DockButtonsUtils.registerButtonOnClickListener(this, mPreferenceButton);
        DockButtonsUtils.registerButtonOnClickListener(this, mAboutButton);

        mAnalyticsUtils = new AnalyticsUtils(this);

        // Get the intent, verify the action and get the query
        handleIntent(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad view is paused and resumed along with the activity, and the null checks guard
        // against a lifecycle call before onCreate assigned it.
        if (mAdMobView != null) {
            mAdMobView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdMobView != null) {
            mAdMobView.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the time the activity left the screen; onRestart reads it back to measure how
        // long the user was away.
        editor.putLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, (new Date()).getTime());
        editor.apply();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaulting to the current time makes a missing value give a gap of about zero, so GCM is
        // not re-registered in that case.
        long leftAt = prefs.getLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, (new Date()).getTime());
        Date now = new Date();
        // 3600 * 1000 ms is one hour: if the activity was stopped at 10:00 and restarts at 11:30,
        // the gap is 5,400,000 ms and GCM registration runs again.
        if (now.getTime() - leftAt > 3600 * 1000) {
            GCM.registerGCM(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroy the AdView
        if (mWSAdBanner != null) {
            mWSAdBanner.destroy();
        }
        if (mAdMobView != null) {
            mAdMobView.destroy();
        }
        // Destroy the Tracker
        EasyTracker mTracker = mAnalyticsUtils.getTracker();
        if (mTracker != null) {
            mTracker.activityStop(this);
            Log.d(AnalyticsUtils.class.getSimpleName(), "Destroy Google Analytics");
        }
    }

    /** Handle a new intent delivered to this activity */
    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent makes getIntent return the newest search rather than the one
        // that first started the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Suggestion data is read as "<id>/<type>/<title>"; for example "123/bargain/Red Shoes"
        // gives mBid "123", type "bargain" and, via substring(3 + 7 + 2 = 12), mTitle "Red Shoes".
        // Because the title is taken as the rest of the string, it may itself contain slashes.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            try {
                String data = intent.getDataString();
                String mBid = data.split("/")[0];
                String type = data.split("/")[1];
                String mTitle = data.substring(mBid.length() + type.length() + 2);

                // Only "bargain" and "eshopping" pick a target; any other type leaves targetIntent
                // null, so putExtras below throws NullPointerException, which the catch logs
                // before finishing.
                Intent targetIntent = null;
                if (type.equals("bargain")) {
                    targetIntent = new Intent(this, FaveBargainActivity.class);
                } else if (type.equals("eshopping")) {
                    targetIntent = new Intent(this, FaveEShoppingActivity.class);
                }
                // The title is saved to history before the type is checked, so a suggestion whose
                // type matches neither branch is still recorded.
                insertQuery(mTitle);

                // Both targets get a one-item list at position 0, keyed "bidList" or "eidList"
                // depending on the type, together with a matching "titleList".
                Bundle params = new Bundle();
                if (type.equals("bargain")) {
                    ArrayList<String> mBidList = new ArrayList<String>();
                    ArrayList<String> mTitleList = new ArrayList<String>();
                    mBidList.add(mBid);
                    mTitleList.add(mTitle);
                    params.putInt("position", 0);
                    params.putStringArrayList("bidList", mBidList);
                    params.putStringArrayList("titleList", mTitleList);
                } else if (type.equals("eshopping")) {
                    ArrayList<String> mEidList = new ArrayList<String>();
                    ArrayList<String> mTitleList = new ArrayList<String>();
                    mEidList.add(mBid);
                    mTitleList.add(mTitle);
                    params.putInt("position", 0);
                    params.putStringArrayList("eidList", mEidList);
                    params.putStringArrayList("titleList", mTitleList);
                }

                targetIntent.putExtras(params);
                startActivity(targetIntent);
                finish();
            } catch (NullPointerException e) {
                Log.e(LOG_TAG, "Wrong type: " + e.toString());
                finish();
            }
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            final String query = intent.getStringExtra(SearchManager.QUERY);
            // The query is forwarded only if at least two characters remain after
            // ParserUtils.ignoreCharactersForSearchQuery; a shorter query leaves this activity
            // open on its tabs and nothing is stored.
            if (ParserUtils.ignoreCharactersForSearchQuery(query).length() >= 2) {
                Intent targetIntent = new Intent(this, GlobalSearchResultsActivity.class);
                Bundle params = new Bundle();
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.searchable_actionbar, menu);

        // From Honeycomb on, the search box sits in the action bar, is bound to this activity's
        // searchable configuration and opens at once; when it loses focus it collapses back to an
        // icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // Implement
                                                                       // in
                                                                       // ActionBar
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

            final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
            searchMenuItem.expandActionView();
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean queryTextFocused) {
                    if (!queryTextFocused) {
                        searchMenuItem.collapseActionView();
                    }
                }
            });
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The home (up) button simply finishes this activity, returning to whatever activity
            // launched it.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            case R.id.action_search:
                // Before Honeycomb there is no action-bar search view, so the menu item opens the
                // system search dialog instead; either way the item counts as handled.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    onSearchRequested();
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public boolean onSearchRequested() {
        // Each search request is sent to analytics under this class's tag with a fixed label and
        // value 0 before the dialog opens.
        mAnalyticsUtils.trackEvent(LOG_TAG, "Click", "搜尋", 0L);
        return super.onSearchRequested();
    }

    // Fragment Tab listener implementation
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Moving the pager triggers onPageSelected, which updates the filter bar; the soft
        // keyboard is hidden so it does not cover the newly chosen list.
        mViewPager.setCurrentItem(tab.getPosition());
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(mViewPager.getWindowToken(), 0);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    // Insert search query into local sqlite db
    private void insertQuery(String query) {
        // Adds one row whose searchText column holds the query, through HistorySearchProvider's
        // text URI.
        ContentResolver resolver = getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("searchText", query);
        resolver.insert(HistorySearchProvider.TEXT_URI, cv);
    }

    // Pages for the history and popular search tabs
    private class SearchPagerAdapter extends FragmentPagerAdapter {
        /**
         * Tab titles indexed by position; the array length must match getCount, which is 2.
         */
        private int[] ACTIONBART_TAB_TITLE = {
                R.string.history_search,
                R.string.popular_search
        };
        /**
         * Holds the fragments that are currently instantiated, keyed by position: entries are
         * added in instantiateItem, removed in destroyItem, and lookups for pages not alive return
         * null.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Both tab fragments receive the same two values that this activity read from its
            // launching intent.
            Bundle params = new Bundle();
            params.putInt("currentActivity", currentActivity);
            params.putInt("currentSearchable", currentSearchable);

            Fragment fragment;
            switch (i) {
                case 1:
                    fragment = new PopularSearchFragment();
                    fragment.setArguments(params);
                    break;
                // Any position other than 1 produces the history fragment, so position 0 and
                // unexpected values both map to history.
                case 0:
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
            return getResources().getString(ACTIONBART_TAB_TITLE[position]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass can hand back a fragment that the FragmentManager has restored
            // instead of calling getItem, so recording it here captures every live fragment,
            // restored ones included.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is removed before the superclass detaches the fragment, so
            // getRegisteredFragment never returns a fragment that has been torn down.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }

}
