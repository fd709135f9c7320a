/*
 * Shows a received push message as a title-less dialog 80% of the screen width with a transparent
 * window background, filled from the message, url and push id extras of the launching intent. The
 * close button saves push id 0 and finishes. The detail button starts SplashActivity with the url,
 * a notification flag and the push id, then finishes. Any exception during setup is logged and
 * rethrown unchecked.
 */
package jp.zenvilio.members.classesArtist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import jp.zenvilio.members.R;
import jp.zenvilio.members.activity.SplashActivity;

public class PushDialogActivity extends Activity {

	private static final String TAG = "PushDialogActivity";

	// private variables
	private String message, url;
	private Integer pushId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// Must run before setContentView, or Android throws once content has been set.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE); // タイトルバーを隠す
			this.setContentView(R.layout.push_dialog);

			// スクリーンサイズを取得し横幅をセット
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// Truncates toward zero, e.g. a 1080-pixel-wide screen gives a dialog 864 pixels wide.
			int shortScreenWidth = (int) (metrics.widthPixels * 0.8);
			WindowManager.LayoutParams layoutParams = getWindow()
					.getAttributes();
			layoutParams.width = shortScreenWidth;
			getWindow().setAttributes(layoutParams);

			// 背景透過
			getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));

			Intent intent = getIntent();
			message = intent.getStringExtra("message");
			url = intent.getStringExtra("url");
			// Falls back to 0 when the extra is absent, the same value the close button saves.
			pushId = intent.getIntExtra(
					getString(R.string.boot_push_id), 0);
			Log.d(TAG, "message: " + message);
			Log.d(TAG, "url: " + url);
			Log.d(TAG, "pushId: " + pushId);

			((TextView) findViewById(R.id.dialog_title))
					.setText(getString(R.string.app_name));

			((TextView) findViewById(R.id.dialog_content)).setText(message);

			((Button) findViewById(R.id.dialog_close_button))
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Utility.savePushId(getApplicationContext(), 0); // メッセージは既読
							finish();
						}
					});

			((Button) findViewById(R.id.dialog_detail_button))
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(PushDialogActivity.this,
									SplashActivity.class);
							intent.setAction(Intent.ACTION_MAIN);
							intent.putExtra(getString(R.string.widget_url), url);
							intent.putExtra(getString(R.string.boot_notification), true);
							intent.putExtra(getString(R.string.boot_push_id), pushId);
							// The splash screen is not kept in the back stack once the user leaves
							// it.
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							startActivity(intent);

							finish();
						}
					});

			Log.d(TAG, "onCreate end");

		} catch (Exception ex) {
			Log.e(TAG, "exception.", ex);
			// Wrapping makes setup failures crash the activity instead of showing a half-built
			// dialog.
			throw new RuntimeException(ex);
		}
	}

}
