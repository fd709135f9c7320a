/*
 * Opens a modal web screen for one URL and loads that URL once the base web activity asks for its
 * first page.
 */
package jp.zenvilio.members.activity.web;

import android.content.Intent;
import android.text.TextUtils;

import jp.zenvilio.members.activity.AbstractBaseActivity;

/**
 * WebViewを表示するActivity.
 */
public class DefaultWebActivity extends AbstractBaseWebActivity {

    // ===========================================================
    // Method
    // ===========================================================

    /**
     * WebActivity起動
     * @param fromActivity
     * @param url
     */
    static public void start(AbstractBaseActivity fromActivity, String url) {
        // 引数のチェック
        if (fromActivity == null || url == null || url.isEmpty()) {
            // A null activity or a null or empty URL makes the call do nothing, with no error
            // reported.
            return;
        }

        // インテントの作成
        Intent intent = new Intent(fromActivity, DefaultWebActivity.class);
        // The base web activity reads the URL back from the "ARG_URL" extra into mUrl.
        intent.putExtra("ARG_URL", url);

        // 結果を受け取る形でActivity起動
        fromActivity.startActivityForResult(intent, ActivityMode.MODAL, REQUEST_CODE_MYAPP_CALL);
    }

    // ===========================================================
    // Override Method
    // ===========================================================

    @Override
    void onInitialLoad() {
        // 設定されたURLがあればページ表示
        if (!TextUtils.isEmpty(mUrl)) {
            // With an empty mUrl no page is requested, so the WebView stays blank.
            load(mUrl, false);
        }
    }
}
