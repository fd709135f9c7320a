/*
 * Connects a WebView's navigation and load events to the owning AbstractBaseActivity.
 * onPageStarted shows the activity's progress overlay and hides the view when there is no
 * connection; onPageFinished makes the view visible and removes the overlay.
 * shouldOverrideUrlLoading tests each URL in a fixed order: a query flag that opens the external
 * browser, a ticket SDK path that becomes an in-app tab link, an exact retry URI that reloads,
 * then any scheme other than http, https or file, which goes to another app. Anything left falls
 * through to the default behaviour. Load errors show an alert and swap in a localized error page
 * from the assets, and HTTP auth challenges are answered only for one configured host.
 */
package jp.zenvilio.members.activity.web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.ixvabex.bootstrap.utils.SystemInfo;
import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.R;
import jp.zenvilio.members.activity.AbstractBaseActivity;
import jp.zenvilio.members.activity.MainTabHostActivity;
import jp.zenvilio.members.classesArtist.Utility;

/**
 * CustomWebViewClient
 */
public class CustomWebViewClient extends WebViewClient {

    // ===========================================================
    // Fields
    // ===========================================================

    // 対応するベースアクティビティ
    protected AbstractBaseActivity mBaseActivity = null;

    // ===========================================================
    // Constructors
    // ===========================================================

    /**
     * constructor
     * @param baseActivity
     */
    public CustomWebViewClient(AbstractBaseActivity baseActivity) {
        super();
        // The callbacks call into this activity without a null check, so the constructor must
        // receive a non-null activity.
        this.mBaseActivity = baseActivity;
    }

    // ===========================================================
    // WebViewClient Override Method
    // ===========================================================

    /*
     * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The view is only hidden here, and onPageFinished always makes it visible again, so an
        // offline start leaves the view hidden just until the load ends.
        super.onPageStarted(view, url, favicon);

        // ネットワークが接続されていない場合
        if ( !SystemInfo.isConnectInternet(mBaseActivity) ) {

            // 画面を非表示
            view.setVisibility(View.GONE);
        }

        // ローディングアニメーション表示制御
        mBaseActivity.setProgressOverlayVisible(true);
    }

    /*
     * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // URL解析
        Uri uri = Uri.parse(url);

        // 解析失敗時
        if (uri == null) {
            // Returning false hands an unparseable URL back to the WebView to load as usual.
            return false;
        }

        // 解析成功時
        {
            // クエリがある場合のみ
            String query = uri.getQuery();
            // The flag is found by substring search on the raw query, so "_normalbrowse_=1"
            // anywhere in it opens the external browser instead of the WebView.
            if (!TextUtils.isEmpty(query)) {
                // 外部ブラウザ起動
                if (query.contains("_normalbrowse_=1")) {
                    // 外部ブラウザ起動
                    mBaseActivity.startBrowser(url, true);
                    // True tells the WebView not to load the URL itself.
                    return true;
                }
            }
        }

        // パスがある場合のみ
        {
            // アプリへの遷移
            String path = uri.getPath();
            if (!TextUtils.isEmpty(path)) {

                // チケットSDKへの遷移用パス
                String paySDKUrl = "/ticketsdk/openwebview/";

                // 該当パスを含むならば
                if (path.contains(paySDKUrl)) {
                    int idx = uri.toString().indexOf(paySDKUrl) + paySDKUrl.length();
                    String mode = uri.toString().substring(idx, uri.toString().length());
                    Uri myUri = Uri.parse("myapp:///ticketsdk/" + mode);

                    // アプリに遷移
                    MainTabHostActivity.start(mBaseActivity, myUri, MainTabHostActivity.TabIdentity.Tab02);
                    // The tab shows the link; this WebView does not load it too.
                    return true;
                }
            }
        }

        // Only this exact string triggers a reload; extra query text or a trailing slash makes it
        // fall through to the scheme check.
        if (uri.toString().equals("myapp:///retryloadingpage")) {
            // HTMLページの再度Load
            mBaseActivity.onLoadWebView();

            // WebViewでは読み込まない
            return true;
        }

        // http/https/file以外のスキームは外部アプリで開く
        if (!uri.getScheme().equals("http") && !uri.getScheme().equals("https") && !uri.getScheme().equals("file")) {

            // 読み込み中止
            view.stopLoading();

            // 外部アプリを起動
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK lets the launch work from the view's context, which need not be an
            // activity, and MULTIPLE_TASK allows a separate task for the handler.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                // When no installed app can handle the scheme, the user gets an alert and the
                // WebView still does not load the URL.
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // 対応アプリなし
                mBaseActivity.showAlert(R.string.no_app_install, null);
            }

            // WebViewでは読み込まない
            return true;
        }

        // 標準の処理に任せる
        return super.shouldOverrideUrlLoading(view, url);
    }

    /*
     * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        // 画面を表示 (onPageStarted hid it when the load began offline)
        view.setVisibility(View.VISIBLE);

        // ローディングアニメーション表示制御
        mBaseActivity.setProgressOverlayVisible(false);
    }

    /*
     * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // History is cleared before the error page loads, so back navigation cannot return to the
        // failed page.
        super.onReceivedError(view, errorCode, description, failingUrl);

        // エラーダイアログ表示
        mBaseActivity.showAlert(R.string.alert_message_network_error, null);

        // WebView履歴を破棄
        view.clearHistory();

        // ローカルのエラーページを開く
        String lang = Utility.getLanguageCode();
        // A language code of "ja" picks "www/error_ja.html", while "en" uses the plain
        // "www/error.html".
        String fileName = (!lang.equals("en")) ? "www/error_"+lang+".html" : "www/error.html";
        view.loadUrl("file:///android_asset/" + fileName);

    }

    /*
     * @see android.webkit.WebViewClient#onReceivedHttpAuthRequest(android.webkit.WebView, android.webkit.HttpAuthHandler, java.lang.String, java.lang.String)
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
            String host, String realm) {
        // Basic認証がある場合 (credentials come from string resources, for their own server only)
        if ( !NpfApplication.getStringResource(R.string.emtg_basic_auth_user).equals("")
                && NpfApplication.getStringResource(R.string.emtg_basic_auth_server_host).equals(host) ) {
            // Credentials are sent only when the user resource is non-empty and the challenging
            // host equals the configured host exactly.
            handler.proceed( NpfApplication.getStringResource(R.string.emtg_basic_auth_user) ,NpfApplication.getStringResource(R.string.emtg_basic_auth_password));
        } else {
            // Any other host, or an empty user resource, cancels the request, so the page gets no
            // credentials.
            handler.cancel();
        }
    }

}
