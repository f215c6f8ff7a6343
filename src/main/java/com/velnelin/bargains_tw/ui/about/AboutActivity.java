/*
 * Builds the about screen and handles its lifecycle. onCreate sets the action bar title, puts an
 * AboutFragment into the content container and stacks two ad banners in one layout, where a
 * listener decides which banner shows. It also highlights the About tab in the dock and wires the
 * other dock buttons. The AdMob view is paused and resumed with the activity, and both banners are
 * destroyed in onDestroy. onStop stores the leave time in the default SharedPreferences, and
 * onRestart reads it back to re-register with GCM once more than an hour has passed.
 */
package com.velnelin.bargains_tw.ui.about;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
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

public class AboutActivity extends Activity {
    /**
     * Resource id of the title string that onCreate resolves and sets on the action bar.
     */
    static final int ACTIONBAR_TITLE = R.string.about_actionbar_title;
    private static final String LOG_TAG = AboutActivity.class.getSimpleName();

    /**
     * Kept as a field so the lifecycle methods can resume, pause and destroy it; their null checks
     * cover a call before onCreate has assigned it.
     */
    private AdView mAdMobView;
    /**
     * Second banner, shown in place of the AdMob view whenever it receives an ad.
     */
    private WSAdBanner mWSAdBanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_activity);

        /**
         * Customize ActionBar
         */
        ActionBar actionBar = getActionBar();
        // The action bar icon is not made clickable on this screen.
        actionBar.setHomeButtonEnabled(false);
        actionBar.setTitle(getResources().getString(ACTIONBAR_TITLE));

        /**
         * Create layout - Fragment layout
         */
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.contentFragment, new AboutFragment())
                .commit();

        /**
         * Create layout - Ad Banner
         */
        mAdMobView = new AdView(this);

        // Set the adSize
        mAdMobView.setAdSize(AdSize.BANNER);

        // Put in your ad unit ID here
        mAdMobView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        // The request carries no extra targeting, and loading starts before the view is attached
        // to the layout.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdMobView.loadAd(adRequest);

        // Declared final so the anonymous listener below can capture it and invalidate the
        // container after swapping banners.
        final LinearLayout mAdLayout = (LinearLayout)findViewById(R.id.about_ad);

        mWSAdBanner = new WSAdBanner(this);
        mWSAdBanner.setApplicationId("YOUR_WAYSTORM_APP_ID");
        mWSAdBanner.limitSizeInLandscapeOrientation(true);
        // Only one banner is visible at a time. On success this banner shows and AdMob hides; on
        // failure the reverse happens, so AdMob acts only as a fallback.
        mWSAdBanner.setWSAdListener(new WSAdListener() {

            @Override
            public void onReceived() {
                //説明：広告取得成功時に呼び出されるメソッド

                mWSAdBanner.setVisibility(View.VISIBLE);
                mAdMobView.setVisibility(View.GONE);

                // Invalidating the container makes it redraw after the visibility swap.
                mAdLayout.invalidate();
            }

            @Override
            public void onFailedToReceive() {
                //説明：広告取得失敗時に呼び出されるメソッド

                mWSAdBanner.setVisibility(View.GONE);
                mAdMobView.setVisibility(View.VISIBLE);

                mAdLayout.invalidate();
            }

        });

        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height; AdMob is added first, so it
        // sits above the other banner in the layout order.
        mAdLayout.addView(mAdMobView, -1, -2);
        mAdLayout.addView(mWSAdBanner, -1, -2);

        // AdMob stays hidden until the other banner reports a failure, which avoids showing two
        // banners at once.
        mAdMobView.setVisibility(View.GONE);

        /**
         * Create layout - Dock buttons
         */
        View mDock = findViewById(R.id.about_dockbuttons);
        Button mHomepageButton = (Button)mDock.findViewById(R.id.homepage_button);
        Button mFavButton = (Button)mDock.findViewById(R.id.fave_button);
        Button mPreferenceButton = (Button)mDock.findViewById(R.id.preference_button);
        Button mAboutButton = (Button)mDock.findViewById(R.id.about_button);

        // Select About tab
        Drawable drawableTop = getResources().getDrawable(R.drawable.about_b82904);
        // Marks the current tab with its highlighted top icon and red text; no click listener is
        // registered for this button here.
        mAboutButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);
        mAboutButton.setTextColor(getResources().getColor(R.color.FerrariRed));

        // Set listener to switch tabs
        DockButtonsUtils.registerButtonOnClickListener(this, mHomepageButton);
        DockButtonsUtils.registerButtonOnClickListener(this, mFavButton);
        DockButtonsUtils.registerButtonOnClickListener(this, mPreferenceButton);
    }

    @Override
    public void onResume() {
        super.onResume();

        /**
         * Resume Google AdMob Ad-View
         */
        if (mAdMobView != null) {
            mAdMobView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        /**
         * Pause Google AdMob Ad-View
         */
        if (mAdMobView != null) {
            mAdMobView.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        /**
         * Save current stop date/time in SharedPreferences
         */
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        // Stores the current epoch milliseconds under the key that onRestart reads back.
        editor.putLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, new Date().getTime());
        // apply() writes asynchronously, so onStop does not block on disk.
        editor.apply();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        /**
         * Register to GCM again if the elapsed time between now and
         * the last stop date/time is longer than 1 hour
         */
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Defaulting to now makes a missing key give an elapsed time of about zero, which never
        // triggers re-registration.
        long activity_left_at = prefs.getLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, new Date().getTime());
        // For example, leaving at t and restarting 61 minutes later gives 3,660,000 ms, which is
        // over 3,600,000, so registration runs; exactly one hour does not.
        Date now = new Date();

        // Time is 3600000 millisec.
        if ((now.getTime() - activity_left_at) > 3600000) {
            GCM.registerGCM(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        /**
         * Destroy waystorm Ad-View
         * @see com.waystorm.ads.WSAdBanner
         */
        if (mWSAdBanner != null) {
            // Both ad views are released after super.onDestroy(), each only if it was created.
            mWSAdBanner.destroy();
        }

        /**
         * Destroy AdMob Ad-View
         */
        if (mAdMobView != null) {
            mAdMobView.destroy();
        }
    }
}
