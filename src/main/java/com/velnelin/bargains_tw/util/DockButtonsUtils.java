/*
 * Wires a dock button so that tapping it opens the screen matching its view id. The target Intent
 * is chosen once, when the listener is registered, and that same Intent is reused on every tap.
 * Ids that are not recognised fall back to the home page.
 */
package com.velnelin.bargains_tw.util;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.ui.FaveActivity;
import com.velnelin.bargains_tw.ui.HomePageActivity;
import com.velnelin.bargains_tw.ui.about.AboutActivity;
import com.velnelin.bargains_tw.ui.prefs.PrefsActivity;

public class DockButtonsUtils {

	public static void registerButtonOnClickListener(
			final Context context, Button btn) {
        final Intent buttonIntent;

		switch (btn.getId())
		{
		case R.id.homepage_button:
			buttonIntent = new Intent(context, HomePageActivity.class);
			break;

		case R.id.fave_button:
			buttonIntent = new Intent(context, FaveActivity.class);
			break;

		case R.id.preference_button:
			buttonIntent = new Intent(context, PrefsActivity.class);
			break;

		case R.id.about_button:
			buttonIntent = new Intent(context, AboutActivity.class);
			break;

		default:
			buttonIntent = new Intent(context, HomePageActivity.class);
			break;
		} // end of switch

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The context is captured by the listener, so it must still be able to start
				// activities for as long as the button can be clicked.
				context.startActivity(buttonIntent);
			}
		});
	}

}
