/*
 * The Cordova host activity: CordovaActivity's onCreate reads config.xml and builds the web view,
 * and launchUrl is then loaded into it.
 */
package com.fenrato.LiveSync.app;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The host app's activity, as Cordova's template makes it: it loads the start page of config.xml.
 */
public class MainActivity extends CordovaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set by <content src="index.html" /> in config.xml
		loadUrl(launchUrl);
	}
}
