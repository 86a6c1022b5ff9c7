/*
 * Gives a short physical signal after a reload: a vibration, a tone, or both, chosen by two
 * switches that are static and so apply to every instance. Each instance only holds the activity
 * used to reach the vibrator service.
 */
package com.fenrato.LiveSync;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

public class LiveSyncFeedback {

	/**
	 * Static, so setVibrate and setBeep change behaviour for all instances; vibration starts on
	 * and the tone starts off.
	 */
	private static boolean vibrate = true;
	private static boolean beep = false;
	private static final int volumeInPercents = 60;
	/**
	 * Milliseconds, used as the vibration length, the tone length and the delay before the tone
	 * generator is released.
	 */
	private static final int feedbackDuration = 200;

	public static void setVibrate(boolean vibrate) {
		LiveSyncFeedback.vibrate = vibrate;
	}

	public static void setBeep(boolean beep) {
		LiveSyncFeedback.beep = beep;
	}

	private Activity activity;

	public LiveSyncFeedback(Activity activity) {
		this.activity = activity;
	}

	public void doFeedback() {
		if (LiveSyncFeedback.vibrate) {
			Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(feedbackDuration);
		}
		if (LiveSyncFeedback.beep) {
			// Tone failures are caught and printed, so a failing beep does not throw out of
			// doFeedback after the vibration has already run.
			try {
				final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, volumeInPercents);
				toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, feedbackDuration);
				// Released once the tone has played, so each beep frees its native generator.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						toneGenerator.release();
					}
				}, feedbackDuration);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
