/*
 * Stand-in for Apache Cordova's CordovaInterface (the registry serves only Cordova 10.x and later,
 * whose getActivity() returns an AndroidX activity, not this app's support-library activities);
 * only the members this app calls.
 */
package org.apache.cordova;

import android.app.Activity;

import java.util.concurrent.ExecutorService;

/**
 * What a plugin gets from the app that hosts the page: the activity and a pool for background work.
 */
public interface CordovaInterface {

    Activity getActivity();

    ExecutorService getThreadPool();
}
