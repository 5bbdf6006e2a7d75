/*
 * Manages this app's push registration and shows incoming pushes as notifications. refreshToken
 * gets a token from Google Cloud Messaging on a background thread, then sends it with any previous
 * token to the server through RestClient. Only after the server accepts it does setToken store the
 * token, app version and expiry in the default shared preferences. isExpired reads those values
 * back to tell callers when to refresh. MessageReceiver, registered with the filter from
 * getIntentFilter, turns each received message into a notification that opens the activity named
 * in app resources.
 */
package com.obvezo.pushnotifications;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class PushNotifications {

	public static final String TITLE = "title";
	public static final String ID = "id";
	
	private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
	/**
	 * 604,800,000 ms, which still fits in the int arithmetic before it is widened to long.
	 */
	private static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7; // 7 days
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String TAG = PushNotifications.class.toString();
	
	private GoogleCloudMessaging mGcm;
	private Context mContext;
	private String mSenderId;
    private RestClient mRestClient;

	public PushNotifications(Context context, String senderId) {
        this(context, senderId, new RestClient(context, "Android"));
	}

    public PushNotifications(Context context, String senderId, String consumerKey, String consumerSecret) {
        this(context, senderId, new RestClient(context, "Android", consumerKey, consumerSecret));
    }

    private PushNotifications(Context context, String senderId, RestClient client) {
        mContext = context;
        mSenderId = senderId;
        mRestClient = client;
    }

	public String getToken() {
		return getGCMPreferences().getString(PROPERTY_REG_ID, null);
	}

	public boolean isExpired() {
		// Before any successful registration the stored expiry defaults to Long.MIN_VALUE, so the
		// time test alone makes this true. An app update also expires the token, because the
		// stored version no longer matches.
		return getRegisteredVersion() != getAppVersion() || System.currentTimeMillis() > getRegistrationTimeMillis();
	}

	public void refreshToken(final String registerUrl) {
        Log.d(TAG, "refreshToken(" + registerUrl + ")");
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String token = null;
				try {
					// An IOException leaves token null, and onPostExecute then registers nothing.
					token = getGoogleCloudMessaging().register(mSenderId);
				} catch (IOException ignored) {}
				return token;
			}

			@Override
			protected void onPostExecute(final String token) {
				if (token == null) {
					return;
				}
                // This runs on the main thread after the background step. The stored token, still
                // the old one here, is sent as prevToken. It is replaced only in onRegistered, so
                // a failed server call leaves the old token and its expiry in place.
                mRestClient.register(registerUrl, token, getToken(), new RestClient.RegisterHandler() {
                    @Override
                    public void onRegistered() {
                        Log.d(TAG, "onRegistered()");
                        setToken(token);
                    }

                    @Override
                    public void onRegisterFailed(String message) {
                        Log.e(TAG, "onRegisterFailed(" + message + ")");
                    }
                });
			}

		}.execute(null, null, null);
	}

	private void setToken(String token) {
		final SharedPreferences.Editor editor = getGCMPreferences().edit();
		editor.putString(PROPERTY_REG_ID, token);
		editor.putInt(PROPERTY_APP_VERSION, getAppVersion());
		// The expiry is counted from the moment the server confirmed the registration, not from
		// when the token was issued.
		editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS);
		editor.commit();
	}

	private int getRegisteredVersion() {
		return getGCMPreferences().getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	}

	private long getRegistrationTimeMillis() {
		return getGCMPreferences().getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, Long.MIN_VALUE);
	}

	private SharedPreferences getGCMPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	private int getAppVersion() {
		int versionCode = Integer.MIN_VALUE;
		try {
			// If the package lookup fails, the version is Integer.MIN_VALUE, the same value
			// getRegisteredVersion returns when nothing is stored.
			versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException ignored) {}
		return versionCode;
	}

	private GoogleCloudMessaging getGoogleCloudMessaging() {
		if (mGcm == null) {
			mGcm = GoogleCloudMessaging.getInstance(mContext);
		}
		return mGcm;
	}

	public static class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive()");

			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

			String messageType = gcm.getMessageType(intent);

			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Log.e(TAG, "Send error: " + intent.getExtras().toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.e(TAG, "Deleted messages on server: " + intent.getExtras().toString());
			} else {
				try {
					Bundle extras = intent.getExtras();
					// The id and title arrive as string extras. A missing or non-numeric id throws
					// here, and the catch below only logs it, so no notification is shown.
					int id = Integer.parseInt(extras.getString(ID));
					String title = extras.getString(TITLE);

					sendNotification(context, title, id);
				} catch (Exception e) {
					Log.e(TAG, e.getLocalizedMessage());
				}
			}

			// The result is set to OK in every branch, including errors and deleted-message
			// reports.
			setResultCode(Activity.RESULT_OK);
		}

		private void sendNotification(Context context, String title, int id) throws Exception {
            // The target activity's class name and the small icon come from resources named
            // receiver_class and ic_notification in the app's own package. If the class name
            // cannot be loaded, the exception reaches onReceive, which logs it.
            int receiverClassID = context.getResources().getIdentifier("receiver_class", "string", context.getPackageName());
            int smallIconId = context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());

            Intent intent = new Intent(context, Class.forName(context.getString(receiverClassID)));
			intent.putExtra(ID, id);
			intent.putExtra(TITLE, title);
			// If the target activity is already on top, it is reused instead of a new instance
			// being stacked.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The id as request code gives each article's notification its own PendingIntent;
			// FLAG_UPDATE_CURRENT replaces the title of one posted again.
			PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(smallIconId)
                .setContentTitle(context.getString(context.getApplicationInfo().labelRes))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(title)
                .setContentIntent(contentIntent);
			
			// The same id is the notification id, so a second push for one id replaces the shown
			// notification rather than adding another.
			notificationManager.notify(id, builder.build());
		}
	}

    /**
     * For registering MessageReceiver at runtime: it matches GCM receive broadcasts whose category
     * is this app's package name.
     */
    public static IntentFilter getIntentFilter(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.google.android.c2dm.intent.RECEIVE");
        filter.addCategory(context.getPackageName());
        filter.setPriority(1);
        return filter;
    }
}
