/*
 * Answers a broadcast with the live-sync protocol version and the current configuration, reporting
 * version 0 while bootstrapping is still required, unless UrlUtil.isIonProject holds.
 */
package com.fenrato.LiveSync;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class IsLiveSyncSupportedReceiver extends AppBuilderBroadcastReceiverBase
{
	private static final String isLiveSyncSupportedAction = "com.fenrato.IsLiveSyncSupported";

	@Override
	protected String getAction() {
		return isLiveSyncSupportedAction;
	}
	
	@Override
	protected void onReceiveCore(Context context, Intent intent) throws Exception {
		JSONObject result = new JSONObject();
		
		int protocolVersion = 0;
		boolean isIonProject = UrlUtil.isIonProject(context);
		if(isIonProject || !new Bootstrapper.State(context).isBootstrapRequired()) {
			protocolVersion = LiveSyncController.protocolVersion;
		}
		result.put("protocolVersion", protocolVersion);
	    
		String configuration = CloudSync.getCurrentConfiguration(context);
		result.put("configuration", configuration);

		// The version doubles as the result code and the JSON string as the result data; no extras
		// Bundle is set.
		setResult(protocolVersion, result.toString(), null);
	}
}
