/*
 * Supports a web view host that redirects to a locally stored index page derived from the
 * configured start URL. loadBootstrapperStartUrl stops the current load, clears history and cache,
 * and loads that index page. processOnPageFinished receives each finished URL and clears the back
 * history once the index page is reached, using the static shouldClearHistory flag shared by all
 * callers. getUiView and the loading calls use reflection so the same code works with web view
 * classes that expose different methods. isStartUrl tests a URL against the start URL.
 */
package com.fenrato.LiveSync;

import android.content.Context;
import android.view.View;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

public class RedirectStartPageHelper {
	
	/**
	 * Shared by all calls. It is set to false after the first history clear and is not set back to
	 * true anywhere in this class, so later arrivals at the index page keep their history.
	 */
	public static boolean shouldClearHistory = true;
	
	public static View getUiView(CordovaWebView webView) throws Exception {
		View view = null;
		
		// Use getView() where the web view offers it, otherwise the web view is the view itself
		try {
			// Reflection lets this compile and run whether or not the web view type declares
			// getView; exceptions thrown inside getView itself still propagate to the caller.
			Method getViewMethod = CordovaWebView.class.getMethod("getView");
			view = (View)getViewMethod.invoke(webView);
		}
		catch (NoSuchMethodException ex) {
			view = (View)webView;
		}
		
		return view;
	}
	
	public static void processOnPageFinished(String url, Context context, CordovaWebView cordovaWebView) throws Exception {
		Bootstrapper.State state =  new Bootstrapper.State(context);
		// Clear the history once, when the index page has been reached
		if(url.startsWith(state.getIndexUrl(Config.getStartUrl())) && shouldClearHistory) {
			cordovaWebView.clearHistory();
			shouldClearHistory = false;
		}
	}
	
	public static void loadBootstrapperStartUrl(CordovaActivity cordovaActivity, CordovaWebView cordovaWebView) throws Exception {
		// The load in progress is stopped and history and cache are cleared before the index page
		// is requested, so the index page starts a fresh history.
		cordovaWebView.stopLoading();
		cordovaWebView.clearHistory();
		cordovaWebView.clearCache(false);

		Bootstrapper.State state = new Bootstrapper.State(cordovaWebView.getContext());
		String startUrl = Config.getStartUrl();
		
		if (compareVersions("4.1.1", "3.5.1") > 0) {
			final Method loadUrlIntoViewMethod = CordovaWebView.class.getMethod("loadUrlIntoView", String.class, boolean.class);    		
			loadUrlIntoViewMethod.invoke(cordovaWebView, state.getIndexUrl(startUrl), false);
		}
		else
		{
			final Method getIntegerPropertyMethod = CordovaActivity.class.getMethod("getIntegerProperty", String.class, int.class);  		
    		// Both splash properties are read by reflection. A SplashScreen value of 0 loads the
    		// page immediately; otherwise loadUrl receives SplashScreenDelay, which defaults to
    		// 10000.
    		int splashScreenTime = (Integer)getIntegerPropertyMethod.invoke(cordovaActivity, "SplashScreen", 0);
    		if (splashScreenTime != 0) {
    			int delay = (Integer)getIntegerPropertyMethod.invoke(cordovaActivity, "SplashScreenDelay", 10000);
    			Method loadUrlMethod = CordovaWebView.class.getMethod("loadUrl", String.class, int.class);
    			loadUrlMethod.invoke(cordovaWebView, state.getIndexUrl(startUrl), delay);
    		}
    		else {
    			cordovaWebView.loadUrl(state.getIndexUrl(startUrl));
    		}
		}
	}
	
	public static boolean isStartUrl(String urlToCompare) {
		boolean result = false;
		
		try{
			URI uri1 = new URI(urlToCompare);
			URI uri2 = new URI(Config.getStartUrl());
			
			if (equalsStrings(uri1.getScheme(), uri2.getScheme()) &&
				equalsStrings(uri1.getAuthority(), uri2.getAuthority()) &&
				equalsStrings(uri1.getPath(), uri2.getPath())) {
				result = true;
			}
		}
		catch(URISyntaxException ex){
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Compares two versions.
	 * @param versionStr1 represents the first version to compare. Expected format 1.2.3
	 * @param versionStr2 represents the second version to compare. Expected format 1.2.3
	 * @return 0 versions are equal, positive value if version1 is greater than version2, negative value if version1 is less than version2.
	 */
	private static int compareVersions(String versionStr1, String versionStr2) { 
		String[] vals1 = versionStr1.split("\\."); 
		String[] vals2 = versionStr2.split("\\."); 
		
		int result = 0; 
		
		int i = 0; 
		// Compares the parts numerically, one by one, up to the shorter length, so 1.10 against
		// 1.9 compares 10 with 9 and is positive. A part that is not a number throws
		// NumberFormatException.
		while (i < Math.min(vals1.length, vals2.length)) { 
			result = Integer.valueOf(vals1[i]).compareTo(Integer.parseInt(vals2[i]));
			if (result != 0) {
				break;
			}
			i++;
		} 
		
		if (result == 0) {
			// When all shared parts are equal, the version with more parts is greater: 1.2 against
			// 1.2.0 gives 2 - 3 = -1.
			result = vals1.length - vals2.length;
		} 
		
		return result;
	} 
	
    private static boolean equalsStrings(String str1, String str2) {
        boolean result = false;
        
		// Two nulls count as equal and exactly one null does not; otherwise the strings are
		// compared ignoring case.
		if (str1 == null && str2 == null) {
			result = true;
		}
        else if (str1 == null || str2 == null) {
        	result = false;
        }
        else {
        	result = str1.equalsIgnoreCase(str2);
        }
        
        return result;
    }
}
