package com.fenrato.LiveSync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.fenrato.LiveSync.app.MainActivity;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.apache.cordova.Config;
import org.robolectric.Robolectric;

/**
 * Starts the app as a user does, and does the part of the WebView that Robolectric's WebView
 * leaves out: it calls the client that the web view holds.
 */
public class AppHost {

	public static MainActivity start() throws Exception {
		// A new process starts with a new LiveSync; tests share one class loader.
		Field instance = LiveSync.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		RedirectStartPageHelper.shouldClearHistory = true;

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView webView = webView(activity);
		shadowOf(webView).getWebViewClient().onPageStarted(webView, Config.getStartUrl(), null);
		waitFor(() -> !Bootstrapper.isRunning());
		return activity;
	}

	public static WebView webView(Activity activity) {
		// CordovaActivity gives its web view the id 100.
		return (WebView) activity.findViewById(100);
	}

	public static String lastLoadedUrl(Activity activity) {
		return shadowOf(webView(activity)).getLastLoadedUrl();
	}

	/**
	 * Runs the main looper until done, for at most 30 s, as background tasks post their results
	 * there.
	 */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
		}
	}
}
