/*
 * Reads an account ID and password from a separate private preferences file named "EMTG" and can
 * empty that file. Nothing in this class writes to it.
 */
package jp.zenvilio.members.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

/**
 * v1で使用していた定数・メソッドを読み込むためだけのPrefernceHelper
 */
public final class V1PreferenceHelper {

	private static final String PREFERENCES_NAME = "EMTG";
	private static final String KEY_ID = "m_strEMTG_ID";
	private static final String KEY_PASSWORD = "m_strEMTG_Password";

	private V1PreferenceHelper() {
	}

	/**
	 * IDとパスワードをアプリから取得する
	 *
	 * @return IDとパスワード、どちらかが空の場合はnull
	 */
	public static Pair<String, String> getAccount(Context context) {
		// Returns the pair only when both values are non-empty; a missing or empty ID or password
		// gives null.
		final SharedPreferences preferences =
				getPreferences(context);
		String userId = preferences.getString(KEY_ID, "");
		String password = preferences.getString(KEY_PASSWORD, "");
		if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(password)) {
			return new Pair<>(userId, password);
		}
		return null;
	}

	public static void drop(Context context) {
		// Clears only the "EMTG" file, asynchronously through apply.
		getPreferences(context).edit().clear().apply();
	}

	/**
	 * Preferencesファイルを取得
	 */
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
