/*
 * Shows a preference-style screen inflated from an XML resource and records an analytics screen
 * view when it is created. onDestroy stops the tracker for the same host activity captured in
 * onCreate, then calls super.
 */
package com.velnelin.bargains_tw.ui.about;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.util.AnalyticsUtils;

/**
 * @see com.velnelin.bargains_tw.ui.about.AboutActivity
 */
@SuppressWarnings("deprecation")
public class AboutFragment extends PreferenceFragment {

    /**
     * Host activity captured in onCreate so onDestroy passes the same instance to activityStop.
     */
    private Activity mActivity;
    private AnalyticsUtils mAnalyticsUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.about_fragment);

        mActivity = getActivity();
        mAnalyticsUtils = new AnalyticsUtils(mActivity);
        // Records the screen view once per fragment creation, under a fixed screen name.
        mAnalyticsUtils.trackScreen("關於台灣特賣會");
    }

    @Override
    public void onDestroy() {
        EasyTracker mTracker = mAnalyticsUtils.getTracker();

        // The tracker is stopped only if AnalyticsUtils actually returned one.
        if (mTracker != null) {
            mTracker.activityStop(mActivity);

            Log.d(AnalyticsUtils.class.getSimpleName(),
                "Destroy Google Analytics");
        }
        
        super.onDestroy();
    }
}
