package jp.zenvilio.members.util;

import android.content.Context;
import android.content.SharedPreferences;

import jp.quatedor.emtghelperlib.EmtgHelperPlugin;

/**
 * Static accessors over the "EmtgPreferences" file that the helper library's plugin reads, under
 * the plugin's own keys, so the page sees through the plugin what the app saves here. Getters
 * return "" for a value never saved.
 */
public final class EmtgPreferenceHelper {

	private static final String PREFERENCES_NAME = "EmtgPreferences";
	// デバイストークン(プラグインは読まない)
	private static final String KEY_DEVICE_TOKEN = "emtg_device_token";

	private EmtgPreferenceHelper() {
	}

	public static void saveDeviceToken(Context context, String deviceToken) {
		save(context, KEY_DEVICE_TOKEN, deviceToken);
	}

	public static String getDeviceToken(Context context) {
		return get(context, KEY_DEVICE_TOKEN);
	}

	public static void saveEmtgUid(Context context, String uid) {
		save(context, EmtgHelperPlugin.EMTG_APP_UID, uid);
	}

	public static String getEmtgUid(Context context) {
		return get(context, EmtgHelperPlugin.EMTG_APP_UID);
	}

	public static void saveEmtgAid(Context context, String aid) {
		save(context, EmtgHelperPlugin.EMTG_APP_AID, aid);
	}

	public static void saveAppVersion(Context context, String appVersion) {
		save(context, EmtgHelperPlugin.EMTG_KEY_APP_VERSION, appVersion);
	}

	public static String getAppVersion(Context context) {
		return get(context, EmtgHelperPlugin.EMTG_KEY_APP_VERSION);
	}

	public static String getOemUserId(Context context) {
		return get(context, EmtgHelperPlugin.EMTG_OEM_USER_ID);
	}

	public static String getLoginSessionId(Context context) {
		return get(context, EmtgHelperPlugin.EMTG_LOGIN_SESSION_ID);
	}

	private static void save(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).apply();
	}

	private static String get(Context context, String key) {
		// putString with null removes the key, so a stored value is never null.
		return getPreferences(context).getString(key, "");
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
