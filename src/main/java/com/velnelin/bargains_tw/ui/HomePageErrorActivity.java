/*
 * Shows a load-failure screen and returns to the caller. onCreate picks the message from the
 * "errorType" extra. Both the reload button and the back press end the screen with RESULT_OK, so
 * the caller cannot tell them apart by result code. onStop and onRestart share a timestamp in the
 * default shared preferences to decide whether to re-register with GCM.
 */
package com.velnelin.bargains_tw.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.gcm.GCM;
import com.velnelin.bargains_tw.util.Configs;

import java.util.Date;

public class HomePageErrorActivity extends Activity {

    private static final String LOG_TAG = HomePageErrorActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homepage_error_activity);
        TextView loadFailText = (TextView) findViewById(R.id.load_fail_text);
        Button reloadButton = (Button) findViewById(R.id.reload_button);

        Bundle b = getIntent().getExtras();
        int errorType = b.getInt("errorType");
        // The six listed error types all get the update_homepage_fail text; any other value leaves
        // the layout's own text in load_fail_text.
        switch (errorType) {
            case Configs.BACKGROUND_TASK_ERROR:
            case Configs.REMOTE_COMMANDS_ERROR:
            case Configs.ANNOUNCEMENT_ERROR:
            case Configs.CHANGELOG_ERROR:
            case Configs.HOMEPAGE_CAROUSEL_AD_ERROR:
            case Configs.FILTER_INFO_ERROR:
                loadFailText.setText(getString(R.string.update_homepage_fail));
                break;
            default:
                break;
        }

        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        // Records when this screen was left, under the same key ImageFullScreenSliderActivity also
        // writes, so the stored time is the latest stop of either screen.
        editor.putLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, new Date().getTime());
        editor.apply();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaulting to the current time makes the gap about zero when nothing was stored, so no
        // registration happens. A stop 90 minutes earlier gives 5400000 ms, which is over the
        // 3600000 ms limit.
        long activityLeftAtTime = preferences.getLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, new Date().getTime());
        Date now = new Date();
        // Re-register with GCM after more than an hour away
        if (now.getTime() - activityLeftAtTime > 3600000L) {
            GCM.registerGCM(HomePageErrorActivity.this);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }
}
