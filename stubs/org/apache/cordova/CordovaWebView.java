/*
 * Stand-in for Apache Cordova's CordovaWebView (the registry serves only Cordova 10.x and later,
 * not usable with this app's support-library activities). The app's plugin only passes it on;
 * its one member is what CallbackContext needs to answer the page.
 */
package org.apache.cordova;

/**
 * The page a plugin serves. CordovaBridge is the implementation.
 */
public interface CordovaWebView {

    /**
     * Runs the script in the page, on the UI thread; may be called from any thread.
     */
    void evaluateJavascript(String script);
}
