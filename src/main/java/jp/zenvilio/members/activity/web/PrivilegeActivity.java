/*
 * Shows a modal web screen for a URL and cid and measures how long its first page takes to load.
 * onInitialLoad adds the language code to mUrl and loads it, but only when the activity is not
 * being restored. onPageStarted records a start time when the started URL equals mUrl, and
 * onPageFinished sends the elapsed milliseconds to Analytics once and resets the time. The order
 * of calls matters, because both hooks compare against the rewritten mUrl, so the rewrite in
 * onInitialLoad has to happen before the load starts. The screen also reports a screen view on
 * each onStart and uses a hardware layer for the WebView.
 */
package jp.zenvilio.members.activity.web;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import java.util.List;

import jp.zenvilio.members.activity.AbstractBaseActivity;
import jp.zenvilio.members.classesArtist.Utility;
import jp.zenvilio.members.util.Analytics;

/**
 * Web画面
 */
public class PrivilegeActivity extends AbstractBaseWebActivity {
    // ===========================================================
    // Fields
    // ===========================================================
    private long mLoadStartedTime;

    // ===========================================================
    // Method
    // ===========================================================

    /**
     * 画面遷移
     * @param fromActivity
     * @param url
     * @param cid
     */
    static public void start(AbstractBaseActivity fromActivity, String url, String cid) {
        // 引数のチェック
        if (fromActivity == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(cid)) {
            // Both url and cid must be non-empty; otherwise the screen is not opened.
            return;
        }

        // インテントの作成
        Intent intent = new Intent(fromActivity, PrivilegeActivity.class);
        // The URL and cid are passed through the "ARG_URL" and "ARG_CID" extras, and the screen
        // opens modally without waiting for a result.
        intent.putExtra("ARG_URL", url);
        intent.putExtra("ARG_CID", cid);

        // 表示
        fromActivity.startActivity(intent, ActivityMode.MODAL);
    }

    // ===========================================================
    // Override Method
    // ===========================================================


    /**
     * WebViewのレイヤタイプをハードウェアに設定
     */
    @SuppressLint("NewApi")
    @Override
    void onCreateWebviewAfter() {
        // レイヤタイプ変更
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Layer types exist only from Honeycomb onward, so the call is guarded by the SDK
            // version.
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }


    /**
     * 先頭のパスがmessageまたはmovieかどうか
     * @param uri
     * @return
     */
    @Override
    boolean isMoviePage(Uri uri) {
        // Only the first path segment is tested: "/movie/12" gives ["movie","12"] and returns
        // true, "/news/movie" returns false, and "/" has no segments and returns false.
        List<String> paths = uri.getPathSegments();
        if (paths != null && paths.size() > 0) {
            String path = paths.get(0);
            return path != null && (path.equals("message") || path.equals("movie"));
        }
        return false;
    }



    @Override
    protected void onStart() {
        super.onStart();

        // アナリティクス. 画面(Screen)トラッキング
        Analytics.sendScreen(this, Analytics.Screen.TICKET_PRIVILEGE);
    }

    @Override
    protected void onPageStarted(String url) {
        super.onPageStarted(url);

        // 初期URLの読み込み時間を計測
        if (url.equals(mUrl)) {
            // A later load of the same URL overwrites the start time, so the timing measures the
            // most recent start.
            mLoadStartedTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onPageFinished(boolean isError, String url) {
        super.onPageFinished(isError, url);

        // 初期URLの読み込み時間を送信
        if (!isError && url.equals(mUrl)) {
            // Zero means no measurement is pending, so a repeated finish for mUrl after a send
            // reports nothing.
            if (mLoadStartedTime != 0) {
                // The elapsed wall-clock time is sent; a start at t and a finish at t+1200 ms
                // sends 1200.
                Analytics.sendTiming(this, Analytics.Timing.PRIVILEGE,
                        System.currentTimeMillis() - mLoadStartedTime);
                // The time is reset so that each start produces at most one timing report.
                mLoadStartedTime = 0;
            }
        }
    }

    @Override
    void onInitialLoad() {
        // 復元時は再度Loadしない
        if (!mRestored && !TextUtils.isEmpty(mUrl)) {
            // On restore the page is not loaded again.
            // mUrl is kept as CustomWebView loads it (with lang), so onPageStarted/onPageFinished match it for the timing.
            mUrl = Utility.generateUrlWithLangCode(mUrl, Utility.getLanguageCode());
            // The page is loaded with the rewritten mUrl so that the URLs seen by the load hooks
            // can match it.
            load(mUrl, false);
        }
    }


    @Override
    protected boolean isFinishAnimation() {
        return true;
    }

}
