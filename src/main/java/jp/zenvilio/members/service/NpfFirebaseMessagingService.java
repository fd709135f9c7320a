/*
 * Turns incoming FCM data messages into system notifications. onMessageReceived reads the data
 * map. When its "emtg" key is "kit", it posts a fixed-id notification that opens SplashActivity.
 * Otherwise it posts a notice whose id comes from the "id" field and whose tap opens
 * PushDialogActivity with the message, url and id as extras. Both paths call setNotifCompat first,
 * which replaces the shared mBuilder, so that call must come before setContentIntent and build.
 * The notification manager is looked up on first use and kept in a field.
 */
package jp.zenvilio.members.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.zenvilio.members.R;
import jp.zenvilio.members.activity.SplashActivity;
import jp.zenvilio.members.classesArtist.PushDialogActivity;
import jp.zenvilio.members.classesArtist.Utility;

public class NpfFirebaseMessagingService extends FirebaseMessagingService {
	private static final String MESSAGE = "message";
	private static final String URL = "url";
	private static final String ID = "id";
	private static final String BODY = "body";

	/**
	 * Replaced on every setNotifCompat call, then completed and built by onMessageReceived, so it
	 * only carries state within a single message.
	 */
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotificationManager;

	public static final String TAG = "FCM";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "__onMessageReceived__");

		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		}
		Map<String, String> data = remoteMessage.getData();
		if (data != null) {
			String appName = getString(R.string.app_name);
			// A missing "emtg" key becomes "", so the equals check never meets null and falls
			// through to the notice branch.
			String emtg = data.containsKey("emtg") ? data.get("emtg") : "";
			if (emtg.equals("kit")) {
				// エムキットの通知の場合
				Log.d(TAG, "__onMessageReceived__KIT");
				try {
					setNotifCompat(appName, data.get(BODY));
					Intent intent = new Intent(this, SplashActivity.class);
					PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

					mBuilder.setContentIntent(contentIntent);
					Notification notification = mBuilder.build();
					// The fixed id 1 means a new kit notification replaces any earlier one still
					// shown.
					mNotificationManager.notify(1, notification);
				} catch (java.lang.Exception e) {
					Log.d(TAG, "__onMessageReceived__error");
				}
				return;
			} else {
				// お知らせからの通知
				String message = "";
				try {
					message = data.get(MESSAGE);
				} catch (java.lang.Exception e) {
				}
				String url = "";
				try {
					url = data.get(URL);
				} catch (java.lang.Exception e) {
				}
				String uuId = "";
				try {
					uuId = data.get(ID);
				} catch (java.lang.Exception e) {
				}
				int id = 0;
				try {
					// A missing or non-numeric id throws here and leaves id at 0. For example,
					// "42" gives 42, while "abc" or an absent key gives 0.
					id = Integer.valueOf(uuId);
				} catch (Exception e) {
				}
				try {
					String headerTitle = getString(R.string.information_from, appName);
					setNotifCompat(headerTitle, message);
					Intent intent = new Intent(getApplicationContext(), PushDialogActivity.class);
					intent.putExtra(MESSAGE, message);
					intent.putExtra(URL, url);
					intent.putExtra(getString(R.string.boot_push_id), id);

					// id serves as both the request code and the notification id, so notices with
					// different ids stay separate. FLAG_CANCEL_CURRENT drops any earlier pending
					// intent with the same id, so the tap carries this message's extras.
					PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), id, intent,
						PendingIntent.FLAG_CANCEL_CURRENT);

					mBuilder.setContentIntent(contentIntent);
					Notification notification = mBuilder.build();
					mNotificationManager.notify(id, notification);
				} catch (java.lang.Exception e) {
					Log.d(TAG, "__onMessageReceived__error");
				}
			}
		}
	}

	/**
	 * Creates a fresh builder for the given title and message, with vibration taken from the
	 * user's flag in Utility. On Android O and above, each channel id is created only once, with
	 * the title as its name and description. Later calls reuse that channel, so it keeps the first
	 * title it was given.
	 */
	private void setNotifCompat(String title, String message){
		boolean vibrate = Utility.getPushVibrationFlag(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// A channel's vibration is fixed once it exists, so notices without vibration get
			// a channel of their own.
			String channelId = getString(R.string.notification_channel_id) + (vibrate ? "" : "_novibration");

			if(mNotificationManager.getNotificationChannel(channelId) == null) {
				NotificationChannel notificationChannel = new NotificationChannel(channelId, title,
					NotificationManager.IMPORTANCE_HIGH);
				notificationChannel.setDescription(title);
				notificationChannel.enableVibration(vibrate);
				notificationChannel.setVibrationPattern(vibrate ? new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400} : null);

				mNotificationManager.createNotificationChannel(notificationChannel);
			}

			mBuilder = new NotificationCompat.Builder(this, channelId);
		} else {

			mBuilder = new NotificationCompat.Builder(this);
		}

		mBuilder.setContentTitle(title)
				.setSmallIcon(R.drawable.ic_push_notification)
				.setContentText(message)
				.setDefaults(vibrate ? Notification.DEFAULT_ALL : Notification.DEFAULT_ALL & ~Notification.DEFAULT_VIBRATE)
				.setAutoCancel(true)
				.setTicker(message)
				.setVibrate(vibrate ? new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400} : null)
				.setPriority(NotificationCompat.PRIORITY_HIGH);
	}
}
