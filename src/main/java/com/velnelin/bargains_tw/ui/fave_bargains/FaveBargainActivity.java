/*
 * Shows favorite bargains one per page in a swipeable pager, starting at the page the caller
 * picked and titling the action bar from that page's title. The intent extras supply position,
 * bidList and titleList; the adapter builds a FaveBargainFragment for each bid and tracks the
 * fragments the pager currently holds, by position. When a page is selected, or a fragment reports
 * in, the shown fragment is reset and its bar-button listeners are registered again; if that
 * fragment is not built yet, needUpdateFragment hands the work to the adapter's finishUpdate. Two
 * banners share one layout, and each ad callback shows one and hides the other. Leaving the
 * activity stores a timestamp, and a later restart uses it to decide whether to call
 * GCM.registerGCM.
 */
package com.velnelin.bargains_tw.ui.fave_bargains;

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

public class FaveBargainActivity extends FragmentActivity implements FaveBargainFragment.UpdateFaveBargainFragmentListener {
    private static final String LOG_TAG = FaveBargainActivity.class.getSimpleName();

    private AdView mAdMobView;
    private WSAdBanner mWSAdBanner;

    private BargainPagerAdapter mBargainPagerAdapter;
    private ViewPager mViewPager;
    private int mPosition;

    private ArrayList<String> mBidList;
    private ArrayList<String> mTitleList;

    /**
     * Set when the current page's fragment was not registered yet; finishUpdate does the reset
     * once the pager has built that fragment, then clears the flag.
     */
    boolean needUpdateFragment = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bargain_activity);

        Bundle params = this.getIntent().getExtras();
        // All three extras are read without checks; bidList and titleList are indexed in parallel,
        // so entry i of each describes page i.
        mPosition = params.getInt("position");
        mBidList = params.getStringArrayList("bidList");
        mTitleList = params.getStringArrayList("titleList");

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        mBargainPagerAdapter = new BargainPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(mBargainPagerAdapter);
        // The change listener is attached only after this call, so the first page gets its title
        // here rather than through onPageSelected.
        mViewPager.setCurrentItem(mPosition);
        actionBar.setTitle(mTitleList.get(mPosition));

        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setTitle(mTitleList.get(position));
                mPosition = position;

                // The lookup returns null for a page the pager has not instantiated yet; in that
                // case the flag defers the reset to finishUpdate.
                FaveBargainFragment fbf = (FaveBargainFragment) mBargainPagerAdapter.getRegisteredFragment(position);
                if (fbf != null) {
                    fbf.resetUI();
                    fbf.registerBarButtonsOnClickListener();
                    needUpdateFragment = false;
                } else {
                    needUpdateFragment = true;
                }

            }
        });

        /**
         * AdMob ad
         */
        mAdMobView = new AdView(this);
        // This AdView is hidden after it is added to the layout, and it becomes visible only when
        // the WSAdBanner fails to receive an ad.
        mAdMobView.setAdSize(AdSize.BANNER);
        mAdMobView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdMobView.loadAd(adRequest);

        /**
         * Waystorm ad
         */
        final LinearLayout mAdLayout = (LinearLayout) this.findViewById(R.id.bargain_ad);
        mWSAdBanner = new WSAdBanner(this);
        mWSAdBanner.setApplicationId("YOUR_WS_APPLICATION_ID");
        mWSAdBanner.limitSizeInLandscapeOrientation(true);
        // Each callback makes one banner visible and the other GONE, then invalidates the shared
        // layout so it redraws.
        mWSAdBanner.setWSAdListener(new WSAdListener() {
            public void onReceived() {
                mWSAdBanner.setVisibility(View.VISIBLE);
                mAdMobView.setVisibility(View.GONE);
                mAdLayout.invalidate();
            }

            public void onFailedToReceive() {
                mWSAdBanner.setVisibility(View.GONE);
                mAdMobView.setVisibility(View.VISIBLE);
                mAdLayout.invalidate();
            }
        });

        // Both banners go into the same LinearLayout, AdView first; only their visibility decides
        // which one the user sees.
        mAdLayout.addView(mAdMobView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mAdLayout.addView(mWSAdBanner, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        mAdMobView.setVisibility(View.GONE);
    }


    /**
     * Event Handling
     **/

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
        // The exit time in milliseconds is stored under a shared key and read back in onRestart.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, new Date().getTime());
        editor.apply();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // When no time is stored, the default is now, so the difference is about zero and
        // re-registration is skipped. Example: left at 10:00 and restarted at 11:30 gives
        // 5,400,000 ms, which exceeds 3,600,000, so registerGCM runs.
        long leftAt = prefs.getLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, new Date().getTime());
        Date today = new Date();
        if (today.getTime() - leftAt > 3600000) {
            GCM.registerGCM(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both banners are destroyed with the activity; the null checks guard each call.
        if (mWSAdBanner != null) {
            mWSAdBanner.destroy();
        }

        if (mAdMobView != null) {
            mAdMobView.destroy();
        }
    }

    /**
     * Handler onClickEvent for the action bar home button
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The action bar's up button closes this activity instead of using the default
            // handling.
            case android.R.id.home:
                result = true;
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Custom Callback Listener
     */

    @Override
    public void updateFaveBargainFragment(int position) {
        // Reports for any page other than the one on screen are ignored, so off-screen fragments
        // never reset the shown one.
        if (position == mPosition) {
            FaveBargainFragment fbf = (FaveBargainFragment) mBargainPagerAdapter.getRegisteredFragment(mPosition);
            if (fbf != null) {
                fbf.resetUI();
                fbf.registerBarButtonsOnClickListener();
                needUpdateFragment = false;
            } else {
                needUpdateFragment = true;
            }
        }
    }

    /**
     * PagerAdapter to provide FaveBargainFragments in FaveBargainActivity
     */
    public class BargainPagerAdapter extends FragmentPagerAdapter {

        /**
         * Maps page position to the fragment the pager holds; entries are added in instantiateItem
         * and removed in destroyItem.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public BargainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each fragment learns its page and bargain only from these arguments; the bid comes
            // from the same index of mBidList.
            FaveBargainFragment fragment = new FaveBargainFragment();
            Bundle params = new Bundle();
            params.putInt("position", position);
            params.putString("bid", mBidList.get(position));
            fragment.setArguments(params);
            return fragment;
        }

        @Override
        public int getCount() {
            return mBidList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The super call returns either a fragment the FragmentManager already has or a new
            // one from getItem, and registering here covers both.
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
            super.finishUpdate(container);
            // Runs after the pager commits its fragment changes, which is when the fragment for
            // mPosition can first be found in the registry.
            if (needUpdateFragment) {
                FaveBargainFragment fbf = (FaveBargainFragment) getRegisteredFragment(mPosition);
                fbf.resetUI();
                fbf.registerBarButtonsOnClickListener();
                needUpdateFragment = false;
            }
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

    }

}
