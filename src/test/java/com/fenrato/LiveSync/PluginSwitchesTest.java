/*
 * Calls the LiveSync plug-in's actions the way JS would, by action name with a JSON argument
 * array, on a MainActivity that AppHost starts in each test. One test checks that disable clears
 * the web view's touch listener and that enable sets a LiveSyncTouchListener again and answers OK.
 * The other checks that the forceIndexReload flag reads back through getForceIndexReload, and that
 * an unknown action returns false.
 */
package com.fenrato.LiveSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.fenrato.LiveSync.app.MainActivity;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The plug-in's switches, as JS calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginSwitchesTest {

	@Test
	public void disableAndEnableTheTouchListenerOnTheWebViewTree() throws Exception {
		MainActivity activity = AppHost.start();
		View webView = AppHost.webView(activity);

		AppHost.execute(activity, "disable", new JSONArray());
		assertNull(shadowOf(webView).getOnTouchListener());

		List<PluginResult> results = AppHost.execute(activity, "enable", new JSONArray());
		assertTrue(shadowOf(webView).getOnTouchListener() instanceof LiveSyncTouchListener);
		// getStatus gives an int, so the OK status is compared by its ordinal.
		assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
	}

	@Test
	public void forceIndexReloadIsReadBackAndUnknownActionsAnswerFalse() throws Exception {
		MainActivity activity = AppHost.start();

		AppHost.execute(activity, "forceIndexReload", new JSONArray("[false]"));
		assertEquals("false", AppHost.execute(activity, "getForceIndexReload", new JSONArray()).get(0).getMessage());
		// The flag is set to false first, so reading true next proves that a call with no argument
		// sets it to true.
		AppHost.execute(activity, "forceIndexReload", new JSONArray());
		assertEquals("true", AppHost.execute(activity, "getForceIndexReload", new JSONArray()).get(0).getMessage());

		// No callback context is passed, so only the boolean that execute returns is checked.
		assertFalse(AppHost.plugin(activity).execute("unknown", new JSONArray(), null));
	}
}
