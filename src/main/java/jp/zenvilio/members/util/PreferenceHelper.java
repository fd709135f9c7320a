/*
 * Stores and reads app-wide state (identifiers, flags, counters, timestamps and display settings)
 * as key/value pairs in one private SharedPreferences file. Every method reopens that file through
 * getPreferences on each call, so callers only pass any Context and all of them share the same
 * store. Some writers use commit, which writes before returning, and others use apply, which
 * queues the write. Each reader returns a fixed default when its key is absent.
 * dropWithoutStampStatus empties the whole file, after which every getter falls back to that
 * default.
 */
package jp.zenvilio.members.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import jp.zenvilio.members.NpfApplication;

public final class PreferenceHelper {

	// アプリ終了フラグ
	private static final String KEY_APP_FINISHED = "KEY_APP_FINISHED";

	/**
	 * The stored key text is spelled differently from the constant name; it must stay exactly as
	 * written or values saved under it are no longer found.
	 */
	private static final String KEY_TUTORIAL_VIEWED = "KEY_TUTORIAL_VIEWD";
	private static final String KEY_UUID = "KEY_UUID";
	private static final String KEY_TGUARD_ID = "KEY_TGUARD_ID";
	// ユーザーエージェント
	private static final String KEY_USER_AGENT = "KEY_USER_AGENT";
	// NPF未来側データをローカルに持っているかどうか
	private static final String KEY_HAS_LOADED_CONTENTS = "KEY_HAS_LOADED_CONTENTS";
	// 顔画像の状態
	private static final String KEY_FACE_PICTURE_STATUS = "KEY_FACE_PICTURE_STATUS";
	// 顔画像追加APIの結果
	private static final String KEY_FACE_PICTURE_API_RESULT_MESSAGE = "KEY_FACE_PICTURE_API_RESULT_MESSAGE";
	// 機種変更時用フラグ
	private static final String KEY_REQUIRED_FORCE_RELOAD = "KEY_REQUIRED_FORCE_RELOAD";
	// 機種変更時用フラグ2
	private static final String KEY_DEVICE_CHANGED = "KEY_DEVICE_CHANGED";
	// デバイストークン
	private static final String KEY_DEVICE_TOKEN = "KEY_DEVICE_TOKEN";
	// スタンプの状態
	private static final String KEY_STAMP_STATUS_CHANGED = "KEY_STAMP_STATUS_CHANGED";
	// 最終イベント通知タブ確認日時
	private static final String KEY_LAST_DATE_VIEW_NOTIF_TAB = "KEY_LAST_DATE_VIEW_NOTIF_TAB";
	// 新着情報件数
	private static final String KEY_NEW_INFO = "KEY_NEW_INFO";
	// デバイスごとのセッションID
	private static final String KEY_SESSION_ID = "KEY_SESSION_ID";
	// 最終NPF未来側のAPI取得日時
	private static final String KEY_LAST_CONTENTS_API_REFRESH_TIME = "KEY_LAST_CONTENTS_API_REFRESH_TIME";
	// アプリバージョン
	private static final String KEY_APP_VERSION = "KEY_APP_VERSION";
	// お知らせテキスト
	private static final String KEY_NOTICE_TEXT = "KEY_NOTICE_TEXT";
	// EmtgId表示
	private static final String KEY_SHOW_EMTG_ID = "KEY_SHOW_EMTG_ID";
	// ユーザ名表示
	private static final String KEY_SHOW_USER_NAME = "KEY_SHOW_USER_NAME";
	// コンテンツAPI通信モード
	private static final String KEY_CONTENTS_API_MODE = "KEY_CONTENTS_API_MODE";
	// お知らせID
	private static final String KEY_LIST_NOTICE_ID = "KEY_LIST_NOTICE_ID";
	// プレファレンス名のサフィックス
	private static final String PREFERENCES_SUFFIX = ".preferences";


	/**
	 * Stored as a String, not a boolean; the getter returns an empty string when nothing was
	 * saved.
	 */
	private static final String KEY_NEW_TICKET_BLUR = "KEY_NEW_TICKET_BLUR";

	private static final String KEY_NEW_TICKET_FIRST_VIEWED = "KEY_NEW_TICKET_FIRST_VIEWED";

	/**
	 * Only static methods exist, so the class is never instantiated.
	 */
	private PreferenceHelper() {
	}

	 /**
	 * 最終通知タブ確認日時を保存
	 *
	 * @param lastDate  最終タブ表示日
	 */
	public static void saveLastDateViewNotif(Context context, long lastDate) {

		// commit writes synchronously on the calling thread; its boolean result is ignored, so a
		// failed write goes unnoticed here.
		getPreferences(context).edit().putLong(KEY_LAST_DATE_VIEW_NOTIF_TAB, lastDate).commit();
	}

	/**
	 * 最終通知タブ確認日時を取得
	 *
	 * @param context  the instance of the caller component.
	 * @return 最終タブ表示日
	 */
	public static long getLastDateViewNotif(Context context) {
		// Returns 0 until a date has been saved, so a caller can treat 0 as never viewed.
		return getPreferences(context).getLong(KEY_LAST_DATE_VIEW_NOTIF_TAB, 0);
	}

	/**
	 * 全てのデータを削除
	 */
	public static void dropWithoutStampStatus(Context context) {
		// Clears every key in this file, KEY_STAMP_STATUS_CHANGED included; afterwards
		// getNewInfoCount gives 0, getUuid gives an empty string and getContentsApiMode gives the
		// application default.
		getPreferences(context).edit().clear().commit();
	}

	/**
	 * 機種変更を検出した場合にフラグを保存
	 */
	public static void setDeviceChanged(Context context, boolean changed) {
		getPreferences(context).edit().putBoolean(KEY_DEVICE_CHANGED, changed).commit();
	}

	/**
	 * 機種変更を検出した場合にフラグを取得
	 */
	public static boolean isDeviceChanged(Context context) {
		// false when the flag was never written or after the file was cleared.
		return getPreferences(context).getBoolean(KEY_DEVICE_CHANGED, false);
	}

	/**
	 * 最新コンテンツの再取得フラグを保存
	 */
	public static void setRequiredForceReload(Context context, boolean required) {
		getPreferences(context).edit().putBoolean(KEY_REQUIRED_FORCE_RELOAD, required).commit();
	}

	/**
	 * 最新コンテンツの再取得を指示されたかを判定
	 *
	 * @return 再取得フラグ
	 */
	public static boolean isRequiredForceReload(Context context) {
		return getPreferences(context).getBoolean(KEY_REQUIRED_FORCE_RELOAD, false);
	}

	/**
	 * NPF未来側データをローカルに持っているかどうか
	 */
	public static boolean hasLoadedContents(Context context) {
		// Becomes true only through setHasLoadedContents and goes back to false only when the file
		// is cleared.
		return getPreferences(context).getBoolean(KEY_HAS_LOADED_CONTENTS, false);
	}

	public static void setHasLoadedContents(Context context) {
		// Always stores true; no method takes a value to reset this flag.
		getPreferences(context).edit().putBoolean(KEY_HAS_LOADED_CONTENTS, true).commit();
	}

	/**
	 * 顔画像の状態を保存
	 */
	public static void saveFacePictureStatus(Context context, int faceStatus) {

		getPreferences(context).edit().putInt(KEY_FACE_PICTURE_STATUS, faceStatus).commit();
	}

	/**
	 * UUIDを保存
	 */
	public static void saveUuid(Context context, String uuid) {

		getPreferences(context).edit().putString(KEY_UUID, uuid).commit();
	}

	/**
	 * UUIDを取得
	 */
	public static String getUuid(Context context) {

		// An empty string, not null, means no UUID has been saved, so callers should test for
		// emptiness.
		return getPreferences(context).getString(KEY_UUID, "");
	}

	/**
	 * ユーザーエージェントを保存
	 */
	public static void saveUserAgent(Context context, String userAgent) {

		getPreferences(context).edit().putString(KEY_USER_AGENT, userAgent).commit();
	}

	/**
	 * ユーザーエージェントを取得
	 *
	 * @return ユーザーエージェント
	 */
	public static String getUserAgent(Context context) {

		return getPreferences(context).getString(KEY_USER_AGENT, "");
	}

	/**
	 * TguardIDを保存
	 */
	public static void saveTguardId(Context context, String tguardId){
		getPreferences(context).edit().putString(KEY_TGUARD_ID, tguardId).commit();
	}

	/**
	 * TguardIDを取得
	 * @return TguardID
	 */
	public static String getTguardId(Context context){
		return getPreferences(context).getString(KEY_TGUARD_ID, "");
	}	

	/**
	 * 使い方の表示/非表示
	 * inComming:	Boolean
	 */
	public static void saveTutorialViewed(Context context, boolean inComming) {

		// Stores the flag under the key text spelled as in KEY_TUTORIAL_VIEWED, which
		// getTutorialViewed also reads.
		getPreferences(context).edit().putBoolean(KEY_TUTORIAL_VIEWED, inComming).commit();
	}

	/**
	 * 使い方の表示/非表示を取得
	 * outPut:	Boolean
	 */
	public static boolean getTutorialViewed(Context context) {

		return getPreferences(context).getBoolean(KEY_TUTORIAL_VIEWED, false);
	}

	/**
	 * 新着情報の個数を保存
	 * inComming:	新着の個数
	 */
	public static void saveNewInfoCount(Context context, int inComming) {
		// A non-zero argument is added to the stored total and zero resets it: stored 3 plus 2
		// gives 5, stored 5 plus -1 gives 4, and 0 gives 0.
		if (inComming != 0) {
			// Reads and writes in two separate steps, each reopening the preferences file.
			int sum = PreferenceHelper.getNewInfoCount(context) + inComming;
			getPreferences(context).edit().putInt(KEY_NEW_INFO, sum).commit();
		} else {
			getPreferences(context).edit().putInt(KEY_NEW_INFO, 0).commit();
		}
	}

	/**
	 * 新着情報の個数を取得
	 * outPut:	新着の個数
	 */
	public static int getNewInfoCount(Context context) {
		return getPreferences(context).getInt(KEY_NEW_INFO, 0);
	}


	/**
	 * セッションIDを保存
	 */
	public static void saveSessionId(Context context, String sessionId) {
		// apply queues the write, so the value is visible at once in memory but may reach disk
		// after this returns.
		getPreferences(context).edit().putString(KEY_SESSION_ID, sessionId).apply();
	}

	/**
	 * セッションIDを取得
	 *
	 * @return セッションID
	 */
	public static String getSessionId(Context context) {
		return getPreferences(context).getString(KEY_SESSION_ID, "");
	}

	/**
	 * 最終NPF未来側APIの取得日時を取得
	 *
	 * @return　取得日時
	 */
	public static long getLastContentsApiRefreshTime(Context context) {
		// Long.MIN_VALUE marks that no refresh time has been saved, which no stored real timestamp
		// is expected to equal.
		return getPreferences(context).getLong(KEY_LAST_CONTENTS_API_REFRESH_TIME, Long.MIN_VALUE);
	}

	/**
	 * 最終NPF未来側APIの取得日時を保存
	 *
	 * @param time 取得日時
	 */
	public static void setLastContentsApiRefreshTime(Context context, long time) {
		getPreferences(context).edit().putLong(KEY_LAST_CONTENTS_API_REFRESH_TIME, time).apply();
	}

	/**
	 * Preferencesファイルを取得
	 */
	private static SharedPreferences getPreferences(Context context) {
		// The file name is the package name plus ".preferences", opened in MODE_PRIVATE; it is a
		// different file from the one V1PreferenceHelper reads.
		return context.getSharedPreferences(context.getPackageName() + PREFERENCES_SUFFIX,
				Context.MODE_PRIVATE);
	}

	/**
	 * バージョンを保存する
	 */
	private static void saveAppVersion(Context context, int versionCode) {
		getPreferences(context).edit().putInt(KEY_APP_VERSION, versionCode).apply();
	}

	/**
	 * バージョンを取得する
	 */
	private static int getAppVersion(Context context) {
		// Integer.MIN_VALUE stands for no version saved, so the first comparison in isAppUpdated
		// differs from the installed version code.
		return getPreferences(context).getInt(KEY_APP_VERSION, Integer.MIN_VALUE);
	}

	public static void saveNoticeText(Context context, String noticeText) {
		getPreferences(context).edit().putString(KEY_NOTICE_TEXT, noticeText).apply();
	}

	/**
	 * お知らせテキストを取得する
	 */
	public static String getNoticeText(Context context) {
		return getPreferences(context).getString(KEY_NOTICE_TEXT, "");
	}

	public static void saveShowEmtgId(Context context, String showEmtgId) {
		getPreferences(context).edit().putString(KEY_SHOW_EMTG_ID, showEmtgId).apply();
	}

	/**
	 * EmtgId表示状態を取得する
	 */
	public static String getShowEmtgId(Context context) {
		return getPreferences(context).getString(KEY_SHOW_EMTG_ID, "");
	}

	public static void saveShowUserName(Context context, String showUserName) {
		getPreferences(context).edit().putString(KEY_SHOW_USER_NAME, showUserName).apply();
	}

	/**
	 * ユーザ名表示状態を取得する
	 */
	public static String getShowUserName(Context context) {
		return getPreferences(context).getString(KEY_SHOW_USER_NAME, "");
	}

	public static void saveContentsApiMode(Context context, int mode) {
		getPreferences(context).edit().putInt(KEY_CONTENTS_API_MODE, mode).apply();
	}

	/**
	 * 通信API選択の状態を取得する
	 */
	public static int getContentsApiMode(Context context) {
		// When no mode is saved, the current value of NpfApplication.mDefaultContentsApiMode is
		// returned, read at call time.
		return getPreferences(context).getInt(KEY_CONTENTS_API_MODE, NpfApplication.mDefaultContentsApiMode);
	}

	public static void saveNoticeIds(Context context, String listNoticeId) {
		getPreferences(context).edit().putString(KEY_LIST_NOTICE_ID, listNoticeId).apply();
	}

	/**
	 * お知らせIDリストを取得
	 * @return　お知らせID
	 */
	public static String getNoticeIds(Context context) {
		// Unlike the other string getters, this one returns null rather than an empty string when
		// nothing is saved, so callers must handle null.
		return getPreferences(context).getString(KEY_LIST_NOTICE_ID, null);
	}

	/**
	 * アプリがアップデートされたかチェックする
	 */
	private static boolean isAppUpdated(Context context) {
		try {
			// Checking also records the version: if the stored code is 5 and the installed one is
			// 6, this returns true and saves 6, so the next call returns false.
			int lastVersionCode = getAppVersion(context);
			int currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

			if (lastVersionCode != currentVersionCode) {
				// The new code is saved with apply before returning true, so an update is reported
				// once per version change.
				saveAppVersion(context, currentVersionCode);
				return true;
			}
			return false;
		} catch (PackageManager.NameNotFoundException exception) {
			// A missing package entry for this app's own name is turned into an unchecked
			// exception instead of being returned as a result.
			throw new RuntimeException("Could not get package name: " + exception);
		}
	}

	public static void saveNewTicketBlur(Context context, String blur) {
		getPreferences(context).edit().putString(KEY_NEW_TICKET_BLUR, blur).apply();
	}

	public static String getNewTicketBlur(Context context) {
		return getPreferences(context).getString(KEY_NEW_TICKET_BLUR, "");
	}

	public static void saveNewTicketFirstViewed(Context context, String viewed) {
		// Stored as a String; an empty string is returned when nothing was saved.
		getPreferences(context).edit().putString(KEY_NEW_TICKET_FIRST_VIEWED, viewed).apply();
	}

	public static String getNewTicketFirstViewed(Context context) {
		return getPreferences(context).getString(KEY_NEW_TICKET_FIRST_VIEWED, "");
	}


	public static void saveAppFinishedFlag(Context context, boolean hasFinishedOnce) {

		// Saved with apply; getAppFinishedFlag returns false until true is saved.
		getPreferences(context).edit().putBoolean(KEY_APP_FINISHED, hasFinishedOnce).apply();
	}


	public static boolean getAppFinishedFlag(Context context) {
		return getPreferences(context).getBoolean(KEY_APP_FINISHED, false);
	}

}
