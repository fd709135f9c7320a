/*
 * Static helpers that keep app flags and push and device values, mostly in the private "pref"
 * SharedPreferences file; the version-up and new-install flags go through NpfApplication user
 * settings instead. They also report the app version name and a supported language code, and add a
 * lang query parameter to URLs. scheduleMain and scheduleNews set or cancel the repeating
 * AlarmManager alarms for DownloadContentsService and DownloadNewsService. Each keeps a set of
 * requesting classes on NpfApplication and cancels its alarm only when that set becomes empty, so
 * each caller that registers with set=true is expected to unregister later with set=false.
 */
package jp.zenvilio.members.classesArtist;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import jp.zenvilio.members.AppConfig;
import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.R;

public class Utility {
    private final static String TAG = Utility.class.getSimpleName();

    /**
     * Returns true only when the stored value is exactly "1"; a null value, "0" or any other text
     * gives false.
     */
    public static boolean getVersionUp(Context context) {
        String result = NpfApplication.getUserSettingValue("version_up");
        if (result != null && result.equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores "1" or "0" so that getVersionUp can read the flag back with a plain string compare.
     */
    public static void saveVersionUp(Context context, boolean result) {
        if (result) {
            NpfApplication.setUserSettingValue("version_up", "1");
        } else {
            NpfApplication.setUserSettingValue("version_up", "0");
        }
    }

    /**
     * Same rule as getVersionUp: only a stored "1" counts as true.
     */
    public static boolean getNewInstall(Context context) {
        String result = NpfApplication.getUserSettingValue("new_install");
        if (result != null && result.equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    public static void saveNewInstall(Context context, boolean result) {
        if (result) {
            NpfApplication.setUserSettingValue("new_install", "1");
        } else {
            NpfApplication.setUserSettingValue("new_install", "0");
        }
    }

    /**
     * commit() writes synchronously, so a read that follows at once sees the new value.
     */
    public static void savePushVibrationFlag(Context context, boolean flag) {
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("push_vibration_flag", flag);
        edit.commit();
    }

    /**
     * Vibration counts as on until false has been saved explicitly.
     */
    public static boolean getPushVibrationFlag(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        return pref.getBoolean("push_vibration_flag", true); // default always vibrate
    }

    public static void savePushFlag(Context context, boolean flag) {
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("push_flag", flag);
        edit.commit();
    }

    /**
     * Push counts as on until false has been saved explicitly.
     */
    public static boolean getPushFlag(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        return pref.getBoolean("push_flag", true); // default push on
    }

    /**
     * Returns null when the package lookup throws NameNotFoundException, so callers must handle
     * null.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static void savePushUrl(Context context, String url) {
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("push_url", url);
        edit.commit();
    }

    /**
     * Gives an empty string when nothing is saved, unlike getRegistrationId and getDeviceToken,
     * which give null.
     */
    public static String getPushUrl(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        return pref.getString("push_url", "");
    }

    public static void savePushId(Context context, int id) {
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("push_id", id);
        edit.commit();
    }

    /**
     * Gives 0 when no id has been saved.
     */
    public static int getPushId(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        return pref.getInt("push_id", 0);
    }

    public static void saveRegistrationId(Context context, String id) {
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("registration_id", id);
        edit.commit();
    }

    public static String getRegistrationId(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        return pref.getString("registration_id", null);
    }

    public static void saveDeviceToken(Context context, String deviceToken) {
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("sp_key_device_token", deviceToken);
        edit.commit();
    }

    public static String getDeviceToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        return pref.getString("sp_key_device_token", null);
    }

    public static void saveWhiteListUpdate(Context c, Date updateAt) {

        final SharedPreferences pref = c.getSharedPreferences("pref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = pref.edit();

        // Stored as epoch milliseconds, so updateAt must not be null.
        edit.putLong("sp_whitelist_update", updateAt.getTime());

        edit.commit();
    }

    public static Date getWhiteListUpdate(Context c) {

        final SharedPreferences pref = c.getSharedPreferences("pref", Context.MODE_PRIVATE);

        // With nothing saved this gives Date(0), the epoch, so any real update time compares as
        // later.
        return new Date(pref.getLong("sp_whitelist_update", 0));
    }

    /**
     * DownloadContentsService の定期実行を予約・解除する
     * @param context コンテキスト
     * @param sender 予約元のクラス
     * @param set true で予約、false で解除
     */
    public static void scheduleMain(Context context, Class<?> sender, boolean set) {
        // Locking the shared set keeps a register from one caller and an unregister from another
        // from interleaving between the set change and the alarm change.
        synchronized (NpfApplication.Utility_mainSet) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent("android.intent.action.SYNC", null,
                    context, DownloadContentsService.class);
            // The action, component and request code 0 are the same on every call, so this
            // PendingIntent matches the one already scheduled, and cancel or FLAG_UPDATE_CURRENT
            // act on that existing alarm.
            PendingIntent pending = PendingIntent.getService(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (set) {
                // 設定画面のイベントが重なった場合は、追加しない
                // 本体のイベントが重なった場合は、追加しない
                // 予約済みの場合は、追加せず次回の予約時間を補正する
                if (!sender.getName().equals(Settings.class.getName())
                        && !sender.getName().equals(DownloadContents.class.getName())) {
                    // Any sender other than Settings or DownloadContents registers itself: the
                    // alarm restarts 3 s from now, repeats at the configured interval, and the
                    // sender joins the set. Settings and DownloadContents only shift an existing
                    // schedule, and they do nothing while the set is empty.
                    long updateInterval = Settings.getUpdateInterval(context);
                    long trigger = System.currentTimeMillis() + 3000;
                    am.cancel(pending);
                    am.setRepeating(AlarmManager.RTC, trigger, updateInterval, pending);
                    NpfApplication.Utility_mainSet.add(sender);
                } else if (!NpfApplication.Utility_mainSet.isEmpty()
                        && sender.getName().equals(Settings.class.getName())) {
                    // 予約を取り消して、次回の処理時刻を補正する
                    long updateInterval = Settings.getUpdateInterval(context);
                    // When Settings is the sender, the first run moves a full interval ahead; an
                    // interval of 3,600,000 ms puts the next run one hour from now.
                    long trigger = System.currentTimeMillis() + updateInterval;
                    am.cancel(pending);
                    am.setRepeating(AlarmManager.RTC, trigger, updateInterval, pending);
                } else if (!NpfApplication.Utility_mainSet.isEmpty()
                        && sender.getName().equals(DownloadContents.class.getName())) {
                    // 更新予約をとり消して次回の処理を3分後に修正
                    long updateInterval = Settings.getUpdateInterval(context);
                    // 1000 * 60 * 3 = 180,000 ms, so the next run is three minutes from now, and
                    // after that the configured interval applies again.
                    long trigger = System.currentTimeMillis() + 1000 * 60 * 3;
                    am.cancel(pending);
                    am.setRepeating(AlarmManager.RTC, trigger, updateInterval, pending);
                }
            } else {
                // Removing a class that never registered leaves the set unchanged; the alarm is
                // cancelled only once no registrant remains.
                NpfApplication.Utility_mainSet.remove(sender);
                // まだ他に登録中のクラスがあれば予約をキャンセルしない
                if (NpfApplication.Utility_mainSet.isEmpty()) {
                    am.cancel(pending);
                }
            }
        }
    }

    /**
     * DownloadNewsService の1時間ごとの定期実行を予約・解除する
     * @param context コンテキスト
     * @param sender 予約元のクラス
     * @param set true で予約、false で解除
     */
    public static void scheduleNews(Context context, Class<?> sender, boolean set) {
        synchronized (NpfApplication.Utility_newsSet) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent("android.intent.action.SYNC", null,
                    context, DownloadNewsService.class);
            PendingIntent pending = PendingIntent.getService(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // 3,600,000 ms is one hour between runs, and 180,000 ms is the three-minute delay.
            final long DOWNLOAD_NEWS_EVERY = 3600000;
            final long DOWNLOAD_NEWS_WAIT = 180000;
            if (set) {
                // Any sender other than DownloadNews registers itself, and the first run fires at
                // once. DownloadNews only pushes the next run three minutes ahead, and unlike
                // scheduleMain it does so even while the set is empty.
                if (!sender.getName().equals(DownloadNews.class.getName())) {
                    long trigger = System.currentTimeMillis();
                    am.cancel(pending);
                    am.setRepeating(AlarmManager.RTC, trigger, DOWNLOAD_NEWS_EVERY, pending);
                    NpfApplication.Utility_newsSet.add(sender);
                } else {
                    // 次回の処理を3分後にずらす
                    long trigger = System.currentTimeMillis() + DOWNLOAD_NEWS_WAIT;
                    am.cancel(pending);
                    am.setRepeating(AlarmManager.RTC, trigger, DOWNLOAD_NEWS_EVERY, pending);
                }
            } else {
                // Unregistering works as in scheduleMain: the alarm stays set while any other
                // class is still in the set.
                NpfApplication.Utility_newsSet.remove(sender);
                if (NpfApplication.Utility_newsSet.isEmpty()) {
                    am.cancel(pending);
                }
            }
        }
    }

    public static void saveReviewStatus(Context mContext, int status) {
        SharedPreferences pref = mContext.getSharedPreferences("pref", Context.MODE_PRIVATE);
        pref.edit().putInt("review_status", status).commit();
    }

    public static int getReviewStatus(Context mContext) {
        SharedPreferences pref = mContext.getSharedPreferences("pref", Context.MODE_PRIVATE);

        // When nothing is saved, the default comes from the review_mode_default_value integer
        // resource.
        return pref.getInt("review_status", NpfApplication.getIntegerResource(R.integer.review_mode_default_value));
    }

    /**
     * Chinese also keeps its country, and Hong Kong is mapped to tw; for example zh_HK gives
     * "zh-tw" and zh_CN gives "zh-cn". Any code that is not in AppConfig.SUPPORTED_LANG_CODE falls
     * back to "en".
     */
    public static String getLanguageCode() {
        String langCode = Locale.getDefault().getLanguage().toLowerCase();
        if (langCode.equals("zh")) {
            String country = Locale.getDefault().getCountry().toLowerCase();
            if (country.equals("hk")) {
                country = "tw";
            }
            langCode += "-" + country;
        }
        if (!Arrays.asList(AppConfig.SUPPORTED_LANG_CODE).contains(langCode)) { // 対応してない言語は【英語】
            langCode = "en";
        }
        return langCode;
    }

    /**
     * Appends lang with "?" when the URL has no query and with "&" when it has one; for example
     * "/news" becomes "/news?lang=ja" and "/news?p=1" becomes "/news?p=1&lang=ja". A non-empty
     * lang parameter that is already there is kept, and the URL is returned unchanged.
     */
    public static String generateUrlWithLangCode(String url, String langCode) {
        String retUrl = url;
        Uri uri = Uri.parse(url);
        String prefix = "?";
        if (uri.getQuery() != null) {
            prefix = "&";
        }
        if (TextUtils.isEmpty(uri.getQueryParameter("lang"))) {
            retUrl += prefix + "lang=" + langCode;
        }

        return retUrl;
    }

}
