/*
 * Displays a swipeable pager of entries, one EShoppingFragment per id taken from the launching
 * intent, opening at the given position and keeping the action bar title matched to the page
 * shown. The pager adapter records the fragments it has attached by position so the activity can
 * reach the visible one. When that fragment is not attached yet, needUpdateFragment defers its
 * resetUI and button registration until the adapter's finishUpdate. An AdMob banner and a
 * WSAdBanner share one layout, with AdMob shown only after the WS banner fails. onStop stores the
 * time the activity was left and onRestart re-registers GCM after more than an hour away.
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

public class EShoppingActivity extends FragmentActivity
        implements EShoppingFragment.UpdateEShoppingFragmentListener {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = EShoppingActivity.class.getSimpleName();

    /**
     * The id and title lists come from the intent extras and are read by the same page index, so
     * the title list needs at least as many entries as the id list that sets the page count.
     */
    private ArrayList<String> mEidList;
    private ArrayList<String> mTitleList;
    /**
     * Index of the page currently shown; updated on page selection and compared against in
     * updateEShoppingFragment.
     */
    private int mPosition;

    private ViewPager mViewPager;
    private AdView mAdMobView;
    private EShoppingPagerAdapter mEShoppingPagerAdapter;
    private WSAdBanner mWSAdBanner;

    /**
     * Set when the selected page's fragment is not registered yet; finishUpdate then applies the
     * reset once the pager has attached it and clears the flag.
     */
    boolean needUpdateFragment = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eshopping_activity);

        // Extras must be present and position must lie inside both lists, or the lookups below
        // fail.
        Bundle params = getIntent().getExtras();
        mPosition = params.getInt("position");
        mEidList = params.getStringArrayList("eidList");
        mTitleList = params.getStringArrayList("titleList");

        final ActionBar actionBar = this.getActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);

        mEShoppingPagerAdapter = new EShoppingPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(mEShoppingPagerAdapter);
        // The listener is attached only after this call, so the initial page never reaches
        // onPageSelected and its title is set directly below.
        mViewPager.setCurrentItem(mPosition);

        actionBar.setTitle(mTitleList.get(mPosition));

        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setTitle(mTitleList.get(position));
                mPosition = position;
                // Null when the pager has not instantiated this page yet, which is the case handed
                // off to finishUpdate.
                EShoppingFragment ef = (EShoppingFragment) mEShoppingPagerAdapter.getRegisteredFragment(position);
                if (ef != null) {
                    ef.resetUI();
                    ef.registerBarButtonsOnClickListener();
                    needUpdateFragment = false;
                } else {
                    needUpdateFragment = true;
                }
            }
        });

        mAdMobView = new AdView(this);
        mAdMobView.setAdSize(AdSize.BANNER);
        mAdMobView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        // The AdMob banner starts loading now but stays hidden until the WS banner reports a
        // failure.
        mAdMobView.loadAd(adRequest);

        final LinearLayout mAdLayout = (LinearLayout) findViewById(R.id.eshopping_ad);

        mWSAdBanner = new WSAdBanner(this);
        mWSAdBanner.setApplicationId("YOUR_WSADS_APPLICATION_ID");
        mWSAdBanner.limitSizeInLandscapeOrientation(true);

        mWSAdBanner.setWSAdListener(new WSAdListener() {
            @Override
            public void onReceived() {
                // Only one banner is visible at a time: a received WS ad hides AdMob, a failed one
                // shows AdMob instead.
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

        mAdLayout.addView(mAdMobView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mAdLayout.addView(mWSAdBanner, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Hidden so the WS banner gets the slot unless its listener reports a failure.
        mAdMobView.setVisibility(View.GONE);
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
        // Records when the activity was left, read back in onRestart to measure the time away.
        editor.putLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, new Date().getTime());
        editor.apply();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaulting to now gives a duration of zero when no stop time is stored, so GCM is not
        // re-registered.
        long leftAt = prefs.getLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, new Date().getTime());
        Date now = new Date();
        long timeDuration = now.getTime() - leftAt;
        /* Re-register GCM ids on server */
        if (timeDuration > 1000 * 60 * 60) // 1 hour
            GCM.registerGCM(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWSAdBanner != null) mWSAdBanner.destroy();
        if (mAdMobView != null) mAdMobView.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /* Keeps track of the instantiated fragments by position */
    public class EShoppingPagerAdapter extends FragmentPagerAdapter {

        /**
         * Keyed by page position; filled in instantiateItem and emptied in destroyItem, so it
         * holds only fragments the pager currently has attached.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public EShoppingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page fragment gets its position and the id at that index as arguments.
            EShoppingFragment fragment = new EShoppingFragment();
            Bundle params = new Bundle();
            params.putInt("position", position);
            params.putString("eid", mEidList.get(position));
            fragment.setArguments(params);
            return fragment;
        }

        @Override
        public int getCount() {
            return mEidList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The super call hands back the fragment the FragmentManager already holds for this
            // position when there is one, so the map also sees restored fragments.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            // Runs after the super call has committed the pager's transaction, so the fragment for
            // mPosition should be registered by now.
            super.finishUpdate(container);
            if (needUpdateFragment) {
                EShoppingFragment ef = (EShoppingFragment) getRegisteredFragment(mPosition);
                ef.resetUI();
                ef.registerBarButtonsOnClickListener();
                needUpdateFragment = false;
            }
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

    }

    @Override
    public void updateEShoppingFragment(int position) {
        // Requests from pages other than the one shown are ignored.
        if (position == mPosition) {
            EShoppingFragment ef = (EShoppingFragment) mEShoppingPagerAdapter.getRegisteredFragment(mPosition);
            if (ef != null) {
                ef.resetUI();
                ef.registerBarButtonsOnClickListener();
                needUpdateFragment = false;
            } else {
                needUpdateFragment = true;
            }
        }
    }


}
