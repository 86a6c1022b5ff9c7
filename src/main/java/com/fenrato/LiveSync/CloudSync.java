/*
 * Refreshes the local project from a cloud address and reports the result through Callback. A full
 * sync runs one download task. An incremental sync first builds a JSON list of local files on a
 * background task and starts the comparative download only when that list succeeds. Both download
 * paths share one adapter that forwards completion and cancellation with this CloudSync as the
 * sender. Files are written to the filesystem path of the base URL.
 */
package com.fenrato.LiveSync;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.fenrato.LiveSync.Tasks.ComparativeDownloadProjectZipAsyncTask;
import com.fenrato.LiveSync.Tasks.CompleteDownloadProjectZipAsyncTask;
import com.fenrato.LiveSync.Tasks.CreateFilesJsonAsyncTask;
import com.fenrato.LiveSync.Tasks.DownloadProjectZipAsyncTaskBase;

import java.net.URI;

import org.json.JSONObject;

/**
 * Brings the project directory in step with the project on the cloud service.
 */
public class CloudSync {

	public interface Callback {
		void onCloudSyncCancelled(CloudSync sender);

		void onCloudSyncComplete(CloudSync sender, Throwable error);
	}

	/**
	 * A project's address on the cloud service.
	 */
	public interface CloudAddress {
		URI getUri();
	}

	public static class QrCodeUriCloudAddress implements CloudAddress {
		private final URI uri;

		public QrCodeUriCloudAddress(URI uri) {
			this.uri = uri;
		}

		@Override
		public URI getUri() {
			return uri;
		}
	}

	private final Context context;
	private final String outputPath;
	private final Callback callback;

	public CloudSync(Context context, String baseUrl, Callback callback) {
		this.context = context;
		this.outputPath = Uri.parse(baseUrl).getPath();
		this.callback = callback;
	}

	public static CloudAddress getCloudAddress(Context context) {
		// The stored QR-code text must parse as a URI, because URI.create throws
		// IllegalArgumentException otherwise.
		return new QrCodeUriCloudAddress(URI.create(PersistenceSettings.getAppQrCode(context)));
	}

	public static String getCurrentConfiguration(Context context) {
		// The manifest's debuggable flag, read from the application info, decides the name, so a
		// debuggable build reports Debug.
		boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		return debuggable ? "Debug" : "Release";
	}

	/**
	 * With deleteLocalFiles the whole project is downloaded into a reset project directory.
	 * Otherwise the server is sent the list of local files and answers with what has changed.
	 */
	public void sync(boolean deleteLocalFiles, final CloudAddress cloudAddress, String[] excludePrefixes) throws Exception {
		final DownloadProjectZipAsyncTaskBase.Callback downloadCallback = new DownloadProjectZipAsyncTaskBase.Callback() {
			@Override
			public void onComplete(Throwable throwable) {
				callback.onCloudSyncComplete(CloudSync.this, throwable);
			}

			@Override
			public void onCancelled() {
				callback.onCloudSyncCancelled(CloudSync.this);
			}
		};

		if (deleteLocalFiles) {
			new CompleteDownloadProjectZipAsyncTask(context, cloudAddress.getUri(), outputPath, downloadCallback).execute();
		} else {
			// excludePrefixes is used only on this incremental path; the full download ignores it.
			new CreateFilesJsonAsyncTask(context, new CreateFilesJsonAsyncTask.Callback() {
				@Override
				public void onComplete(Throwable error, JSONObject filesJson) {
					// A failure to list the local files ends the sync through the same callback,
					// and no download is started.
					if (error != null) {
						callback.onCloudSyncComplete(CloudSync.this, error);
					} else {
						new ComparativeDownloadProjectZipAsyncTask(context, cloudAddress.getUri(), filesJson, outputPath, downloadCallback).execute();
					}
				}
			}, excludePrefixes).execute();
		}
	}
}
