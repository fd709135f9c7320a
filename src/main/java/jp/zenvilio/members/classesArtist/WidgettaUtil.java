/*
 * Static helpers that classify URLs against whitelist rows kept in SQLite, format dates, and
 * derive a carrier code from the SIM. Each of the four context-taking URL checks strips user info
 * from the URL, then loads whitelist rows through WhiteListDao with a numeric argument. It tests
 * each row's url as a regular expression. The checks differ in that argument, in whether a
 * launchSafari marker short-circuits, and in full versus partial matching. getDateFromUnixTs and
 * getDate both delegate formatting to getDate2.
 */
package jp.zenvilio.members.classesArtist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.zenvilio.members.classesArtist.dao.WhiteListDao;
import jp.zenvilio.members.classesArtist.entity.WhiteListEntity;

public class WidgettaUtil {

    /**
     * Static, so each constructor call overwrites the one context shared by all instances.
     */
    private static Context mContext;

    /**
     * 渡したUrlがホワイトリストに一致するかチェックする
     */
    public static boolean checkUrl(String url, List<WhiteListEntity> whiteList) {
        boolean ret = false;

        for (WhiteListEntity data : whiteList) {
            // Each stored url is a regular expression compiled on every call, and matches()
            // requires the whole URL to match. An empty list returns false.
            Pattern pattern = Pattern.compile(data.getUrl());
            Matcher matcher = pattern.matcher(url);
            if (matcher.matches()) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * ヒストリーに残さないURLかどうかチェックする
     */
    public static boolean checkNoHistory(Context context, String url) {

        String noLogUrl = "launchSafari[";

        // A URL containing the marker after its first character is rejected at once. At index 0
        // indexOf returns 0, so such a URL goes on to the whitelist check.
        if (url.indexOf(noLogUrl) > 0) {
            return false;
        }

        Uri uri = Uri.parse(url);
        String userInfo = uri.getUserInfo();

        if (userInfo != null) {
            url = url.replaceFirst(Pattern.quote(userInfo + "@"), "");
        }

        DatabaseHelper dbh = new DatabaseHelper(context);
        SQLiteDatabase db = dbh.getReadableDatabase();
        WhiteListDao dao = new WhiteListDao(db);
        // Only rows fetched with argument 5 are matched. The database can be closed before
        // matching because the list is already in memory.
        List<WhiteListEntity> whiteList = dao.findAll(5);
        db.close();

        return checkUrl(url, whiteList);
    }

    /**
     * Facebook認証処理完了画面URLかどうか
     */
    public static boolean checkFacebookLoginFinish(Context context, String url) {
        String noLogUrl = "launchSafari[";

        if (url.indexOf(noLogUrl) > 0) {
            return false;
        }

        Uri uri = Uri.parse(url);
        String userInfo = uri.getUserInfo();

        if (userInfo != null) {
            url = url.replaceFirst(Pattern.quote(userInfo + "@"), "");
        }

        DatabaseHelper dbh = new DatabaseHelper(context);
        SQLiteDatabase db = dbh.getReadableDatabase();
        WhiteListDao dao = new WhiteListDao(db);
        // Same steps as checkNoHistory, but matched against the rows fetched with argument 4.
        List<WhiteListEntity> whiteList = dao.findAll(4);
        db.close();

        return checkUrl(url, whiteList);
    }

    /**
     * EMTG ARによるWidgetaアーティストサイトリンク監視
     */
    public static boolean checkEmtgArtistSite(Context context, String url) {
        boolean ret = false;

        String noLogUrl = "launchSafari[";

        if (url.indexOf(noLogUrl) > 0) {
            return ret;
        }

        Uri uri = Uri.parse(url);
        String userInfo = uri.getUserInfo();

        if (userInfo != null) {
            url = url.replaceFirst(Pattern.quote(userInfo + "@"), "");
        }

        DatabaseHelper dbh = new DatabaseHelper(context);
        SQLiteDatabase db = dbh.getReadableDatabase();
        WhiteListDao dao = new WhiteListDao(db);

        // Inline copy of checkUrl's full-match loop over the rows fetched with argument 1; the
        // database stays open until the loop ends.
        List<WhiteListEntity> whiteList = dao.findAll(1);
        for (WhiteListEntity data : whiteList) {
            Pattern pattern = Pattern.compile(data.getUrl());
            Matcher matcher = pattern.matcher(url);
            if (matcher.matches()) {
                ret = true;
                break;
            }
        }

        db.close();

        return ret;
    }

    /**
     * AR外部起動リンク判定
     */
    public static boolean checkEmtgExteriorSite(Context context, String url) {
        boolean ret = false;

        // Unlike the other checks, this one has no launchSafari marker test.
        Uri uri = Uri.parse(url);
        String userInfo = uri.getUserInfo();

        if (userInfo != null) {
            url = url.replaceFirst(Pattern.quote(userInfo + "@"), "");
        }

        DatabaseHelper dbh = new DatabaseHelper(context);
        SQLiteDatabase db = dbh.getReadableDatabase();
        WhiteListDao dao = new WhiteListDao(db);

        List<WhiteListEntity> whiteList = dao.findAll(3);
        for (WhiteListEntity data : whiteList) {
            Pattern pattern = Pattern.compile(data.getUrl());
            Matcher matcher = pattern.matcher(url);
            // find() accepts a match anywhere in the URL, not only a full match, and the row must
            // also report type 3.
            if (matcher.find() && data.getType() == 3) {
                ret = true;
                break;
            }
        }
        db.close();

        return ret;
    }

    /**
     * Unix時間から日時を取得する
     */
    public static String getDateFromUnixTs(String ts) {
        String date = "";

        Calendar calendar = null;
        try {
            // Appending three zeros turns seconds into milliseconds: "1700000000" becomes
            // 1700000000000. A null ts becomes "null000", which fails to parse, so null or
            // non-numeric input returns "ERROR".
            String mils = ts + "000";
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(Long.parseLong(mils));
            // Formats in the default time zone as type 1, month and day only.
            date = getDate2(calendar, 1);
        } catch (Exception e) {
            date = "ERROR";
        }

        return date;
    }

    /**
     * 現在の日時文字列取得（返り値例：前回更新日時2012/08/20 22:44:01)
     */
    public static String getDate() {
        Calendar cal = Calendar.getInstance();
        return getDate2(cal, 0);
    }

    /**
     * 日時文字列取得（return_type 0:前回更新日時yyyy/MM/dd HH:mm:ss 1:MM月dd日）
     */
    public static String getDate2(Calendar cal, int return_type) {
        String result = "";

        int year_i = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added: index 7 becomes "08" after padding.
        int month_i = cal.get(Calendar.MONTH) + 1;
        int date_i = cal.get(Calendar.DAY_OF_MONTH);
        int hour_i = cal.get(Calendar.HOUR_OF_DAY);
        int min_i = cal.get(Calendar.MINUTE);
        int sec_i = cal.get(Calendar.SECOND);

        String year = Integer.toString(year_i);
        String month = Integer.toString(month_i);
        // Each field below 10 gets one leading zero, so every part except the year is two digits
        // wide.
        if (month_i < 10) {
            month = "0" + month;
        }
        String date = Integer.toString(date_i);
        if (date_i < 10) {
            date = "0" + date;
        }
        String hour = Integer.toString(hour_i);
        if (hour_i < 10) {
            hour = "0" + hour;
        }
        String min = Integer.toString(min_i);
        if (min_i < 10) {
            min = "0" + min;
        }
        String sec = Integer.toString(sec_i);
        if (sec_i < 10) {
            sec = "0" + sec;
        }

        // Any return_type other than 0 or 1 returns an empty string.
        if (return_type == 0) {
            result = "前回更新日時" + year + "/" + month + "/" + date + " " + hour + ":" + min + ":" + sec;
        } else if (return_type == 1) {
            result = month + "月" + date + "日";
        }

        return result;
    }

    /**
     * コンストラクタ
     */
    public WidgettaUtil(Context context) {
        mContext = context;
    }

    /**
     * SIMの通信事業者名から通信事業者情報を取得する
     *
     * @return キャリア判定結果 1:DOCOMO 2:au 3:softbank 0:判定不能
     */
    public static String getCarrierId(Context context) {
        String carrierId = "0";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Lowercasing makes the match case-insensitive, and the first substring hit in the order
        // below wins. An empty or unmatched name leaves "0".
        String operatorName = tm.getSimOperatorName().toLowerCase();
        if (operatorName.indexOf("ntt") > -1) {
            carrierId = WidgettaConstants.CARRIER_DOCOMO;
        } else if (operatorName.indexOf("softbank") > -1) {
            carrierId = WidgettaConstants.CARRIER_SOFTBANK;
        } else if (operatorName.indexOf("kddi") > -1) {
            carrierId = WidgettaConstants.CARRIER_AU;
        }
        return carrierId;
    }
}
