/*
 * Loads the preference screen from R.xml.prefs_fragment and records each toggle of the useGCM
 * checkbox to analytics. It refuses to switch the checkbox on when GCM.checkPlayServices reports
 * false for the host activity. The screen view is tracked on creation, and the tracker is stopped
 * for the activity on destroy.
 */
package com.velnelin.bargains_tw.ui.prefs;

import android.app.Activity;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.gcm.GCM;
import com.velnelin.bargains_tw.util.AnalyticsUtils;

public class PrefsFragment extends PreferenceFragment {
    private static final String LOG_TAG = "PrefsFragment";

    private AnalyticsUtils mAnalyticsUtils;
    private Activity mActivity;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_fragment);

        mActivity = getActivity(); // 父層Activity
        mAnalyticsUtils = new AnalyticsUtils(mActivity);

        // The XML must define "useGCM" as a CheckBoxPreference; otherwise the cast or the listener
        // call throws.
        CheckBoxPreference prefUseGCM = (CheckBoxPreference) this.findPreference("useGCM");
        prefUseGCM.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The event is logged before the check below, so attempts that end up rejected are
                // recorded as well.
                mAnalyticsUtils.trackEvent(
                        "PrefsFragment",
                        "Click",
                        "功能設定-使用推播提醒: " + newValue.toString(),
                        0L);

                boolean isChecked = (Boolean) newValue;

                // Returning false rejects the change, so the box stays unchecked and the stored
                // value is unchanged. Unchecking always returns true.
                if (isChecked && !GCM.checkPlayServices(mActivity, true)) {
                    return false;
                }

                return true;
            }
        });

        mAnalyticsUtils.trackScreen("設定");
    }

    @Override
    public void onDestroy() {
        // getTracker may return null, in which case nothing is stopped.
        EasyTracker mTracker = mAnalyticsUtils.getTracker();

        if (mTracker != null) {
            mTracker.activityStop(mActivity);
            Log.d(AnalyticsUtils.class.getSimpleName(), "Destroy Google Analytics");
        }

        super.onDestroy();
    }
}
