/*
 * Web view configured at construction for the app's pages, with a user agent extended by a
 * formatted suffix carrying the app version. loadUrl adds a language code to every URL and, for
 * URLs on the API host when both stored login values are non-empty, sends them as request headers.
 * It reports scroll direction changes, not each scroll step, to one registered listener, and
 * pushes one specific plugin surface below the window when it is added as a child.
 */
package jp.zenvilio.members.activity.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;

import jp.ixvabex.bootstrap.utils.SystemInfo;
import jp.zenvilio.members.AppConfig;
import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.R;
import jp.zenvilio.members.classesArtist.Utility;
import jp.zenvilio.members.util.EmtgPreferenceHelper;

public class CustomWebView extends WebView {

    /**
     * Format string whose placeholder init fills with the app version.
     */
    private final static String APPENDIX_USER_AGENT = NpfApplication.getStringResource(R.string.appendix_user_agent);

    public static interface OnScrollDirectionChangeListener {
        public void onScrollDirectionChanged(boolean isDown);
    }

    private OnScrollDirectionChangeListener mDirectionChangeListener;

    /**
     * Last reported direction; null until the first scroll, so the first scroll always notifies.
     */
    private Boolean mIsDown = null;

    public CustomWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public void setOnScrollDirectionChangeListener(final OnScrollDirectionChangeListener listener) {
        mDirectionChangeListener = listener;
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Example: moving from t=100 to t=140 gives isDown true; if the previous call was also
        // downward, changed is false and no call is made. An unchanged offset counts as upward.
        final boolean isDown = t > oldt;
        final boolean changed = !(mIsDown != null && mIsDown == isDown);
        this.mIsDown = isDown;
        if (changed && mDirectionChangeListener != null) {
            mDirectionChangeListener.onScrollDirectionChanged(isDown);
        }
    }

    @Override
    public void addView(final View child, final int index) {
        // Only a child whose class name equals this fixed name is moved below the window; every
        // child is then added normally.
        if (child.getClass().getName().equals("com.adobe.flashplayer.FlashPaintSurface")) {
            ((SurfaceView) child).setZOrderOnTop(false);
        }
        super.addView(child, index);
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void init() {
        this.setVerticalScrollbarOverlay(true);
        // Remote debugging follows the app's debuggable flag.
        this.setWebContentsDebuggingEnabled((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        final WebSettings setting = this.getSettings();
        setting.setDefaultTextEncodingName("utf-8");
        setting.setJavaScriptEnabled(true);
        setting.setDomStorageEnabled(true);
        setting.setAllowFileAccess(true);
        setting.setBuiltInZoomControls(false);
        setting.setDatabaseEnabled(true);
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        setting.setLoadWithOverviewMode(true);
        setting.setUseWideViewPort(true);
        // The suffix is appended, so the platform's default user agent stays at the start.
        final String userAgent = setting.getUserAgentString();
        final String appendixString = String.format(APPENDIX_USER_AGENT, SystemInfo.getAppVersion(getContext()));
        setting.setUserAgentString(userAgent + appendixString);
        this.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
    }

    @Override
    public void loadUrl(final String url) {
        final String oemUserId = EmtgPreferenceHelper.getOemUserId(getContext());
        final String loginSessionId = EmtgPreferenceHelper.getLoginSessionId(getContext());

        // The language code is added before the host check, so the header decision uses the edited
        // URL.
        String urlEdit = Utility.generateUrlWithLangCode(url, Utility.getLanguageCode());

        // Headers go only to the API host; an empty id or session, or any other host, loads the
        // URL without them.
        if (oemUserId.isEmpty() || loginSessionId.isEmpty() || !isApiHost(urlEdit)) {
            super.loadUrl(urlEdit);
        } else {
            // Anonymous HashMap subclass whose initializer block puts the two header values.
            super.loadUrl(urlEdit, new HashMap<String, String>() {{
                put("oemuserid", oemUserId);
                put("loginsessionid", loginSessionId);
            }});
        }

    }

    private static boolean isApiHost(final String url) {
        if (url == null) {
            return false;
        }
        final String host = Uri.parse(url).getHost();
        final String apiHost = Uri.parse(AppConfig.EMTG_API_DOMAIN).getHost();
        // Hosts are compared ignoring case; a URL or API domain without a host never matches.
        return host != null && apiHost != null && host.equalsIgnoreCase(apiHost);
    }
}
