/*
 * Base screen for in-app web pages: it inflates a web view with a navigation bar and loading
 * overlay, installs a client that routes navigations, tracks load errors and keeps each page
 * hidden until it finishes. URL, content id and upload data survive recreation through the saved
 * bundle. Subclasses supply onInitialLoad, which runs at the end of onCreate once state is read,
 * and may hook onCreateWebviewAfter, shouldOverrideUrlLoading, onPageStarted, onPageFinished and
 * isMoviePage. The mIsError flag is shared by the client callbacks: onReceivedError sets it, while
 * onPageStarted, load and reload clear it, and onPageFinished reads it to choose between an alert
 * and revealing the page.
 */
package jp.zenvilio.members.activity.web;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ixvabex.bootstrap.utils.SystemInfo;
import jp.ixvabex.bootstrap.widget.webview.FullscreenVideoWebChromeClient;
import jp.zenvilio.members.AppConfig;
import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.R;
import jp.zenvilio.members.activity.AbstractBaseActivity;
import jp.zenvilio.members.util.Analytics;

public abstract class AbstractBaseWebActivity extends AbstractBaseActivity
        implements CustomWebView.OnScrollDirectionChangeListener, Animator.AnimatorListener {
    /**
     * URL prefix that handleMovieUrl hands to an external video viewer instead of loading in the
     * page.
     */
    private static final String PREFIX_MOVIE_URL = NpfApplication.getStringResource(R.string.url_fook_webview_movie);
    protected static final String ARG_CID = "ARG_CID";
    protected static final String ARG_UPLOAD_API = "ARG_UPLOAD_API";
    protected static final String ARG_UPLOAD_PARAMS = "ARG_UPLOAD_PARAMS";
    /**
     * Compiled once from a string resource; a URL in which it finds a match switches the screen to
     * sensor orientation with zoom enabled.
     */
    private static final Pattern PATTERN_SCREEN_LANDSCAPE = Pattern.compile(NpfApplication.getStringResource(R.string.url_landscape_zoom_pattern));

    private TextView mToolbarBackButton;
    private View mToolbar;
    private TextView mTitleView;
    private View mProgressOverlay;

    /**
     * Static, so these views and mButtonState are shared by every instance of this class;
     * onAnimationEnd hides them when the state is CLOSE.
     */
    static RelativeLayout mFabCompassLayout;
    static View mFabBackground;

    private boolean mIsError;

    private String mCId;
    private String mUploadApi;
    private HashMap<String, Object> mUploadApiParams;

    /**
     * Chrome client that can show video full screen; onBackPressed and onPause close that mode
     * first.
     */
    private FullscreenVideoWebChromeClient mFullScreenWebChromeClient = new FullscreenVideoWebChromeClient(this);
    protected CustomWebView mWebView;
    protected String mUrl;
    protected boolean mRestored = false;

    static enum ButtonState {OPEN, CLOSE}

    /**
     * Class-wide default that onPageStarted copies into mIsBackButtonShow for every page except
     * the registration-complete page.
     */
    static protected boolean mIsBackButtonShowDefault = true;

    protected boolean mIsBackButtonShow = true;
    static ButtonState mButtonState;

    /**
     * Called at the end of onCreate once mUrl and mCId are set, and only when a connection is
     * available; subclasses start their first load here.
     */
    abstract void onInitialLoad();

    /**
     * Hook run right after mWebView is bound and before any client or listener is set on it.
     */
    void onCreateWebviewAfter() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        mWebView = (CustomWebView) findViewById(R.id.webview);
        onCreateWebviewAfter();

        mToolbar = findViewById(R.id.navigation_bar);
        mToolbarBackButton = (TextView) mToolbar.findViewById(R.id.nav_bar_left_button);
        setBackButtonColor(ContextCompat.getColor(this, R.color.color_title_text), mToolbarBackButton);
        final View nextButton = mToolbar.findViewById(R.id.nav_bar_Image_button2);

        // When the back button is not shown only the next button is hidden; the back button keeps
        // its layout visibility.
        if (isBackButtonShow()) {
            mToolbarBackButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.INVISIBLE);
        }
        mProgressOverlay = findViewById(R.id.loading_overlay);
        mTitleView = (TextView) mToolbar.findViewById(R.id.nav_bar_title);

        mWebView.setOnScrollDirectionChangeListener(this);
        mWebView.setWebChromeClient(mFullScreenWebChromeClient);
        mWebView.setWebViewClient(new WebViewClient() {
            private static final int DELAY_HIDE_PROGRESS = 200;

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Movie URLs are handled first; the overridable check runs only when no video
                // viewer was started.
                return handleMovieUrl(url) || AbstractBaseWebActivity.this.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each new page starts without an error; a failure during this load sets the flag
                // again before onPageFinished.
                AbstractBaseWebActivity.this.mIsError = false;

                Analytics.sendWebScreen(AbstractBaseWebActivity.this, url);

                changeScreenOrientation(url);
                updateToolbarState();
                mToolbar.setVisibility(View.VISIBLE);
                // The page stays hidden behind the loading overlay until onPageFinished decides
                // whether to reveal it.
                view.setVisibility(View.INVISIBLE);
                mProgressOverlay.setVisibility(View.VISIBLE);
                AbstractBaseWebActivity.this.onPageStarted(url);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);

                updateToolbarState();
                mToolbar.setVisibility(View.VISIBLE);
                setTitle(view);
                // On error the page stays hidden, the overlay is removed and the alert shown;
                // otherwise both switches happen DELAY_HIDE_PROGRESS, 200 ms, later.
                if (AbstractBaseWebActivity.this.mIsError) {
                    view.setVisibility(View.INVISIBLE);
                    mProgressOverlay.setVisibility(View.GONE);
                    showAlert(R.string.alert_message_network_error, null);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(View.VISIBLE);
                            mProgressOverlay.setVisibility(View.GONE);
                        }
                    }, DELAY_HIDE_PROGRESS);
                }
                // Subclasses receive the error state as it stood when the page finished.
                AbstractBaseWebActivity.this.onPageFinished(mIsError, url);
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description,
                                        final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Failures whose URL contains this fixed marker leave mIsError untouched, so that
                // load still ends with the page revealed rather than the alert.
                if (failingUrl.contains("akb48gtikecenetike://ticket/")) {
                    return;
                }
                AbstractBaseWebActivity.this.mIsError = true;
            }

            @Override
            public void onReceivedHttpAuthRequest(final WebView view,
                                                  final HttpAuthHandler handler, final String host, final String realm) {
                // Credentials are sent only when the user name resource is non-empty and the
                // challenging host equals the configured host exactly; every other challenge is
                // cancelled.
                if (!NpfApplication.getStringResource(R.string.emtg_basic_auth_user).equals("")
                        && NpfApplication.getStringResource(R.string.emtg_basic_auth_server_host).equals(host)) {
                    handler.proceed(NpfApplication.getStringResource(R.string.emtg_basic_auth_user), NpfApplication.getStringResource(R.string.emtg_basic_auth_password));
                } else {
                    handler.cancel();
                }
            }
        });

        // Title starts empty; setTitle replaces it after each page finishes.
        setNavigationBarResource(R.string.title_empty);

        // Offline, an alert that finishes the activity is shown and onCreate returns before any
        // state is read, so onInitialLoad is not called and mUrl stays null.
        if (!SystemInfo.isConnectInternet(this)) {
            showAlert(R.string.alert_message_network_error, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    AbstractBaseWebActivity.this.finish();
                }
            });
            return;
        }

        // mRestored lets subclasses know the activity is being recreated; the upload API and its
        // parameters come only from the bundle, since the intent branch reads just the URL and
        // content id.
        if (savedInstanceState != null) {
            mRestored = true;

            mUrl = savedInstanceState.getString("ARG_URL");
            mCId = savedInstanceState.getString(ARG_CID);
            mUploadApi = savedInstanceState.getString(ARG_UPLOAD_API);

            final Serializable uploadApiParamsObj = savedInstanceState.getSerializable(ARG_UPLOAD_PARAMS);
            // The type check also skips a missing entry, leaving mUploadApiParams null.
            if (uploadApiParamsObj instanceof HashMap) {
                mUploadApiParams = (HashMap<String, Object>) uploadApiParamsObj;
            }

        } else {
            final Intent intent = getIntent();
            if (intent != null) {
                mUrl = intent.getStringExtra("ARG_URL");
                mCId = intent.getStringExtra(ARG_CID);
            }
        }

        onInitialLoad();

        mButtonState = ButtonState.CLOSE;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setWebViewResumed(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Full screen video is closed before the web view itself is paused.
        finishFullscreen();
        setWebViewResumed(false);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Cookies are flushed to storage before the state is written.
        CookieSyncManager.getInstance().sync();

        outState.putString("ARG_URL", mUrl);
        outState.putString(ARG_CID, mCId);
        outState.putString(ARG_UPLOAD_API, mUploadApi);
        outState.putSerializable(ARG_UPLOAD_PARAMS, mUploadApiParams);
        // Web history goes into the same bundle and is restored in onRestoreInstanceState, which
        // runs after onCreate.
        mWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mWebView.restoreState(savedInstanceState);
    }

    /**
     * With no history this does nothing; unlike the navigation bar left button it never closes the
     * activity.
     */
    public void onToolbarBackButtonClick(final View v) {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        }
    }

    @Override
    public void onNavigationBarLeftButtonClick(final View v) {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    public void onToolbarForwardButtonClick(final View v) {
        if (mWebView.canGoForward()) {
            mWebView.goForward();
        }
    }

    /**
     * Offline, the current page is left as is and only the alert appears.
     */
    public void onToolbarReloadButtonClick(final View v) {
        if (SystemInfo.isConnectInternet(AbstractBaseWebActivity.this)) {
            mWebView.reload();
            mIsError = false;
        } else {
            showAlert(R.string.alert_message_network_error, null);
        }
    }

    @Override
    public void onBackPressed() {
        // History is walked only outside full screen; otherwise back first closes full screen
        // video, and only when nothing was full screen does the activity handle back itself.
        if (mWebView.canGoBack() && !mFullScreenWebChromeClient.isFullscreen()) {
            mWebView.goBack();
        } else if (!finishFullscreen()) {
            super.onBackPressed();
            // Without a finish animation the exit transition is suppressed.
            if (!isFinishAnimation()) {
                this.overridePendingTransition(0, 0);
            }
        }
    }

    @Override
    public void onImageButtonClick(View v) {
        super.onImageButtonClick(v);
        // The image button runs the base handling, then the same back logic as the hardware key.
        onBackPressed();
    }

    @Override
    protected boolean isBackButtonShow() {
        return mIsBackButtonShow;
    }

    @Override
    protected boolean isWebView() {
        return true;
    }

    @Override
    protected boolean isLeftMenuEnable() {
        return false;
    }

    @Override
    protected void setNavigationBarResource(final int titleId) {
        final View navbar = findViewById(R.id.navigation_bar);
        if (navbar == null) {
            return;
        }
        ((TextView) navbar.findViewById(R.id.nav_bar_title)).setText(titleId);
        // While isWebView returns true this takes the else branch and hides the image button; it
        // shows only when a subclass returns false from both isWebView and isBackButtonShow.
        if (!isWebView() && !isBackButtonShow()) {
            navbar.findViewById(R.id.nav_bar_Image_button).setVisibility(View.VISIBLE);
        } else {
            navbar.findViewById(R.id.nav_bar_Image_button).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Formats a string resource with the given arguments and loads the result as a path on the API
     * domain.
     */
    protected void load(final int resID, final Object... params) {
        this.load(getString(resID, params), true);
    }

    protected void load(final String path, final boolean shouldAddHost) {
        // The path is joined to the domain as is, with no separator inserted.
        final String url = shouldAddHost ? AppConfig.EMTG_API_DOMAIN + path : path;
        mWebView.loadUrl(url);
        mIsError = false;
    }

    /**
     * Returning true stops the web view from loading: offline an alert is shown instead, and URLs
     * for which startBrowerIfNeed returns true are not loaded here; all others load in place.
     */
    protected boolean shouldOverrideUrlLoading(final WebView view, final String urlInput) {
        if (!SystemInfo.isConnectInternet(AbstractBaseWebActivity.this)) {
            showAlert(R.string.alert_message_network_error, null);
            return true;
        }

        if (startBrowerIfNeed(urlInput)) {
            return true;
        }

        return false;
    }

    @SuppressLint("NewApi")
    protected void onPageStarted(final String urlInput) {
        // A hardware_accelerated query value of 1 or 0 forces the layer type; with neither, a
        // movie page gets a hardware layer and any other page keeps its current type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Any exception here is swallowed so the toolbar update below still runs.
            try {
                final Uri url = Uri.parse(urlInput);
                final String accelerated = url.getQueryParameter("hardware_accelerated");
                if (accelerated != null && accelerated.equals("1")) {
                    mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else if (accelerated != null && accelerated.equals("0")) {
                    mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                } else if (isMoviePage(url)) {
                    mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
            } catch (final Exception e) {
            }
        }

        final View next = mToolbar.findViewById(R.id.nav_bar_Image_button2);
        // On the registration-complete page both toolbar buttons are hidden and mIsBackButtonShow
        // is cleared; any other page restores the class-wide default.
        if (urlInput.contains(getString(R.string.link_regist_complete))) {
            mToolbarBackButton.setVisibility(View.INVISIBLE);
            next.setVisibility(View.INVISIBLE);
            mIsBackButtonShow = false;
        } else {
            mIsBackButtonShow = mIsBackButtonShowDefault;
            if (isBackButtonShow()) {
                mToolbarBackButton.setVisibility(View.VISIBLE);
                next.setVisibility(View.VISIBLE);
            } else {
                mToolbarBackButton.setVisibility(View.INVISIBLE);
                next.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void updateToolbarState() {
    }

    /**
     * Invokes the public no-argument onResume or onPause of WebView by reflection; any failure is
     * swallowed.
     */
    private void setWebViewResumed(final boolean isResumed) {
        final String methodName = isResumed ? "onResume" : "onPause";
        try {
            final Method method = WebView.class.getMethod(methodName, (Class<?>[]) null);
            method.invoke(mWebView, (Object[]) null);
        } catch (final Exception e) {
        }
    }


    /**
     * Returns true only when full screen video was active and has now been closed, which lets
     * onBackPressed consume the press.
     */
    private boolean finishFullscreen() {
        if (mFullScreenWebChromeClient.isFullscreen()) {
            mFullScreenWebChromeClient.finishFullscreen();
            return true;
        }
        return false;
    }

    /**
     * If starting the viewer throws, false lets the URL continue through shouldOverrideUrlLoading.
     */
    private boolean handleMovieUrl(final String url) {
        if (url.startsWith(PREFIX_MOVIE_URL)) {
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/*");
                startActivity(intent);
                return true;
            } catch (final Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Default treats no page as a movie page; an override returning true gives that page a
     * hardware layer in onPageStarted.
     */
    boolean isMoviePage(final Uri uri) {
        return false;
    }

    protected void onPageFinished(final boolean isError, final String url) {

    }

    private void setTitle(final WebView view) {
        final String domain = AppConfig.EMTG_API_DOMAIN.substring(AppConfig.EMTG_API_DOMAIN.indexOf("/") + 2);
        final String returnTitle = view.getTitle();
        // Empty titles and titles containing the domain are shown as blank.
        final String title = (TextUtils.isEmpty(returnTitle) || returnTitle.contains(domain)) ? "" : returnTitle;
        mTitleView.setText(title);
    }

    /**
     * find lets the pattern match anywhere in the URL; nothing resets the orientation, so once
     * switched it stays for later pages.
     */
    private void changeScreenOrientation(final String url) {
        final Matcher matcher = PATTERN_SCREEN_LANDSCAPE.matcher(url);
        if (matcher.find()) {
            setScreenSensor();
        }
    }

    @SuppressLint("NewApi")
    private void setScreenSensor() {
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setUseWideViewPort(true);
        // From Honeycomb on the zoom buttons are hidden through settings; older versions reach the
        // zoom controller by reflection and hide its container, ignoring any failure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.getSettings().setDisplayZoomControls(false);
        } else {
            try {
                final Method m = mWebView.getClass().getMethod("getZoomButtonsController");
                final ZoomButtonsController zoom = (ZoomButtonsController) m.invoke(mWebView);
                zoom.getContainer().setVisibility(View.GONE);
            } catch (final Exception e) {
            }
        }
    }

    @Override
    public void onAnimationStart(final Animator animation) {
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        // Only the closing state hides the floating button views; after an opening animation they
        // stay visible.
        if (mButtonState == ButtonState.CLOSE) {
            mFabCompassLayout.setVisibility(View.GONE);
            mFabBackground.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationCancel(final Animator animation) {
    }

    @Override
    public void onAnimationRepeat(final Animator animation) {
    }

    @Override
    public void onScrollDirectionChanged(final boolean isDown) {
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    }
}
