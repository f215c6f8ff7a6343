/*
 * Hosts the settings screen: it titles the action bar, puts a PrefsFragment into the content
 * container, shows one of two banner ads in a shared layout, and marks the settings button in the
 * bottom dock as current while wiring the other dock buttons. The AdMob view starts hidden, and
 * the WSAdBanner listener switches between the two banners depending on whether its ad arrives.
 * Lifecycle callbacks resume, pause and destroy the ad views. The onStop/onRestart pair stores the
 * time the screen was left in default shared preferences, so that returning after more than an
 * hour calls GCM.registerGCM.
 */
package com.velnelin.bargains_tw.ui.prefs;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.gcm.GCM;
import com.velnelin.bargains_tw.util.Configs;
import com.velnelin.bargains_tw.util.DockButtonsUtils;
import com.waystorm.ads.WSAdBanner;
import com.waystorm.ads.WSAdListener;

import java.util.Date;

public class PrefsActivity extends Activity {
    private static final String LOG_TAG = PrefsActivity.class.getSimpleName();

    private AdView mAdMobView;
    private WSAdBanner mWSAdBanner;
    static final int ACTIONBAR_TITLE = R.string.pref_actionbar_title;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefs_activity);

        /* ActionBar 設定 */
        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(false); // 停用標題icon點選功能
        actionBar.setTitle(getResources().getString(ACTIONBAR_TITLE)); // 標題

        // replace rather than add means that a recreated activity, for example after rotation,
        // swaps out any fragment restored into the container instead of stacking a second one on
        // top of it.
        this.getFragmentManager().beginTransaction()
                .replace(R.id.contentFragment, new PrefsFragment())
                .commit();

        /*** 廣告 ***/
        // 宣告ＡｄＭＯＢ物件
        mAdMobView = new AdView(this);
        mAdMobView.setAdSize(AdSize.BANNER); // 廣告長度
        mAdMobView.setAdUnitId("ca-app-pub-0000000000000000/0000000000"); // 付費帳號ID
        // 廣告取得
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdMobView.loadAd(adRequest); // 廣告載入
        // 連結廣告
        final LinearLayout mAdLayout = (LinearLayout) findViewById(R.id.prefs_ad);
        // Both banner fields are assigned before the listener is set, because each listener
        // callback changes the visibility of both views.
        mWSAdBanner = new WSAdBanner(this);
        mWSAdBanner.setApplicationId("0000000TW");
        mWSAdBanner.limitSizeInLandscapeOrientation(true);
        // Only one banner is meant to be visible at a time: a received WSAdBanner ad hides the
        // AdMob view, and a failed one shows AdMob in its place.
        mWSAdBanner.setWSAdListener(new WSAdListener() {

            @Override
            public void onReceived() {
                /*Called when an ad is received */
                mWSAdBanner.setVisibility(View.VISIBLE);
                mAdMobView.setVisibility(View.GONE);
                // The container is invalidated after the visibility change so that it redraws with
                // the banner that is now visible.
                mAdLayout.invalidate();
            }

            @Override
            public void onFailedToReceive() {
                /*Called when an ad has failed to receive */
                mWSAdBanner.setVisibility(View.GONE);
                mAdMobView.setVisibility(View.VISIBLE);
                mAdLayout.invalidate();
            }

        });
        mAdLayout.addView(mAdMobView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mAdLayout.addView(mWSAdBanner, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // AdMob is hidden right after both views are added, so it becomes visible only through
        // onFailedToReceive, even though its ad was already requested above.
        mAdMobView.setVisibility(View.GONE);

        /* Dock 按鈕 -----------------------------------------------------------------------------*/
        View mDock = findViewById(R.id.prefs_dockbuttons);
        Button mHomepageButton = (Button) mDock.findViewById(R.id.homepage_button);
        Button mFavButton = (Button) mDock.findViewById(R.id.fave_button);
        Button mPreferenceButton = (Button) mDock.findViewById(R.id.preference_button);
        Button mAboutButton = (Button) mDock.findViewById(R.id.about_button);
        // 設定
        Drawable drawableTop = getResources().getDrawable(R.drawable.setting_b82904);
        // The settings button gets its highlighted icon and colour to mark the current screen.
        // Unlike the other three dock buttons, it is not registered with DockButtonsUtils here.
        mPreferenceButton.setCompoundDrawablesWithIntrinsicBounds(null,
                drawableTop, null, null);
        mPreferenceButton.setTextColor(getResources().getColor(R.color.FerrariRed));
        // 按鈕註冊功能
        DockButtonsUtils.registerButtonOnClickListener(this, mHomepageButton);
        DockButtonsUtils.registerButtonOnClickListener(this, mFavButton);
        DockButtonsUtils.registerButtonOnClickListener(this, mAboutButton);
    }

    @Override
    public void onResume() {
        super.onResume();

        /* Resume AdMob */
        if (mAdMobView != null) {
            mAdMobView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        /* Pause AdMob */
        if (mAdMobView != null) {
            mAdMobView.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        /* 記錄離開時間 */
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // The exit time is stored as epoch milliseconds. apply() writes asynchronously, so onStop
        // does not wait for the disk.
        editor.putLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, new Date().getTime());
        editor.apply();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        /* 取得離開時間，判斷GCM註冊 */
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // When nothing is stored, the default is the current time, so the difference is about zero
        // and registration is skipped. Example: left at 1,000,000 ms and restarted at 4,700,000 ms
        // gives 3,700,000 ms, which exceeds 3,600,000 (60 × 60 × 1000), so registerGCM runs.
        long leftMainActivityAt = prefs.getLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, new Date().getTime());

        Date now = new Date();
        if ((now.getTime() - leftMainActivityAt) > 3600000) { // Later than an hour.
            GCM.registerGCM(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both ad views are destroyed here so that they release their resources along with the
        // activity.
        if (mWSAdBanner != null) {
            mWSAdBanner.destroy();
        }
        if (mAdMobView != null) {
            mAdMobView.destroy();
        }
    }
}
