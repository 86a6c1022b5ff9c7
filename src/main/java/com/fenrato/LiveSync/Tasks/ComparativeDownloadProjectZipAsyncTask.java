/*
 * Downloads a project archive by POSTing a JSON body, unpacks it into the output directory through
 * the base class, then removes local files the server lists as no longer part of the project.
 * initHttpURLConnection writes the request body. processResponseData extracts the response and
 * then runs the deletion step, even if extraction throws. The deletion reads a list file named by
 * UNKNOWN_FILES_NAME from the output directory, with one relative path per line, and deletes the
 * list itself when done.
 */
package com.fenrato.LiveSync.Tasks;

import android.content.Context;
import android.util.Log;

import com.fenrato.LiveSync.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import org.json.JSONObject;

public class ComparativeDownloadProjectZipAsyncTask extends DownloadProjectZipAsyncTaskBase {

	private static final String UNKNOWN_FILES_NAME = "telerik.livesync.unknownfiles";
	private final JSONObject jsonObject;

	public ComparativeDownloadProjectZipAsyncTask(Context context, URI uri, JSONObject jsonObject, String outputPath, Callback callback) {
		super(context, uri, outputPath, callback);
		this.jsonObject = jsonObject;
	}

	@Override
	protected void initHttpURLConnection(HttpURLConnection urlConnection) throws Exception {
		urlConnection.setRequestMethod("POST");
		urlConnection.addRequestProperty("Content-type", "application/json");

		urlConnection.setDoOutput(true);

		OutputStream out = null;
		try {
			out = urlConnection.getOutputStream();
			// The body is the JSON object's text encoded as UTF-8; the stream is closed in finally
			// even if writing fails.
			out.write(jsonObject.toString().getBytes("UTF-8"));
		}
		finally {
			if (out != null) {
				out.close();
			}
		}
	}

	@Override
	protected void processResponseData(HttpURLConnection urlConnection) throws Exception {
		try {
			extractZipData(urlConnection);
		} finally {
			deleteUnknownFiles();
		}
	}

	private void deleteUnknownFiles() throws FileNotFoundException, IOException {
		File cordovaDir = new File(outputPath);

		File unknownFilesFile = new File(cordovaDir, UNKNOWN_FILES_NAME);
		if (unknownFilesFile.exists()) {
			BufferedReader bufferReader = null;
			try {
				FileReader fileReader = new FileReader(unknownFilesFile);
				bufferReader = new BufferedReader(fileReader);
				String line = null;

				while ((line = bufferReader.readLine()) != null) {
					// Backslashes become forward slashes so that Windows-style relative paths
					// resolve under the project directory.
					line = line.replace('\\', '/');
					File fileDetectedForDelete = new File(cordovaDir, line);
					// Entries that resolve outside the project directory, such as ../other.txt,
					// are logged and skipped instead of deleted.
					if (!isInsideDirectory(cordovaDir, fileDetectedForDelete)) {
						Log.v("Telerik", "Skip file outside of project directory: " + line);
						continue;
					}
					Log.v("Telerik", "Delete file that is removed from server project: " + line);
					FileUtil.deletePath(fileDetectedForDelete);
				}
			}
			finally {
				if (bufferReader != null) {
					bufferReader.close();
				}

				FileUtil.deletePath(unknownFilesFile);
			}
		}
	}

	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Canonical paths resolve .. segments and symbolic links. Requiring a separator after
		// dirPath means /p/www does not contain /p/wwwx, and a path equal to the directory itself
		// does not count as inside.
		return filePath.startsWith(dirPath + File.separator);
	}
}
