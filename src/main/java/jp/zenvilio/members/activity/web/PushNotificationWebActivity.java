/*
 * Reuses the default modal web screen for push-notification URLs, with no open or close animation
 * and the left menu turned off.
 */
package jp.zenvilio.members.activity.web;

import android.content.Intent;

import jp.zenvilio.members.activity.AbstractBaseActivity;

/**
 * Web画面
 */
public class PushNotificationWebActivity extends DefaultWebActivity {

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * WebActivity起動
     * @param fromActivity
     * @param url
     */
    static public void start(AbstractBaseActivity fromActivity, String url) {
        // 引数のチェック
        if (fromActivity == null || url == null || url.isEmpty()) {
            // As in the parent's start, a null activity or a null or empty URL silently does
            // nothing.
            return;
        }

        // インテントの作成
        Intent intent = new Intent(fromActivity, PushNotificationWebActivity.class);
        // The screen is started for a result in modal mode, the same way as DefaultWebActivity.
        intent.putExtra("ARG_URL", url);

        // 結果を受け取る形でActivity起動
        fromActivity.startActivityForResult(intent, ActivityMode.MODAL, REQUEST_CODE_MYAPP_CALL);

        // アニメーションなしで画面表示
        fromActivity.overridePendingTransition(0, 0);
    }

    @Override
    public void finish() {
        // The transition is overridden after finish so that closing is also unanimated, matching
        // the zero transition set in start.
        super.finish();

        // アニメーションなしで画面を遷移
        overridePendingTransition(0, 0);
    }

    @Override
    protected boolean isLeftMenuEnable() {
        // Returns false so that this screen has no left menu.
        return false;
    }
}
