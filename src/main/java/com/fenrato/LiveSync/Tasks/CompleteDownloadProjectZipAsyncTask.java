/*
 * Downloads the full project archive with a plain GET and replaces the local project with it.
 * processResponseData resets the output directory through FileUtil before the base class extracts
 * the response into it.
 */
package com.fenrato.LiveSync.Tasks;

import android.content.Context;

import com.fenrato.LiveSync.FileUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;

public class CompleteDownloadProjectZipAsyncTask extends DownloadProjectZipAsyncTaskBase {

	public CompleteDownloadProjectZipAsyncTask(Context context, URI uri, String outputPath, Callback callback) {
		super(context, uri, outputPath, callback);
	}

	@Override
	protected void initHttpURLConnection(HttpURLConnection urlConnection) throws Exception {
		urlConnection.setRequestMethod("GET");
	}

	@Override
	protected void processResponseData(HttpURLConnection urlConnection) throws Exception {
		File cordovaDir = new File(outputPath);
		FileUtil.resetCordovaProjectDir(cordovaDir);
		extractZipData(urlConnection);
	}
}
