/*
 * Holds process-wide static state that activities, web views, widgets and auth code read and write
 * directly, and offers helpers that go through the single Application instance. It builds a
 * WebView user agent from the platform default plus an app-specific suffix, and caches both parts
 * in static fields. It reads and writes key/value rows in the "user_settings" SQLite table. AR
 * events are logged to a local table, uploaded as JSON by a background task, and the table is
 * cleared when the server answers with status 200. A second background task fetches a video
 * profile and inserts or updates its local row.
 */
package jp.zenvilio.members;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import jp.zenvilio.members.activity.menu.MenuActivity;
import jp.zenvilio.members.activity.web.CustomWebView;
import jp.zenvilio.members.classesArtist.AuthUtil;
import jp.zenvilio.members.classesArtist.DatabaseHelper;
import jp.zenvilio.members.classesArtist.Utility;
import jp.zenvilio.members.classesArtist.WidgettaConstants;
import jp.zenvilio.members.classesArtist.dao.AREventLogsDao;
import jp.zenvilio.members.classesArtist.dao.VideoProfileDao;
import jp.zenvilio.members.classesArtist.entity.AREventLogsEntity;
import jp.zenvilio.members.classesArtist.entity.VideoProfileEntity;
import jp.zenvilio.members.util.EmtgPreferenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly every field is public and static, so one copy is shared by every activity, service and
 * thread in the process, and nothing in this class synchronizes access to them.
 */
public final class NpfApplication extends Application implements Serializable {
    public static Activity EmtgAppMainActivity_instance = null;
    public static Activity EmtgAppSubActivity_instance = null;
    public static WebView EmtgAppMainActivity_mainWv = null;
    public static WebView EmtgAppSubActivity_mainWv = null;
    public static boolean EmtgAppMainActivity_appLoginEnable = false;

    public static HashMap<String, String> AuthUtil_xmlHm = null;
    public static String AuthUtil_seqno;
    public static String AuthUtil_duedate = "";
    public static String AuthUtil_reason = "";
    public static String AuthUtil_retcode = "";

    /**
     * Set by the constructor, which Android runs before any component starts. Every static helper
     * below dereferences it, so calling them before the Application exists throws
     * NullPointerException.
     */
    private static NpfApplication instance = null;

    public NpfApplication() {
        instance = this;
    }

    /**
     * An empty string means "not built yet". The getters rebuild a part on every call while it is
     * still empty, for example after createCustomPartUserAgent returned "" because of an
     * exception.
     */
    private static String normalUserAgent = "";
    private static String customPartUserAgent = "";

    public static SharedPreferences Settings_sharedPreferences;

    public static MenuActivity mMenuActivity;
    public static CustomWebView mWebView;

    public static boolean mLoggedOutDialogShowing = false;

    public static int mDefaultContentsApiMode = 1;

    public static ScheduledFuture<?> WidgetService_scheduledFuture;
    public static ScheduledFuture<?> WidgetServiceSmall_scheduledFuture;

    public static SharedPreferences WidgetUpdateTask_sharedPreferences;
    public static SharedPreferences WidgetUpdateTaskSmall_sharedPreferences;

    public static HashSet<Class<?>> Utility_mainSet = new HashSet<Class<?>>();
    public static HashSet<Class<?>> Utility_newsSet = new HashSet<Class<?>>();

    public static ArrayList<String> ImageDownloadService_downloadTask = new ArrayList<String>();

    @Override
    public void onCreate() {
        super.onCreate();

        // check deviceID
        if (Utility.getDeviceToken(instance) == null) {
            String deviceToken = EmtgPreferenceHelper.getDeviceToken(instance);
            if (deviceToken.length() > 1) {
                Utility.saveDeviceToken(instance, deviceToken);
            }
        }
    }

    public static NpfApplication getInstance() {
        return instance;
    }

    /**
     * These resource accessors pass straight through to the Application's Resources, so they work
     * from code that holds no Context.
     */
    public static String getStringResource(int id) {
        return instance.getString(id);
    }

    public static int getIntegerResource(int id) {
        return instance.getResources().getInteger(id);
    }

    public static boolean getBooleanResource(int id) {
        return instance.getResources().getBoolean(id);
    }

    public static int getColorResource(int id) {
        return instance.getResources().getColor(id);
    }

    /**
     * On API 17 and later the static WebSettings.getDefaultUserAgent is used; on older levels the
     * string comes from the new WebView's own settings. A WebView is constructed on both paths, so
     * callers must be on a thread where Android allows WebView creation.
     */
    @SuppressLint("NewApi")
    public static String createNormalUserAgent() {
        WebView webView = new WebView(instance);

        String userAgent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? //
                WebSettings.getDefaultUserAgent(webView.getContext()) : webView.getSettings().getUserAgentString();

        //webviewのバージョンアップ等でUserAgentの取得が上記の方法で行えない場合に、過去アプリ起動時に保存したものを使う.
        if (userAgent.equals("")) {
            userAgent = PreferenceManager.getDefaultSharedPreferences(instance).getString( //
                    instance.getString(R.string.keep_webview_normal_user_agent_key), "");
        } else {
            // A non-empty agent is saved so a later launch can use it as the fallback above.
            // commit writes synchronously before the method returns.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(instance).edit();
            editor.putString(instance.getString(R.string.keep_webview_normal_user_agent_key), userAgent);
            editor.commit();
        }
        return userAgent;
    }

    /**
     * Builds the app-specific suffix from the auth ids, the package version name, the OS release
     * and the app_id resource. For uid "u1", aid "a1", version "2.3" and release "11", the part
     * after the leading marker is "X-SMARTPHONE-UID:u1;X-SMARTPHONE-AID:a1;v=2.3;osv=11;X-APP-ID:"
     * plus app_id and ";". The three values are stored in preferences only after the string is
     * built. Any exception is logged and "" is returned, so the suffix is retried on the next
     * call.
     */
    public static String createCustomPartUserAgent() {
        String agent = "";

        try {
            AuthUtil authUtil = new AuthUtil(instance);

            String mUID = authUtil.getmUID();
            String mAID = authUtil.getmAID();

            PackageInfo packageInfo = instance.getPackageManager().getPackageInfo(instance.getPackageName(), PackageManager.GET_META_DATA);

            agent = "**boundary** X-SMARTPHONE-UID:" + mUID //
                    + ";X-SMARTPHONE-AID:" + mAID //
                    + ";v=" + packageInfo.versionName //
                    + ";osv=" + Build.VERSION.RELEASE //
                    + ";X-APP-ID:" + getStringResource(R.string.app_id) + ";";

            EmtgPreferenceHelper.saveEmtgUid(instance, mUID);
            EmtgPreferenceHelper.saveEmtgAid(instance, mAID);
            EmtgPreferenceHelper.saveAppVersion(instance, packageInfo.versionName);
        } catch (Exception e) {
            Log.e("NpfApplication", "createUserAgent exception.", e);
        }
        return agent;
    }

    /**
     * Fills whichever cached part is still empty. Neither part is rebuilt once it is set.
     */
    public static void createUserAgent() {
        if (normalUserAgent.equals("")) {
            normalUserAgent = createNormalUserAgent();
        }

        if (customPartUserAgent.equals("")) {
            customPartUserAgent = createCustomPartUserAgent();
        }
    }

    public static String getNormalUserAgent() {
        if (normalUserAgent.equals("")) {
            normalUserAgent = createNormalUserAgent();
        }
        return normalUserAgent;
    }

    public static String getCustomPartUserAgent() {
        if (customPartUserAgent.equals("")) {
            customPartUserAgent = createCustomPartUserAgent();
        }
        return customPartUserAgent;
    }

    /**
     * The two parts are joined with no separator, so the custom part's leading marker follows the
     * platform agent directly.
     */
    public static String getUserAgent() {
        createUserAgent();
        return normalUserAgent + customPartUserAgent;
    }

    /**
     * Inserts the row when the key is absent and updates it otherwise. The lookup runs through
     * getUserSettingValue, which opens and closes its own connection, so a writable handle is
     * requested again before the write. Returns true when the insert or update ran without
     * throwing. Exceptions are logged and give false.
     */
    public static boolean setUserSettingValue(String key, String value) {
        boolean success = false;

        DatabaseHelper dbHelper = new DatabaseHelper(instance);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            // 登録・更新用の値を設定します。
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);

            // 登録済のデータか確認
            String setting = getUserSettingValue(key);
            // Taken again after the lookup because getUserSettingValue closes its database before
            // returning.
            db = dbHelper.getWritableDatabase();

            if (setting == null) {
                // データ登録
                db.insert("user_settings", null, values);
            } else {
                // データ更新
                db.update("user_settings", values, "key=?", new String[] { key });
            }
            success = true;
        } catch (Exception e) {
            Log.e("SQLDo ERR", "SQLDo: " + e.getMessage());
        } finally {
            db.close();
        }
        return success;
    }

    /**
     * Queries all columns, which a null projection selects, and returns column index 1 of the
     * first matching row. Returns null when no row matches.
     */
    public static String getUserSettingValue(String key) {
        String value = null;

        DatabaseHelper dbHelper = new DatabaseHelper(instance);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            Cursor cursor = db.query("user_settings", null, "key=?", new String[] { key }, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                value = cursor.getString(1);
            }
            cursor.close();
        } finally {
            db.close();
        }
        return value;
    }

    /**
     * Stores one AR event row with the current device-local time formatted as yyyy/MM/dd HH:mm:ss.
     * The database is closed right after the insert.
     */
    public void saveARStatus(String name, int event, String id) {
        AREventLogsEntity entity = new AREventLogsEntity();
        String cid = id.isEmpty() ? "" : id;
        String title = "";
        if(!name.isEmpty()) {
            title = name;
        }
        entity.setCid(cid);
        entity.setTitle(title);
        entity.setEvent(event);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        entity.setDate(sdf.format(new Date(System.currentTimeMillis())));

        DatabaseHelper databaseHelper = new DatabaseHelper(instance);
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        AREventLogsDao dao = new AREventLogsDao(database);
        dao.insert(entity);
        database.close();

        // Only event value 3 triggers an upload, and only when an OEM user id is stored. Other
        // events stay in the table until a later upload.
        if(3 == event && !EmtgPreferenceHelper.getOemUserId(NpfApplication.this).isEmpty()) {
            sendARLogs();
        }
    }


    /**
     * Reads every logged event through the DAO's findAll on a readable connection.
     */
    public List<AREventLogsEntity> getAREventLogs() {
        DatabaseHelper dbHelper = new DatabaseHelper(instance);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        AREventLogsDao dao = new AREventLogsDao(db);
        return dao.findAll();
    }

    /**
     * Each call creates and starts a new AsyncTask. Calls made close together each post their own
     * snapshot of the table.
     */
    public void sendARLogs() {
        new AsyncARSendLogs(NpfApplication.this).execute();
    }

    public void checkVideoProfile() {
        new AsyncCheckVideoProfile(NpfApplication.this).execute();
    }

    /**
     * The background step reads all rows, builds the JSON body and POSTs it, returning the
     * response body on HTTP 200 and null otherwise. onPostExecute runs on the main thread, parses
     * the body, and deletes the rows only when the JSON "status" field is 200.
     */
    private class AsyncARSendLogs extends AsyncTask<Void, Void, String> {
        private Context mContext;

        public AsyncARSendLogs(Context context) {
            mContext = context;
        }

        @Override
        protected String doInBackground(Void... params) {
            DatabaseHelper dbHelper = new DatabaseHelper(mContext);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            AREventLogsDao dao = new AREventLogsDao(db);
            List<AREventLogsEntity> items = dao.findAll();

            String data = "";
            for (int i = 0; i < items.size(); i++) {
                AREventLogsEntity item = items.get(i);
                if (data.length() > 0) {
                    data += ",";
                }
                // cid and title go through JSONObject.quote, which adds the surrounding quotes and
                // escapes their content. The event is written as a bare number and the date is
                // placed between quotes without escaping. With cid "c1", title "T" and event 3
                // this gives {"cid":"c1","title":"T","event":3,"date":"..."}.
                String itemData = "{\"cid\":" + JSONObject.quote(item.getCid()) + ",\"title\":" + JSONObject.quote(item.getTitle()) + ",\"event\":" + item.getEvent() + ",\"date\":\"" + item.getDate() + "\"}";
                data += itemData;
            }

            String tid = EmtgPreferenceHelper.getOemUserId(mContext);
            // The OEM user id is split on "|" and the second segment is sent as tid, so "a|b"
            // gives "b". An empty id sends an empty tid.
            String result = tid.isEmpty() ? "" : tid.split("\\|", 0)[1];
            // An empty table still produces a request, with "data":[] in the body.
            String sendData = "{\"tid\":\"" + result + "\",\"data\":[" + data + "]}";

            URL url = null;
            HttpURLConnection connection = null;

            try {
                url = new URL(WidgettaConstants.API_AR_EVENT_LOGS);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                // Redirects are not followed, so a 3xx answer fails the HTTP_OK check and the task
                // returns null.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept-Language", "jp");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                out.write(sendData);
                out.flush();
                connection.connect();
                connection.getResponseCode();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    StringBuilder sb = new StringBuilder();

                    InputStream is = connection.getInputStream();

                    // The Content-Encoding header value is used as the charset name when present;
                    // otherwise the body is read as UTF-8.
                    String encode = (connection.getContentEncoding() != null) ? connection.getContentEncoding() : "UTF-8";
                    InputStreamReader reader = new InputStreamReader(is, encode);
                    BufferedReader br = new BufferedReader(reader);
                    String line;
                    // readLine drops the line breaks, so a multi-line body is concatenated into
                    // one string before it reaches the JSON parser.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();
                    reader.close();
                    is.close();

                    return sb.toString();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached on any exception or a non-200 response. onPostExecute ignores null, so the
            // logged rows are kept for the next upload.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (null != result) {
                    JSONObject jsonResult = new JSONObject(result);
                    // getInt throws JSONException when "status" is missing or is not a number. The
                    // catch below then leaves the rows in place.
                    int status = jsonResult.getInt("status");
                    if (status == 200) {
                        DatabaseHelper dbHelper = new DatabaseHelper(instance);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        AREventLogsDao dao = new AREventLogsDao(db);
                        dao.deleteAll();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts only the tid, derived the same way as in AsyncARSendLogs, and expects a JSON object
     * with videoName, startDate and endDate. On success it inserts or updates the local row for
     * that videoName.
     */
    private class AsyncCheckVideoProfile extends AsyncTask<Void, Void, String> {
        private Context mContext;

        public AsyncCheckVideoProfile(Context context) {
            mContext = context;
        }

        @Override
        protected String doInBackground(Void... params) {
            String tid = EmtgPreferenceHelper.getOemUserId(mContext);
            String result = tid.isEmpty() ? "" : tid.split("\\|", 0)[1];
            String sendData = "{\"tid\":\"" + result + "\"}";

            URL url = null;
            HttpURLConnection connection = null;

            try {
                url = new URL(WidgettaConstants.API_CHECK_VIDEO_PROFILE);
                connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("POST");
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept-Language", "jp");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                out.write(sendData);
                out.flush();
                connection.connect();

                connection.getResponseCode();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    StringBuilder sb = new StringBuilder();

                    InputStream is = connection.getInputStream();

                    String encode = (connection.getContentEncoding() != null) ? connection.getContentEncoding() : "UTF-8";
                    InputStreamReader reader = new InputStreamReader(is, encode);
                    BufferedReader br = new BufferedReader(reader);
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();
                    reader.close();
                    is.close();

                    return sb.toString();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result, from a failure or a non-200 response, leaves the local video profile
            // unchanged.
            if (null != result) {
                try {
                    JSONObject jsonResult = new JSONObject(result);

                    DatabaseHelper dbHelper = new DatabaseHelper(instance);
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    VideoProfileDao dao = new VideoProfileDao(db);
                    // The lookup by videoName decides between update and insert. Any of the three
                    // keys missing throws JSONException, and nothing is written.
                    List<VideoProfileEntity> items = dao.findAll(jsonResult.getString("videoName"));
                    VideoProfileEntity entity = new VideoProfileEntity();
                    entity.setTitle(jsonResult.getString("videoName"));
                    entity.setStart(jsonResult.getString("startDate"));
                    entity.setEnd(jsonResult.getString("endDate"));
                    if (items.size() > 0) {
                        dao.update(entity);
                    } else {
                        dao.insert(entity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
