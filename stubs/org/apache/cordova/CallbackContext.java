/*
 * Stand-in for Apache Cordova's CallbackContext (the registry serves only Cordova 10.x and later,
 * not usable with this app's support-library activities); only the members this app calls, plus
 * getters of the result for the host's tests.
 */
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One call of the page: the plugin's answer goes back to the page's callback with this id as
 * cordova.callbackFromNative(id, success, value). May be answered from any thread.
 */
public class CallbackContext {

    private final String callbackId;
    private final CordovaWebView webView;

    private volatile boolean finished;
    private volatile boolean success;
    private volatile String message;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    public void success(String message) {
        sendResult(true, message, JSONObject.quote(message));
    }

    public void success(JSONArray message) {
        sendResult(true, message.toString(), message.toString());
    }

    public void error(String message) {
        sendResult(false, message, JSONObject.quote(message));
    }

    private void sendResult(boolean success, String message, String jsonValue) {
        this.success = success;
        this.message = message;
        this.finished = true;
        webView.evaluateJavascript("cordova.callbackFromNative(" + JSONObject.quote(callbackId) + ", "
                + success + ", " + jsonValue + ");");
    }

    public String getCallbackId() {
        return callbackId;
    }

    /** True once success or error was called. */
    public boolean isFinished() {
        return finished;
    }

    public boolean isSuccess() {
        return success;
    }

    /** The text given to success or error (an array as its JSON text). */
    public String getMessage() {
        return message;
    }
}
