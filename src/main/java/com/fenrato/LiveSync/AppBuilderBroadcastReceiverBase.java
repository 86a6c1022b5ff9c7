/*
 * Base for receivers that react to one action string: matching intents go to the subclass hook,
 * and any exception it throws is printed and swallowed.
 */
package com.fenrato.LiveSync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Runs onReceiveCore for intents with the receiver's action. A receiver cannot throw, so an
 * exception is printed.
 */
public abstract class AppBuilderBroadcastReceiverBase extends BroadcastReceiver {

	protected abstract String getAction();

	protected abstract void onReceiveCore(Context context, Intent intent) throws Exception;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Calling equals on the subclass's action means an intent that has no action is ignored
		// rather than failing.
		if (getAction().equals(intent.getAction())) {
			try {
				onReceiveCore(context, intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
