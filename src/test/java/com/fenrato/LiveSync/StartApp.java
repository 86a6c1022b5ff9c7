/*
 * Has no assertions, so the run fails only if starting the activity or reading the last loaded URL
 * throws; the printed line is its only output.
 */
package com.fenrato.LiveSync;

import com.fenrato.LiveSync.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): runs MainActivity under Robolectric and prints the URL that the web
 * view is sent to once the bootstrap has extracted www.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity activity = AppHost.start();
		System.out.println("Web view sent to: " + AppHost.lastLoadedUrl(activity));
	}
}
