/*
 * Coordinates first launch. initialize starts Bootstrapper extraction when needed, and the web
 * view is sent to the bootstrapper start page only once the configured start page has begun
 * loading and the Bootstrapper is not running. Both processMessage and onBootstrapperFinished call
 * loadBootstrapperUrl, so whichever event comes last triggers the navigation. The flags are static
 * and shared by the single instance from getInstance.
 */
package com.fenrato.LiveSync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.webkit.WebView;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

public class LiveSync implements Bootstrapper.Callback {

	private static LiveSync instance;
	private static boolean bootstrapperUrlLoaded;
	private static boolean configIndexPageLoaded;
	private static boolean justNavigatedToBootstrapper;
	
	private LiveSyncCallback callback;
	private CordovaWebView webView;
	private CordovaActivity cordovaActivity;
	private Bootstrapper bootstrapper;

	public static LiveSync getInstance() {
		if (instance == null)
			instance = new LiveSync();
		
		return instance;
	}
	
	private LiveSync() {
		bootstrapperUrlLoaded = false;
		configIndexPageLoaded = false;
		justNavigatedToBootstrapper = false;
	}
	
	@SuppressLint("NewApi")
	public void initialize(LiveSyncCallback callback, CordovaInterface cordova, CordovaWebView webView) {
		try {
			this.callback = callback;
			this.webView = webView;
			this.cordovaActivity = (CordovaActivity)cordova.getActivity();
			
			this.bootstrapper = new Bootstrapper(this.cordovaActivity);

			// Returns before bootstrapping when extraction is already in progress or the redirect
			// has already happened; the references stored above are still replaced.
			if(Bootstrapper.isRunning() || bootstrapperUrlLoaded) {
				return;
			}

			Activity activity = cordova.getActivity();			
			boolean isBootstrapRequired = this.bootstrapper.isBootstrapRequired();
			
			if(isBootstrapRequired) {
				
				String[] extractPaths = null;
				
				// getIdentifier returns 0 when the string resource is absent. Otherwise its value
				// is split on commas into paths, and only a missing resource falls back to
				// assets/www/.
				int extractPathsId = activity.getResources().getIdentifier("Telerik_Bootstrapper_ExtractPaths", "string", activity.getPackageName());
				if (extractPathsId != 0) {
					String extractPathStringStatic = activity.getString(extractPathsId);
					extractPaths = extractPathStringStatic.split(",");
				}
				
				if(extractPaths == null || extractPaths.length == 0) {
					extractPaths = new String[] { "assets/www/" };
				}
				
				this.bootstrapper.start(extractPaths, this);	
			}
		} catch (Exception e) {
			showException(e);
		}
	}
	
	public void processMessage(String id, String data) throws Exception {
		
		if (data == null)
			return;

		if (id == "onPageStarted") {
			if (RedirectStartPageHelper.isStartUrl(data)) {
				configIndexPageLoaded = true;
				loadBootstrapperUrl();
			}
		} else if (id == "onPageFinished") {
			RedirectStartPageHelper.processOnPageFinished(data, this.cordovaActivity.getApplicationContext(), this.webView);
			
			// Clears the navigation flag once a page under the bootstrapper index URL finishes
			// loading.
			if (data.startsWith(bootstrapper.getIndexUrl(Config.getStartUrl())) && justNavigatedToBootstrapper) {
				justNavigatedToBootstrapper = false;
			}			
		}
	}
	
	public void onBootstrapperFinished(Throwable error) {
		if (error != null) {
			showException(error);
		}
		else {
			loadBootstrapperUrl();
		}
	}
	
	public void loadIndexUrl() throws Exception {		
		RedirectStartPageHelper.loadBootstrapperStartUrl(this.cordovaActivity, this.webView);
	}
	
	private void showException(Throwable e) {
		e.printStackTrace();
		UiUtils.showOkButtonAlert(this.webView.getContext(), "Error", e.toString());
	}
	
	private void loadBootstrapperUrl() {
		// Both conditions must hold: the start page has been seen and extraction is done. The
		// callback still runs when loading the URL threw, after the error has been shown.
		if (configIndexPageLoaded && !Bootstrapper.isRunning()) {
			justNavigatedToBootstrapper = true;
			bootstrapperUrlLoaded = true;
							
			enableWebViewDebugging();
			
			try {
				RedirectStartPageHelper.loadBootstrapperStartUrl(this.cordovaActivity, this.webView);
			} catch (Exception e) {
				showException(e);
			}
			
			this.callback.onLoadIndexUrl();
		}
	}
	
	private void enableWebViewDebugging() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}
	
	public interface LiveSyncCallback { 
		public void onLoadIndexUrl();
	}
}
