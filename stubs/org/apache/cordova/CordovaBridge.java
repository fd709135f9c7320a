/*
 * Stand-in for the exec bridge Apache Cordova gives a page (the registry serves only Cordova 10.x
 * and later, not usable with this app's support-library activities): the page calls
 * _cordovaNative.exec(service, action, callbackId, argsJson), the plugin of that service runs the
 * action, and its CallbackContext answers the page's callback.
 */
package org.apache.cordova;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

public class CordovaBridge implements CordovaWebView {

    private static final String JS_INTERFACE_NAME = "_cordovaNative";

    private final CordovaInterface cordova;
    private final WebView webView;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Map<String, CordovaPlugin> plugins = new HashMap<>();
    private volatile CallbackContext lastCallbackContext;

    public CordovaBridge(CordovaInterface cordova, WebView webView) {
        this.cordova = cordova;
        this.webView = webView;
    }

    /**
     * Makes the plugin reachable from the page under the service name. The bridge is added to the
     * WebView with the first plugin.
     */
    public synchronized void addPlugin(String service, CordovaPlugin plugin) {
        plugin.initialize(cordova, this);
        if (plugins.isEmpty()) {
            webView.addJavascriptInterface(this, JS_INTERFACE_NAME);
        }
        plugins.put(service, plugin);
    }

    /**
     * Called by the page. The answer always goes to the page's callback (the plugin may give it
     * later, from another thread), so nothing is returned here: null.
     */
    @JavascriptInterface
    public String exec(String service, String action, String callbackId, String argsJson) {
        CallbackContext callbackContext = new CallbackContext(callbackId, this);
        lastCallbackContext = callbackContext;
        CordovaPlugin plugin;
        synchronized (this) {
            plugin = plugins.get(service);
        }
        if (plugin == null) {
            callbackContext.error("Unknown service: " + service);
        } else {
            try {
                if (!plugin.execute(action, new JSONArray(argsJson), callbackContext)) {
                    callbackContext.error("Invalid action: " + action);
                }
            } catch (JSONException e) {
                callbackContext.error("JSON error: " + e.getMessage());
            }
        }
        return null;
    }

    @Override
    public void evaluateJavascript(final String script) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    /** The call the page made last, for the host's tests (its result arrives possibly later). */
    public CallbackContext getLastCallbackContext() {
        return lastCallbackContext;
    }
}
