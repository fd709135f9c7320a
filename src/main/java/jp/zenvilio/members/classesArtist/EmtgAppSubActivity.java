/*
 * Hosts one WebView that shows the site and keeps its own back and forward URL stacks beside the
 * WebView's history. Each navigation is routed: site URLs load in place, other URLs go to an
 * external ACTION_VIEW activity, download links start ImageDownloadService, and URLs containing
 * app_login: or app_logout: open the login form through the listener or clear the stored
 * credentials. onCreate sets up the window, preferences, WebView and animations, then
 * createInitDialog picks the first page from the version-up and new-install flags. Login results
 * arrive in onActivityResult, are checked by AuthUtil.loginCheck on a background task, and go to
 * createLoginResultDialog. The WebView, the login flag and this instance live in static
 * NpfApplication fields shared with other code.
 */
package jp.zenvilio.members.classesArtist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quatedor.emtghelperlib.EmtgHelper;
import jp.ixvabex.bootstrap.fragment.IxvabexConfirmDialogFragment;
import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.R;
import jp.zenvilio.members.activity.SplashActivity;
import jp.zenvilio.members.util.PreferenceHelper;

/**
 * WebViewでサイトを表示するアクティビティです。
 */
public class EmtgAppSubActivity extends FragmentActivity implements View.OnTouchListener {

    /** デバッグ用タグ */
    private static final String TAG = "EmtgAppMainActivity";

    /** アプリバージョン */
    public String version = "";

    /** エラーダイアログ */
    private AlertDialog.Builder dlg;

    /** SharedPreferences設定値 */
    private SharedPreferences pref;
    /**
     * Obtained once in getPreferences; every credential write goes through it and is committed
     * synchronously, so getPreferences must run before any login, logout or result handling.
     */
    private SharedPreferences.Editor edit;

    /** 画面タッチイベント制御用 */
    private TranslateAnimation udFromTop;
    /**
     * udToTop slides the pull-down bar 40 pixels up when a page starts; udFromTop, above, slides
     * it down when a pull is detected.
     */
    private TranslateAnimation udToTop;
    /**
     * toBottom and fromBottom are offsets computed from the screen height and the height of the
     * menu_header bitmap in getLayoutInfo.
     */
    private TranslateAnimation toBottom;
    private TranslateAnimation fromBottom;
    /**
     * Overlay made visible by onPageFinished after a load that raised onReceivedError, and hidden
     * again after a clean load.
     */
    private LinearLayout blackLay;

    /** システム系 */
    public LinearLayout goneLl;
    /**
     * Set once to WidgettaUtil.getDate() in getLayoutInfo.
     */
    public TextView prevUpdateDate;
    private int dispHeight;
    /**
     * Touch-down Y, recorded only while the WebView is scrolled to the top; a pull counts once the
     * finger is more than 300 pixels below it.
     */
    private float motionDistance = 0;
    /**
     * Set during a qualifying pull on ACTION_MOVE and consumed on ACTION_UP, where it triggers one
     * reload.
     */
    private boolean reloadFlg = false;
    private float fromX = 0;
    private float toX = 0;
    /**
     * Last URL given to loadPages, with an empty string replaced by HOME_URL2; onNewIntent
     * compares against it so the page already shown is not requested again.
     */
    private String loadPageUrl = "";
    public PackageInfo pInfo;
    /**
     * Read from CookieManager right after loginOk starts loading the home page; while login is
     * enabled, loadPages sets it on each URL it loads.
     */
    public String loginCookie = "";

    /** REQUEST CODE*/
    private int REQ_CD_SPLASH = 100;
    /**
     * Created in onCreate; supplies the UID and AID sent with each login check.
     */
    public AuthUtil mAuthUtil;

    /** SharedPreferencesに格納されるE-MAIL */
    private String email = "";

    /** SharedPreferencesに格納される(ユーザーが入力した生)パスワード */
    private String passwd = "";

    /**
     * App-managed history whose last element is the current page. onCreate seeds it with the start
     * page, shouldOverrideUrlLoading pushes, backAction pops, and onPageFinished pops after a
     * failed load.
     */
    private List<String> urlHist = new ArrayList<String>();
    /**
     * Pages popped by backAction, replayed by the right-edge swipe. loadPages replaces it with a
     * new list, so any explicit navigation discards forward entries.
     */
    private List<String> forwardList = new ArrayList<String>();
    /**
     * Set by onReceivedError and cleared after every onPageFinished, so it marks only the load in
     * progress.
     */
    private boolean ioErrorFlg = false;
    /**
     * Taken from the launch intent and forced true for launches from history or by ACTION_VIEW,
     * and in some onNewIntent branches.
     */
    private boolean splashFlg = false;
    /**
     * Makes the next onPageFinished clear the WebView history, so a page opened from a
     * notification or widget becomes the start of the back stack.
     */
    private boolean clearHistoryFlg = false;
    /**
     * Start URL from the launch intent; emptied for history and ACTION_VIEW launches so the home
     * page is used, and reused when the splash result returns.
     */
    private String widgetUrl;
    /**
     * True while a login form has been requested; schemeAction2 checks it so an app_login: page
     * start does not open the form again. Cleared when the REQ_CD_LOGIN result arrives.
     */
    private boolean loginShowFlg = false;
    /**
     * Recreated on every onResume.
     */
    private EmtgHelper emtgHelper;
    /**
     * createLoginForm calls this without a null check, so setOnLoginListener must run before any
     * app_login: URL or failed login reaches it.
     */
    private OnLoginListener onLoginlistener;

    /** 
     * ログインリスナー 
     */
    public interface OnLoginListener {
        /**
         * Called each time a login form is needed: on an app_login: URL, or after the user
         * confirms a failed-login dialog.
         */
        public void onLogin();
    }

    /**
     * Only one listener is held; a later call replaces the earlier one.
     */
    public void setOnLoginListener(OnLoginListener listener) {
        onLoginlistener = listener;
    }

    /**
     * The order here matters: requestWindowFeature must precede setContentView, setWebview must
     * publish the WebView before the user agent and cookies are touched, and getPreferences and
     * getLayoutInfo must run before createInitDialog, because loading a page uses the preference
     * editor, goneLl and udToTop.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FOR EMTG HELPER LIBRARY
        NpfApplication.EmtgAppSubActivity_instance = this;

        // UserAgentを生成する
        NpfApplication.createUserAgent();

        // インテントから起動情報を取得する
        Intent intent = getIntent();
        // Both extras are keyed by string resources, not literals.
        splashFlg = intent.getBooleanExtra(getString(R.string.splash_flg), false);
        widgetUrl = intent.getStringExtra(getString(R.string.widget_url));

        // A relaunch from the recent-apps list would redeliver the old extras, so the widget URL
        // is dropped and the home page is used.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            // 履歴からの起動
            splashFlg = true;
            widgetUrl = "";
        }
        else if(Intent.ACTION_VIEW.equals(intent.getAction())) {
            // スキームからの呼び出し
            splashFlg = true;
            widgetUrl = "";
        }

        // ハードウェアアクセラレーションを有効にする
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
             // The flag is only requested above API 10.
             getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // タイトルバーを非表示にする
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        // 例外処理を設定する
        catchException();

        // 設定値を取得する
        getPreferences();

        // webviewの作成を行う
        setWebview();

        // startPage only seeds urlHist; createInitDialog below receives an empty URL, which its
        // normal branch maps to HOME_URL2.
        String startPage = WidgettaConstants.HOME_URL2;

        if(widgetUrl != null && !"".equals(widgetUrl)) {
            startPage = widgetUrl;
        }

        urlHist.add(startPage);
        this.mAuthUtil = new AuthUtil(this);

        // アプリﾊﾞｰｼﾞｮﾝを取得
        getPackageInfo();

        // webviewにUA設定
        setWebViewUserAgent();

        // layoutの情報を取得
        getLayoutInfo();

        // ログイン処理へ移譲する
        createInitDialog(this, "");
    }

    /**
     * Routes a new intent: notification launches rerun the init flow with history clearing, a
     * differing widget URL opens it with history clearing, and the home URL or no URL only sets
     * splashFlg.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // FOR EMTG HELPER LIBRARY
        NpfApplication.EmtgAppSubActivity_instance = this;

        // A null intent leaves the current page untouched.
        if (intent == null) {
            return;
        }

        // 履歴から起動された場合は何もしない
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            // History relaunches carry stale extras, so they are ignored.
            return;
        }

        String intentWebUrl = intent.getStringExtra(getString(R.string.widget_url));

        // The push id defaults to 0 when absent. A missing URL is passed as null, which the normal
        // branch of createInitDialog treats as "load nothing", while its version-up and
        // first-install branches map null to the home page.
        if (intent.getBooleanExtra(getString(R.string.boot_notification), false)) {
            int pushId = intent.getIntExtra(getString(R.string.boot_push_id), 0);
            new BootAsyncTask(getApplicationContext()).execute(pushId);
            clearHistoryFlg = true;
            createInitDialog(this, intentWebUrl == null || "".equals(intentWebUrl) ? null : intentWebUrl);
        }
        else if (intentWebUrl != null && intentWebUrl.length() > 0) {
            String url = intentWebUrl;

            // Example: loadPageUrl is X and the intent carries X, so nothing happens; the intent
            // carries HOME_URL2, so only splashFlg is set and no page loads here.
            if (!url.equals(loadPageUrl)) {
                if (url.equals(WidgettaConstants.HOME_URL2)) {
                    splashFlg = true;
                } else {
                    clearHistoryFlg = true;
                    createInitDialog(this, url);
                }
            }
        }
        else {
            // With no URL, splashFlg is set only when the home page is not already shown.
            if (!WidgettaConstants.HOME_URL2.equals(loadPageUrl)) {
                splashFlg = true;
            }
        }
    }

    /**
     * The splash result reruns the init flow with the saved widget URL, and the login result
     * (REQ_CD_LOGIN) starts a background credential check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CD_SPLASH) {
            createInitDialog(this, widgetUrl == null ? "" : widgetUrl);
        }
        else if(requestCode == WidgettaConstants.REQ_CD_LOGIN) {
            //ログインFormからのアクティビティの終了
            loginShowFlg = false;

            // With null data the form was closed without credentials; only loginShowFlg is reset.
            if(data != null) {
                email = data.getExtras().getString("intent_key_email");
                passwd = data.getExtras().getString("intent_key_passwd");

                //ログイン認証を行う
                new AsyncTask<Void, Void, HashMap<String, String>>() {
                    @Override
                    protected HashMap<String, String> doInBackground(Void... params) {
                        // Runs off the UI thread; the password is SHA-256 hashed before it is
                        // sent, together with the UID and AID from mAuthUtil.
                        return AuthUtil.loginCheck(EmtgAppSubActivity.this, NpfApplication.getUserAgent(), mAuthUtil.getmUID(), mAuthUtil.getmAID(), email, AuthUtil.hash(passwd, "SHA-256"));
                    }

                    // Runs on the UI thread with init false, so the user sees a result dialog.
                    @Override
                    protected void onPostExecute(HashMap<String, String> map) {
                        //ログイン結果が戻る
                        createLoginResultDialog(map, false);
                    }
                }.execute();
            }
        }
    }

    /**
     * A null map, meaning no usable response, hides the WebView and shows a dialog that finishes
     * the activity. A retcode below 0 is a failure and 0 or above is a success. With init true, no
     * dialogs are shown: a failure clears the stored credentials and a success calls loginOk
     * directly. Example: retcode "-3" with init false shows the reason; OK then calls loginNg,
     * close loads the home page.
     */
    private void createLoginResultDialog(HashMap<String, String> map, boolean init) {

        if(map != null) {
            // A missing or non-numeric retcode makes parseInt throw NumberFormatException, which
            // is not caught here.
            final int retCd = Integer.parseInt(map.get("retcode"));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            if(retCd < 0) {
                //ログインできない
                if(!init) {
                    builder.setTitle(getString(R.string.login_failed));
                    builder.setMessage(map.get("reason"));

                    // Close returns to the home page without touching stored preferences or the
                    // login flag.
                    builder.setNegativeButton(getString(R.string.push_dialog_button_close2), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadPages(WidgettaConstants.HOME_URL2);
                        }
                    });

                    // Not cancelable, so the user must pick close or OK.
                    builder.setCancelable(false);

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            if(retCd < 0) {
                                //再度ログイン形式を出す
                                dialog.dismiss();
                                loginNg();
                            }
                        }
                    });
                    builder.show();
                }
                else {
                    //起動時かつログインｴﾗｰ
                    edit.putString("sp_key_email", "");
                    // Start-up failure: credentials and the login flag are cleared silently and
                    // the home page loads.
                    edit.putString("sp_key_password", "");
                    edit.commit();
                    NpfApplication.EmtgAppMainActivity_appLoginEnable = false;
                    loadPages(WidgettaConstants.HOME_URL2);
                }
            }
            else {
                //ログインできたら
                if(!init) {
                    // loginOk runs only after OK is pressed.
                    builder.setTitle(getString(R.string.login_success));
                    builder.setCancelable(false);

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            loginOk();
                        }
                    });

                    builder.show();
                }
                else {
                    loginOk();
                }
            }
        }
        else {
            // Hidden here; the next onPageStarted makes it visible again.
            NpfApplication.EmtgAppSubActivity_mainWv.setVisibility(View.INVISIBLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.login_failed));
            builder.setCancelable(false);
            builder.setMessage(getString(R.string.error_dialog_message));

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });

            builder.show();
        }
    }

    /**
     * Saves the email and the SHA-256 hash of the password, enables login, registers for push on
     * AsyncTask's serial executor, then loads the home page. loginCookie is read after loadUrl is
     * issued, so it holds whatever CookieManager has for HOME_URL2 at that moment and is reused by
     * later loadPages calls.
     */
    private void loginOk() {
        //ログイン情報保存を行う
        edit.putString("sp_key_email", email);
        edit.putString("sp_key_password", AuthUtil.hash(passwd, "SHA-256"));
        edit.commit();

        //ログインOK時
        NpfApplication.EmtgAppMainActivity_appLoginEnable = true;

        // プッシュ登録（ログイン認証）
        final Context context = getApplicationContext();
        // The registration id is read on the UI thread; only the network call ApiPush.regist runs
        // in the background.
        final String regId = Utility.getRegistrationId(context);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                ApiPush.regist(context, regId);
            }
        });

        loadPages(WidgettaConstants.HOME_URL2);
        loginCookie = CookieManager.getInstance().getCookie(WidgettaConstants.HOME_URL2);
    }

    /**
     * Clears the credentials and login flag, reloads the current page, then asks the listener for
     * the form again.
     */
    private void loginNg() {
        //再度ログインフォームを表示する
        edit.putString("sp_key_email", "");
        edit.putString("sp_key_password", "");
        edit.commit();
        NpfApplication.EmtgAppMainActivity_appLoginEnable = false;
        NpfApplication.EmtgAppSubActivity_mainWv.reload();
        createLoginForm();
    }

    /**
     * Holds one progress dialog, created on the first page start and reused for later ones.
     */
    private class WVClient extends WebViewClient {
        private CustomProgressDialog dialog;

        @Override
        public void onLoadResource(WebView view, String url) {
            // App cache is re-enabled on every resource load and every page start.
            view.getSettings().setAppCacheEnabled(true);
            super.onLoadResource(view, url);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Credentials come from string resources; the request proceeds when either one is
            // non-empty and is cancelled only when both are empty.
            String id = NpfApplication.getStringResource(R.string.webview_basic_auth_id);
            String password = NpfApplication.getStringResource(R.string.webview_basic_auth_pass);
            if (!id.equals("") || !password.equals("")) {
                handler.proceed(id, password);
            } else {
                handler.cancel();
            }
        }

        /**
         * Every path returns true, so the WebView never loads a URL itself; each load goes through
         * loadUrl, loadPages or an external intent. Checks run in order: the
         * checkFacebookLoginFinish URL, no-history URLs, downloads, then site or external routing.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Facebookログイン完了時は直前のページを表示する
            if (WidgettaUtil.checkFacebookLoginFinish(getApplicationContext(), url)) {
                // Reloads the current history entry; urlHist must be non-empty or get throws.
                view.loadUrl(urlHist.get(urlHist.size()-1));
                return true;
            }

            // 履歴に残さないURL
            if (WidgettaUtil.checkNoHistory(getApplicationContext(), url)) {
                // Loaded directly, not pushed onto urlHist, and not through loadPages, so
                // forwardList and cookies stay as they are.
                view.loadUrl(url);
                return true;
            }

            // 壁紙ダウンロード対応
            if(url.split("download.php").length > 1) {
                // split takes a regex, so the dot matches any character, and trailing empty parts
                // are dropped: "a/download.php?id=3" gives two parts and downloads, but a URL
                // ending exactly in the token gives one part and falls through.
                getImageFile2(url, "Decomail", null, null);
                return true;
            }
            else if(url.split("downloadContents").length > 1) {
                // The image path sits between brackets after the token. Example:
                // "x/downloadContents[/img/a/b.png]" gives src "/img/a/b.png", fname "b.png", fext
                // "png", and the download URL is the wallpaper_image_dl_url resource plus src.
                // Without a "[" the URL falls through to the site checks.
                String[] temp = url.split("downloadContents");
                String tempImageUrl = temp[1];
                String[] temp2 = tempImageUrl.split("\\[");
                String src = null;
                String fname = "";
                // Used when the file name has no dot.
                String fext = "jpeg";

                if(temp2.length > 1) {
                    temp2 = temp2[1].split("\\]");
                    if(temp2.length >= 1) {
                        src = temp2[0];
                        temp = src.split("\\/");
                        if(temp.length > 0) {
                            fname = temp[temp.length-1];
                            temp = fname.split("\\.");
                            if(temp.length > 1) fext = temp[temp.length-1];
                        }

                        String imageUrl = NpfApplication.getStringResource(R.string.wallpaper_image_dl_url) + src;
                        getImageFile2(imageUrl, "Download Image", fname, fext);
                        return true;
                    }
                }
            }
            // Exterior URLs on the site open externally. A link to the previous history entry is
            // treated as back. Anything else is pushed unless it repeats the current entry, then
            // handed to schemeAction.
            if (WidgettaUtil.checkEmtgArtistSite(EmtgAppSubActivity.this, url)) {
                if(WidgettaUtil.checkEmtgExteriorSite(EmtgAppSubActivity.this, url)){
                    nomalWeb(url);
                }
                else if(urlHist.size() > 1 && url.equals(urlHist.get(urlHist.size() - 2))) {
                    backAction(urlHist.get(urlHist.size()-1));
                }
                else {
                    // The push happens before schemeAction, so site URLs carrying app_login: or
                    // app_logout: are recorded too.
                    if(urlHist.size() > 0 && !url.equals(urlHist.get(urlHist.size()-1))) {
                        urlHist.add(url);
                    }
                    schemeAction(url);
                }
            }
            else {
                // Non-site URLs leave the app through ACTION_VIEW.
                nomalWeb(url);
            }
            return true;
        }

        /**
         * Runs for every load, including the app's own loadUrl calls. A URL matched by
         * checkFacebookLoginFinish reloads the current entry; any other URL shows the WebView,
         * checks for app_login:, and hides the pull-down bar.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Facebookログイン完了時は直前のページを表示する
            if (WidgettaUtil.checkFacebookLoginFinish(getApplicationContext(), url)) {
                view.loadUrl(urlHist.get(urlHist.size() - 1));
            }
            else {
                try {
                    // Undoes the INVISIBLE set by the null-result login dialog.
                    NpfApplication.EmtgAppSubActivity_mainWv.setVisibility(View.VISIBLE);
                    schemeAction2(url);
                    goneLl.startAnimation(udToTop);
                    goneLl.setVisibility(View.GONE);
                }
                catch (Exception e) {
                    Log.e(TAG, "exception.", e);
                }
            }

            // The dialog is shown on each page start; the 500 ms runnable closes it if the page is
            // still loading. Example: a page that finishes in 200 ms is dismissed by
            // onPageFinished, and the listener removes the pending runnable; a slow page loses its
            // dialog at 500 ms.
            if(dialog == null) {
                dialog = new CustomProgressDialog(EmtgAppSubActivity.this);
            }

            dialog.show();
            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            };
            // Each start replaces the listener, so a dismiss removes only the runnable from the
            // latest start.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    handler.removeCallbacks(runnable);
                }
            });

            handler.postDelayed(runnable, 500);

            view.getSettings().setAppCacheEnabled(true);
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Merges fragment jumps into the current history entry. After a failed load it shows the
         * black overlay and pops the failed URL, which throws on an empty urlHist, caught below.
         * It also clears WebView history once when requested and closes the progress dialog.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                labelJumpCheck(url);

                if (ioErrorFlg) {
                    blackLay.setVisibility(View.VISIBLE);
                    urlHist.remove(urlHist.size()-1);
                } else {
                    blackLay.setVisibility(View.GONE);
                    ioErrorFlg = false;
                }
            } catch(Exception e) {
                Log.e(TAG, "onPageFinished excetion.", e);
            }

            // Reset outside the try so an exception above cannot carry the error over to the next
            // load.
            ioErrorFlg = false;

            // Clearing here, after the page finished, leaves that page as the only WebView history
            // entry.
            if(clearHistoryFlg) {
                view.clearHistory();
                clearHistoryFlg = false;
            }

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /**
         * Sets the flag read by onPageFinished and shows a modal error dialog; a new builder is
         * created for each error.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            ioErrorFlg = true;
            dlg = new AlertDialog.Builder(EmtgAppSubActivity.this);
            dlg.setTitle(getString(R.string.error_dialog_title));
            dlg.setMessage(getString(R.string.error_dialog_message));
            dlg.setPositiveButton(getString(R.string.error_dialog_positive_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dlg.show();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Passes JavaScript alerts to the default handling.
     */
    public class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }
    }

    // バージョンチェックを行う非同期タスク
    public class AsyncHttpRequest extends AsyncTask<Void,Void,String> {
        private Activity mainActivity;

        public AsyncHttpRequest(Activity activity) {
            mainActivity = activity;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the UI thread; the returned code is interpreted by createVersionDialog.
            return AuthUtil.versionCheck(EmtgAppSubActivity.this, NpfApplication.getUserAgent());
        }

        @Override
        protected void onPostExecute(String result) {
            // "0" means no update; any other value, null included, goes to createVersionDialog.
            if(!"0".equals(result)) {
                createVersionDialog(result);
            }
        }
    }

    /**
     * True only when the dialog_flag resource parses to the integer 1. Example: "1" gives true,
     * "0" gives false, and "abc" fails to parse, stays 0 and gives false.
     */
    protected boolean isDialog() {
        String dialog = getString(R.string.dialog_flag);
        boolean ret = false;

        if(dialog != null && !"".equals(dialog)) {
            int dialogFlag = 0;
            try {
                dialogFlag = Integer.parseInt(dialog);
            }
            catch(Exception e) {
            }

            if(dialogFlag == 1) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Version-up takes priority over new install. Both flags are cleared before either path runs,
     * so each notice appears once. In the normal case a null URL loads nothing, an empty URL
     * becomes HOME_URL2, site URLs load in the WebView, and others open externally. Example:
     * version-up, dialog_flag 0 and an empty version_up_url leads to loadRequestedPage with the
     * requested URL.
     */
    protected void createInitDialog(Context con, String url) {
        if(Utility.getVersionUp(con)) {
            //versionUpだってときはフラグをオフに
            Utility.saveNewInstall(con, false);
            Utility.saveVersionUp(con, false);

            if(isDialog()) {
                //ダイアログで知らせる場合
                createVersionUpDialog(con, url);
            }
            else {
                //一度だけ特定のURLに飛ばす場合
                String versionUpUrl = getString(R.string.version_up_url);
                if (versionUpUrl == null || "".equals(versionUpUrl)) {
                    loadRequestedPage(con, url);
                } else {
                    loadPages(versionUpUrl);
                }
            }
        }
        else if(Utility.getNewInstall(con)) {
            //newInstallだってときはフラグをオフに
            Utility.saveNewInstall(con, false);
            Utility.saveVersionUp(con, false);
            createFirstInstallDialog(con, url);
        }
        else {
            // null is how onNewIntent asks for no page change.
            if(url != null) {
                if("".equals(url)) {
                    url = WidgettaConstants.HOME_URL2;
                }

                if (WidgettaUtil.checkEmtgArtistSite(con, url)) {
                    // 自局URLだったら
                    loadPages(url);
                } else {
                    nomalWeb(url);
                }
            }
        }
    }

    /**
     * Shows no dialog: loads the first_install_url resource when it is set, otherwise the
     * requested page.
     */
    protected void createFirstInstallDialog(Context con, String url) {
        String firstInstallUrl = getString(R.string.first_install_url);
        if (firstInstallUrl == null || "".equals(firstInstallUrl)) {
            loadRequestedPage(con, url);
        } else {
            loadPages(firstInstallUrl);
        }
    }

    /**
     * null and empty go to loadPages, which maps "" to HOME_URL2; site URLs load in place;
     * anything else opens externally.
     */
    private void loadRequestedPage(Context con, String url) {
        if (url == null || "".equals(url) || WidgettaUtil.checkEmtgArtistSite(con, url)) {
            loadPages(url == null ? "" : url);
        } else {
            nomalWeb(url);
        }
    }

    /**
     * Not cancelable. The detail button appears only when version_up_url is set; close loads the
     * URL originally requested.
     */
    protected void createVersionUpDialog(Context con, final String closeUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(con);
        builder.setTitle(getString(R.string.version_up_title));
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.version_up_description));

        final String versionUpUrl = getString(R.string.version_up_url);
        // Without a version_up_url the dialog offers only the close button.
        if(versionUpUrl != null && !"".equals(versionUpUrl)) {
            builder.setPositiveButton(getString(R.string.init_dialog_detail), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //詳細ページを表示する
                    loadPages(versionUpUrl);
                }
            });
        }

        builder.setNegativeButton(getString(R.string.init_dialog_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //閉じる場合は元のURLを表示する
                loadRequestedPage(EmtgAppSubActivity.this, closeUrl);
            }
        });
        builder.show();
    }

    /**
     * Codes from versionCheck: "1" is optional, where the positive button dismisses and the
     * negative finishes and opens MARKET_URL; "2" is forced, where both buttons finish and the
     * negative also opens the market; "-1" shows ver_info_6 and finishes; "-2" shows nothing. The
     * dialog is not cancelable.
     */
    private void createVersionDialog(final String code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(EmtgAppSubActivity.this);
        builder.setTitle(getResources().getString(R.string.ver_info_title));
        builder.setCancelable(false);

        if("1".equals(code)) {
            //任意アップデート
            builder.setMessage(getResources().getString(R.string.ver_info_2));
            builder.setPositiveButton(getResources().getString(R.string.ver_info_3) , new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.ver_info_4), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // finish only schedules the activity's end, so the market intent started after
                    // it still launches.
                    finish();
                    Uri uri = Uri.parse(WidgettaConstants.MARKET_URL);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
        }
        else if("2".equals(code)) {
            //強制
            builder.setMessage(getResources().getString(R.string.ver_info_1));
            builder.setPositiveButton(getResources().getString(R.string.ver_info_5), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.ver_info_4), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    //マーケットへ遷移する
                    Uri uri = Uri.parse(WidgettaConstants.MARKET_URL);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
        }
        else if("-1".equals(code)) {
            builder.setMessage(getResources().getString(R.string.ver_info_6));
            builder.setPositiveButton(getResources().getString(R.string.ver_info_5), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
        else if("-2".equals(code)) {
            return;
        }
        builder.show();
    }

    /**
     * 指定されたURLを開く。
     * @param loadPageUrl
     */
    public void loadPages(String loadPageUrl) {
        // A fresh forward list discards forward entries on any explicit navigation.
        // "".equalsIgnoreCase maps an empty URL to HOME_URL2.
        forwardList = new ArrayList<String>();
        this.loadPageUrl = loadPageUrl;

        if("".equalsIgnoreCase(this.loadPageUrl)) {
            this.loadPageUrl = WidgettaConstants.HOME_URL2;
        }

        CookieManager cm = CookieManager.getInstance();

        if(NpfApplication.EmtgAppMainActivity_appLoginEnable) {
            // The saved login cookie is written for the exact target URL and synced before
            // loading.
            cm.setCookie(this.loadPageUrl, loginCookie);
            CookieSyncManager.getInstance().sync();
        }

        NpfApplication.EmtgAppSubActivity_mainWv.loadUrl(this.loadPageUrl);
    }

    /**
     * WebViewにUserAgentをセットする
     */
    public void setWebViewUserAgent() {
        // Needs the WebView from setWebview and the user agent built in onCreate.
        NpfApplication.EmtgAppSubActivity_mainWv.getSettings().setUserAgentString(NpfApplication.getUserAgent());
    }

    /**
     * Field back/forwardの制御用
     * @param url
     */
    private void backAction(String url) {
        backAction(url, true);
    }

    /**
     * Acts only when urlHist has more than one entry: the current URL moves to forwardList, is
     * popped, and the WebView goes back. Example: [H, A, B] becomes [H, A] with forwardList [B].
     * With one entry nothing happens.
     */
    private void backAction(String url, boolean isBack) {
        try {
            if(urlHist.size() > 1) {
                String nowUrl = urlHist.get(urlHist.size()-1);

                forwardList.add(nowUrl);
                urlHist.remove(urlHist.size()-1);

                NpfApplication.EmtgAppSubActivity_mainWv.goBack();
            }
        }
        catch(Exception e) {
            Log.e(TAG, "back action exception.", e);
        }
    }

    /**
     * ラベルジャンプ時のHistory管理機能
     * @param url
     */
    private void labelJumpCheck(String url) {
        // Example: the current entry is "p.html" and "p.html#s2" finishes, so the entry becomes
        // "p.html#s2" and no new entry is added. A different base URL leaves urlHist unchanged.
        String[] urlPartArr1 = url.split("#");

        if(urlPartArr1.length > 1 && urlHist.size() > 0) {
            // ラベルジャンプを伴う画面遷移
            String tempUrl = urlHist.get(urlHist.size()-1).split("#")[0];

            if(tempUrl.equals(urlPartArr1[0])) {
                //同じURLか否かを判別する
                urlHist.set(urlHist.size() -1, url);
            }
        }
    }

    /**
     * Starts ImageDownloadService explicitly with the URL, title and user agent; name and
     * extension are null for download.php links. The toast appears as soon as the service starts,
     * not when the download ends.
     */
    private void getImageFile2(String imageUrl, String msg, String fileName, String fileExt) {
        Intent service = new Intent(".ImageDownloadService");
        service.setClass(getApplicationContext(), ImageDownloadService.class);
        service.putExtra("image_url", imageUrl);
        service.putExtra("image_name", fileName);
        service.putExtra("image_extension", fileExt);
        service.putExtra("image_title", msg);
        service.putExtra("ua", NpfApplication.getUserAgent());
        startService(service);

        Toast.makeText(getApplicationContext(), getString(R.string.download_start), Toast.LENGTH_SHORT).show();
    }

    /**
     * Same as getImageFile2 but with a fixed title and no file name or extension.
     */
    private void getImageFile(String url) {
        Intent service = new Intent(".ImageDownloadService");
        service.setClass(getApplicationContext(), ImageDownloadService.class);
        service.putExtra("image_url", url);
        service.putExtra("image_title", "Decomail");
        service.putExtra("ua", NpfApplication.getUserAgent());
        startService(service);

        Toast.makeText(getApplicationContext(), getString(R.string.download_start), Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on every page start. matches() with ".*app_login:.*" accepts the token anywhere in the
     * URL. On a match it opens the form, sets loginShowFlg and backs out of the login URL.
     */
    private void schemeAction2(String url) {
        if(loginShowFlg) {
            return;
        }

        //app_login判定
        Pattern pattern = Pattern.compile(".*app_login:.*");
        // The pattern is compiled on each call.
        Matcher matcher = pattern.matcher(url);

        if(matcher.matches()) {
            createLoginForm();
            loginShowFlg = true;

            if(urlHist.size() == 0) {
                urlHist.add(WidgettaConstants.HOME_URL2);
            }

            // backAction pops only when urlHist has more than one entry, so a single seeded entry
            // stays.
            backAction(urlHist.get(urlHist.size()-1));
        }
    }

    /**
     * The back key is always consumed, so the default handling that would finish the activity does
     * not run. Example: urlHist [H] becomes [H, H], backAction pops back to [H], pushes H onto
     * forwardList and calls goBack.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                ret = true;
                // Duplicating the home entry gives backAction the two entries it needs to act.
                if(urlHist.size() == 1) {
                    urlHist.add(WidgettaConstants.HOME_URL2);
                }

                backAction(urlHist.get(urlHist.size()-1));
                return ret;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 最終画面でのBACK時にアプリケーションを終了するか否かのダイアログを表示させる
     */
    public void finishWithConfirm() {
        // Only the positive button acts: it saves the finished flag and, on Lollipop and later,
        // removes the task; earlier versions only save the flag.
        IxvabexConfirmDialogFragment.showConfirm(this, R.string.dialog_title_finish, R.string.dialog_button_yes, R.string.dialog_button_no, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                if(which == DialogInterface.BUTTON_POSITIVE){
                    PreferenceHelper.saveAppFinishedFlag(EmtgAppSubActivity.this, true);
                    // finishAndRemoveTask exists from API 21.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        finishAndRemoveTask();
                    }
                }
            }
        });
    }

    /**
     * app_login: requests the form without loading anything, app_logout: logs out, and anything
     * else goes to loadPages. Unlike schemeAction2, it does not check loginShowFlg.
     */
    private void schemeAction(String url) {
        //app_login判定
        Pattern pattern = Pattern.compile(".*app_login:.*");
        Matcher matcher = pattern.matcher(url);

        if(matcher.matches()) {
            //Login画面へ遷移
            loginShowFlg = true;
            createLoginForm();
            return;
        }
        else {
            //app_logout判定
            pattern = Pattern.compile(".*app_logout:.*");
            matcher = pattern.matcher(url);

            if(matcher.matches()) {
                //Logout処理
                logout();
                return;
            }
        }

        loadPages(url);
    }

    /**
     * The listener must already be set.
     */
    private void createLoginForm() {
        onLoginlistener.onLogin();
    }

    /**
     * Clears the stored credentials and login flag, then returns to the home page.
     */
    private void logout() {
        Toast.makeText(EmtgAppSubActivity.this, getString(R.string.logged_out), Toast.LENGTH_SHORT).show();

        //ログイン情報を削除する
        edit.putString("sp_key_email", "");
        edit.putString("sp_key_password", "");
        edit.commit();

        NpfApplication.EmtgAppMainActivity_appLoginEnable = false;
        loadPages(WidgettaConstants.HOME_URL2);
    }

    /**
     * startActivity throws when no activity handles the URI; that is caught and reported with a
     * dialog.
     */
    private void nomalWeb(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent i = new Intent(Intent.ACTION_VIEW,uri);
            startActivity(i);
        }
        catch(Exception exception) {
            showDialogNoAppMatchingScheme();
        }
    }

    private void showDialogNoAppMatchingScheme() {
        // A null listener just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.no_app_install));
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    /**
     * Returns false so the WebView still scrolls and handles clicks. Handles pull-to-reload from
     * the top and horizontal edge swipes for back and forward.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //タッチイベント等の処理
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN : {
                // X is recorded on every touch-down; Y only at scroll top, otherwise the previous
                // value stays.
                fromX = event.getX();
                //y座標の高さを保存する
                if(NpfApplication.EmtgAppSubActivity_mainWv.getScrollY() == 0) {
                    motionDistance = event.getY();
                }
            }
            break;
            case MotionEvent.ACTION_MOVE : {
                //タッチしながら移動した距離が一定以上ならリロードフラグを立てる
                if(NpfApplication.EmtgAppSubActivity_mainWv.getScrollY() == 0 && event.getY() > motionDistance + 300 && isFlick()) {
                    // Reached when the page is at the top and the finger is more than 300 pixels
                    // below the down point. Example: down at y=100, move to y=450, and 450 > 400
                    // shows the bar once and sets the reload flag.
                    if(!goneLl.isShown()) {

                        goneLl.setBackgroundColor(NpfApplication.getColorResource(R.color.webview_pulldown_refresh_background));

                        goneLl.setVisibility(View.VISIBLE);
                        goneLl.startAnimation(udFromTop);
                    }
                    reloadFlg = true;
                }
            }
            break;
            case MotionEvent.ACTION_UP : {
                toX = event.getX();
                // Needed for the edge zones, each 1/12 of the width wide.
                int dispWidth = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();

                //プルダウンされていた場合はリロードを行う。
                if(reloadFlg) {
                    reloadFlg = false;
                    NpfApplication.EmtgAppSubActivity_mainWv.reload();
                }

                //前の画面へ戻るロジック
                if(fromX < toX && toX - fromX > 200 && fromX <= (dispWidth/12) && NpfApplication.EmtgAppSubActivity_mainWv.canGoBack() && isFlick()) {
                    // Back swipe: it started within the left 1/12, moved right by more than 200
                    // pixels, and the WebView can go back. Example: width 1080 gives an edge of
                    // 90, so a swipe from x=50 to 300 qualifies. The reload and a swipe can both
                    // fire on the same ACTION_UP.
                    if(urlHist.size() == 0) {
                        urlHist.add(WidgettaConstants.HOME_URL2);
                    }
                    backAction(urlHist.get(urlHist.size()-1), false);
                }
                //次の画面へ進むロジック
                else if(toX < fromX && fromX - toX > 200 && fromX >= (dispWidth-(dispWidth/12)) && forwardList.size() > 0 && isFlick()) {
                    // Forward swipe: it started at x ≥ width minus 1/12 (990 at width 1080), moved
                    // left by more than 200 pixels, and forwardList is non-empty. The last forward
                    // entry moves back onto urlHist.
                    String nextUrl = forwardList.get(forwardList.size() - 1);
                    urlHist.add(nextUrl);
                    forwardList.remove(forwardList.size()-1);
                    // Loaded directly rather than through loadPages, so the remaining forward
                    // entries survive and no login cookie is set.
                    NpfApplication.EmtgAppSubActivity_mainWv.loadUrl(nextUrl);
                }
            }
            break;
        }
        return false;
    }

    /**
     * webview周りの設定を行う
     */
    @SuppressLint("JavascriptInterface")
    public void setWebview() {
        // The WebView is published through a static NpfApplication field read by every method
        // here. JavaScript is on with a JavaScriptUtil bridge named "emtgbrowsingutil"; plugins
        // are enabled below API 18, app cache and database live under the package's data
        // directory, and pop-up windows are off.
        NpfApplication.EmtgAppSubActivity_mainWv = (WebView)findViewById(R.id.webView);
        NpfApplication.EmtgAppSubActivity_mainWv.setWebViewClient(new WVClient());
        NpfApplication.EmtgAppSubActivity_mainWv.setWebChromeClient(new MyWebChromeClient());
        NpfApplication.EmtgAppSubActivity_mainWv.getSettings().setJavaScriptEnabled(true);
        NpfApplication.EmtgAppSubActivity_mainWv.addJavascriptInterface(new JavaScriptUtil(), "emtgbrowsingutil");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            NpfApplication.EmtgAppSubActivity_mainWv.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        NpfApplication.EmtgAppSubActivity_mainWv.setVerticalScrollbarOverlay(true);
        NpfApplication.EmtgAppSubActivity_mainWv.setHorizontalScrollBarEnabled(false);
        NpfApplication.EmtgAppSubActivity_mainWv.setOnTouchListener(this);
        NpfApplication.EmtgAppSubActivity_mainWv.getSettings().setAppCacheEnabled(true);
        // 1024*1024*8 = 8,388,608 bytes.
        NpfApplication.EmtgAppSubActivity_mainWv.getSettings().setAppCacheMaxSize(1024*1024*8);
        NpfApplication.EmtgAppSubActivity_mainWv.getSettings().setAppCachePath("/data/data/" + getPackageName() + "/cache");
        NpfApplication.EmtgAppSubActivity_mainWv.getSettings().setDatabaseEnabled(true);
        NpfApplication.EmtgAppSubActivity_mainWv.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/database");
        NpfApplication.EmtgAppSubActivity_mainWv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        NpfApplication.EmtgAppSubActivity_mainWv.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        NpfApplication.EmtgAppSubActivity_mainWv.getSettings().setSupportMultipleWindows(false);

        //WebView上での長押し等のイベントを無効にする
        NpfApplication.EmtgAppSubActivity_mainWv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes long presses, so the WebView shows no context menu or
                // text selection.
                return true;
            }
        });

        // WebViewの背景色を透明に設定
        NpfApplication.EmtgAppSubActivity_mainWv.setBackgroundColor(Color.TRANSPARENT);
        // CookieSyncManager must exist before loadPages, onPause and onResume call getInstance.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().removeExpiredCookie();
    }

    private void getPreferences() {
        // Private preference file "pref". The password key holds the SHA-256 hash written by
        // loginOk, so after a restart passwd holds that hash.
        pref = getSharedPreferences("pref", MODE_PRIVATE);
        email = pref.getString("sp_key_email", "");
        // The editor is created here and reused for every later credential write.
        passwd = pref.getString("sp_key_password", "");
        edit = pref.edit();
    }

    /**
     * 画面サイズ周りの設定
     */
    public void getLayoutInfo() {
        // エフェクトセット
        float xSize = 0;
        // The pull-down bar slides through a 40-pixel offset in 200 ms.
        float ySize = -40;

        udFromTop   = new TranslateAnimation(xSize, xSize, ySize, 0);
        udFromTop.setDuration(200);

        udToTop     = new TranslateAnimation(xSize, xSize, 0, ySize);
        udToTop.setDuration(200);

        // プルダウン更新表示の設定
        goneLl = (LinearLayout)findViewById(R.id.goneLl);
        prevUpdateDate = (TextView)findViewById(R.id.prev_update_date);
        // The date is set once, not on each reload.
        prevUpdateDate.setText(WidgettaUtil.getDate());

        // 画面高さのサイズを取得
        dispHeight      = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.menu_header);
        int bmpHight    = bm.getHeight();

        // Example: a screen 1920 high and a header 120 high give toBottom from 1800 to 1920 and
        // fromBottom from 1970 to 1800. The bitmap is decoded only to read its height.
        toBottom    = new TranslateAnimation(xSize, xSize, dispHeight-bmpHight, dispHeight);
        toBottom.setDuration(500);

        fromBottom  = new TranslateAnimation(xSize, xSize, dispHeight+50, dispHeight-bmpHight);
        fromBottom.setDuration(500);

        blackLay = (LinearLayout)findViewById(R.id.black_lay);
        blackLay.setVisibility(View.GONE);
    }

    /**
     * アプリバージョンを取得する
     */
    public void getPackageInfo() {
        // On failure version stays "" and pInfo stays null.
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            version = pInfo.versionName;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sync is stopped while paused and restarted in onResume.
        CookieSyncManager.getInstance().stopSync();
        Log.v(TAG, "onPause()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // UserAgentを解除してWebViewを破棄する
        NpfApplication.EmtgAppSubActivity_mainWv.getSettings().setUserAgentString(null);
        NpfApplication.EmtgAppSubActivity_mainWv.destroy();
    }

    // 例外クラス
    public class EMTGUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
    {
        /**
         * Schedules SplashActivity 1.5 s ahead with AlarmManager, then exits the process with
         * status 2, so any uncaught exception restarts the app. A new Intent has no flags, so 0 is
         * passed to PendingIntent.
         */
        @Override
        public void uncaughtException(Thread thread, Throwable e)
        {
            Intent intent = new Intent(EmtgAppSubActivity.this, SplashActivity.class);

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    EmtgAppSubActivity.this, 0, intent, intent.getFlags() );

            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1500, pendingIntent);

            System.exit(2);
        }
    }

    /**
     * 例外処理を行う
     */
    public void catchException() {
        // Replaces the process-wide default handler, so the restart applies to uncaught exceptions
        // on every thread.
        try {
            Thread.setDefaultUncaughtExceptionHandler(new EMTGUncaughtExceptionHandler());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isFlick() {
        boolean ret = false;
        String url = NpfApplication.EmtgAppSubActivity_mainWv.getOriginalUrl();

        if(url != null && url.indexOf("_noflick_=1") > 0) {
        }
        else {
            ret = true;
        }

        return ret;
    }

    /**
     * Restarts cookie sync, runs ResumeAsyncTask, builds a new EmtgHelper with the stamp-ticket
     * delay URL (API domain, fixed path and project code), and runs the version check unless the
     * new-install flag is still set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
        new ResumeAsyncTask(this).execute();
        emtgHelper = new EmtgHelper(getApplicationContext());
        String emtgHelperDomain = getString(R.string.emtg_api_domain_http) + "/api/stamp_ticket_delay_for_app/" + getString(R.string.ProjectCode);
        emtgHelper.setValueProjectCode(getString(R.string.ProjectCode));
        emtgHelper.stampTicketsDelay(emtgHelperDomain);
        // バージョンチェック
        if (!Utility.getNewInstall(getApplicationContext())) {
            new AsyncHttpRequest(this).execute();
        }
    }

    /**
     * Its only work is setting result to "" in the background; the pre- and post-execute hooks are
     * empty.
     */
    public class ResumeAsyncTask extends AsyncTask<Void, Void, Void> {
        Context context;
        public volatile String result = null;

        public ResumeAsyncTask(Context con) {
            this.context = con;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected Void doInBackground(Void... params) {
            result = "";
            return null;
        }

        @Override
        protected void onPostExecute(Void voi) {}
    }

    /**
     * Mutable holder for a single name, null until set.
     */
    public class DataForm {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

}
