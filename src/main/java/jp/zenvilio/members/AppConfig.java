/*
 * Exposes build-dependent settings read from integer and string resources: connection mode ids,
 * API domains, the Google Analytics tracking id, the application id and a tutorial flag. It also
 * holds the default language code, "en", which is one of the supported codes. The resource values
 * are read once, in the static initializer when the class is first used, through NpfApplication's
 * accessors, and they are fixed afterwards.
 */
package jp.zenvilio.members;

public final class AppConfig {
    /**
     * 接続先の開発モード
     */
    public static final int MODE_ID;
    public static final int MODE_ID_EMTG_DEV;
    public static final int MODE_ID_EMTG_STG;
    public static final int MODE_ID_EMTG_LIVE;

    /**
     * 接続先の API ドメイン
     */
    public final static String EMTG_API_DOMAIN;
    public final static String EMTG_API_DOMAIN_HTTP;

    /**
     * GoogleAnalytics トラッキング ID
     */
    public final static String GA_ID;

    /**
     * Application ID
     */
    public final static String APP_ID;

    /**
     * Tutorial 画像有無のフラグ.
     */
    public final static int NPF_TUTORIAL_ENABLE;

    static {
        MODE_ID = getInteger(R.integer.mode_id);
        MODE_ID_EMTG_DEV = getInteger(R.integer.mode_id_emtg_dev);
        MODE_ID_EMTG_STG = getInteger(R.integer.mode_id_emtg_stg);
        MODE_ID_EMTG_LIVE = getInteger(R.integer.mode_id_emtg_live);

        EMTG_API_DOMAIN = getString(R.string.emtg_api_domain);
        EMTG_API_DOMAIN_HTTP = getString(R.string.emtg_api_domain_http);

        GA_ID = getString(R.string.googleanalytics_tracking_id);
        APP_ID = getString(R.string.app_id);

        NPF_TUTORIAL_ENABLE = getInteger(R.integer.npf_tutorial_enable);
    }

    // region 言語に関して

    /**
     * デフォルトで使用する言語コード
     */
    public static final String DEFAULT_LANG_CODE = "en";

    /**
     * 対応言語
     */
    public static final String[] SUPPORTED_LANG_CODE = {
            "ja",
            "en",
            "zh-tw",
            "ko"
    };
    // endregion

    // region Android resource アクセス
    private static String getString(int resource) {
        return NpfApplication.getStringResource(resource);
    }
    private static int getInteger(int resource) {
        return NpfApplication.getIntegerResource(resource);
    }
    // endregion
}
