/*
 * onStartCommand runs on the main thread and claims the URL in the shared set before the intent
 * reaches the worker queue. onHandleIntent then takes one intent at a time on the worker thread:
 * it shows an ongoing notification, calls download, and replaces the notification with the result.
 * The URL is released in a finally block whatever the outcome, so a later request for it downloads
 * again.
 */
package jp.zenvilio.members.classesArtist;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.R;

/**
 * Downloads one image per intent (extras image_url, image_name, image_extension, image_title, ua)
 * into the public Pictures folder, under a folder named after the app, and tells its progress in a
 * notification. NpfApplication.ImageDownloadService_downloadTask holds the URLs queued or under
 * way, so a URL already in it is not downloaded twice.
 */
public class ImageDownloadService extends IntentService {

	private static final String TAG = "ImageDownloadService";

	public ImageDownloadService() {
		super("ImageDownloadService");
	}

	/**
	 * Checking and adding under one lock closes the race between two starts for the same URL: only
	 * the first adds it, and the second sees it and is passed on as null.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String url = intent.getStringExtra("image_url");
		boolean queued;
		synchronized (NpfApplication.ImageDownloadService_downloadTask) {
			queued = NpfApplication.ImageDownloadService_downloadTask.contains(url);
			if (!queued) {
				NpfApplication.ImageDownloadService_downloadTask.add(url);
			}
		}
		// 同じURLがダウンロード中なら何もしない。null still goes through the queue, so the
		// service stops itself as usual once the queue is empty.
		return super.onStartCommand(queued ? null : intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Null arrives for a URL already claimed in onStartCommand. That claim belongs to the
		// earlier intent, so nothing is removed here.
		if (intent == null) {
			return;
		}
		String url = intent.getStringExtra("image_url");
		String title = intent.getStringExtra("image_title");
		// The id comes from the URL, so the result notification at the end replaces this intent's
		// progress notification rather than adding a second one.
		int notificationId = url.hashCode();

		notify(notificationId, title, getString(R.string.downloading), true);
		boolean success = false;
		try {
			success = download(url, intent.getStringExtra("image_name"), intent.getStringExtra("image_extension"), intent.getStringExtra("ua"));
		} catch (IOException e) {
			Log.e(TAG, "download exception.", e);
		} finally {
			// This runs on success, failure and exception alike, so the URL never stays claimed
			// and never blocks a retry.
			synchronized (NpfApplication.ImageDownloadService_downloadTask) {
				NpfApplication.ImageDownloadService_downloadTask.remove(url);
			}
		}
		notify(notificationId, title, getString(success ? R.string.download_complete : R.string.download_failed), false);
	}

	/**
	 * Saves the image; the name is imageName or the time, with imageExtension, or else the
	 * subtype of an image/* Content-Type, appended when the name does not end with it.
	 */
	private boolean download(String imageUrl, String imageName, String imageExtension, String userAgent) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
		try {
			if (userAgent != null) {
				connection.setRequestProperty("User-Agent", userAgent);
			}
			// Any status other than 200 ends with false before a name is chosen or a file is
			// created.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}

			String name = imageName;
			if (TextUtils.isEmpty(name)) {
				// Locale.US keeps the digits ASCII, and the milliseconds make a clash between two
				// downloads close in time less likely.
				name = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
			}
			String extension = imageExtension;
			String contentType = connection.getContentType();
			if (TextUtils.isEmpty(extension) && contentType != null && contentType.startsWith("image/")) {
				// A Content-Type of "image/jpeg; charset=x" gives "jpeg".
				extension = contentType.substring("image/".length()).split(";")[0].trim();
			}
			// The comparison ignores case: "photo.PNG" with extension "png" stays as it is, while
			// "photo" becomes "photo.png".
			if (!TextUtils.isEmpty(extension) && !name.toLowerCase(Locale.US).endsWith("." + extension.toLowerCase(Locale.US))) {
				name += "." + extension;
			}

			File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name));
			if (!dir.isDirectory() && !dir.mkdirs()) {
				return false;
			}
			File file = new File(dir, name);
			InputStream in = connection.getInputStream();
			// FileOutputStream truncates a file of the same name, so a repeated name overwrites
			// the earlier image.
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int length;
				while ((length = in.read(buffer)) != -1) {
					out.write(buffer, 0, length);
				}
			} finally {
				out.close();
				in.close();
			}

			// ギャラリーに登録
			MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getAbsolutePath()}, null, null);
			return true;
		} finally {
			connection.disconnect();
		}
	}

	private void notify(int id, String title, String text, boolean ongoing) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String channelId = getString(R.string.notification_channel_id_local);
		// The channel is made only once, on Android 8 and later, where a notification without its
		// channel is not shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
			manager.createNotificationChannel(new NotificationChannel(channelId, getString(R.string.download), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
				.setContentTitle(title)
				.setContentText(text)
				.setSmallIcon(ongoing ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_download_done)
				.setOngoing(ongoing)
				.setAutoCancel(!ongoing);
		// While ongoing, the bar is indeterminate and the notification cannot be swiped away; the
		// final notification cancels itself on tap.
		if (ongoing) {
			builder.setProgress(0, 0, true);
		}
		manager.notify(id, builder.build());
	}
}
