/*
 * Posts an ongoing notification whose taps open this activity with a sync or scan extra, then
 * passes that request to a static Callback. The callback supplies the title, icons and colour and
 * does the actual sync, scan, external-scan and result handling, so setCallback must be called
 * before showNotification or before the activity starts. A static flag makes repeated show and
 * cancel calls do nothing until the state changes. onSaveInstanceState marks the saved bundle so a
 * re-created activity does not repeat its request.
 */
package com.fenrato.LiveSync;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class NotificationActivity extends Activity {

	public interface Callback {

		void onActivityResult(NotificationActivity notificationActivity, int requestCode, int resultCode, Intent data);

		void onExternalScan(NotificationActivity notificationActivity, Intent intent);

		void onScan(NotificationActivity notificationActivity) throws Exception;

		void onSync(NotificationActivity notificationActivity) throws Exception;

		int getScanIconId();

		int getSyncIconId();

		int getAppIconId();

		int getAppIconLollipopId();

		int getAppIconBackgroundColor();

		String getTitle();

		String getSubtitle();

	}

	private static final String KEY_IS_SAVED = "isSaved";
	private static final String SCAN_REQUESTED = "com.fenrato.LiveSync.scanRequested";
	private static final String SYNC_REQUESTED = "com.fenrato.LiveSync.syncRequested";
	/**
	 * Separate request codes keep the sync and scan PendingIntents apart, because PendingIntent
	 * matching ignores extras and both intents target the same class.
	 */
	private static final int SYNC_REQUEST_CODE = 1;
	private static final int SCAN_REQUEST_CODE = 2;
	private static final int TNS_ION_NOTIFICATION = 1;

	/**
	 * Shared by all instances and static methods, and null until setCallback is called.
	 */
	private static Callback callback;
	/**
	 * Reflects only this class's own show and cancel calls, which use it to skip repeated posting
	 * and cancelling.
	 */
	private static boolean notificationDisplayed = false;

	public static Intent getSyncIntent(Context context) {
		return getIntentWithExtra(context, SYNC_REQUESTED);
	}

	public static Intent getScanIntent(Context context) {
		return getIntentWithExtra(context, SCAN_REQUESTED);
	}

	public static void setCallback(Callback callback) {
		NotificationActivity.callback = callback;
	}

	public static Callback getCallback() {
		return callback;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void showNotification(Context context) {
		if (!notificationDisplayed) {
			Intent syncIntent = NotificationActivity.getSyncIntent(context);
			PendingIntent pendingSyncIntent = PendingIntent.getActivity(context, SYNC_REQUEST_CODE, syncIntent, 
				PendingIntent.FLAG_UPDATE_CURRENT);
			Notification.Builder builder = new Notification.Builder(context)
			        .setContentIntent(pendingSyncIntent)
			        .setContentTitle(callback.getTitle())
			        .setContentText(callback.getSubtitle())
			        // Cannot be removed with swipe.
			        .setOngoing(true);

			// A scan icon id of 0 means no action buttons; otherwise both Sync and Scan are added,
			// and Sync reuses the content intent.
			if (NotificationActivity.callback.getScanIconId() != 0) {
				Intent scanIntent = NotificationActivity.getScanIntent(context);
				PendingIntent pendingScanIntent = PendingIntent.getActivity(context, SCAN_REQUEST_CODE, scanIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.addAction(NotificationActivity.callback.getSyncIconId(), "Sync", pendingSyncIntent)
				 .addAction(NotificationActivity.callback.getScanIconId(), "Scan", pendingScanIntent);
			}
			// Lollipop and later get the separate small icon plus the background colour; earlier
			// releases use the plain app icon.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder.setColor(NotificationActivity.callback.getAppIconBackgroundColor())
				  .setSmallIcon(NotificationActivity.callback.getAppIconLollipopId());
			} else {
				builder.setSmallIcon(NotificationActivity.callback.getAppIconId());
			}
			

			Notification notification = builder.build();
			NotificationManager mNotificationManager =
			        (NotificationManager) context
			                .getSystemService(Context.NOTIFICATION_SERVICE);
			// Uses a fixed id of 1, so posting again replaces this notification and cancelling
			// removes it.
			mNotificationManager.notify(TNS_ION_NOTIFICATION, notification);
			notificationDisplayed = true;
		}
	}

	public static void cancelNotification(Context context) {
		if (notificationDisplayed) {
			NotificationManager mNotificationManager =
			        (NotificationManager) context
			                .getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(TNS_ION_NOTIFICATION);
			notificationDisplayed = false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded to the callback together with this activity.
		NotificationActivity.callback.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When resuming don't bring new instance of qr code scanner.
		if (savedInstanceState == null || !savedInstanceState.containsKey(NotificationActivity.KEY_IS_SAVED)) {
			try {
				Intent intent = getIntent();
				Bundle stateExtras = intent.getExtras();
				// The scan extra wins over the sync extra; an intent with neither but with a data
				// URI is treated as an external request, and one with none of these does nothing.
				if ((stateExtras != null) && stateExtras.containsKey(NotificationActivity.SCAN_REQUESTED)) {
					NotificationActivity.callback.onScan(this);

				} else if ((stateExtras != null) && stateExtras.containsKey(NotificationActivity.SYNC_REQUESTED)) {
					NotificationActivity.callback.onSync(this);
				} else if (intent.getData() != null) {
				  // external application requested
					NotificationActivity.callback.onExternalScan(this, intent);
				}
			} catch (Exception ex) {
				// Callback failures are printed and also shown to the user in an alert.
				ex.printStackTrace();
				UiUtils.showOkButtonAlert(this, "Error", ex.toString(), true);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Every saved bundle carries this key, so onCreate after re-creation skips the request
		// that the first launch already handled.
		outState.putBoolean(NotificationActivity.KEY_IS_SAVED, true);
	}

	private static Intent getIntentWithExtra(Context context, String extraKey) {
		Intent intent = new Intent(Intent.ACTION_VIEW, null, context, NotificationActivity.class);
		intent.putExtra(extraKey, true);
		// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not an
		// activity, such as the one used for the notification.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
