/*
 * Decides whether the web files must be copied out of the APK, and does the copy on a background
 * task. State compares three things with the values PersistenceSettings holds: whether the project
 * directory exists, the installed versionCode, and the APK file's modification time. After a
 * successful extraction, start records the current values so that State then reports no bootstrap
 * needed. The static running flag is shared by every instance and lets other code wait until
 * extraction has ended.
 */
package com.fenrato.LiveSync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.fenrato.LiveSync.Tasks.ExtractFilesAsyncTask;

import java.io.File;

/**
 * Extracts the web files packed in the APK into the Cordova project directory, on the first run and
 * whenever a new package is installed.
 */
public class Bootstrapper {

	private static final String androidAssetWwwUrl = "file:///android_asset/www/";
	/**
	 * Volatile so that a thread other than the one that set it sees the change, and static so that
	 * it covers every Bootstrapper.
	 */
	private static volatile boolean running = false;

	private final Activity activity;
	private final State state;

	public interface Callback {
		void onBootstrapperFinished(Throwable error);
	}

	public Bootstrapper(Activity activity) {
		this.activity = activity;
		this.state = new State(activity);
	}

	/**
	 * True from start until its extraction has ended.
	 */
	public static boolean isRunning() {
		return running;
	}

	public static File getCordovaProjectDir(Context context) {
		return new File(context.getFilesDir(), "www");
	}

	public boolean isBootstrapRequired() throws Exception {
		return state.isBootstrapRequired();
	}

	public String getIndexUrl(String startUrl) {
		return state.getIndexUrl(startUrl);
	}

	/**
	 * Extracts the APK's entries under extractPaths into the project directory, without their
	 * leading assets/www/, behind a progress dialog. On success the package's version and the
	 * APK's time are recorded, so the next start needs no bootstrap.
	 */
	public void start(String[] extractPaths, final Callback callback) {
		running = true;
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage("Preparing the application...");
		progressDialog.setCancelable(false);
		progressDialog.show();

		String projectDir = getCordovaProjectDir(activity).getPath();
		// The APK file is the archive that is read, and the pattern strips the prefix, so an entry
		// assets/www/js/a.js lands at www/js/a.js under the files directory.
		new ExtractFilesAsyncTask(activity.getApplicationInfo().sourceDir, extractPaths, projectDir, "^assets/www/", true, progressDialog) {
			@Override
			protected void onPostExecute(Throwable error) {
				progressDialog.dismiss();
				// Settings are written only after extraction succeeded, so the recorded version
				// and time always describe a completed copy.
				if (error == null) {
					try {
						PersistenceSettings.persistPackageInfoVersion(activity, state.getInstalledPackageVersion());
						PersistenceSettings.persistPackageFileLastModified(activity, state.getPackageFileLastModified());
					} catch (Exception e) {
						// A failure to record the settings reaches the callback just like an
						// extraction failure.
						error = e;
					}
				}
				// Cleared before the callback, so code run from it, or code polling isRunning,
				// sees the extraction as over.
				running = false;
				callback.onBootstrapperFinished(error);
			}
		}.execute();
	}

	public static class State {
		private final Context context;

		public State(Context context) {
			this.context = context;
		}

		public boolean isBootstrapRequired() throws Exception {
			// Any one of three conditions forces a bootstrap: the project directory is missing,
			// the versionCode differs from the stored string (5 against "4"), or the APK's
			// modification time differs from the stored one, which also catches a reinstall of the
			// same version.
			return !getCordovaProjectDir(context).exists()
					|| !getInstalledPackageVersion().equals(PersistenceSettings.getPackageInfoVersion(context))
					|| getPackageFileLastModified() != PersistenceSettings.getPackageFileLastModified(context);
		}

		public String getBaseUrl() {
			return "file://" + getCordovaProjectDir(context).getAbsolutePath() + "/";
		}

		/**
		 * A start URL among the APK's www assets becomes the same path in the project directory.
		 */
		public String getIndexUrl(String startUrl) {
			if (startUrl.startsWith(androidAssetWwwUrl)) {
				return getBaseUrl() + startUrl.substring(androidAssetWwwUrl.length());
			}
			return startUrl;
		}

		private String getInstalledPackageVersion() throws Exception {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Returned as a string so that it compares directly with what
			// persistPackageInfoVersion stored.
			return String.valueOf(packageInfo.versionCode);
		}

		private long getPackageFileLastModified() {
			return new File(context.getApplicationInfo().sourceDir).lastModified();
		}
	}
}
