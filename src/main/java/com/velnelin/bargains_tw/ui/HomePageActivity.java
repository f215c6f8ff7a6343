/*
 * Runs the app's home screen: two panels that open MainActivity on a chosen tab, a dock, a shared
 * ad slot and a carousel of promotional images. onCreate starts a BackgroundTask behind a
 * non-cancelable progress dialog. The task reads a misc JSON object, then in fixed order runs
 * remote commands, checks the announcement and changelog, loads the carousel list and stores
 * filter lists through content providers. A failed step opens HomePageErrorActivity, and a
 * RESULT_OK reply restarts the task at that step. On success the carousel pager, its indicators
 * and its auto-advance timer are built, and an update is offered if the server's version code is
 * newer.
 */
package com.velnelin.bargains_tw.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.gcm.GCM;
import com.velnelin.bargains_tw.io.bargains.FaveBargainsProvider;
import com.velnelin.bargains_tw.io.eshoppings.FaveEShoppingsProvider;
import com.velnelin.bargains_tw.misc.BargainCategories;
import com.velnelin.bargains_tw.misc.BargainPlaces;
import com.velnelin.bargains_tw.misc.EShoppingCategories;
import com.velnelin.bargains_tw.misc.EShoppingSources;
import com.velnelin.bargains_tw.misc.HomePageCarouselAd;
import com.velnelin.bargains_tw.ui.alert.AlertDialogFragment;
import com.velnelin.bargains_tw.ui.global_search.GlobalSearchableActivity;
import com.velnelin.bargains_tw.util.AnalyticsUtils;
import com.velnelin.bargains_tw.util.Configs;
import com.velnelin.bargains_tw.util.DockButtonsUtils;
import com.velnelin.bargains_tw.util.HttpUtils;
import com.velnelin.bargains_tw.util.UIUtils;
import com.waystorm.ads.WSAdBanner;
import com.waystorm.ads.WSAdListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the carousel and task state in instance fields so the inner BackgroundTask, the pager
 * adapter and the listeners can read and change them directly.
 */
public class HomePageActivity extends FragmentActivity {
    private final static String LOG_TAG = HomePageActivity.class.getSimpleName();

    /**
     * Set to this in onCreate and used as the Context for preferences, HTTP calls and dialogs;
     * BackgroundTask has its own field of the same name that shadows this one inside the task.
     */
    private Activity mActivity;

    // AdMob
    private AdView mAdMobView;
    // Waystorm ad banner
    private WSAdBanner mWSAdBanner;

    // Main Layout
    private LinearLayout carouselAdLayout;

    // HomePageCarouselAd
    private int homePageCarouselAdTotal;
    /**
     * Index of the carousel page shown now; the page listener sets it on every page change and the
     * timer's onFinish advances it, wrapping to 0 after the last page.
     */
    private int homePageCarouselAdPosition;
    /**
     * Filled on the worker thread by loadHomePageCarouselAd and read by the pager adapter; after a
     * successful load its size equals homePageCarouselAdTotal, which keeps getItem's index in
     * range.
     */
    private ArrayList<HomePageCarouselAd> homePageCarouselAds;

    /**
     * One indicator button per carousel page, in page order; the page listener indexes it from 0
     * to homePageCarouselAdTotal - 1, so it must hold that many entries.
     */
    private ArrayList<Button> homePageCarouselAdButtons;
    /**
     * Tab index sent to MainActivity under the extra "SelectedFragment": 0 from the bargains
     * panel, 1 from the e-shopping panel.
     */
    private int selectedFragment;

    // AsyncTask
    private BackgroundTask backgroundTask;
    /**
     * One progress dialog reused by setUpdating for every run of the task, retries from
     * onActivityResult included.
     */
    private ProgressDialog mProgressDialog;

    // Count down timer for home page carousel ads
    private CountDownTimer homePageCarouselAdTimer;

    // Google Analytics Utils
    private AnalyticsUtils mAnalyticsUtils;

    // ActionBar title
    static final int ACTIONBAR_TITLE = R.string.homepage_actionbar_title;

    /**
     * Builds the panels, ads and dock, then starts the first BackgroundTask. The progress dialog
     * is shown before execute, so the user can't act on the screen until onPostExecute dismisses
     * it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homepage_activity);

        mActivity = this;
        homePageCarouselAds = new ArrayList<>();
        carouselAdLayout = (LinearLayout) findViewById(R.id.homepage_carousel_ad_layout);
        mProgressDialog = new ProgressDialog(this);

        // Setup actionbar
        ActionBar actionBar = getActionBar();
        // The home button is disabled, and the title uses the same string resource as
        // ACTIONBAR_TITLE.
        actionBar.setHomeButtonEnabled(false);
        actionBar.setTitle(this.getResources()
                .getString(R.string.homepage_actionbar_title));

        // Set Homepage Layout
        View mPhysStore = findViewById(R.id.homepage_phys_store);
        // Both store panels reuse one included layout, so their icon and label are looked up
        // inside each panel's own view, not by an id unique to the activity.
        ImageView mPhysStoreImageLabel = (ImageView) mPhysStore
                .findViewById(R.id.label_icon);
        TextView mPhysStoreTextLabel = (TextView) mPhysStore.findViewById(R.id.label_text);

        View mBargainsList = findViewById(R.id.homepage_bargains_list);
        // The two list links also share a layout with link_label and link_text children, found the
        // same way.
        TextView mBargainsListLinkLabel = (TextView) mBargainsList.findViewById(R.id.link_label);
        TextView mBargainsListLinkText = (TextView) mBargainsList.findViewById(R.id.link_text);

        View mNetStore = findViewById(R.id.homepage_net_store);
        ImageView mNetStoreImageLabel = (ImageView) mNetStore
                .findViewById(R.id.label_icon);
        TextView mNetStoreTextLabel = (TextView) mNetStore.findViewById(R.id.label_text);

        View mEShoppingsList = findViewById(R.id.homepage_eshoppings_list);
        TextView mEShoppingsLinkLabel = (TextView) mEShoppingsList.findViewById(R.id.link_label);
        TextView mEShoppingsLinkText = (TextView) mEShoppingsList.findViewById(R.id.link_text);

        mPhysStoreImageLabel.setImageResource(R.drawable.title_line_blue);
        mPhysStoreTextLabel
                .setText(R.string.homepage_phys_store_label_text);

        mBargainsListLinkLabel.setText(R.string.homepage_bargains_list_link_label);
        mBargainsListLinkText.setText(R.string.homepage_bargains_list_link_text);

        // Opens MainActivity on tab 0; the value passes through the field selectedFragment before
        // going into the extra.
        mBargainsList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedFragment = 0;
                Intent intent = new Intent(HomePageActivity.this, MainActivity.class);
                intent.putExtra("SelectedFragment", selectedFragment);
                startActivity(intent);
            }
        });

        mNetStoreImageLabel.setImageResource(R.drawable.title_line_pink);
        mNetStoreTextLabel.setText(R.string.homepage_net_store_label_text);

        mEShoppingsLinkLabel.setText(R.string.homepage_eshoppings_link_label);
        mEShoppingsLinkText.setText(R.string.homepage_eshoppings_link_text);

        // Same as the bargains link but opens tab 1.
        mEShoppingsList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedFragment = 1;
                Intent intent = new Intent(HomePageActivity.this, MainActivity.class);
                intent.putExtra("SelectedFragment", selectedFragment);
                startActivity(intent);
            }
        });

        // Register GCM
        GCM.registerGCM(mActivity);

        // First run: the one-argument constructor sets lastErrorCode to NO_ERROR, so each step
        // runs whenever NO_ERROR is no greater than that step's code in Configs.
        setUpdating(true);
        backgroundTask = new BackgroundTask(mActivity);
        backgroundTask.execute();



        // Create the AdView
        mAdMobView = new AdView(this);
        // The AdView is made in code and added to homepage_ad before the WSAdBanner, both at full
        // width and wrap-content height.
        mAdMobView.setAdSize(AdSize.BANNER);
        mAdMobView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // Initiate a generic request to load it with an ad
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // The AdView begins loading now even though it stays hidden until the WSAdBanner listener
        // reports a failure.
        mAdMobView.loadAd(adRequest);

        final LinearLayout mAdLayout = (LinearLayout) findViewById(R.id.homepage_ad);
        mWSAdBanner = new WSAdBanner(HomePageActivity.this);
        mWSAdBanner.setApplicationId("YOUR_WS_APP_ID");
        mWSAdBanner.limitSizeInLandscapeOrientation(true);
        // The two banners share one slot and the last callback decides which shows: a received
        // WSAdBanner ad hides the AdView, a failure shows the AdView instead, and invalidate asks
        // the slot to redraw.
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

        // Add order doesn't choose the visible banner; the visibility flags set here and in the
        // listener do.
        mAdLayout.addView(mAdMobView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mAdLayout.addView(mWSAdBanner, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Initially hide the AdMob view until the Waystorm banner fails
        mAdMobView.setVisibility(View.GONE);

        // The dock is shared with other screens; here the home button only gets the highlighted
        // icon and colour and no click listener, while DockButtonsUtils wires the other three
        // buttons.
        View mDock = findViewById(R.id.homepage_dockbuttons);
        Button mHomepageButton = (Button) mDock.findViewById(R.id.homepage_button);
        Button mFavButton = (Button) mDock.findViewById(R.id.fave_button);
        Button mPreferenceButton = (Button) mDock.findViewById(R.id.preference_button);
        Button mAboutButton = (Button) mDock.findViewById(R.id.about_button);

        Drawable drawableTop = getResources().getDrawable(R.drawable.home_b82904);
        mHomepageButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);
        mHomepageButton.setTextColor(getResources().getColor(R.color.FerrariRed));

        // Register button onclick intents
        DockButtonsUtils.registerButtonOnClickListener(this, mFavButton);
        DockButtonsUtils.registerButtonOnClickListener(this, mPreferenceButton);
        DockButtonsUtils.registerButtonOnClickListener(this, mAboutButton);

        // Track page view
        mAnalyticsUtils = new AnalyticsUtils(this);
        // Records one screen view per onCreate; onDestroy later stops the tracker obtained from
        // this same AnalyticsUtils.
        mAnalyticsUtils.trackScreen("首頁");
    }

    /**
     * AdView resume and pause follow the activity's own resume and pause, as the ads library
     * expects.
     */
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

    /**
     * Stops the carousel auto-advance while the screen is hidden and saves when the user left,
     * which onRestart compares with the current time. The timer stays null until the first
     * successful run builds the carousel, hence the check.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.homePageCarouselAdTimer != null) {
            this.homePageCarouselAdTimer.cancel();
        }

        // Store the exit timestamp
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as milliseconds since the epoch under Configs.ACTIVITY_LEFT_AT_PREF_KEY; apply
        // writes it without blocking the UI thread.
        editor.putLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, (new Date()).getTime());
        editor.apply();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // start begins the countdown again from the full 10 seconds; it does not continue from
        // where onStop cancelled it.
        if (this.homePageCarouselAdTimer != null) {
            this.homePageCarouselAdTimer.start();
        }

        // Retrieve the exit timestamp
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaulting to now makes the difference 0 when nothing was stored, so a missing key never
        // triggers registration.
        long leftAt = prefs.getLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, (new Date()).getTime());

        // Check if the user returns to the app after a threshold amount of time
        Date now = new Date();
        // One hour is 1 × 60 × 60 × 1000 = 3,600,000 ms; returning 3,600,001 ms after leaving
        // passes the strict test below, returning exactly 3,600,000 ms later does not.
        Long threshold = (long) 1 * 60 * 60 * 1000; // 1 hour

        if (now.getTime() - leftAt > threshold) {
            // Register GCM
            GCM.registerGCM(mActivity);
        }
    }

    /**
     * Handles the reply from HomePageErrorActivity, whose request code is the failed step's error
     * code. Only RESULT_OK starts a retry, and each branch passes that same code on so the new
     * task resumes at the step that failed. Any other result, or an unlisted request code, leaves
     * the screen as it is with no task running.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Configs.BACKGROUND_TASK_ERROR) {
            if (resultCode == RESULT_OK) {
                setUpdating(true);
                backgroundTask = new BackgroundTask(this, Configs.BACKGROUND_TASK_ERROR);
                backgroundTask.execute();
            }
        } else if (requestCode == Configs.REMOTE_COMMANDS_ERROR) {
            if (resultCode == RESULT_OK) {
                setUpdating(true);
                backgroundTask = new BackgroundTask(this, Configs.REMOTE_COMMANDS_ERROR);
                backgroundTask.execute();
            }
        } else if (requestCode == Configs.ANNOUNCEMENT_ERROR) {
            if (resultCode == RESULT_OK) {
                setUpdating(true);
                backgroundTask = new BackgroundTask(this, Configs.ANNOUNCEMENT_ERROR);
                backgroundTask.execute();
            }
        } else if (requestCode == Configs.CHANGELOG_ERROR) {
            if (resultCode == RESULT_OK) {
                setUpdating(true);
                backgroundTask = new BackgroundTask(this, Configs.CHANGELOG_ERROR);
                backgroundTask.execute();
            }
        } else if (requestCode == Configs.HOMEPAGE_CAROUSEL_AD_ERROR) {
            if (resultCode == RESULT_OK) {
                setUpdating(true);
                backgroundTask = new BackgroundTask(this, Configs.HOMEPAGE_CAROUSEL_AD_ERROR);
                backgroundTask.execute();
            }
        } else if (requestCode == Configs.FILTER_INFO_ERROR) {
            if (resultCode == RESULT_OK) {
                setUpdating(true);
                backgroundTask = new BackgroundTask(this, Configs.FILTER_INFO_ERROR);
                backgroundTask.execute();
            }
        }
    }

    /**
     * cancel(true) may interrupt the worker thread running doInBackground. The progress dialog is
     * dismissed so it isn't left on a destroyed activity, then both ad views are destroyed and the
     * analytics tracker is stopped for this activity when one exists.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
        }
        mProgressDialog.dismiss();

        if (mWSAdBanner != null) {
            mWSAdBanner.destroy();
        }

        if (mAdMobView != null) {
            mAdMobView.destroy();
        }

        EasyTracker mTracker = mAnalyticsUtils.getTracker();
        if (mTracker != null) {
            mTracker.activityStop(this);
            Log.d(AnalyticsUtils.class.getSimpleName(), "Destroy Google Analytics");
        }
    }

    /**
     * ActionBar items
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.homepage_actionbar, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    /**
     * The search item opens GlobalSearchableActivity; any other item goes to the default handling
     * and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_search:
                Intent intent = new Intent(this, GlobalSearchableActivity.class);
                startActivity(intent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Runs for the system search request, not for the action bar search item, which opens
     * GlobalSearchableActivity directly; the event is logged before the default search handling
     * runs.
     */
    @Override
    public boolean onSearchRequested() {
        mAnalyticsUtils.trackEvent(LOG_TAG, "Click", "搜尋", 0);

        return super.onSearchRequested();
    }

    /* Load bargain places */
    private boolean loadBargainPlaces(Context context) {
        // Downloads the places array and replaces the static BargainPlaces.info list with one
        // title/alias map per element; optString turns missing keys into empty strings. A failed
        // download, a body that isn't a JSON array or a non-object element is caught and returns
        // false; in the last case the list keeps the entries added before the bad element.
        boolean result;
        int i;

        try {
            // Interpret the JSON as an array
            String jsonString = HttpUtils.getJSONString(context, Configs.BARGAIN_PLACES_URL);
            JSONArray placesArray = new JSONArray(jsonString);

            // Clear the information first
            BargainPlaces.info.clear();

            for (i = 0; i < placesArray.length(); ++i) {
                JSONObject placesObject = placesArray.optJSONObject(i);
                HashMap<String, String> p = new HashMap<>();

                p.put("title", placesObject.optString("title"));
                p.put("alias", placesObject.optString("alias"));
                BargainPlaces.info.add(p);
            }

            result = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Retrieve BargainPlaces failed");
            result = false;
        }

        return result;
    }

    /* Execute remote commands */
    private boolean executeRemoteCommands(JSONArray commands) {
        // Sends a GET to each command's "connect" URL in order; what httpGetRequest returns isn't
        // used, and entries without that key give an empty string and are skipped. A null array
        // runs no iterations and returns true. A non-object element makes optJSONObject return
        // null; the exception that follows ends the loop with false, and requests already sent
        // stay sent.
        boolean result = false;
        String url;

        try {
            for (int i = 0; commands != null && i < commands.length(); i++) {
                url = commands.optJSONObject(i).optString("connect");
                if (!url.isEmpty()) {
                    HttpUtils.httpGetRequest(mActivity, url);
                }
            }

            result = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Execute remote commands error");
            result = false;
        }

        return result;
    }

    /* Show up latest announcement */
    private boolean checkLatestAnnouncement(String lastAnnouncementId) {
        // Shows the newest announcement when the server id is non-empty and differs from the id
        // stored under "announcement"; the first clause of the test is a special case of the
        // second. Example: stored "" and server "7" shows it, stored "7" and server "7" skips, and
        // a server "" always skips. A skip returns true; only a failed fetch or parse returns
        // false. This class reads the stored id but never writes it.
        boolean result;

        // Retrieve the current announcement id
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        String currentId = prefs.getString("announcement", "");

        if ((currentId.equals("") && !lastAnnouncementId.equals("")) ||
            (!currentId.equals(lastAnnouncementId) && !lastAnnouncementId.equals(""))) {
            try {
                // Interpret the JSON as an array
                String jsonString = HttpUtils.getJSONString(mActivity, Configs.ANNOUNCEMENT_URL);
                JSONArray announcementArray = new JSONArray(jsonString);
                // Only the first array element is used; the title is built as the version followed
                // by the date from UIUtils.getDateString in parentheses.
                String version = announcementArray.optJSONObject(0).optString("version");
                String content = announcementArray.optJSONObject(0).optString("content");
                long published_at = announcementArray.optJSONObject(0).optLong("published_at");

                // Trigger the alert dialog
                AlertDialogFragment alertDialog = new AlertDialogFragment();
                Bundle buttonStrings = new Bundle();
                buttonStrings.putString("title", version + " (" + UIUtils.getDateString(published_at) + ")");
                buttonStrings.putString("message", content);
                buttonStrings.putString("currentId", lastAnnouncementId);
                buttonStrings.putString("type", "announcement");
                buttonStrings.putBoolean("showNotShowAgainButton", true);
                alertDialog.setArguments(buttonStrings);
                alertDialog.show(getFragmentManager(), "AnnouncementDialogFragment");

                result = true;
            } catch (Exception e) {
                Log.e(LOG_TAG, "Retrieve latest announcement failed");
                result = false;
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Same rule and flow as checkLatestAnnouncement, but keyed by the "changelog" preference and
     * the last_changelog id, and fetched from CHANGELOGS_URL. Returns true when nothing needs
     * showing and false only when the fetch or parse fails.
     */
    private boolean checkLatestChangelog(String lastChangelogId) {
        boolean result;

        // Retrieve the current changelog id
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        String currentId = prefs.getString("changelog", "");

        if ((currentId.equals("") && !lastChangelogId.equals("")) ||
            (!currentId.equals(lastChangelogId) && !lastChangelogId.equals(""))) {
            try {
                // Interpret the JSON as an array
                String jsonString = HttpUtils.getJSONString(mActivity, Configs.CHANGELOGS_URL);
                JSONArray changelogArray = new JSONArray(jsonString);
                String version = changelogArray.optJSONObject(0).optString("version");
                String content = changelogArray.optJSONObject(0).optString("content");
                // The changelog date is read from "released_at", although the local has the same
                // name as in the announcement method.
                long published_at = changelogArray.optJSONObject(0).optLong("released_at");

                // Trigger the alert dialog
                AlertDialogFragment alertDialog = new AlertDialogFragment();
                Bundle buttonStrings = new Bundle();
                buttonStrings.putString("title", version + " (" + UIUtils.getDateString(published_at) + ")");
                buttonStrings.putString("message", content);
                buttonStrings.putString("currentId", lastChangelogId);
                buttonStrings.putString("type", "changelog");
                buttonStrings.putBoolean("showNotShowAgainButton", true);
                alertDialog.setArguments(buttonStrings);
                alertDialog.show(getFragmentManager(), "ChangelogDialogFragment");

                result = true;
            } catch (Exception e) {
                Log.e(LOG_TAG, "Retrieve latest changelog failed");
                result = false;
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Shows an update dialog only when the installed versionCode is lower than the server's
     * "version"; for example installed 12 and server 13 shows it, while 13 and 13 does not. A
     * missing "version" reads as 0 through optInt, so no positive installed code is below it.
     * Errors are logged and swallowed, so the version check never leads to the error screen.
     */
    private void checkNewVersion(int version) {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int installedVersion = packageInfo.versionCode;

            if (installedVersion < version) {
                new AlertDialog.Builder(mActivity)
                        .setTitle(getString(R.string.update_notice))
                        .setMessage(getString(R.string.new_version_msg))
                        .setPositiveButton(getString(R.string.update_now), new DialogInterface.OnClickListener() {
                            // The positive button opens this package's store page with ACTION_VIEW
                            // and records a screen view; the negative button has no listener and
                            // just closes the dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Redirect to Google Play to download the new version
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://market.android.com/details?id=com.velnelin.bargains_tw")));
                                mAnalyticsUtils.trackScreen(getString(R.string.update_notify));
                            }
                        })
                        .setNegativeButton(getString(R.string.update_later), null)
                        .show();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Check new version error");
        }
    }

    /* Load homepage carousel ads */
    private boolean loadHomePageCarouselAd(Context context) {
        // Downloads the carousel array, stores its length in homePageCarouselAdTotal, then
        // rebuilds homePageCarouselAds with one target/path/image entry per element. The total is
        // set before the elements are parsed, so it matches the list size only when every element
        // parses; on failure this returns false and the task stops before setHomePageCarouselAds
        // runs. An empty array gives a total of 0, which hides the carousel.
        boolean result;
        int i;

        try {
            // Interpret the JSON as an array
            String jsonString = HttpUtils.getJSONString(context, Configs.HOMEPAGE_CAROUSEL_AD_URL);
            JSONArray homepageCarouselAdArray = new JSONArray(jsonString);

            // Set the total length
            this.homePageCarouselAdTotal = homepageCarouselAdArray.length();
            homePageCarouselAds.clear();

            for (i = 0; i < homepageCarouselAdArray.length(); ++i) {
                JSONObject homepageCarouselAdObject = homepageCarouselAdArray.optJSONObject(i);
                HomePageCarouselAd h = new HomePageCarouselAd();

                h.setTarget(homepageCarouselAdObject.optString("target"));
                h.setPath(homepageCarouselAdObject.optString("path"));
                h.setImage(homepageCarouselAdObject.optString("image"));

                homePageCarouselAds.add(h);
            }

            result = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Retrieve Home Page Carousel Ad failed");
            result = false;
        }

        return result;
    }

    /**
     * Runs four fetch-and-store stages in fixed order: bargain places, bargain categories,
     * e-shopping categories, e-shopping sources. Each stage refreshes its static info list, copies
     * every title/alias pair into ContentValues and writes them with one bulkInsert to its
     * provider URI. The first failed fetch returns false at once, so later stages are skipped
     * while rows from earlier stages stay inserted. An empty server array leads to a zero-length
     * insert.
     */
    private boolean loadFilterInfo(Context context) {
        boolean result;

        if (loadBargainPlaces(context)) {
            // Store bargain places information into the database
            ContentResolver contentResolver = getContentResolver();
            Uri uri = FaveBargainsProvider.PLACES_URI;
            // The array is sized from the list just filled, so slot i holds entry i of
            // BargainPlaces.info; the three stages below follow the same layout.
            ContentValues[] cvs = new ContentValues[BargainPlaces.info.size()];
            ContentValues cv;

            int i;
            for (i = 0; i < BargainPlaces.info.size(); i++) {
                cv = new ContentValues();
                cv.put("title", BargainPlaces.info.get(i).get("title"));
                cv.put("alias", BargainPlaces.info.get(i).get("alias"));
                cvs[i] = cv;
            }

            contentResolver.bulkInsert(uri, cvs);
        } else {
            result = false;
            return result;
        }

        if (loadBargainCategories(context)) {
            // Store bargain categories information into the database
            ContentResolver contentResolver = getContentResolver();
            Uri uri = FaveBargainsProvider.CATEGORIES_URI;
            ContentValues[] cvs = new ContentValues[BargainCategories.info.size()];
            ContentValues cv;

            int i;
            for (i = 0; i < BargainCategories.info.size(); i++) {
                cv = new ContentValues();
                cv.put("title", BargainCategories.info.get(i).get("title"));
                cv.put("alias", BargainCategories.info.get(i).get("alias"));
                cvs[i] = cv;
            }

            contentResolver.bulkInsert(uri, cvs);
        } else {
            result = false;
            return result;
        }

        if (loadEShoppingCategories(context)) {
            // Store categories information into the database
            ContentResolver contentResolver = getContentResolver();
            Uri uri = FaveEShoppingsProvider.CATEGORIES_URI;
            ContentValues[] cvs = new ContentValues[EShoppingCategories.info.size()];
            ContentValues cv;

            int i;
            for (i = 0; i < EShoppingCategories.info.size(); i++) {
                cv = new ContentValues();
                cv.put("title",
                EShoppingCategories.info.get(i).get("title"));
                cv.put("alias",
                EShoppingCategories.info.get(i).get("alias"));
                cvs[i] = cv;
            }

            contentResolver.bulkInsert(uri, cvs);
        } else {
            result = false;
            return result;
        }

        if (loadEShoppingSources(context)) {
            // Store sources information into the database
            ContentResolver contentResolver = getContentResolver();
            Uri uri = FaveEShoppingsProvider.SOURCES_URI;
            ContentValues[] cvs = new ContentValues[EShoppingSources.info.size()];
            ContentValues cv;

            int i;
            for (i = 0; i < EShoppingSources.info.size(); i++) {
                cv = new ContentValues();
                cv.put("title",
                EShoppingSources.info.get(i).get("title"));
                cv.put("alias",
                EShoppingSources.info.get(i).get("alias"));
                cvs[i] = cv;
            }

            contentResolver.bulkInsert(uri, cvs);
        } else {
            result = false;
            return result;
        }

        result = true;

        return result;
    }

    /**
     * Same pattern as loadBargainPlaces, using BARGAIN_CATEGORIES_URL and the static
     * BargainCategories.info list.
     */
    private boolean loadBargainCategories(Context context) {
        boolean result;
        int i;

        try {
            // Interpret the JSON as an array
            String jsonString = HttpUtils.getJSONString(context, Configs.BARGAIN_CATEGORIES_URL);
            JSONArray categoriesArray = new JSONArray(jsonString);

            // Clear the information first
            BargainCategories.info.clear();

            for (i = 0; i < categoriesArray.length(); ++i) {
                JSONObject categoriesObject = categoriesArray.optJSONObject(i);
                HashMap<String, String> c = new HashMap<>();

                c.put("title", categoriesObject.optString("title"));
                c.put("alias", categoriesObject.optString("alias"));
                BargainCategories.info.add(c);
            }

            result = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Retrieve BargainCategories failed");
            result = false;
        }

        return result;
    }

    /**
     * Same pattern as loadBargainPlaces, using ESHOPPING_CATEGORIES_URL and
     * EShoppingCategories.info.
     */
    private boolean loadEShoppingCategories(Context context) {
        boolean result;
        int i;

        try {
            // Interpret the JSON as an array
            String jsonString = HttpUtils.getJSONString(context, Configs.ESHOPPING_CATEGORIES_URL);
            JSONArray categoriesArray = new JSONArray(jsonString);

            // Clear the information first
            EShoppingCategories.info.clear();

            for (i = 0; i < categoriesArray.length(); ++i) {
                JSONObject categoriesObject = categoriesArray.optJSONObject(i);
                HashMap<String, String> c = new HashMap<>();

                c.put("title", categoriesObject.optString("title"));
                c.put("alias", categoriesObject.optString("alias"));
                EShoppingCategories.info.add(c);
            }

            result = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Retrieve EShoppingCategories failed");
            result = false;
        }

        return result;
    }

    /**
     * Same pattern as loadBargainPlaces, using ESHOPPING_SOURCES_URL and EShoppingSources.info.
     */
    private boolean loadEShoppingSources(Context context) {
        boolean result;
        int i;

        try {
            // Interpret the JSON as an array
            String jsonString = HttpUtils.getJSONString(context, Configs.ESHOPPING_SOURCES_URL);
            JSONArray sourcesArray = new JSONArray(jsonString);

            // Clear the information first
            EShoppingSources.info.clear();

            for (i = 0; i < sourcesArray.length(); ++i) {
                JSONObject sourcesObject = sourcesArray.optJSONObject(i);
                HashMap<String, String> s = new HashMap<>();

                s.put("title", sourcesObject.optString("title"));
                s.put("alias", sourcesObject.optString("alias"));
                EShoppingSources.info.add(s);
            }

            result = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Retrieve EShoppingSources failed");
            result = false;
        }

        return result;
    }

    /**
     * With true, shows the shared dialog with the update message and blocks dismissal by the back
     * key or an outside touch; with false, dismisses it. Each show before execute is paired with
     * the dismiss at the start of onPostExecute.
     */
    private void setUpdating(boolean status) {
        if (status) {
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage(getString(R.string.update_data));
            mProgressDialog.show();
        } else {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Loads and applies the misc server data off the UI thread. lastErrorCode picks the starting
     * step: a step runs only when lastErrorCode is no greater than that step's Configs code, so if
     * the codes rise in step order, a retry from ANNOUNCEMENT_ERROR skips the remote commands and
     * runs the announcement and every step after it. errorCode records the step that failed for
     * onPostExecute.
     */
    class BackgroundTask extends AsyncTask<Void, Void, Boolean> {
        private Activity mActivity;
        private boolean result;
        private int errorCode;

        /**
         * These are filled in doInBackground; newVersion is read later in onPostExecute on the UI
         * thread.
         */
        private JSONObject json;
        private JSONArray commands;

        private int newVersion;
        private String lastAnnouncementId;
        private String lastChangelogId;

        // The last error code for the failed task
        private int lastErrorCode;

        /**
         * Initial run, starting from NO_ERROR.
         */
        public BackgroundTask(Activity activity) {
            this.mActivity = activity;
            this.lastErrorCode = Configs.NO_ERROR;
        }

        /**
         * Retry run: code is the request code returned to onActivityResult, meaning the step code
         * or BACKGROUND_TASK_ERROR of the run that failed.
         */
        public BackgroundTask(Activity activity, int code) {
            this.mActivity = activity;
            this.lastErrorCode = code;
        }

        /**
         * The misc JSON is fetched again on every run, retries included, so commands, version and
         * ids always come from the latest response. A step that returns false ends the method with
         * that step's code. Any exception, including a failed download or parse of the misc JSON
         * itself, is reported as BACKGROUND_TASK_ERROR.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success;

            try {
                // Interpret as an JSONObject
                String jsonString = HttpUtils.getJSONString(mActivity, Configs.MISC_API_URL);
                json = new JSONObject(jsonString);

                // optJSONArray gives null for a missing "commands" key, which
                // executeRemoteCommands treats as no commands; optInt and optString give 0 and an
                // empty string for missing keys.
                commands = json.optJSONArray("commands");
                newVersion = json.optInt("version");
                lastAnnouncementId = json.optString("last_announcement");
                lastChangelogId = json.optString("last_changelog");

                // Remote commands
                if (lastErrorCode <= Configs.REMOTE_COMMANDS_ERROR) {
                    result = executeRemoteCommands(commands);
                    if (!result) {
                        errorCode = Configs.REMOTE_COMMANDS_ERROR;
                        return false;
                    }
                }

                // Check latest announcement
                if (lastErrorCode <= Configs.ANNOUNCEMENT_ERROR) {
                    result = checkLatestAnnouncement(lastAnnouncementId);
                    if (!result) {
                        errorCode = Configs.ANNOUNCEMENT_ERROR;
                        return false;
                    }
                }

                // Check latest changelog
                if (lastErrorCode <= Configs.CHANGELOG_ERROR) {
                    result = checkLatestChangelog(lastChangelogId);
                    if (!result) {
                        errorCode = Configs.CHANGELOG_ERROR;
                        return false;
                    }
                }

                // Load homepage carousel ad
                if (lastErrorCode <= Configs.HOMEPAGE_CAROUSEL_AD_ERROR) {
                    result = loadHomePageCarouselAd(mActivity);
                    if (!result) {
                        errorCode = Configs.HOMEPAGE_CAROUSEL_AD_ERROR;
                        return false;
                    }
                }

                // Load filter info
                if (lastErrorCode <= Configs.FILTER_INFO_ERROR) {
                    result = loadFilterInfo(mActivity);
                    if (!result) {
                        errorCode = Configs.FILTER_INFO_ERROR;
                        return false;
                    }
                }

                // Reaching this line means no step that ran returned false.
                success = result;
            } catch (Exception e) {
                Log.e(LOG_TAG, "BackgroundTask doInBackground error");
                errorCode = Configs.BACKGROUND_TASK_ERROR;
                success = false;
            }

            return success;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Runs on the UI thread and dismisses the progress dialog first. Unless the activity's
         * current task was cancelled, it either opens HomePageErrorActivity with errorCode as both
         * the "errorType" extra and the request code, or builds the carousel and checks for a new
         * version. Using errorCode as the request code is what lets onActivityResult send the
         * retry to the right step.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            setUpdating(false);

            if (!backgroundTask.isCancelled()) {
                if (!result) { // On error, show the error screen which can request a retry
                    Intent intent = new Intent(HomePageActivity.this, HomePageErrorActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("errorType", errorCode);
                    intent.putExtras(b);
                    startActivityForResult(intent, errorCode);
                } else {
                    // Reset error code
                    errorCode = Configs.NO_ERROR;

                    setHomePageCarouselAds();
                    checkNewVersion(newVersion);
                }
            }
        }
    }
    /**
     * Creates one HomePageCarouselFragment per page and passes that ad's target, path and image as
     * arguments; getCount reports homePageCarouselAdTotal.
     */
    private class HomePageCarouselAdapter extends FragmentPagerAdapter {
        public HomePageCarouselAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            HomePageCarouselFragment hFragment = new HomePageCarouselFragment();
            Bundle args = new Bundle();
            args.putString("target", homePageCarouselAds.get(position).getTarget());
            args.putString("path", homePageCarouselAds.get(position).getPath());
            args.putString("image", homePageCarouselAds.get(position).getImage());
            hFragment.setArguments(args);
            return hFragment;
        }

        @Override
        public int getCount() {
            return homePageCarouselAdTotal;
        }
    }

    /**
     * Builds the carousel only when at least one ad was loaded; otherwise hides both the pager and
     * the indicator row. The page listener keeps the indicators and homePageCarouselAdPosition in
     * step with the pager. It restarts the 10-second timer on every page change, including the
     * changes the timer makes itself, so the carousel keeps advancing.
     */
    private void setHomePageCarouselAds() {
        final ViewPager mViewPager = (ViewPager) findViewById(R.id.viewpager);
        if (this.homePageCarouselAdTotal > 0) {
            mViewPager.setVisibility(View.VISIBLE);
            this.carouselAdLayout.setVisibility(View.VISIBLE);
            HomePageCarouselAdapter mHomePageCarouselAdapter = new HomePageCarouselAdapter(
                    getSupportFragmentManager()
            );
            mViewPager.setAdapter(mHomePageCarouselAdapter);
            mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Change Button background when slide to certain position
                    for (int i = 0; i < homePageCarouselAdTotal; i++) {
                        if (i == position) {
                            homePageCarouselAdButtons.get(i).setBackgroundResource(
                            R.drawable.bean_b82904);
                        } else {
                            homePageCarouselAdButtons.get(i).setBackgroundResource(
                            R.drawable.bean_a0a0a0);
                        }
                    }

                    // Update the current position and reset the timer
                    homePageCarouselAdPosition = position;
                    homePageCarouselAdTimer.start();
                }
            });

            // Set auto-scroll function after 10 sec for current home page carousel ad
            this.homePageCarouselAdTimer = new CountDownTimer(10000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (homePageCarouselAdPosition == homePageCarouselAdTotal - 1) {
                        homePageCarouselAdPosition = 0;
                    } else {
                        homePageCarouselAdPosition++;
                    }

                    mViewPager.setCurrentItem(homePageCarouselAdPosition);
                }
            }.start();

            // Dynamically add button(s) to describe the current position of slide
            this.homePageCarouselAdButtons = new ArrayList<Button>();
            for (int i = 0; i < this.homePageCarouselAdTotal; i++) {
                Button adButton = new Button(this);

                if (i == 0) {
                    adButton.setBackgroundResource(R.drawable.bean_b82904);
                } else {
                    adButton.setBackgroundResource(R.drawable.bean_a0a0a0);
                }

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int) UIUtils.convertDpToPixel(8, this), (int) UIUtils.convertDpToPixel(8, this));
                params.rightMargin = (int) UIUtils.convertDpToPixel(1.5f, this);
                params.leftMargin = (int) UIUtils.convertDpToPixel(1.5f, this);
                adButton.setLayoutParams(params);

                this.carouselAdLayout.addView(adButton);
                this.homePageCarouselAdButtons.add(adButton);
            }
        } else {
            mViewPager.setVisibility(View.GONE);
            this.carouselAdLayout.setVisibility(View.GONE);
        }
    }
}
