/*
 * Checks the answer to the supported-check broadcast, first on the bare application and then after
 * AppHost.start has finished the bootstrap. The ordered broadcast ends in a result receiver that
 * copies the result code and the JSON data. Both the code and the JSON protocolVersion must be 0
 * before the start and 3 after it, and the configuration must be Release.
 */
package com.fenrato.LiveSync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The desktop tool's question, as an ordered broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class IsLiveSyncSupportedTest {

	@Test
	public void protocolVersionIsThreeOnceTheBootstrapIsDone() throws Exception {
		assertAnswer(RuntimeEnvironment.getApplication(), 0);
		assertAnswer(AppHost.start(), 3);
	}

	private static void assertAnswer(Context context, int protocolVersion) throws Exception {
		// Single-element arrays let the anonymous receiver store its values where the test can
		// read them.
		final int[] code = new int[1];
		final String[] data = new String[1];
		context.sendOrderedBroadcast(new Intent("com.fenrato.IsLiveSyncSupported"), null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				code[0] = getResultCode();
				data[0] = getResultData();
			}
		}, null, -1, null, null);
		// Idling the main looper delivers the broadcast to every receiver and then to the result
		// receiver.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(protocolVersion, code[0]);
		JSONObject answer = new JSONObject(data[0]);
		assertEquals(protocolVersion, answer.getInt("protocolVersion"));
		assertEquals("Release", answer.getString("configuration"));
	}
}
