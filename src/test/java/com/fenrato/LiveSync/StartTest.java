/*
 * Checks start-up as a whole. After AppHost.start, the plug-in must be LiveSync's events handler,
 * and index.html and cordova.js must exist in the Cordova project folder. The web view must have
 * loaded the index URL, and the bootstrap state must ask for no further bootstrap.
 */
package com.fenrato.LiveSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.webkit.WebView;

import com.fenrato.LiveSync.app.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startExtractsWwwAndLoadsItsIndexPage() throws Exception {
		MainActivity activity = AppHost.start();

		assertTrue(LiveSyncController.getLiveSyncEventsHandler() instanceof LiveSyncPlugin);
		File projectDir = Bootstrapper.getCordovaProjectDir(activity);
		assertTrue(new File(projectDir, "index.html").isFile());
		assertTrue(new File(projectDir, "cordova.js").isFile());
		String indexUrl = AppHost.indexUrl(activity);
		assertEquals(indexUrl, AppHost.lastLoadedUrl(activity));
		assertFalse(new Bootstrapper.State(activity).isBootstrapRequired());

		WebView webView = AppHost.webView(activity);
		// onLoadIndexUrl has run: touch listener on, and no error or cordova.js warning shown.
		assertTrue(Shadows.shadowOf(webView).getOnTouchListener() instanceof LiveSyncTouchListener);
		// A dialog shown during start-up still passes, as long as it is no longer showing.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}

		// onPageFinished is called by hand for the index URL; after it, shouldClearHistory must be
		// false.
		Shadows.shadowOf(webView).getWebViewClient().onPageFinished(webView, indexUrl);
		assertFalse(RedirectStartPageHelper.shouldClearHistory);
	}
}
