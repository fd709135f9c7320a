package jp.quatedor.emtghelperlib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * エンタメヘルパー: shows the helper's pages with EmtgHelperPlugin reachable from them, and keeps
 * the values the plugin reads in the "EmtgPreferences" file.
 */
public class EmtgHelper {

    private static final String TAG = "EmtgHelper";
    private static final String PREFERENCES_NAME = "EmtgPreferences";
    private static final String TICKET_SDK_PATH = "/ticketsdk/";

    public EmtgHelperFragment emtgFragment;
    public String loginSessionId;
    /**
     * The app's deep-link scheme, which is its package name.
     */
    public String urlScheme;

    private final Context context;
    private final FragmentManager fragmentManager;
    private EmtgHelperPlugin plugin;
    private EmtgHelperInterface.PluginInterface pluginInterface;
    private EmtgHelperInterface.OnLoadInterface onLoadInterface;

    public EmtgHelper(Context context) {
        this(null, context);
    }

    public EmtgHelper(FragmentManager fragmentManager, Context context) {
        this.fragmentManager = fragmentManager;
        this.context = context;
        this.urlScheme = context.getPackageName();
        this.loginSessionId = getPreferences().getString(EmtgHelperPlugin.EMTG_LOGIN_SESSION_ID, null);
    }

    /**
     * Shows url in the helper's fragment inside container, adding the fragment the first time.
     * backImage, when given, is the container's background. The domain, app version and project
     * code are kept for the plugin; lang is sent as Accept-Language. The app's own scheme URLs
     * (its deep link, myapp:///ticketsdk/...) open the helper's page on domain: domain + the part
     * from /ticketsdk/ on.
     */
    public void openWebView(LinearLayout container, Bitmap backImage, String url, float scale, Point range,
                            String domain, String lang, String appVersion, String projectCode) {
        getPreferences().edit()
                .putString(EmtgHelperPlugin.EMTG_KEY_SDK_HOST, domain)
                .putString(EmtgHelperPlugin.EMTG_KEY_APP_VERSION, appVersion)
                .putString(EmtgHelperPlugin.EMTG_PROJECT_CODE, projectCode)
                .apply();
        if (backImage != null) {
            container.setBackground(new BitmapDrawable(context.getResources(), backImage));
        }

        if (!url.startsWith("http:") && !url.startsWith("https:") && url.contains(TICKET_SDK_PATH)) {
            url = domain + url.substring(url.indexOf(TICKET_SDK_PATH));
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Language", lang);

        boolean added = emtgFragment != null;
        if (!added) {
            plugin = new EmtgHelperPlugin();
            plugin.setLibObject(this);
            plugin.setPluginInterface(pluginInterface);
            emtgFragment = new EmtgHelperFragment();
            emtgFragment.helper = this;
            emtgFragment.plugin = plugin;
        }
        emtgFragment.scale = scale;
        emtgFragment.range = range;
        emtgFragment.url = url;
        emtgFragment.headers = headers;
        if (added) {
            emtgFragment.load();
        } else {
            fragmentManager.beginTransaction().replace(container.getId(), emtgFragment).commit();
        }
    }

    public void setPluginInterface(EmtgHelperInterface.PluginInterface pluginInterface) {
        this.pluginInterface = pluginInterface;
        if (plugin != null) {
            plugin.setPluginInterface(pluginInterface);
        }
    }

    public void setOnLoadInterface(EmtgHelperInterface.OnLoadInterface onLoadInterface) {
        this.onLoadInterface = onLoadInterface;
    }

    void pageLoaded() {
        if (onLoadInterface != null) {
            onLoadInterface.pageLoaded();
        }
    }

    /**
     * Goes back in the web view's history when it has one and returns false; returns true when
     * the activity should handle Back itself.
     */
    public boolean goBack() {
        if (emtgFragment != null && emtgFragment.webView != null && emtgFragment.webView.canGoBack()) {
            emtgFragment.webView.goBack();
            return false;
        }
        return true;
    }

    /**
     * The helper's pages start no activity for a result, so there is nothing to hand back.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void playSoundEffectIsSuccess(boolean isSuccess) {
        final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        toneGenerator.startTone(isSuccess ? ToneGenerator.TONE_PROP_ACK : ToneGenerator.TONE_PROP_NACK, 300);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                toneGenerator.release();
            }
        }, 500);
    }

    /**
     * Tells the device's phone number, or null when it is unknown or not permitted.
     */
    public void getSmsAuthNum(EmtgHelperInterface.OnGetPhoneNumber onGetPhoneNumber) {
        String phoneNumber = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneNumber = telephonyManager.getLine1Number();
        } catch (SecurityException e) {
            Log.e(TAG, "getLine1Number not permitted.", e);
        }
        onGetPhoneNumber.getPhoneNumber(phoneNumber);
    }

    public void setValueProjectCode(String projectCode) {
        getPreferences().edit().putString(EmtgHelperPlugin.EMTG_PROJECT_CODE, projectCode).apply();
    }

    public boolean setValueLoginSessionId(String loginSessionId) {
        this.loginSessionId = loginSessionId;
        return getPreferences().edit().putString(EmtgHelperPlugin.EMTG_LOGIN_SESSION_ID, loginSessionId).commit();
    }

    public boolean setValueOemUserId(String oemUserId) {
        return getPreferences().edit().putString(EmtgHelperPlugin.EMTG_OEM_USER_ID, oemUserId).commit();
    }

    public void setStampLogs(String stampLogs) {
        getPreferences().edit().putString(EmtgHelperPlugin.EMTG_STAMP_LOGS, stampLogs).apply();
    }

    /**
     * Sends the kept stamp logs in the background as a JSON POST to url:
     * {"project_code", "login_session_id", "oem_user_id", "stamp_logs"} (all strings). On HTTP 200
     * the logs are cleared, unless the page replaced them meanwhile. Nothing is sent without logs.
     */
    public void stampTicketsDelay(final String url) {
        final SharedPreferences preferences = getPreferences();
        final String stampLogs = preferences.getString(EmtgHelperPlugin.EMTG_STAMP_LOGS, "");
        if (stampLogs.length() == 0) {
            return;
        }
        final JSONObject body = new JSONObject();
        try {
            body.put("project_code", preferences.getString(EmtgHelperPlugin.EMTG_PROJECT_CODE, ""));
            body.put("login_session_id", preferences.getString(EmtgHelperPlugin.EMTG_LOGIN_SESSION_ID, ""));
            body.put("oem_user_id", preferences.getString(EmtgHelperPlugin.EMTG_OEM_USER_ID, ""));
            body.put("stamp_logs", stampLogs);
        } catch (JSONException e) {
            Log.e(TAG, "stamp logs json exception.", e);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    out.close();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK
                            && stampLogs.equals(preferences.getString(EmtgHelperPlugin.EMTG_STAMP_LOGS, ""))) {
                        preferences.edit().remove(EmtgHelperPlugin.EMTG_STAMP_LOGS).apply();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "stampTicketsDelay exception.", e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
