/*
 * Pages through a list of favourite e-shopping items, one FaveEShoppingFragment per item id,
 * starting at the position passed in the launching intent and keeping the action bar title matched
 * to the selected page. A page change and the fragment callback both refresh the showing page's
 * fragment with resetUI and registerBarButtonsOnClickListener. If that fragment has not been
 * instantiated yet, the needUpdateFragment flag defers the refresh to the adapter's finishUpdate.
 * A banner area holds an AdMob view and a WSAd view and shows one of them, depending on what the
 * WSAd listener reports. onStop records when the user left, and onRestart uses that time to decide
 * whether to register with GCM again.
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
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.gcm.GCM;
import com.velnelin.bargains_tw.util.Configs;
import com.waystorm.ads.WSAdBanner;
import com.waystorm.ads.WSAdListener;

import java.util.ArrayList;
import java.util.Date;

public class FaveEShoppingActivity extends FragmentActivity implements
        FaveEShoppingFragment.UpdateFaveEShoppingFragmentListener {

    /**
     * Index of the page now showing; onPageSelected updates it, and finishUpdate and
     * updateFaveEShoppingFragment read it to find the fragment to refresh.
     */
    private int mPosition;
    private EShoppingPagerAdapter mEShoppingPagerAdapter;
    private ViewPager mViewPager;

    /**
     * Parallel lists: index i in both refers to the same item. getCount uses only mEidList, so
     * titles must exist for every eid index.
     */
    private ArrayList<String> mEidList;
    private ArrayList<String> mTitleList;

    private AdView mAdMobView;
    private WSAdBanner mWSAdBanner;

    /**
     * Set when a refresh of the page at mPosition was requested but its fragment was not
     * registered yet; cleared once the refresh runs.
     */
    boolean needUpdateFragment = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eshopping_activity);

        // Expects the launching intent to carry "position", "eidList" and "titleList"; getExtras
        // returns null when the intent has no extras.
        Bundle params = getIntent().getExtras();
        mPosition = params.getInt("position");
        mEidList = params.getStringArrayList("eidList");
        mTitleList = params.getStringArrayList("titleList");

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        mEShoppingPagerAdapter = new EShoppingPagerAdapter(
                getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(mEShoppingPagerAdapter);
        // The starting page's title is set by hand on the next line because the page change
        // listener is attached only afterwards and does not fire for this first selection.
        mViewPager.setCurrentItem(mPosition);
        actionBar.setTitle(mTitleList.get(mPosition));

        mViewPager
                .setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        actionBar.setTitle(mTitleList.get(position));
                        mPosition = position;
                        // Returns null when the pager has not yet instantiated the fragment for
                        // this position.
                        FaveEShoppingFragment fef = (FaveEShoppingFragment) mEShoppingPagerAdapter
                                .getRegisteredFragment(position);
                        if (fef != null) {
                            fef.resetUI();
                            fef.registerBarButtonsOnClickListener();
                            needUpdateFragment = false;
                        } else {
                            // Fragment not instantiated yet; refresh it in finishUpdate()
                            needUpdateFragment = true;
                        }
                    }
                });

        mAdMobView = new AdView(this);
        mAdMobView.setAdSize(AdSize.BANNER);
        mAdMobView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdMobView.loadAd(adRequest);

        final LinearLayout mAdLayout = (LinearLayout) findViewById(R.id.eshopping_ad);

        mWSAdBanner = new WSAdBanner(this);
        mWSAdBanner.setApplicationId("YOUR_WSAD_APPLICATION_ID"); // Specify your application ID
        mWSAdBanner.limitSizeInLandscapeOrientation(true);

        // On a WSAd success, the WSAd banner is shown and AdMob is hidden; on a failure, the area
        // falls back to the AdMob banner.
        mWSAdBanner.setWSAdListener(new WSAdListener() {
            @Override
            public void onReceived() {
                mWSAdBanner.setVisibility(View.VISIBLE);
                mAdMobView.setVisibility(View.GONE);
                // Invalidates the container so it redraws after the visibility swap.
                mAdLayout.invalidate();
            }

            @Override
            public void onFailedToReceive() {
                mWSAdBanner.setVisibility(View.GONE);
                mAdMobView.setVisibility(View.VISIBLE);
                mAdLayout.invalidate();
            }
        });

        // Both banners share the container. AdMob starts hidden, so only the WSAd banner occupies
        // the space until its listener reports.
        mAdLayout.addView(mAdMobView, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mAdLayout.addView(mWSAdBanner, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        mAdMobView.setVisibility(View.GONE);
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
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the leave time as epoch milliseconds, which onRestart compares against.
        editor.putLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, new Date().getTime());
        editor.apply();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Defaults to the current time, so with no stored value the gap is about 0 and no
        // registration happens. Example: if the user left 7,200,000 ms ago, that exceeds 3,600,000
        // and registerGCM runs.
        long leftAt = prefs.getLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, new Date().getTime());
        Date now = new Date();
        // Re-register with GCM after more than an hour away
        if (now.getTime() - leftAt > 3600000) {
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
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button simply finishes this activity, returning to whatever launched it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * FragmentPagerAdapter keeps its own fragments. registeredFragments maps each currently
     * instantiated position to its fragment so the activity can reach the live one.
     */
    public class EShoppingPagerAdapter extends FragmentPagerAdapter {

        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public EShoppingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Called only when the fragment manager has no fragment for this position yet; the
            // arguments carry the position, its eid and the total count.
            FaveEShoppingFragment fragment = new FaveEShoppingFragment();

            Bundle params = new Bundle();
            params.putInt("position", position);
            params.putString("eid", mEidList.get(position));
            params.putInt("eidSize", mEidList.size());
            fragment.setArguments(params);

            return fragment;
        }

        @Override
        public int getCount() {
            return mEidList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super may return a fragment the manager already holds without calling getItem, so
            // registering here covers both new and reused fragments.
            Fragment fragment = (Fragment) super.instantiateItem(container,
                    position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Unregistered before super detaches it, so getRegisteredFragment never returns a
            // destroyed page.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            // Runs after the pager finishes adding and removing pages in one pass, by which time
            // the deferred fragment for mPosition is expected to be registered.
            super.finishUpdate(container);

            if (needUpdateFragment) {
                FaveEShoppingFragment fef = (FaveEShoppingFragment) getRegisteredFragment(mPosition);
                fef.resetUI();
                fef.registerBarButtonsOnClickListener();
                needUpdateFragment = false;
            }
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }

    @Override
    public void updateFaveEShoppingFragment(int position) {
        if (position == mPosition) {
            FaveEShoppingFragment fef = (FaveEShoppingFragment) mEShoppingPagerAdapter
                    .getRegisteredFragment(mPosition);
            if (fef != null) {
                fef.resetUI();
                fef.registerBarButtonsOnClickListener();
                needUpdateFragment = false;
            } else {
                needUpdateFragment = true;
            }
        }
    }

}
