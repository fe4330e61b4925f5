package vn.obvato.android.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.syrevan.epubtest.BookDetailActivity;
import com.syrevan.epubtest.EditProfileActivity;
import com.syrevan.epubtest.ProfileActivity;
import com.syrevan.epubtest.StoreActivity;
import com.syrevan.epubtest.StoreGridViewActivity;
import com.vellaza.android.R;

import java.util.Random;

import app.api.JsonUtils;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	public static final String TAG = "GCM Demo";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	/**
	 * Send errors, deletions and ordinary messages all post a notification built from the extras,
	 * and other types post nothing. The wake lock is released for every intent, including empty
	 * ones, so that call must stay outside the checks.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// The getExtras method of the Intent object returns a Bundle object
		// containing all of the extra data from the Intent.
		Bundle extras = intent.getExtras();

		// Get an instance of GoogleCloudMessaging
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// Don't process empty intent.
		if ((extras != null) && !extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				sendNotification(extras);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification(extras);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				Log.i(TAG,
						"Completed work @ " + SystemClock.elapsedRealtime());
				// Post notification of received message.
				sendNotification(extras);
				Log.i(TAG, "Received: " + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(Bundle extras) {
		Intent notificationIntent = new Intent();
		// Type and id are both read from the JSON in the "data" extra. A null type opens the
		// store. An unrecognized type, or a known type without an id, leaves the intent with no
		// class or action.
		String notiType = (String) JsonUtils.parseField(
			    extras.getString("data", ""), String.class, "type");
		String notiData = (String) JsonUtils.parseField(
    	    	extras.getString("data", ""), String.class, "id");
		if (notiType == null) {
			notificationIntent.setClass(this, StoreActivity.class);
		} else if (notiType.equalsIgnoreCase("category")) {
			if (notiData != null) {
				notificationIntent
						.setClass(this, StoreGridViewActivity.class);
				// For the category, ebook and user types the id must be numeric, since it goes
				// through Integer.valueOf.
				notificationIntent.putExtra("category-id", Integer.valueOf(notiData));
			}
		} else if (notiType.equalsIgnoreCase("link")) {
			if (notiData != null) {
				notificationIntent.setAction(Intent.ACTION_VIEW);
			    notificationIntent.setData(Uri.parse(notiData));
			}
		} else if (notiType.equalsIgnoreCase("ebook")) {
			if (notiData != null) {
				notificationIntent.setClass(this, BookDetailActivity.class);
				notificationIntent.putExtra("book-id", Integer.valueOf(notiData));
			}
		} else if (notiType.equalsIgnoreCase("user")) {
			if (notiData != null) {
				notificationIntent.setClass(this, ProfileActivity.class);
				// An id of 0 opens ProfileActivity without a user-id extra.
				if(Integer.valueOf(notiData)!=0)
					notificationIntent.putExtra("user-id", Integer.valueOf(notiData));
			}
		} else if (notiType.equalsIgnoreCase("editprofile"))  {
			notificationIntent.setClass(this,
					EditProfileActivity.class);
		} else if (notiType.equalsIgnoreCase("")) {
			notificationIntent.setClass(this, StoreActivity.class);
		}
		// The current time cast to int gives each PendingIntent its own request code, so a later
		// notification does not overwrite an earlier one's extras.
		int requestID = (int) System.currentTimeMillis();
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent contentIntent  = PendingIntent.getActivity(this, requestID,
				notificationIntent,
				134217747 | PendingIntent.FLAG_IMMUTABLE);
		// From Android 8 a notification shows only on a channel.
		mNotificationManager.createNotificationChannel(new NotificationChannel(TAG, getString(R.string.app_name),
				NotificationManager.IMPORTANCE_DEFAULT));

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this, TAG)
				.setSmallIcon(R.drawable.notify_icon)
				.setContentTitle(extras.getString("title", ""))
				.setStyle(
						new NotificationCompat.BigTextStyle().bigText(extras
								.getString("message", "")))
				.setContentText(extras.getString("message", ""));
		mBuilder.setAutoCancel(true);
		mBuilder.setDefaults(Notification.DEFAULT_LIGHTS
				| Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		mBuilder.setContentIntent(contentIntent );
		// A random id from 1 to 1000 lets notifications stack. When two ids collide, the later
		// notification replaces the earlier one.
		mNotificationManager.notify(new Random().nextInt(1000) + 1, mBuilder.build());
	}
}
