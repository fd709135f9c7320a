package jp.zenvilio.members.host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Host part: Robolectric's WebView, telling whether the app opened web contents to a debugger (null: never asked). */
@Implements(WebView.class)
public class DebuggingWebView extends ShadowWebView {
    public static Boolean contentsDebugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        contentsDebugging = enabled;
    }
}
