/*
 * Holds the methods that page JavaScript calls through a WebView bridge. The push methods first
 * call ApiPush.setting and save the local flag through Utility.savePushFlag only when that call
 * returns true, so isPushEnable reports the last setting that succeeded. The methods that open
 * screens and dialogs use the static NpfApplication.EmtgAppMainActivity_instance, which must
 * already be set when the page calls them. Bridge calls do not run on the UI thread, so dialog
 * work is posted there.
 */
package jp.zenvilio.members.classesArtist;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.R;

/**
 *  WebView上に配置されるHTML上のJavaScriptからコールバックされるメソッドをまとめたクラス。
 *  ＜注意点＞
 *  ・JavaScriptのメインスレッドからコールされるため、長い時間をかける処理を実行しないこと。
 *  ・何百回、何千回実行されても問題がないように処理を実装しておくこと。
 *  (問題例：dialogを表示させっぱなしにするなど)
 *
 */
public class JavaScriptUtil {

	/**
	 * プッシュ通知許可をセットするメソッド
	 * @return 成功したか否か
	 */
	@JavascriptInterface
	public boolean enabledPush() {
		// If the remote call fails, the flag is left unchanged, and isPushEnable still returns the
		// old value.
		if (ApiPush.setting(NpfApplication.getInstance(), true)) {
			Utility.savePushFlag(NpfApplication.getInstance(), true);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * プッシュ通知拒否をセットするメソッド
	 * @return 成功したか否か
	 */
	@JavascriptInterface
	public boolean disabledPush() {
		// Follows the same order as enabledPush: the flag is cleared only after the remote call
		// succeeds.
		if (ApiPush.setting(NpfApplication.getInstance(), false)) {
			Utility.savePushFlag(NpfApplication.getInstance(), false);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * プッシュ通知許可・拒否の現在の状態を取得するメソッド
	 * @return プッシュ許可状態の場合はtrue
	 */
	@JavascriptInterface
	public boolean isPushEnable() {
		// Reads only the stored flag and makes no remote call.
		return Utility.getPushFlag(NpfApplication.getInstance());
	}

	/**
	 * ログインダイアログを表示する
	 */
	@JavascriptInterface
	public void showLoginDialog() {
		final Intent intent = new Intent(NpfApplication.EmtgAppMainActivity_instance, LoginActivity.class);
		// The result returns to the main activity's onActivityResult under REQ_CD_LOGIN, carrying
		// the email and password extras that LoginActivity sets.
		NpfApplication.EmtgAppMainActivity_instance.startActivityForResult(intent, WidgettaConstants.REQ_CD_LOGIN);
	}

	/**
	 * プッシュ通知設定ダイアログを表示する
	 * 
	 */
	@JavascriptInterface
	public void showPushSettingDialog() {
		final Intent intent = new Intent(NpfApplication.EmtgAppMainActivity_instance, PushSettingActivity.class);
		NpfApplication.EmtgAppMainActivity_instance.startActivity(intent);
	}
	
	/**
	 * アプリ設定画面のダイアログを表示する
	 * 
	 */
	@JavascriptInterface
	public void showAppInfoDialog() {
		try {
			PackageManager pkgManager = NpfApplication.getInstance().getPackageManager();
			PackageInfo packageInfo = pkgManager.getPackageInfo(NpfApplication.EmtgAppMainActivity_instance.getPackageName(), PackageManager.GET_META_DATA);
				
			final String appVersion = packageInfo.versionName;
			
			// Dialogs must be created on the UI thread, and bridge methods are called off it.
			NpfApplication.EmtgAppMainActivity_instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppInfoDialog dialog = new AppInfoDialog(NpfApplication.EmtgAppMainActivity_instance, appVersion);
					dialog.show();
				}
			});
			
		} catch (PackageManager.NameNotFoundException e) {
			// このエラーが起きることはあり得ない。
		}
	}
	
	/**
	 * ログインできるアプリかを判断
	 * @return　true:ログインできるアプリ     false:ログインできないアプリ
	 */
	@JavascriptInterface
	public boolean isAppLoginEnable() {
		return NpfApplication.EmtgAppMainActivity_appLoginEnable;
	}
	
	/**
	 * 用意中ページ用　native-javascirpt間のバージョン
	 */
	@JavascriptInterface
	public String returnAppNativeJavascriptVersion() {
		return NpfApplication.getStringResource(R.string.app_native_javascript_version);
	}
}
