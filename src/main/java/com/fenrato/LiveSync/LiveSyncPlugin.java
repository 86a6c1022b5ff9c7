/*
 * Cordova plugin that lets the app pull a project update and reload its page, triggered from
 * JavaScript, a touch gesture or the menu key. JavaScript calls arrive in execute, which starts a
 * sync, attaches or removes the gesture listener on the UI view tree, or sets and reads the
 * forceIndexReload flag. Gestures and the menu key go through cloudSync, and a finished sync, like
 * the controller events, ends in onReloadStartView or onRefreshCurrentView, which clear the web
 * view cache, load a page and give feedback. initialize must run first, because it fills uiWebView
 * and liveSyncFeedback, which the later paths use.
 */
package com.fenrato.LiveSync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class LiveSyncPlugin extends CordovaPlugin implements View.OnKeyListener, LiveSync.LiveSyncCallback, LiveSyncTouchListener.Callback, LiveSyncController.LiveSyncEvents {

	private LiveSyncFeedback liveSyncFeedback;
	/**
	 * When true, a refresh reloads the start page instead of the current URL; it changes only
	 * through the "forceIndexReload" operation.
	 */
	private boolean forceIndexReload;
	/**
	 * View taken from the web view; the gesture listener goes on it and all its descendants, the
	 * key listener on it alone.
	 */
	private View uiWebView;

	@Override public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		try {
			// If any step throws, the later steps are skipped, leaving uiWebView or
			// liveSyncFeedback null, and the error is shown in an alert.
			LiveSync.getInstance().initialize(this, cordova, webView);
			uiWebView = RedirectStartPageHelper.getUiView(webView);
			liveSyncFeedback = new LiveSyncFeedback(this.cordova.getActivity());
			LiveSyncController.setLiveSyncEventsHandler(this);
		} catch (Exception e) {
			showException(e);
		}
	}
	
	/**
	 * Returns false only for an unknown operation; an error in a known one is sent to JavaScript
	 * as "Error: " plus its message, and true is still returned.
	 */
	@Override public boolean execute(String operation, JSONArray args, CallbackContext callbackContext) throws JSONException {
		try {
			if ("sync".equals(operation)) {
				execLiveSync(callbackContext);
			} else
				if ("enable".equals(operation)) {
					LiveSyncTouchListener listener = new LiveSyncTouchListener(this);
					listener.registerOnViewTree(uiWebView);
					callbackContext.success();
				} else
					if ("disable".equals(operation)) {
						LiveSyncTouchListener.unregisterFromViewTree(uiWebView);
						callbackContext.success();
					} else
						if ("forceIndexReload".equals(operation)) {
							// No argument means true; otherwise the first argument is read as a
							// boolean, so [false] clears the flag and a non-boolean argument
							// throws and is reported as an error.
							forceIndexReload = (args.length() == 0 || args.getBoolean(0));
							callbackContext.success();
						} else
							if ("getForceIndexReload".equals(operation)) {
								callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, forceIndexReload));
							} else {
								return false;
							}
		} catch (Throwable ex) {
			callbackContext.error("Error: " + ex.getMessage());
		}
	    return true;
	}

	/**
	 * Only failures reach JavaScript here; a successful sync reloads the start page without
	 * calling success, and a cancelled sync sends no result.
	 */
	private void execLiveSync(final CallbackContext callbackContext) throws Exception {
		UiUtils.updateExistingCordovaProject(this.cordova.getActivity(), new CloudSync.Callback() {
			@Override
      public void onCloudSyncCancelled(CloudSync sender) {
      }

			@Override
      public void onCloudSyncComplete(CloudSync sender, Throwable ex) {
				if (ex != null) {
					callbackContext.error("Error: " + ex.getMessage());
				} else {
					try {
						onReloadStartView();
					} catch (Exception e) {
						callbackContext.error("Error: " + e.getMessage());
					}
				}
      }
		});
	}

	@Override
	public void onDestroy() {
		// Clears the static handler so the controller no longer calls into this plugin once it is
		// destroyed.
		LiveSyncController.setLiveSyncEventsHandler(null);
		super.onDestroy();
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Reacts only when the menu key is released, so one press starts one sync; returning true
		// consumes that event, and false lets all other keys pass.
		if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.getAction() == KeyEvent.ACTION_UP)) {
			Log.d("Telerik", "Option key pressed!");
			try {
				this.cloudSync();
			} catch (Exception e) {
				showException(e);
		  }
			return true;
		}
		return false;
	}

	@Override
	public void onLiveSyncTouch() {
		try {
			cloudSync();
		} catch (Exception e) {
			showException(e);
		}
	}
	
	@Override
	public void onLoadIndexUrl() {
		LiveSyncTouchListener listener = new LiveSyncTouchListener(this);
		listener.registerOnViewTree(uiWebView);
		// The key listener is attached only when the useMenuButton preference allows it, while the
		// gesture listener is always attached.
		if (getUseMenuButton()) {
			uiWebView.setOnKeyListener(this);
		}
		try {
			UiUtils.checkCordovaVersion(this.cordova.getActivity(), "Error", "4.1.1");
		} catch (Exception e) {
			showException(e);
		}
	}

	@Override
	public Object onMessage(String id, Object data) {
		// A payload that is not a String reaches LiveSync as null; the parent's result is returned
		// even if processing failed.
		String param = (data instanceof String) ? (String)data : null;
		try {
			LiveSync.getInstance().processMessage(id, param);
		} catch (Exception e) {
			showException(e);
		}
		return super.onMessage(id, data);
	}

	@Override
	public void onReloadStartView() throws Exception {
		// clear view history and cache
		webView.clearHistory();
		// clearCache(false) clears the in-memory cache only, not the files on disk.
		webView.clearCache(false);

		LiveSync.getInstance().loadIndexUrl();
		// Feedback comes after the load call, so the signal follows the start of the reload.
		this.liveSyncFeedback.doFeedback();
		UiUtils.checkCordovaVersion(this.cordova.getActivity(), "Warning", "4.1.1");
	}

	@Override
	public void onRefreshCurrentView() throws Exception {
		// With the flag set, the full start-page path runs, including clearing history; otherwise
		// the current URL is loaded again.
		if (forceIndexReload) {
			onReloadStartView();
		} else {
			// clear cache and reload
			webView.clearCache(false);
			RedirectStartPageHelper.shouldClearHistory = true; // make sure user can't navigate back in html
			webView.loadUrl(webView.getUrl());
			this.liveSyncFeedback.doFeedback();
			UiUtils.checkCordovaVersion(this.cordova.getActivity(), "Warning", "4.1.1");
		}
	}

	@Override
	public void onRestartApplication() throws Exception {
		// Always throws, so callers receive this as a failure.
		throw new Exception("Not implemented command: onRestartApplication");
	}

	@Override
	public void onBeforeDeployProject(File root) throws Exception {
	}

	@Override
	public void onCopyFile(File srcFile, File dstFile) throws Exception {
	}

	@Override
	public void onCreateDirectory(File dir) throws Exception {
	}

	@Override
	public void onDeleteDirectory(File dir) throws Exception {
	}

	@Override
	public void onDeleteFile(File file) throws Exception {
	}

	@Override
	public void onMoveDirectory(File srcFile, File dstFile) throws Exception {
	}

	@Override
	public void onRenameDirectory(File srcFile, File dstFile) throws Exception {
	}

	@Override
	public void onRenameFile(File srcFile, File dstFile) throws Exception {
	}

	/**
	 * Same flow as execLiveSync, but errors appear in an alert because the gesture and menu-key
	 * triggers have no JavaScript callback.
	 */
	private void cloudSync() throws Exception {
		UiUtils.updateExistingCordovaProject(this.cordova.getActivity(), new CloudSync.Callback() {
			@Override
      public void onCloudSyncCancelled(CloudSync sender) {
      }

			@Override
      public void onCloudSyncComplete(CloudSync sender, Throwable ex) {
				if (ex != null) {
					showException(ex);
				} else {
					try {
						onReloadStartView();
					} catch (Exception e) {
						showException(e);
					}
				}
      }
		});
	}

	/**
	 * Starts at true. versionCompare("4.1.1", "3.5.1") compares 4 with 3 and gives 1, so the value
	 * comes through reflection from CordovaPlugin's preferences field; the intent-extra branch is
	 * taken only when the result is 0 or less. Any reflection failure shows an alert and keeps
	 * true.
	 */
	private boolean getUseMenuButton() {
		boolean useMenuButton = true;
		if (versionCompare("4.1.1", "3.5.1") <= 0) {
			useMenuButton = Boolean.parseBoolean(getProperty("LiveSync.useMenuButton", "true"));
		} else {
			try {
				Class<?> prefsClass = Class.forName("org.apache.cordova.CordovaPreferences");
				Field prefsField = CordovaPlugin.class.getDeclaredField("preferences");

				Object prefs = prefsField.get(this);
				Method getBoolean = prefsClass.getMethod("getBoolean", String.class, boolean.class);
				useMenuButton = (Boolean) getBoolean.invoke(prefs, "LiveSync.useMenuButton", true);
			} catch (Throwable ex) {
				showException(ex);
			}

		}
		return useMenuButton;
	}

	/**
	 * Looks up an intent extra under the lower-cased name, so "LiveSync.useMenuButton" is read as
	 * "livesync.usemenubutton"; a non-null value is turned into its string, and no extras or no
	 * key gives the default.
	 */
	private String getProperty(String name, String defaultvalue) {
		String propValue = defaultvalue;

		Activity activity = this.cordova.getActivity();
		Intent intent = activity.getIntent();
		Bundle bundle = intent.getExtras();

		if (bundle != null) {
			Object p = bundle.get(name.toLowerCase(Locale.getDefault()));
			if (p != null) {
				propValue = p.toString();
			}
		}

		return propValue;
	}
	
	private void showException(Throwable ex) {
		ex.printStackTrace();
		UiUtils.showOkButtonAlert(this.cordova.getActivity(), "Error", ex.toString());
	}

	/**
	 * Returns -1, 0 or 1 for dot-separated versions. Leading parts equal as strings are skipped,
	 * then the first differing part is compared as integers: "4.1.1" against "3.5.1" stops at
	 * index 0 and gives signum(4-3) = 1, and "1.01" against "1.1" gives 0. If one is a prefix of
	 * the other, the longer one is greater, so "1.2" against "1.2.0" gives -1. A differing part
	 * that is not numeric throws NumberFormatException.
	 */
	private static int versionCompare(String str1, String str2) {
		String[] vals1 = str1.split("\\.");
		String[] vals2 = str2.split("\\.");
		int i = 0;
		while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
			i++;
		}

		if (i < vals1.length && i < vals2.length) {
			int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
			return Integer.signum(diff);
		} else {
			return Integer.signum(vals1.length - vals2.length);
		}
	}
}
