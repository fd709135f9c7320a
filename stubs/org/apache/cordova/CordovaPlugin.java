/*
 * Stand-in for Apache Cordova's CordovaPlugin (the registry serves only Cordova 10.x and later,
 * not usable with this app's support-library activities); only the members this app calls.
 */
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base of a native plugin that a page calls through CordovaBridge.
 */
public class CordovaPlugin {

    public CordovaInterface cordova;
    public CordovaWebView webView;

    /**
     * Called once by CordovaBridge.addPlugin before any execute.
     */
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.webView = webView;
    }

    /**
     * Runs one action of the page. Returns false when the action is unknown; the bridge then
     * answers the page's callback with an error.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }
}
