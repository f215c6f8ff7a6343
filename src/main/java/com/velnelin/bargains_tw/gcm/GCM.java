/*
 * Checks that Google Play services are usable, then on a new thread obtains a GCM registration id
 * and sends it to the server's register URL as a GET query parameter. checkPlayServices gates
 * registerGCM, which passes false and so never shows the error dialog itself.
 */
package com.velnelin.bargains_tw.gcm;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.velnelin.bargains_tw.util.Configs;
import com.velnelin.bargains_tw.util.HttpUtils;

/**
 * Registers this device for push messages and reports its registration id to the server.
 */
public class GCM {
	private static final String LOG_TAG = GCM.class.getSimpleName();

	// Google API project number
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Request code handed to the error dialog; the activity receives it back in onActivityResult
	 * once the user's resolution ends.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Runs the registration off the UI thread. The id is sent again on every call, so a server
	 * that lost it gets it back.
	 */
	public static void registerGCM(Activity activity) {
		// With showDialog false, a device without usable services simply skips registration,
		// silently.
		if (!checkPlayServices(activity, false)) {
			return;
		}
		// The application context is captured instead of the activity, so the worker thread holds
		// no reference to the activity.
		final Context context = activity.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String regId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
					// The id is URL-encoded into the query string. A failure of either the
					// register call or the GET lands in the catch below and is only logged, so
					// nothing retries until registerGCM runs again.
					HttpUtils.httpGetRequest(context, Configs.REGISTER_URL + "?regId=" + Uri.encode(regId));
					Log.d(LOG_TAG, "Registered: " + regId);
				} catch (Exception e) {
					Log.e(LOG_TAG, "GCM registration failed: " + e);
				}
			}
		}).start();
	}

	/**
	 * Returns whether Google Play services can be used; with showDialog, a recoverable error shows
	 * the services' own dialog.
	 */
	public static boolean checkPlayServices(Activity activity, boolean showDialog) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (showDialog && GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			return false;
		}
		return true;
	}
}
