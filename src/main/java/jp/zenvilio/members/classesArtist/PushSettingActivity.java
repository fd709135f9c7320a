/*
 * Settings screen for turning push notifications and their vibration on or off, with both stored
 * through Utility. A vibration change is saved at once, and the vibration toggle is enabled only
 * while push is on. A push change calls ApiPush.setting on a background thread. On the UI thread,
 * executePushFlag then saves the new flag or shows an error dialog. On failure the push toggle is
 * flipped back. Turning push off also unchecks vibration and saves it as off.
 */
package jp.zenvilio.members.classesArtist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ToggleButton;

import jp.zenvilio.members.R;

public class PushSettingActivity extends Activity {

	private static final String TAG = "PushSettingActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // タイトルバーを隠す
		this.setContentView(R.layout.push_setting);
		
		((Button) findViewById(R.id.back_button)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		final ToggleButton vibrationToggleButton = (ToggleButton) findViewById(R.id.vibration_toggle_button);
		vibrationToggleButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utility.savePushVibrationFlag(getApplicationContext(), vibrationToggleButton.isChecked());
			}
		});
		// Set after the listener is attached, but setChecked does not fire an OnClickListener, so
		// nothing is saved here.
		vibrationToggleButton.setChecked(Utility.getPushVibrationFlag(getApplicationContext()));
		vibrationToggleButton.setEnabled(Utility.getPushFlag(getApplicationContext()));
		
		final ToggleButton pushToggleButton = (ToggleButton) findViewById(R.id.push_toggle_button);
		pushToggleButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Read before the async task so the API and save use the value from this click.
				final boolean isUsePush = pushToggleButton.isChecked();
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						// API実行
						return ApiPush.setting(PushSettingActivity.this, isUsePush);
					}

					@Override
					protected void onPostExecute(Boolean result) {
						boolean isSuccess = executePushFlag(PushSettingActivity.this, isUsePush, result);
						if (isSuccess) {
							// ﾊﾞｲﾌﾞの状態を変更する
							vibrationToggleButton.setEnabled(pushToggleButton.isChecked());
							if (!pushToggleButton.isChecked()) {
								vibrationToggleButton.setChecked(false);
								Utility.savePushVibrationFlag(getApplicationContext(), false);
							}
						} else {
							// API失敗時は状態を元に戻す
							pushToggleButton.setChecked(!pushToggleButton.isChecked());
						}
					}
				}.execute();
			}
		});
		// Initial state only, with no API call, since setChecked does not trigger the click
		// listener.
		pushToggleButton.setChecked(Utility.getPushFlag(getApplicationContext()));
	}
	
	/**
	 * プッシュ利用フラグ実行
	 * 
	 * @param activity
	 * @param isUsePush false:非許諾,true:許諾
	 */
	protected boolean executePushFlag(Activity activity, boolean isUsePush, boolean isSuccess) {
		// The push flag is stored only after the server call succeeds, so the saved flag follows
		// the server's accepted state.
		if (isSuccess) {
			// push利用フラグ保存
			Utility.savePushFlag(activity, isUsePush);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// アラートダイアログのタイトルを設定します
			builder.setTitle(getString(R.string.error_dialog_title));
			
			// アラートダイアログのメッセージを設定します
			builder.setMessage(getString(R.string.error_dialog_message));
			
			// アラートダイアログのキャンセルが可能かどうかを設定します
			builder.setCancelable(false);

			// アラートダイアログのOKボタンを設定します
			builder.setPositiveButton(getString(R.string.error_dialog_positive_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								final DialogInterface dialog,
								final int which) {
							dialog.dismiss();
						}
					});
			
			builder.show();
		}
		
		// Returns the input unchanged so the caller can decide whether to revert the toggle.
		return isSuccess;
	}
}
