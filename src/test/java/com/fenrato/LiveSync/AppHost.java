/*
 * Test helpers that launch MainActivity under Robolectric and reach into its Cordova objects.
 * start resets the static LiveSync singleton, builds the activity, and fires onPageStarted on the
 * web view's client for the start URL. It then pumps the main looper until Bootstrapper.isRunning
 * is false. The other helpers find the web view, the plug-in and the last loaded URL, run plug-in
 * actions with a capturing CallbackContext, start loopback HTTP servers and read or write files.
 * waitFor is the shared way to let background tasks post their results back to the main thread.
 */
package com.fenrato.LiveSync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.fenrato.LiveSync.app.MainActivity;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.Config;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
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
		// shouldClearHistory is also static and survives between tests, so it is set back to true
		// on every start.
		RedirectStartPageHelper.shouldClearHistory = true;

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView webView = webView(activity);
		// Robolectric's WebView never starts a page by itself, so the page start for the start URL
		// is signalled by hand to the client that Cordova installed.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, Config.getStartUrl(), null);
		waitFor(() -> !Bootstrapper.isRunning());
		return activity;
	}

	public static WebView webView(Activity activity) {
		// CordovaActivity gives its web view the id 100.
		return (WebView) activity.findViewById(100);
	}

	public static CordovaWebView cordovaWebView(Activity activity) {
		return ((SystemWebView) webView(activity)).getCordovaWebView();
	}

	/**
	 * The plug-in as Cordova created it from config.xml.
	 */
	public static LiveSyncPlugin plugin(Activity activity) {
		// The plug-in is looked up by the name LiveSync, and the cast fails if that name maps to
		// another class.
		return (LiveSyncPlugin) cordovaWebView(activity).getPluginManager().getPlugin("LiveSync");
	}

	/**
	 * Runs a JS action on the plug-in; the list receives what it sends back to JS.
	 */
	public static List<PluginResult> execute(Activity activity, String action, JSONArray args) throws Exception {
		final List<PluginResult> results = new ArrayList<PluginResult>();
		// Overriding sendPluginResult keeps results out of the web view; results sent later by
		// background work are appended as the looper runs, so callers wait until the list is
		// non-empty.
		plugin(activity).execute(action, args, new CallbackContext("callback", cordovaWebView(activity)) {
			@Override
			public void sendPluginResult(PluginResult pluginResult) {
				results.add(pluginResult);
			}
		});
		return results;
	}

	public static String indexUrl(Context context) {
		return "file://" + Bootstrapper.getCordovaProjectDir(context).getAbsolutePath() + "/index.html";
	}

	/**
	 * A server of the test's own on a free port of this machine; its URL is url(server).
	 */
	public static HttpServer serve(HttpHandler handler) throws IOException {
		// Port 0 lets the system pick a free port, and the loopback address keeps the server off
		// other interfaces; the backlog of 0 means the default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	public static String url(HttpServer server) {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	public static void write(File file, String text) throws IOException {
		// mkdirs creates any missing parents, so a nested path works on an empty directory;
		// Files.write replaces an existing file.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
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
			// idle runs every task already posted to the main looper; the 10 ms sleep gives
			// background threads time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// Reached only when the condition was still false after the 30 s deadline passed.
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
		}
	}
}
