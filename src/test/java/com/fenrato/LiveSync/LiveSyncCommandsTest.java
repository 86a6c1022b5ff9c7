/*
 * Tests the command-file protocol. Files are written to the source root, a commands file lists the
 * operations, and the LiveSync broadcast makes the app run them against the project directory.
 * sendCommands writes the file, broadcasts, and idles the main looper so the run finishes before
 * the assertions. The last test calls executeCommandLine directly to check that malformed or
 * escaping lines throw with exact messages and change nothing.
 */
package com.fenrato.LiveSync;

import static com.fenrato.LiveSync.AppHost.read;
import static com.fenrato.LiveSync.AppHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import com.fenrato.LiveSync.app.MainActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Files and a commands file put in place, then the broadcast, as the desktop tool does.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveSyncCommandsTest {

	private MainActivity activity;
	private File projectDir;
	private File sourceDir;

	@Before
	public void setUp() throws Exception {
		activity = AppHost.start();
		projectDir = Bootstrapper.getCordovaProjectDir(activity);
		sourceDir = LiveSyncController.getSourceRootDir(activity);
		write(new File(projectDir, "old.js"), "old");
		write(new File(projectDir, "plugins/p.js"), "plugin");
		write(new File(projectDir, "cordova_plugins.js"), "plugin list");
	}

	private void sendCommands(String commands) throws Exception {
		write(new File(sourceDir, "telerik.livesync.commands"), commands);
		activity.sendBroadcast(new Intent("com.fenrato.LiveSync"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void commandsRunOnTheProjectDir() throws Exception {
		write(new File(sourceDir, "js/app.js"), "synced");
		write(new File(sourceDir, "gone/x.txt"), "x");
		String otherPage = "file://" + projectDir.getAbsolutePath() + "/other.html";
		// Loading another page first shows that RefreshCurrentView reloads the current URL rather
		// than the index page.
		AppHost.cordovaWebView(activity).loadUrl(otherPage);

		// A comment line and a blank line come first and must be skipped; quoted arguments carry
		// spaces, and each command sees the results of those before it.
		sendCommands("# from the desktop tool\n\n"
				+ "SyncFiles\n"
				+ "CreateDirectory \"new dir\"\n"
				+ "CopyFile js/app.js \"new dir/copy one.js\"\n"
				+ "RenameDirectory \"new dir\" moved\n"
				+ "RenameFile js/app.js js/renamed.js\n"
				+ "DeleteFile old.js\n"
				+ "DeleteDirectory gone\n"
				+ "RefreshCurrentView\n");

		assertEquals("synced", read(new File(projectDir, "js/renamed.js")));
		assertEquals("synced", read(new File(projectDir, "moved/copy one.js")));
		// js/app.js was copied before it was renamed, so only the copy and the renamed file
		// remain, and new dir is gone because it was renamed to moved.
		assertFalse(new File(projectDir, "js/app.js").exists());
		assertFalse(new File(projectDir, "new dir").exists());
		assertFalse(new File(projectDir, "old.js").exists());
		assertFalse(new File(projectDir, "gone").exists());
		// Both the commands file and the synced source files must be gone from the source root
		// after the run.
		assertFalse(new File(sourceDir, "telerik.livesync.commands").exists());
		assertFalse(new File(sourceDir, "js/app.js").exists());
		assertEquals(otherPage, AppHost.lastLoadedUrl(activity));
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(200, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void deployProjectResetsTheProjectDirAndStoresTheUrl() throws Exception {
		write(new File(sourceDir, "index.html"), "deployed");

		// The URL after the scheme is stored percent-decoded as the QR code, as the last assertion
		// shows.
		sendCommands("DeployProject icenium://http%3A%2F%2Flocalhost%3A8080%2Fdemo\n");

		assertEquals("deployed", read(new File(projectDir, "index.html")));
		assertFalse(new File(projectDir, "old.js").exists());
		assertFalse(new File(projectDir, "cordova.js").exists());
		assertEquals("plugin", read(new File(projectDir, "plugins/p.js")));
		assertEquals("plugin list", read(new File(projectDir, "cordova_plugins.js")));
		assertEquals("http://localhost:8080/demo", PersistenceSettings.getAppQrCode(activity));
	}

	@Test
	public void badCommandLinesAreRefusedAndLeaveTheProjectDirAsItWas() throws Exception {
		File outside = new File(projectDir.getParentFile(), "outside.txt");
		write(outside, "keep");

		// Each line is refused on its own, and the checks that follow show that none of them
		// touched a file.
		assertRefused("DeleteFile ../outside.txt", "Security error - path: ../outside.txt points outside project directory");
		assertRefused("CreateDirectory a b", "Command CreateDirectory requires 1 parameters.");
		assertRefused("Jump a", "Unknown command: Jump a");

		assertTrue(outside.exists());
		assertFalse(new File(projectDir, "a").exists());
		assertTrue(new File(projectDir, "old.js").exists());
	}

	/**
	 * fail throws AssertionError, which is not an Exception, so the catch below cannot swallow it.
	 */
	private void assertRefused(String commandLine, String message) {
		try {
			LiveSyncController.executeCommandLine(activity, commandLine);
			fail(commandLine);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}
}
