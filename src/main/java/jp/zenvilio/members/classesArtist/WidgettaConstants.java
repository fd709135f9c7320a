/*
 * Central holder of the app's identifiers, endpoint URLs, preference keys and menu labels, all
 * exposed as static values. Resource-backed values come from NpfApplication.getStringResource.
 * Several endpoint URLs are assembled by concatenating API_HOST with a fixed path and the APP_ID,
 * SERVICE_ID or SERVICE_CODE query values. URLs that depend on a runtime value are built by the
 * three get methods rather than stored. The carrier codes defined here are the values returned by
 * WidgettaUtil.getCarrierId.
 */
package jp.zenvilio.members.classesArtist;

import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.R;

/**
 * 定数クラス
 *
 */
public final class WidgettaConstants {
    /**
     * Every field initialized from NpfApplication.getStringResource is resolved once, during
     * static initialization of this class, and then stays fixed as a static final String.
     */
    public static final String APP_ID = NpfApplication.getStringResource(R.string.app_id);
    public static final String SERVICE_CODE = NpfApplication.getStringResource(R.string.service_code);
    public static final String SERVICE_ID = NpfApplication.getStringResource(R.string.service_id);
    public static final String UID_KEY = NpfApplication.getStringResource(R.string.uid_key);
    public static final String AID_KEY = NpfApplication.getStringResource(R.string.aid_key);

    public static final String HOME_URL = NpfApplication.getStringResource(R.string.home_url);
    public static final String HOME_URL2 = NpfApplication.getStringResource(R.string.home_url2);
    public static final String MY_PAGE_URL = NpfApplication.getStringResource(R.string.my_page_url);
    public static final String HELP_URL = NpfApplication.getStringResource(R.string.help_url);
    public static final String WIDGET_INFO_URL = NpfApplication.getStringResource(R.string.widget_info_url);
    public static final String MARKET_URL = NpfApplication.getStringResource(R.string.market_url);

    /**
     * API_HOST prefixes the endpoints built below. Static fields initialize in declaration order,
     * so each derived URL field must stay declared after API_HOST and the other fields it
     * concatenates.
     */
    public static final String API_HOST = NpfApplication.getStringResource(R.string.api_host);

    /**
     * With API_HOST h and APP_ID a, this yields h/common/v1/client/version-status/?app_id=a.
     * Values are inserted as they are, with no URL encoding.
     */
    public static final String VERSION_CHECK_URL = API_HOST + "/common/v1/client/version-status/?app_id=" + APP_ID;

    /**
     * Built per call because carrierId varies, and appended verbatim: passing CARRIER_AU gives
     * ...crr=2&seqno=777&service_code=...&service_id=.... SEQ_NO is a compile-time constant, so
     * using it here, above its declaration, is allowed.
     */
    public static String getLoginCheckUrl(String carrierId) {
        return API_HOST + "/common/v1/authorize/login?crr=" + carrierId +
                "&seqno=" + SEQ_NO + "&service_code=" + SERVICE_CODE + "&service_id=" + SERVICE_ID;
    }

    /**
     * WHITELIST_URL and WHITELIST_UPDATE_URL share the same app_id and service_id query; only the
     * list versus lastupdate path differs.
     */
    public static final String WHITELIST_URL = API_HOST + "/common/v1/whitelist/list/?app_id=" + APP_ID
            + "&service_id=" + SERVICE_ID;

    public static final String WHITELIST_UPDATE_URL = API_HOST + "/common/v1/whitelist/lastupdate/?app_id=" + APP_ID
            + "&service_id=" + SERVICE_ID;

    public static final String PUSH_REGIST_URL = API_HOST + "/common/v1/push/regist/?app_id=" + APP_ID
            + "&service_id=" + SERVICE_ID;

    /**
     * pushFlg is written as its decimal text, so 1 gives push_flg=1, the same text as PUSH_ON, and
     * 0 matches PUSH_OFF.
     */
    public static String getPushSettingUrl(int pushFlg) {
        return API_HOST + "/common/v1/push/setting/?app_id=" + APP_ID + "&service_id=" + SERVICE_ID
                + "&push_flg=" + String.valueOf(pushFlg);
    }

    public static String getPushBootUrl(int id) {
        return API_HOST + "/common/v1/push/boot/?app_id=" + APP_ID + "&service_id=" + SERVICE_ID
                + "&id=" + String.valueOf(id);
    }

    /**
     * These three widget URLs end in a slash and carry no query string.
     */
    public static final String WIDGET_BASE_URL = API_HOST + "/widgetinfo/v1/file/";

    public static final String WIDGET_BACKGROUND_URL = API_HOST + "/widgetinfo/v1/background/list/";

    public static final String WIDGET_CONTENTS_URL = API_HOST + "/widgetinfo/v1/contents/list/";

    /**
     * Unlike the endpoints above, these two come whole from resources and are not prefixed with
     * API_HOST.
     */
    public static final String API_AR_EVENT_LOGS = NpfApplication.getStringResource(R.string.api_event_logs_url);
    public static final String API_CHECK_VIDEO_PROFILE = NpfApplication.getStringResource(R.string.api_check_video_profile);

    // シーケンス番号
    public static final String SEQ_NO = "777";

    // 通信キャリア定数
    public static final String CARRIER_DOCOMO = "1";
    /**
     * getCarrierId returns one of these three codes, or "0" when the SIM operator name matches
     * none of them.
     */
    public static final String CARRIER_AU = "2";
    public static final String CARRIER_SOFTBANK = "3";

    // キャリア別会員判定用HM項目
    public static final String XML_HM_KEY_SEQNO = "seqno";
    public static final String XML_HM_KEY_RETCODE = "retcode";
    public static final String XML_HM_KEY_DUEDATE = "duedate";
    public static final String XML_HM_KEY_REASON = "reason";

    // sharedPreferences関連
    public static final String SP_KEY_PUSH_FLAG = "push_flag";
    /**
     * These are SharedPreferences keys, so changing a key string leaves values saved under the old
     * key unread.
     */
    public static final String SP_KEY_EMAIL = "sp_key_email";
    public static final String SP_KEY_PASSWORD = "sp_key_password";
    public static final String SP_KEY_DEVICE_TOKEN = "sp_key_device_token";

    // Push関連
    public static final String SP_KEY_REGISTRATION_ID = "registration_id";
    public static final String SP_KEY_PUSH_ID = "push_id";
    public static final String SP_KEY_PUSH_URL = "push_url";
    public static final String SP_KEY_NEW_INSTALL_FLAG = "new_install";
    public static final String SP_KEY_REVIEW_STATUS = "review_status";
    public static final String SP_KEY_PUSH_VIBRATION_FLAG = "push_vibration_flag"; // Push Vibration対応
    public static final String SP_KEY_VERSION_UP = "version_up";
    /**
     * PUSH_ON and PUSH_OFF are the string forms of the flag, while getPushSettingUrl takes the
     * equivalent int.
     */
    public static final String PUSH_ON = "1";
    public static final String PUSH_OFF = "0";

    // ホワイトリスト関連
    public static final String SP_KEY_WHITELIST_UPDATE = "sp_whitelist_update";

    // MENU関連
    public static final String MENU_HOME = NpfApplication.getStringResource(R.string.menu_home);
    public static final String MENU_LOGIN = NpfApplication.getStringResource(R.string.menu_login);
    public static final String MENU_LOGOUT = NpfApplication.getStringResource(R.string.menu_logout);
    public static final String MENU_MY_PAGE = NpfApplication.getStringResource(R.string.menu_my_page);
    public static final String MENU_INFORMATION = NpfApplication.getStringResource(R.string.menu_information);
    public static final String MENU_APP_INFO = NpfApplication.getStringResource(R.string.menu_app_info);
    public static final String MENU_WIDGET_INFO = NpfApplication.getStringResource(R.string.menu_widget_info);
    public static final String MENU_PUSH_SETTING = NpfApplication.getStringResource(R.string.menu_push_setting);

    // ホワイトリスト XML項目名
    public static final String XML_WHITE_URL = "url";
    public static final String XML_WHITE_TYPE = "type";

    // その他
    public static final String NOFLICK = "_noflick_=1";

    public static final int REQ_CD_LOGIN = 7777;
    public static final String INTENT_KEY_EMAIL = "intent_key_email";
    public static final String INTENT_KEY_PASSWD = "intent_key_passwd";
}
