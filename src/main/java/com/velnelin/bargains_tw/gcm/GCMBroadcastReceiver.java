/*
 * Turns each incoming push broadcast into an explicit intent for this app's own service and starts
 * that service wakefully.
 */
package com.velnelin.bargains_tw.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.velnelin.bargains_tw.service.GCMIntentService;

/**
 * Hands each received push message to GCMIntentService, holding a wake lock until the service
 * calls completeWakefulIntent.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The package comes from the context, so the component always names this app's service,
		// whatever component the intent carried.
		ComponentName comp = new ComponentName(context.getPackageName(),
				GCMIntentService.class.getName());
		startWakefulService(context, (intent.setComponent(comp)));
		// Marks the ordered broadcast as handled.
		setResultCode(Activity.RESULT_OK);
	}
}
