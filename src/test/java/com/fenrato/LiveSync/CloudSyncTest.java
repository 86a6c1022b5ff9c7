/*
 * Robolectric tests of cloud sync started from the plug-in action and from a three-finger touch,
 * of deploying from a URL, and of how crafted zip archives are handled. setUp serves a temporary
 * projects folder that holds a demo project through CloudServiceStub, then starts the app. It then
 * seeds the project directory with a stale file, a plug-in file and the plug-in list, so each test
 * can check what sync removes and what it keeps. Tests point the app at a server by storing a URL
 * in PersistenceSettings, then wait on the main looper until the index page loads or an Outcome
 * completes. syncWith replaces the server with one that answers every request with a given zip.
 */
package com.fenrato.LiveSync;

import static com.fenrato.LiveSync.AppHost.read;
import static com.fenrato.LiveSync.AppHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.fenrato.LiveSync.app.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cloudservice.CloudServiceStub;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sync from the cloud and deploy from a QR code, against the cloud service's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

	@Rule
	public TemporaryFolder projects = new TemporaryFolder();

	private CloudServiceStub server;
	private HttpServer craftedServer;
	private MainActivity activity;
	private File projectDir;

	@Before
	public void setUp() throws Exception {
		write(new File(projects.getRoot(), "demo/index.html"), "server index");
		write(new File(projects.getRoot(), "demo/js/new.js"), "new");
		server = new CloudServiceStub(projects.getRoot(), 0);

		activity = AppHost.start();
		projectDir = Bootstrapper.getCordovaProjectDir(activity);
		// old.js exists only locally, so a sync must delete it, while plugins/p.js and
		// cordova_plugins.js show what a sync keeps.
		write(new File(projectDir, "old.js"), "old");
		write(new File(projectDir, "plugins/p.js"), "plugin");
		write(new File(projectDir, "cordova_plugins.js"), "plugin list");
	}

	@After
	public void tearDown() {
		server.stop();
		if (craftedServer != null) {
			craftedServer.stop(0);
		}
	}

	@Test
	public void syncActionBringsTheProjectInStepAndReloadsTheIndexPage() throws Exception {
		PersistenceSettings.persistLiveSyncUrl(activity, server.getUrl() + "demo");
		// Loading a blank page first means the later match on the index URL can only come from the
		// reload after the sync.
		AppHost.webView(activity).loadUrl("about:blank");

		AppHost.execute(activity, "sync", new JSONArray());
		AppHost.waitFor(() -> AppHost.indexUrl(activity).equals(AppHost.lastLoadedUrl(activity)));

		assertEquals("server index", read(new File(projectDir, "index.html")));
		assertEquals("new", read(new File(projectDir, "js/new.js")));
		assertFalse(new File(projectDir, "old.js").exists());
		assertEquals("plugin", read(new File(projectDir, "plugins/p.js")));
		// The unknown-files list must not be left behind in the project directory.
		assertFalse(new File(projectDir, "telerik.livesync.unknownfiles").exists());
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// A 200 ms vibration marks a finished sync.
		assertEquals(200, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void syncOfAProjectTheServerLacksGivesItsMessage() throws Exception {
		PersistenceSettings.persistLiveSyncUrl(activity, server.getUrl() + "nothing");

		List<PluginResult> results = AppHost.execute(activity, "sync", new JSONArray());
		AppHost.waitFor(() -> !results.isEmpty());

		assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());
		// The status is compared by ordinal because getStatus returns an int; the message is the
		// server's text with an Error: prefix.
		assertEquals("Error: No project at /nothing", results.get(0).getStrMessage());
	}

	@Test
	public void threeFingerHoldSyncs() throws Exception {
		PersistenceSettings.persistLiveSyncUrl(activity, server.getUrl() + "demo");
		WebView webView = AppHost.webView(activity);
		webView.loadUrl("about:blank");

		webView.dispatchTouchEvent(threeFingersDown());
		// idleFor moves the looper clock on by one second and runs the delayed tasks that fall
		// due; no up event is sent, so the three fingers stay down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AppHost.waitFor(() -> AppHost.indexUrl(activity).equals(AppHost.lastLoadedUrl(activity)));

		assertEquals("new", read(new File(projectDir, "js/new.js")));
	}

	@Test
	public void deployReplacesTheProjectAndKeepsItsPlugins() throws Exception {
		Outcome outcome = new Outcome();
		// A deploy removes old.js and does not create cordova.js, but it keeps plugins/ and
		// cordova_plugins.js.
		UiUtils.deployCordovaProject(activity, server.getUrl() + "demo", outcome);
		AppHost.waitFor(() -> outcome.completed);

		assertNull(outcome.error);
		assertEquals("server index", read(new File(projectDir, "index.html")));
		assertEquals("new", read(new File(projectDir, "js/new.js")));
		assertFalse(new File(projectDir, "old.js").exists());
		assertFalse(new File(projectDir, "cordova.js").exists());
		assertEquals("plugin", read(new File(projectDir, "plugins/p.js")));
		assertEquals("plugin list", read(new File(projectDir, "cordova_plugins.js")));
	}

	@Test
	public void pathsThatLeaveTheProjectDirAreNotFollowed() throws Exception {
		File outside = new File(projectDir.getParentFile(), "outside.txt");
		write(outside, "keep");

		Throwable error = syncWith(zip("telerik.livesync.unknownfiles", "../outside.txt\nold.js\n"));
		assertNull(error);
		assertEquals("keep", read(outside));
		assertFalse(new File(projectDir, "old.js").exists());

		// An entry whose name climbs out with ../ fails the whole sync with this message, and
		// nothing is written beside the project.
		error = syncWith(zip("../escaped.txt", "bad"));
		assertEquals("Zip entry is outside of the target directory: ../escaped.txt", error.getMessage());
		assertFalse(new File(projectDir.getParentFile(), "escaped.txt").exists());
	}

	private Throwable syncWith(byte[] zip) throws Exception {
		if (craftedServer != null) {
			craftedServer.stop(0);
		}
		// The whole request body is read before the reply, so the client can finish sending; the
		// declared length equals the zip's size.
		craftedServer = AppHost.serve(exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, zip.length);
			exchange.getResponseBody().write(zip);
			exchange.close();
		});
		PersistenceSettings.persistLiveSyncUrl(activity, AppHost.url(craftedServer));

		Outcome outcome = new Outcome();
		UiUtils.updateExistingCordovaProject(activity, outcome);
		AppHost.waitFor(() -> outcome.completed);
		return outcome.error;
	}

	private static class Outcome implements CloudSync.Callback {
		/**
		 * Volatile so that the waitFor loop reads the values most recently written by the
		 * callback.
		 */
		private volatile Throwable error;
		private volatile boolean completed;

		@Override
		public void onCloudSyncCancelled(CloudSync sender) {
		}

		@Override
		public void onCloudSyncComplete(CloudSync sender, Throwable error) {
			this.error = error;
			// completed is set after error, so once the loop sees completed, the error is already
			// in place.
			this.completed = true;
		}
	}

	private static byte[] zip(String name, String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(new ZipEntry(name));
			out.write(text.getBytes("UTF-8"));
			out.closeEntry();
		}
		return bytes.toByteArray();
	}

	private static MotionEvent threeFingersDown() {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[3];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[3];
		for (int i = 0; i < 3; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 * i;
			coords[i].y = 10 * i;
		}
		// ACTION_POINTER_DOWN with pointer index 2 encoded by the shift means the third finger
		// goes down while the first two are already down.
		int action = MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		// The three pointers are at (0,0), (10,10) and (20,20); the zero arguments are the down
		// and event times, meta and button state, device id, edge flags, source and flags, with x
		// and y precision 1.
		return MotionEvent.obtain(0, 0, action, 3, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
