/*
 * Stand-in for Apache Cordova 2.x (no registry serves it): only what this app calls.
 */
package org.apache.cordova.api;

import android.app.Activity;

/**
 * What a plugin or a web view client may ask of the activity that hosts the web view.
 */
public interface CordovaInterface {

    Activity getActivity();
}
