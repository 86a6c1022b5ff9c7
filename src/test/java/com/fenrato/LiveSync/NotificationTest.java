/*
 * Tests NotificationActivityManager and NotificationActivity, with a recording callback installed
 * before each test. The callback appends one word per handler to calls, so a test can read which
 * handlers ran and in what order. onSync throws syncError when a test has set it. Icons and texts
 * come from Android's built-in resources and fixed strings, so the notification can be matched
 * exactly.
 */
package com.fenrato.LiveSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The companion notification and NotificationActivity, with a callback handed in as the app that
 * loads the plug-in does.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final StringBuilder calls = new StringBuilder();
	/**
	 * Null by default, so onSync succeeds unless a test sets an error.
	 */
	private Exception syncError;

	@Before
	public void setUp() {
		NotificationActivity.setCallback(new NotificationActivity.Callback() {
			@Override
			public void onActivityResult(NotificationActivity activity, int requestCode, int resultCode, Intent data) {
			}

			@Override
			public void onExternalScan(NotificationActivity activity, Intent intent) {
				calls.append("externalScan ");
			}

			@Override
			public void onScan(NotificationActivity activity) {
				calls.append("scan ");
			}

			@Override
			public void onSync(NotificationActivity activity) throws Exception {
				calls.append("sync ");
				if (syncError != null) {
					throw syncError;
				}
			}

			@Override
			public int getScanIconId() {
				return android.R.drawable.ic_menu_camera;
			}

			@Override
			public int getSyncIconId() {
				return android.R.drawable.ic_popup_sync;
			}

			@Override
			public int getAppIconId() {
				return android.R.drawable.sym_def_app_icon;
			}

			@Override
			public int getAppIconLollipopId() {
				return android.R.drawable.star_on;
			}

			@Override
			public int getAppIconBackgroundColor() {
				return 0xff1565c0;
			}

			@Override
			public String getTitle() {
				return "LiveSync";
			}

			@Override
			public String getSubtitle() {
				return "Tap to sync";
			}
		});
	}

	@Test
	public void notificationShowsWhileAnActivityIsInFront() {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationActivityManager.register(context);

		// The notification is checked while a plain activity is resumed, and again after that
		// activity has stopped.
		ActivityController<android.app.Activity> controller = Robolectric.buildActivity(android.app.Activity.class).setup();
		List<Notification> notifications = shadowOf(manager).getAllNotifications();
		assertEquals(1, notifications.size());
		Notification notification = notifications.get(0);
		assertEquals("LiveSync", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Tap to sync", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(2, notification.actions.length);
		// The small icon is the Lollipop icon, star_on, not sym_def_app_icon.
		assertEquals(android.R.drawable.star_on, notification.getSmallIcon().getResId());
		// The ongoing flag keeps the user from swiping the notification away.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// Stopping the only activity removes the notification.
		controller.pause().stop();
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
	}

	@Test
	public void syncIntentCallsOnSyncOnceAcrossRecreation() {
		// recreate destroys the activity and rebuilds it with the same intent; the single "sync "
		// shows that onSync does not run a second time.
		Robolectric.buildActivity(NotificationActivity.class, NotificationActivity.getSyncIntent(context)).setup().recreate();
		assertEquals("sync ", calls.toString());
	}

	@Test
	public void scanIntentAndDataUriCallTheirHandlers() {
		Robolectric.buildActivity(NotificationActivity.class, NotificationActivity.getScanIntent(context)).setup();
		// A view intent with a data URI counts as an external scan, separate from the scan intent.
		Intent external = new Intent(Intent.ACTION_VIEW, Uri.parse("icenium://project"), context, NotificationActivity.class);
		Robolectric.buildActivity(NotificationActivity.class, external).setup();
		assertEquals("scan externalScan ", calls.toString());
	}

	@Test
	public void anErrorShowsAnAlertWhoseOkFinishesTheActivity() {
		syncError = new Exception("no connection");
		NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, NotificationActivity.getSyncIntent(context)).setup().get();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The alert shows the exception's toString, class name included.
		assertEquals("java.lang.Exception: no connection", shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The looper is idled so that any work posted by the click runs before the activity is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
