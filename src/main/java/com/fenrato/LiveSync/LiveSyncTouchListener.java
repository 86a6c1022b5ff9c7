/*
 * Detects a held touch gesture that asks for a sync. A third finger going down, or on an emulator
 * a single touch, schedules the callback after a delay, and any move or lift cancels it, so the
 * gesture must be held still until the delay ends. The listener is put on a view and all its
 * current descendants, and the main-looper handler makes the callback run on the UI thread.
 */
package com.fenrato.LiveSync;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class LiveSyncTouchListener implements View.OnTouchListener {

	public interface Callback {

		void onLiveSyncTouch();

	}

	private static final int threeFingerDelayMs = 1000;
	/**
	 * A single press on an emulator must be held 6000 ms, against 1000 ms for the three-finger
	 * gesture.
	 */
	private static final int singleClickDelayMs = 6000;

	private final Handler uiThreadHandler;
	private final Callback callback;
	private final Runnable doLiveSync;

	public LiveSyncTouchListener(Callback callback) {
		this.uiThreadHandler = new Handler(Looper.getMainLooper());
		this.callback = callback;
		this.doLiveSync = new Runnable() {
			@Override
			public void run() {
				Log.d("TELERIK", "LiveSynced");
				LiveSyncTouchListener.this.callback.onLiveSyncTouch();
			}
		};
	}

	public void registerOnViewTree(View view) {
		LiveSyncTouchListener.setListenerRecursive(view, this);
	}

	public static void unregisterFromViewTree(View view) {
		LiveSyncTouchListener.setListenerRecursive(view, null);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final int currentEventAction = event.getActionMasked();

		if (event.getPointerCount() == 3) {
			if (currentEventAction == MotionEvent.ACTION_POINTER_DOWN) {
				// Removing first keeps at most one pending run per listener, and each new
				// qualifying down event restarts the timer.
				this.uiThreadHandler.removeCallbacks(doLiveSync);
				this.uiThreadHandler.postDelayed(doLiveSync, threeFingerDelayMs);
			}
		} else if ((event.getPointerCount() == 1) && (currentEventAction == MotionEvent.ACTION_DOWN)
				&& LiveSyncTouchListener.isEmulator()) {
			this.uiThreadHandler.removeCallbacks(doLiveSync);
			this.uiThreadHandler.postDelayed(doLiveSync, singleClickDelayMs);
		} else if ((currentEventAction == MotionEvent.ACTION_MOVE) || 
			(currentEventAction == MotionEvent.ACTION_UP) ||
			(currentEventAction == MotionEvent.ACTION_POINTER_UP)) {
			this.uiThreadHandler.removeCallbacks(doLiveSync);
		}

		// Returns false, so the touched view still handles the event itself.
		return false;
	}

	/**
	 * Children added after this call do not get the listener; passing null removes it from the
	 * whole current tree.
	 */
	private static void setListenerRecursive(View view, View.OnTouchListener listener) {
		view.setOnTouchListener(listener);
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup)view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				setListenerRecursive(viewGroup.getChildAt(i), listener);
			}
		}
	}

	/**
	 * True if any single build field matches its listed value exactly.
	 */
	public static boolean isEmulator() {
		boolean emulator = Build.BRAND.compareTo("generic") == 0 || Build.DEVICE.compareTo("generic") == 0
		        || Build.MODEL.compareTo("sdk") == 0
		        || Build.PRODUCT.compareTo("sdk") == 0
		        || Build.HARDWARE.compareTo("goldfish") == 0;
		return emulator;
	}
}
