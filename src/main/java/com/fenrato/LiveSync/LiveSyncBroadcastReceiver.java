/*
 * Runs the queued live-sync commands on each matching broadcast, with isRunning reporting whether
 * a run is in progress. The finally clears the flag even when a command throws.
 */
package com.fenrato.LiveSync;

import android.content.Context;
import android.content.Intent;

public class LiveSyncBroadcastReceiver extends AppBuilderBroadcastReceiverBase
{
	private static final String action = "com.fenrato.LiveSync";
	private static volatile boolean running = false;
	
	public static boolean isRunning() {
		return LiveSyncBroadcastReceiver.running;
	}
	
	@Override
	protected String getAction() {
		return action;
	}
	
	@Override
	protected void onReceiveCore(Context context, Intent intent) throws Exception {
		try {
			LiveSyncBroadcastReceiver.running = true;
			LiveSyncController.execute(context);
		}
		finally {
			LiveSyncBroadcastReceiver.running = false;
		}
	}
}
