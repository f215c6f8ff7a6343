/*
 * Runs a search screen with two pages, a history list and a popular list, kept in step with
 * action-bar tabs, plus an ad strip and dock buttons. Search intents from onCreate or onNewIntent
 * go through handleIntent, which saves the query with insertQuery and then opens either a single
 * e-shopping detail screen or a global results screen and finishes this one. The pager adapter
 * keeps a map of its live fragments so the page-change listener can reach the history fragment.
 * onStop and onRestart share a timestamp in the default shared preferences to decide whether GCM
 * should be registered again.
 */
package com.velnelin.bargains_tw.ui.fave_eshoppings;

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

public class FaveEShoppingsSearchableActivity extends FragmentActivity
    implements ActionBar.TabListener {

  private static final String LOG_TAG = FaveEShoppingsSearchableActivity.class.getSimpleName();


  private WSAdBanner mWSAdBanner;
  private AdView     mAdMobView;
  private ViewPager  mViewPager;
  private TextView   mSearchableFilterbar;
  private AnalyticsUtils mAnalyticsUtils;

  /**
   * Read from the launching intent's "CurrentActivity" extra and passed on as "currentActivity"
   * both to each page fragment (in getItem) and to the results screen (in handleIntent).
   */
  private int          currentActivity;
  /**
   * Indexed by page position, 0 for history and 1 for popular, so its length must match the
   * adapter's getCount of 2 or onPageSelected will index out of bounds.
   */
  private static final int[] SEARCHABLE_FILTERBAR_TEXT = { R.string.recently_searched,
      R.string.popular_searched };

  private static final int ACTIONBAR_TITLE = R.string.search_actionbar_title;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.searchable_activity);

    final ActionBar actionBar = getActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    actionBar.setTitle(getResources().getString(ACTIONBAR_TITLE));

    // Create the adapter that will return a fragment for each of the two
    // search sections.
    final SearchPagerAdapter mSearchPagerAdapter = new SearchPagerAdapter(
        getSupportFragmentManager());

    // Set up the ViewPager with the sections adapter.
    mViewPager = (ViewPager) findViewById(R.id.viewpager);
    // The adapter must be attached before the tab loop below, because the tabs take their count
    // and titles from it.
    mViewPager.setAdapter(mSearchPagerAdapter);
    mSearchableFilterbar = (TextView)findViewById(R.id.searchable_filterbar);

    // When swiping between different sections, select the corresponding tab.
    // We can also use ActionBar.Tab#select() to do this if we have a
    // reference to the
    // Tab.
    mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        // Keeps the tab bar and the filter-bar caption on the same position as the swiped page.
        actionBar.setSelectedNavigationItem(position);
        mSearchableFilterbar.setText(SEARCHABLE_FILTERBAR_TEXT[position]);

        // Fetches page 0 from the adapter's live-fragment map and ends its action mode, so a
        // selection started on the history list does not stay open after moving to another page.
        final HistorySearchFragment hsf = (HistorySearchFragment)mSearchPagerAdapter.getRegisteredFragment(0);
        hsf.finishActionMode();
      }
    });

    // For each of the sections in the app, add a tab to the action bar.
    for (int i = 0; i < mSearchPagerAdapter.getCount(); i++) {
      // Create a tab with text corresponding to the page title defined by
      // the adapter.
      // Also specify this Activity object, which implements the
      // TabListener interface, as the
      // listener for when this tab is selected.
      actionBar.addTab(actionBar.newTab()
          .setText(mSearchPagerAdapter.getPageTitle(i))
          .setTabListener(this));
    }

    // The fragments read this field when getItem creates them, so it is set here before the pager
    // builds its pages.
    currentActivity = getIntent().getExtras().getInt("CurrentActivity");

    // Setup AdMob view
    mAdMobView = new AdView(this);
    mAdMobView.setAdSize(AdSize.BANNER);
    mAdMobView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
    AdRequest adRequest = new AdRequest.Builder().build();
    mAdMobView.loadAd(adRequest);

    // Setup WSAd view
    final LinearLayout mAdLayout = (LinearLayout) findViewById(R.id.searchable_ad);
    mWSAdBanner = new WSAdBanner(this);
    mWSAdBanner.setApplicationId("YOUR_WSAD_APPLICATION_ID");
    mWSAdBanner.limitSizeInLandscapeOrientation(true);
    // The two banners act as a fallback pair: receiving a WSAd shows it and hides AdMob, and a
    // failed request hides it and shows AdMob instead.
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

    // int width, int height
    mAdLayout.addView(mAdMobView, ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    mAdLayout.addView(mWSAdBanner, ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);

    // AdMob starts hidden so that only the WSAd banner occupies the strip until its listener
    // decides which one to show.
    mAdMobView.setVisibility(View.GONE);

    // Setup custom dock buttons
    final View mDock = findViewById(R.id.searchable_dockbuttons);

    final Button mHomepageButton = (Button) mDock.findViewById(R.id.homepage_button);
    final Button mFavButton = (Button) mDock.findViewById(R.id.fave_button);
    final Button mPreferenceButton = (Button) mDock.findViewById(R.id.preference_button);
    final Button mAboutButton = (Button) mDock.findViewById(R.id.about_button);

    // Each dock button gets its click handling from DockButtonsUtils, given this activity as
    // context.
    DockButtonsUtils.registerButtonOnClickListener(this, mHomepageButton);
    DockButtonsUtils.registerButtonOnClickListener(this, mFavButton);
    DockButtonsUtils.registerButtonOnClickListener(this, mPreferenceButton);
    DockButtonsUtils.registerButtonOnClickListener(this, mAboutButton);

    // Setup Google Analytic
    mAnalyticsUtils = new AnalyticsUtils(this);

    // For a VIEW or SEARCH launch this activity starts another one and finishes at once; with any
    // other action the tabbed screen stays up.
    handleIntent(getIntent());
  }

  @Override
  public void onResume() {
    super.onResume();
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
    // Saves the time the user left, in milliseconds since the epoch, for onRestart to compare
    // against.
    editor.putLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, (new Date()).getTime());
    editor.apply();
  }

  @Override
  public void onRestart() {
    super.onRestart();

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // When no time has been stored, the default is the current time, so diff is about 0 and GCM is
    // not registered again.
    long leftAt = prefs.getLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, (new Date()).getTime());
    Date now = new Date();
    long diff = now.getTime() - leftAt;
    // Re-register GCM when the activity has been left for more than an hour
    if (diff > 3600000L) {
      GCM.registerGCM(this);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (mWSAdBanner != null) {
      mWSAdBanner.destroy();
    }
    if (mAdMobView != null) {
      mAdMobView.destroy();
    }

    // The analytics helper is created in onCreate, so it exists whenever the activity reaches
    // onDestroy.
    EasyTracker mTracker = mAnalyticsUtils.getTracker();
    if (mTracker != null) {
      mTracker.activityStop(this);
      Log.d(AnalyticsUtils.class.getSimpleName(), "Destroy Google Analytics");
    }
  }

  @Override
  protected void onNewIntent(final Intent intent) {
    // Replacing the stored intent makes later getIntent calls return this newer one rather than
    // the original launch intent.
    setIntent(intent);
    handleIntent(intent);
  }

  private void handleIntent(final Intent intent) {
    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
      // Handles a click on a search suggestion; launches activity to show the
      // e-shopping.
      final Intent targetIntent = new Intent(this, FaveEShoppingActivity.class);
      // The suggestion data has the form "eid/title", so "123/a/b" gives eid "123" and, because
      // the second split stops after the first slash, title "a/b".
      final String data = intent.getDataString();
      final String mEid = data.split("/")[0];
      final String mTitle = data.split("/", 2)[1];
      final ArrayList<String> mEidList = new ArrayList<String>();
      final ArrayList<String> mTitleList = new ArrayList<String>();

      mEidList.add(mEid);
      mTitleList.add(mTitle);

      insertQuery(mTitle);

      // The detail screen receives one-element lists with position 0, so it shows just the
      // suggestion that was tapped.
      Bundle params = new Bundle();
      params.putInt("position", 0);
      params.putStringArrayList("eidList", mEidList);
      params.putStringArrayList("titleList", mTitleList);
      targetIntent.putExtras(params);

      startActivity(targetIntent);
      finish();
    } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
      // Handles a search query
      final String query = intent.getStringExtra(SearchManager.QUERY);
      // The raw query is still what gets searched and stored; this stripped copy is used only for
      // the length check below.
      final String ignoreCharacters = ParserUtils.ignoreCharactersForSearchQuery(query);

      // If fewer than two characters remain after stripping, the query is dropped silently and
      // this screen stays open without saving anything.
      if (ignoreCharacters.length() < 2) {
        return;
      }

      final Intent targetIntent = new Intent(this, GlobalSearchResultsActivity.class);
      Bundle params = new Bundle();
      params.putInt("currentActivity", currentActivity);
      // This is the same currentSearchable value that getItem passes to both page fragments.
      params.putInt("currentSearchable", 1);
      params.putString("SearchQuery", query);
      targetIntent.putExtras(params);

      // The query is saved to the history provider before the results screen starts, so it is
      // already in the history list when the user returns.
      insertQuery(query);

      startActivity(targetIntent);
      finish();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    getMenuInflater().inflate(R.menu.searchable_actionbar, menu);

    // Configure the search info and add any event listeners...
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
      final SearchView searchView = (SearchView) menu.findItem(R.id.action_search)
          .getActionView();
      searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

      final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
      // The search field opens as soon as the menu is built, and the focus listener below
      // collapses it again once it loses focus.
      searchMenuItem.expandActionView();
      searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View view, final boolean queryTextFocused) {
          if (!queryTextFocused) {
            searchMenuItem.collapseActionView();
          }
        }
      });
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean result = false;
    switch (item.getItemId()) {
      case R.id.action_search:
        // On newer versions the expanded SearchView already handles the item, so only older
        // versions need the search dialog; either way the click counts as handled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
          onSearchRequested();
        }
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }

    return result;
  }

  @Override
  public boolean onSearchRequested() {
    // Logs a click event under this class's name with value 0 before the default search dialog is
    // shown.
    mAnalyticsUtils.trackEvent(LOG_TAG, "Click", "搜尋", 0L);
    return super.onSearchRequested();
  }

  @Override
  public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    // Don't do anything
  }

  @Override
  public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    // Moves the pager to the tab's position and hides the soft keyboard, which the open search
    // field may still be showing.
    mViewPager.setCurrentItem(tab.getPosition());

    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    mgr.hideSoftInputFromWindow(mViewPager.getWindowToken(), 0);
  }

  @Override
  public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    // Don't do anything
  }

  private class SearchPagerAdapter extends FragmentPagerAdapter {
    /**
     * Maps each page position to its fragment while the pager holds it: instantiateItem fills it
     * and destroyItem removes it, so a lookup for a page that is not attached returns null.
     */
    SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

    public SearchPagerAdapter(final FragmentManager fm) {
      super(fm);
    }

    /**
     * Tab titles, indexed by page position in the same order as getItem.
     */
    private final int[] ACTIONBART_TAB_TITLE = {
        R.string.history_search,
        R.string.popular_search };

    @Override
    public Fragment getItem(final int i) {
      ListFragment fragment;

      Bundle params = new Bundle();
      params.putInt("currentActivity", currentActivity);
      params.putInt("currentSearchable", 1);

      // Both pages get the same arguments; since getCount is 2 the pager asks only for 0 and 1,
      // and any other index would fall back to the history fragment.
      switch (i) {
        case 0:
          fragment = new HistorySearchFragment();
          fragment.setArguments(params);
          break;
        case 1:
          fragment = new PopularSearchFragment();
          fragment.setArguments(params);
          break;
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
      // The superclass either returns a fragment the FragmentManager already holds, for example
      // after it restores state, or creates one through getItem, so recording it here covers both
      // cases.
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
   * Saves the query as one row with a searchText column in the history provider, and is called
   * both when a suggestion is tapped and when a typed search passes the length check.
   */
  private void insertQuery(final String query){
    final ContentResolver resolver = getContentResolver();
    final ContentValues cv = new ContentValues();
    cv.put("searchText", query);
    resolver.insert(HistorySearchProvider.TEXT_URI, cv);
  }
}
