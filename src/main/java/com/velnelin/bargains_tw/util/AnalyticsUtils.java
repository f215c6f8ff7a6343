/*
 * Wraps a tracker from the Google Analytics library so screens and events can be reported off the
 * main thread. The constructor fetches the tracker for the given context and starts activity
 * tracking. trackEvent and trackScreen each start a one-shot AsyncTask that reads the shared
 * mTracker field, sends one hit and logs the outcome.
 */
package com.velnelin.bargains_tw.util;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class AnalyticsUtils {
	private static final String TAG = AnalyticsUtils.class.getSimpleName();
	/**
	 * Stays null when the constructor receives a null context; later sends then throw inside the
	 * background task and are only logged as warnings.
	 */
	private EasyTracker mTracker;

	public AnalyticsUtils(Context context) {
		try {
			if (context == null) {
				throw new NullPointerException();
			}

			mTracker = EasyTracker.getInstance(context);
			Log.d(TAG, "Initializing Google Analytics");
			// The context must be an Activity: the catch handles only NullPointerException, so any
			// other Context makes this cast throw ClassCastException out of the constructor.
			mTracker.activityStart((Activity) context);

		} catch (NullPointerException e) {
			Log.e(TAG, "context is null: " + e);
		}
	}

	public EasyTracker getTracker() {
		return mTracker;
	}

	public void trackEvent(final String category, final String action,
			final String label, final long value) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					mTracker.send(MapBuilder.createEvent(category, action,
							label, value).build());
					Log.d(TAG, "bargains_tw Analytics trackEvent: "
							+ category + " / " + action + " / " + label
							+ " / " + String.valueOf(value));
				} catch (Exception e) {
					Log.w(TAG, "bargains_tw Analytics trackEvent error: "
							+ category + " / " + action + " / " + label
							+ " / " + String.valueOf(value), e);
				}
				return null;
			}

		}.execute();
	}

	public void trackScreen(final String screenName) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// "&cd" is the screen name field
					mTracker.set("&cd", screenName);
					// The screen name set just above stays on the tracker, so later hits sent
					// through it carry that name as well.
					mTracker.send(MapBuilder.createAppView().build());
					Log.d(TAG, "bargains_tw Analytics trackScreen: "
							+ screenName);
				} catch (Exception e) {
					Log.w(TAG, "bargains_tw Analytics trackScreen error: "
							+ screenName, e);
				}
				return null;
			}

		}.execute();
	}
}
