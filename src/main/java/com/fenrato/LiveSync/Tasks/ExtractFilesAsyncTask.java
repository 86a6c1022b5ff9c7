/*
 * Extracts a local zip file into extractDir in two passes. The first pass collects the entries
 * whose names start with any of extractPrefixes, or every entry when that array is null. The
 * second pass optionally wipes the target directory, then writes each entry with removePathPrefix
 * stripped from its name. Progress goes to an optional ProgressDialog as pairs of done and total,
 * and errors come back as the result instead of being thrown.
 */
package com.fenrato.LiveSync.Tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.fenrato.LiveSync.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ExtractFilesAsyncTask extends AsyncTask<Void,Integer,Throwable> {
	/**
	 * nanoTime of the last dialog update; starting at 0 lets the first update through.
	 */
	private long lastProgressTime = 0;

	private String zipFileName;
	private String[] extractPrefixes;
	private String extractDir;
	private String removePathPrefix;
	private boolean overwriteExistingFiles;

	private ProgressDialog progressDialog;

	protected ExtractFilesAsyncTask(String zipFileName,  String[] extractPrefixes, String extractDir, String removePathPrefix, boolean overwriteExistingFiles, ProgressDialog progressDialog)
	{
		this.zipFileName = zipFileName;
		this.extractPrefixes = extractPrefixes;
		this.extractDir = extractDir;
		this.removePathPrefix = removePathPrefix;
		this.overwriteExistingFiles = overwriteExistingFiles;
		this.progressDialog = progressDialog;
	}

	@Override
	protected void onPreExecute() {
        if(this.progressDialog != null) {
		    this.progressDialog.setProgress(0);
		    // Max 0 and indeterminate until the entry scan reports counts.
		    this.progressDialog.setMax(0);
		    this.progressDialog.setIndeterminate(true);
        }
	}

	@Override
	protected Throwable doInBackground(Void... params) {
		ZipFile zipFile = null;
        Throwable throwable = null;
		try {
			zipFile = new ZipFile(zipFileName);
			List<ZipEntry> entriesToExtract = new ArrayList<ZipEntry>(1024);

			// Start with the slow enumerating through all the zip entries
			Enumeration<? extends ZipEntry> zipFileEntries = zipFile.entries();
			while (zipFileEntries.hasMoreElements()) {
				ZipEntry zipEntry = zipFileEntries.nextElement();

				if (extractPrefixes != null && !matchPattern(zipEntry.getName(), extractPrefixes))
					continue;

				entriesToExtract.add(zipEntry);
				// A progress of 0 with a growing total keeps the dialog indeterminate during the
				// scan.
				publishProgress(0, entriesToExtract.size());
			}

			File extractDirFile = new File(extractDir);
			// Overwriting deletes and recreates the whole directory first, so files that are not
			// in the zip are removed too.
			if (extractDirFile.exists() && overwriteExistingFiles) {
				FileUtil.deleteDirectoryRecursively(extractDir);
				FileUtil.createDirectory(extractDirFile);
			}

			int progress = 0;
			File extractBaseDir = new File(extractDir + "/");
			for (ZipEntry zipEntry : entriesToExtract) {
				// removePathPrefix is a regex, and only its first match is removed: with "app/",
				// the entry "app/index.html" goes to extractDir + "/index.html".
				String targetPath = extractDir + "/" + zipEntry.getName().replaceFirst(removePathPrefix, "");
				File targetPathFile = new File(targetPath);
				// The check runs after prefix stripping; an escaping entry aborts the run after
				// earlier files were written.
				if (!isWithinDirectory(extractBaseDir, targetPathFile)) {
					throw new IOException("Zip entry is outside of the target directory: " + zipEntry.getName());
				}
				if (zipEntry.isDirectory()) {
					targetPathFile.mkdirs();
				} else {
					targetPathFile.getParentFile().mkdirs();
					// Without overwrite, existing files are left untouched.
					if (!overwriteExistingFiles && targetPathFile.exists()) {
						Log.v("Telerik", "Do not extract existing: " + targetPath);
					} else {
						Log.v("Telerik", "Extract file: " + targetPath);
						FileUtil.extractFile(zipFile.getInputStream(zipEntry), true, targetPath);
					}
				}

				// Pre-increment, so the last entry reports total/total.
				publishProgress(++progress, entriesToExtract.size());
			}
		} catch(Exception e) {
            throwable = e;
        }
        finally {
          	if(zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return throwable;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		if(this.progressDialog == null) {
            return;
        }

		long currentNanoTime = System.nanoTime();
		// Updates at most every 0.5 s, except when progress equals the dialog's current max, so
		// the final count gets through.
		if (currentNanoTime - lastProgressTime > 500000000 || progress[0] == this.progressDialog.getMax()) { // reduce progress dialog updates
			this.progressDialog.setIndeterminate(progress[0] == 0);
			this.progressDialog.setProgress(progress[0]);
			this.progressDialog.setMax(progress[1]);
			lastProgressTime = currentNanoTime;
		}
	}

	private static boolean isWithinDirectory(File directory, File file) throws IOException {
		String directoryPath = directory.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = directoryPath.endsWith(File.separator) ? directoryPath : directoryPath + File.separator;
		return filePath.equals(directoryPath) || filePath.startsWith(prefix);
	}

	/**
	 * Plain prefix test that stops at the first match; an empty array matches nothing, so no entry
	 * is extracted.
	 */
	private boolean matchPattern(String value, String[] filterEntries) {
		boolean retVal = false;
		for (String filterValue : filterEntries) {
			if (value.startsWith(filterValue)) {
				retVal = true;
				break;
			}
		}
		return retVal;
	}
}
