package com.velnelin.bargains_tw.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.gcm.GCMBroadcastReceiver;
import com.velnelin.bargains_tw.ui.HomePageActivity;

/**
 * GCMIntentService handles the GCM Intents
 * 
 */
public class GCMIntentService extends IntentService {
    //Notification ID
    public static final int NOTIFICATION_ID = 1;

    //GCM NotificationManager
    private NotificationManager mNotificationManager;

    //Tag
    private static final String LOG_TAG = GCMIntentService.class.getSimpleName();        

    /**
     * IntentService uses this name for its worker thread.
     */
    public GCMIntentService() {
        super("GCMIntentService");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. The wake lock must be
     * released at the end for every intent, including ones that are ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	Log.d(LOG_TAG, "Received message");

    	Bundle extras = intent.getExtras();
    	GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

    	// The getMessageType() intent parameter must be the intent you received
    	// in your BroadcastReceiver.
    	String messageType = gcm.getMessageType(intent);

    	if (extras != null && !extras.isEmpty()) {  // has effect of unparcelling Bundle

    		/**
    		 * Filter messages based on message type. Since it is likely that
    		 * GCM will be extended in the future with new message types, just
    		 * ignore any message types you're not interested in, or that you
    		 * don't recognize. *
    		 */
    		if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
    			// Error and deleted notices pass no tap action and show the raw extras as their
    			// text.
    			sendBargainsGCMNotification(getString(R.string.error), "Send error: " + extras.toString(), null);

    		} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
    			sendBargainsGCMNotification(getString(R.string.delete), "Deleted messages on server: " + extras.toString(), null);

    		} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
    			//Load default shared preferences
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// Notifications stay on unless the user turned this preference off. Upgrade
				// messages ignore it.
				boolean useGCM = prefs.getBoolean("useGCM", true);
				
    			// A message without a "type" extra matches none of the types below and is ignored.
    			String type = extras.getString("type", "");
    			if (type.equals("upgrade")) {
    				//Check if upgrade is required
    				try {
    				    // Any failure from here on, such as a missing or non-numeric version_code,
    				    // lands in the catch below and no notice is shown.
    				    int nowVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    				    int newVersion = Integer.valueOf(intent.getStringExtra("version_code"));
    				    // Only a strictly higher version code prompts an update. An equal or lower
    				    // one is silently dropped.
    				    if (newVersion > nowVersion) {
    				    	//Open Play Store for users
    	    				Intent targetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=com.velnelin.bargains_tw"));
    	    				// Every notice uses request code 0 and flags 0 for its PendingIntent.
    	    				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, targetIntent, 0);
    				    	sendBargainsGCMNotification(getString(R.string.software_update), intent.getStringExtra("upgrade_info"), contentIntent);
    				    }
    				} catch (Exception e) {
    				    Log.e(LOG_TAG, "Upgrade failed");
    				}
    				
    			} else if (type.equals("bargains") && useGCM) {
    				//Number of messages
    				String count = extras.getString("count");
    				//Bargain descriptions
    				String description = extras.getString("description");
    				//Open HomePageActivity when notification is clicked
    				Intent targetIntent = new Intent(this, HomePageActivity.class);
    				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, targetIntent, 0);
    				// The count is placed between two string resources, for example prefix + "3" +
    				// suffix.
    				sendBargainsGCMNotification(getString(R.string.gcm_new_msg) + count + getString(R.string.gcm_number_of_msg), description, contentIntent);
    				
    			} else if (type.equals("custom") && useGCM) {
    				//Notification title
    				String title = extras.getString("title");
    				//Notification description
    				String content = extras.getString("content");
    				//Notification target    				
    				String target = extras.getString("target");
    				//New intent for notification to open
    				Intent targetIntent;
    				//If no target url is specified, open current app
    				if (target == null || target.equals("")) {
        				// An empty or missing target falls back to opening the home page.
        				targetIntent = new Intent(this, HomePageActivity.class);
    				} else {
    					// Any non-empty target is parsed as a URI and handed to whichever app
    					// handles ACTION_VIEW for it.
    					targetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
    				}
    				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, targetIntent, 0);
    				sendBargainsGCMNotification(title, content, contentIntent);
    			}
    		}
    	}
    	
    	// Release the wake lock provided by the WakefulBroadcastReceiver.
    	GCMBroadcastReceiver.completeWakefulIntent(intent);
    }
    
    /**
     * sendBargainsGCMNotification creates GCM notification and let the local
     * notification manager knows
     * 
     */
    private void sendBargainsGCMNotification(String title, String content, PendingIntent contentIntent) {
        // The manager is looked up on every call, and the field is overwritten each time.
        mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder =
        		new NotificationCompat.Builder(this)
        		.setSmallIcon(R.drawable.app_icon)
        		.setTicker(getString(R.string.gcm_receive_msg))
        		.setContentTitle(title)
        		.setContentText(content)
        		.setAutoCancel(true);

        // Without a content intent, tapping the notice opens nothing.
        if (null != contentIntent)
            mBuilder.setContentIntent(contentIntent);

        // Every notice uses NOTIFICATION_ID, so a new one replaces the one already shown instead
        // of stacking.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
