/*
 * Pages through bargain details, one BargainFragment per entry of the bid list passed in the
 * launching intent, starting at the given position and keeping the action bar title in step with
 * the selected page. A selected page can only be refreshed once its fragment has been
 * instantiated, so when the adapter holds no fragment yet, needUpdateFragment defers the reset to
 * the adapter's finishUpdate. An AdMob banner and a WSAdBanner share one layout, and the
 * WSAdBanner listener switches between them. onStop stores the time the screen was left, and
 * onRestart re-registers GCM after more than an hour away.
 */
package com.velnelin.bargains_tw.ui.bargains;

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

public class BargainActivity extends FragmentActivity implements
		BargainFragment.UpdateBargainFragmentListener {
	
	private static final String LOG_TAG = BargainActivity.class.getSimpleName();

	/**
	 * Set when a page had to be refreshed before its fragment existed. finishUpdate consumes it,
	 * and every completed reset clears it.
	 */
	boolean needUpdateFragment = false;
	
	/**
	 * Parallel lists indexed by page position: the bid list's size gives the page count, and the
	 * title list is read at the same positions, so it must be at least as long.
	 */
	private ArrayList<String> mBidList;
	private ArrayList<String> mTitleList;
	
	/**
	 * Index of the page on screen, read by finishUpdate and updateBargainFragment to find the
	 * fragment to refresh.
	 */
	private int mPosition;
	
	private BargainPagerAdapter mBargainPagerAdapter;
	private ViewPager mViewPager;
	
	private AdView mAdMobView;
	private WSAdBanner mWSAdBanner;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bargain_activity);

		// The extras must carry position, bidList and titleList; without extras the getInt call
		// throws a NullPointerException.
		final Bundle params = getIntent().getExtras();
		mPosition = params.getInt("position");
		mBidList = params.getStringArrayList("bidList");
		mTitleList = params.getStringArrayList("titleList");

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		mBargainPagerAdapter = new BargainPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setAdapter(mBargainPagerAdapter);
		// No page listener is attached yet, so the starting page fires no onPageSelected and its
		// title is set directly below.
		mViewPager.setCurrentItem(mPosition);
		
		actionBar.setTitle(mTitleList.get(mPosition));
		
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setTitle(mTitleList.get(position));
				mPosition = position;
				
				// Null when the pager has not instantiated this page yet; the flag then lets
				// finishUpdate do the reset once the fragment is registered.
				BargainFragment bf = (BargainFragment) mBargainPagerAdapter.getRegisteredFragment(position);
				if (bf != null) {
					bf.resetUI();
					bf.registerBarButtonsOnClickListener();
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
		mAdMobView.loadAd(adRequest);
		
		final LinearLayout mAdLayout = (LinearLayout) findViewById(R.id.bargain_ad);
		mWSAdBanner = new WSAdBanner(this);
		mWSAdBanner.setApplicationId("YOUR_WSAD_APPLICATION_ID");
		mWSAdBanner.limitSizeInLandscapeOrientation(true);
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
		// AdMob starts hidden and only appears through onFailedToReceive; onReceived hides it
		// again.
		mAdMobView.setVisibility(View.GONE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mAdMobView != null)
			mAdMobView.resume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (mAdMobView != null)
			mAdMobView.pause();
	}
	@Override
	public void onStop() {
		super.onStop();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = prefs.edit();
		// Milliseconds since the epoch, stored under a key that onRestart here and in
		// BargainsSearchResultsActivity both read.
		editor.putLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, (new Date()).getTime());
		editor.apply();
	}
	@Override
	public void onRestart() {
		super.onRestart();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaulting to the current time makes the gap about zero when nothing was stored, so GCM
		// is not re-registered.
		final long leftAt = prefs.getLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, (new Date()).getTime());
		
		// The threshold is compared in milliseconds: left at 1,000,000 and restarted at 4,700,000
		// gives 3,700,000, which is over 3,600,000, so GCM registers again.
		final Date now = new Date();
		
		// if the app is left for more than 60 mins
		if (now.getTime() - leftAt > 3600000) {
		    // register GCM again
		    GCM.registerGCM(this);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mWSAdBanner != null)
			mWSAdBanner.destroy();
		if (mAdMobView != null)
			mAdMobView.destroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public class BargainPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Maps position to the live fragment: instantiateItem fills it and destroyItem clears it,
		 * so lookups return null for pages the pager does not currently hold.
		 */
		SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
		
		public BargainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Called only when the pager needs a new fragment for this position; the fragment gets
			// its position and bid through arguments.
			BargainFragment fragment = new BargainFragment();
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

		// Keep track of the fragments currently held by the pager
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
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
			// Runs after the pager finishes a batch of instantiateItem calls, so a page that was
			// missing when it was selected is registered by now.
			super.finishUpdate(container);
			if (needUpdateFragment) {
				BargainFragment bf = (BargainFragment) getRegisteredFragment(mPosition);
				
				bf.resetUI();
				bf.registerBarButtonsOnClickListener();
				needUpdateFragment = false;
			}
		}

		public Fragment getRegisteredFragment(int position) {
			return registeredFragments.get(position);
		}
	}

	@Override
	public void updateBargainFragment(int position) {
		// Requests from pages other than the one on screen are ignored.
		if (position == mPosition) {
			BargainFragment bf = (BargainFragment) mBargainPagerAdapter.getRegisteredFragment(mPosition);
			
			if (bf != null) {
				bf.resetUI();
				bf.registerBarButtonsOnClickListener();
				needUpdateFragment = false;
			} else {
				needUpdateFragment = true;
			}
		}
	}
}
