/*
 * Builds a JSON description of the files under the project directory on a background thread while
 * a cancellable progress dialog is shown. doInBackground walks the tree with DirectoryWalker and
 * skips any path whose relative path starts with one of excludePrefixes. For each remaining file
 * it adds the relative path, the UTC modification time and a CRC32 of the contents to the Items
 * array. onPostExecute hands the finished object, or null with the caught exception, to the
 * callback. A cancelled task only dismisses the dialog and does not call the callback.
 */
package com.fenrato.LiveSync.Tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.fenrato.LiveSync.DirectoryWalker;
import com.fenrato.LiveSync.LiveSyncController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateFilesJsonAsyncTask extends ProgressDialogAsyncTask<Void, JSONObject> {

	public interface Callback {
		void onComplete(Throwable error, JSONObject filesJson);
	}

	private final Callback callback;
	private final String[] excludePrefixes;
	private final File rootDir;

	/**
	 * Filled on the background thread during the walk; its length also supplies the progress
	 * values.
	 */
	private JSONArray items;
	private Exception exception;

	public CreateFilesJsonAsyncTask(Context context, Callback callback, String[] excludePrefixes) throws Exception {
		super(context);

		this.callback = callback;
		this.excludePrefixes = excludePrefixes;
		this.rootDir = LiveSyncController.getProjectDir(this.context);
	}

	@Override
	protected void onPreExecute() {
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("Building files list...");
		progressDialog.setCancelable(true);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling makes isCancelled true, and the walk checks that for each entry
				// before descending.
				cancel(true);
			}
		});
		progressDialog.show();
	}

	@Override
	protected JSONObject doInBackground(Void... params) {

		JSONObject result = null;

		try {
			result = new JSONObject();
			result.put("Version", 1);
			// accumulate on a key not yet present stores the plain value, just as put does, giving
			// {Version:1, CrcType:"CRC32", Items:[...]}.
			result.accumulate("CrcType", "CRC32");

			items = new JSONArray();

			// Walk each folder with the Directory Walker Class
			DirectoryWalker dw = new DirectoryWalker(new DirectoryWalker.DirectoryWalkerCallback() {
				@Override
				public boolean onBeforeProcess(File fileOrDirectory) throws IOException {
					boolean proceed = true;
					// The root has no relative path and is always entered. For any other entry,
					// the root path plus one separator character is cut off, so root/www/a.js
					// becomes www/a.js.
					if (!fileOrDirectory.getPath().equals(rootDir.getPath())) {
						String relativePath = fileOrDirectory.getPath().substring(rootDir.getPath().length() + 1);
						// Returning false for an excluded directory prunes its whole subtree, and
						// returning false once the task is cancelled stops further descent.
						proceed = !isCancelled() && !isExcluded(relativePath);
					}
					return proceed;
				}

				@Override
				public void doProcess(File fileOrDirectory) throws Exception {
					if (fileOrDirectory.isFile()) {
						String relativePath = fileOrDirectory.getPath().substring(rootDir.getPath().length() + 1);
						// Exclusion is checked again here for files; each entry gets Path,
						// Modified and Crc.
						if (!isExcluded(relativePath)) {
							JSONObject file = new JSONObject();
							file.put("Path", relativePath);
							// Times are formatted in UTC as yyyyMMddHHmmss so the value does not
							// depend on the device time zone.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
							sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
							String dateTime = sdf.format(Long.valueOf(fileOrDirectory.lastModified()));
							file.put("Modified", dateTime);
							file.put("Crc", calcCrc(fileOrDirectory));
							items.put(file);
							// During the walk, progress is published as (0, number of files so
							// far).
							publishProgress(0, items.length());
						}
					}
				}
			});
			dw.execute(rootDir);
			result.putOpt("Items", items);
			// After the walk, only the final file count is published.
			publishProgress(items.length());
		}
		catch (Exception ex) {
			// Any failure, including an I/O error while computing a CRC, discards the partial
			// result; the callback receives the exception together with null.
			exception = ex;
			result = null;
		}

		return result;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		progressDialog.dismiss();
		callback.onComplete(exception, result);
	}

	@Override
	protected void onCancelled() {
		progressDialog.dismiss();
	}

	private boolean isExcluded(String value) {
		boolean result = false;
		// This is a plain prefix test on the relative path, so the prefix cordova_plugins.js also
		// excludes cordova_plugins.jsx. An empty prefix array excludes nothing.
		for (String excludePrefix : excludePrefixes) {
			if (value.startsWith(excludePrefix)) {
				result = true;
				break;
			}
		}

		return result;
	}

	private static long calcCrc(File file) throws Exception {
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(file);

			byte[] bytes = new byte[1024];
			CRC32 crc32 = new CRC32();

			int count;
			// Reads the file in 1024-byte chunks and feeds only the bytes actually read. getValue
			// returns the unsigned 32-bit checksum as a long, from 0 to 4294967295.
			while ((count = fileInputStream.read(bytes)) != -1) {
				crc32.update(bytes, 0, count);
			}

			return crc32.getValue();
		}
		finally {
			if (fileInputStream != null) {
				fileInputStream.close();
			}
		}	
	}
}
