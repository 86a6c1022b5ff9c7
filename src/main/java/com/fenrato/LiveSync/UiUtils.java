/*
 * Groups UI and project helpers: modal alerts, display size across API levels, a check that the
 * project's cordova.js matches the bundled copy, and entry points that start a cloud sync.
 * checkCordovaVersion compares the two files only when cordova.js's modification time differs from
 * the value saved in PersistenceSettings. It then saves the new time, so each change to the file
 * triggers the alert at most once. updateExistingCordovaProject and deployCordovaProject differ in
 * where the cloud address comes from and whether local files are deleted; both call
 * syncCordovaProject.
 */
package com.fenrato.LiveSync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class UiUtils {

	/**
	 * Passed to FileUtil.fileContentEquals as the number of lines of each cordova.js to compare.
	 */
	public static final int CHECK_MAX_LINES_CORDOVA_JS = 100;

	public static void showOkButtonAlert(Context context, String title, String message) {
		showOkButtonAlert(context, title, message, false);
	}

	/**
	 * The dialog can be closed only with OK. When finishActivity is true, context must be an
	 * Activity, because it is cast when the button is clicked.
	 */
	public static void showOkButtonAlert(Context context, String title, String message, final boolean finishActivity) {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setCancelable(false)
				.setTitle(title)
				.setMessage(message)
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (finishActivity) {
							Activity activity = (Activity)context;
							activity.finish();
						}
					}
				})
				.create();
		dialog.show();
	}
	
	public static Point getDisplaySize(Display display) {
		Point result = new Point();

		// Build.VERSION.SDK holds the API level as a string. From HONEYCOMB_MR2 onward
		// Display.getSize fills the point; older levels fall back to getWidth and getHeight.
		int sdk = Integer.parseInt(Build.VERSION.SDK);
		if (sdk >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(result);
		}
		else
		{
			result.set(display.getWidth(), display.getHeight());
		}
		
		return result;
	}
	
	public static void checkCordovaVersion(Context context, String title, String cordovaVersion) throws Exception {
		InputStream cordovaInputStream = null;
		InputStream cordovaAssetInputStream = null;
		try {
			File cordovaJsFile = new File(LiveSyncController.getProjectDir(context), "cordova.js");
			
			if (cordovaJsFile.exists()) {
				long cordovaJsLastModified = cordovaJsFile.lastModified();
				// Skips the file comparison when the timestamp matches the saved one.
				if (cordovaJsLastModified != PersistenceSettings.getCordovaJsLastModified(context)) {
					cordovaInputStream = new FileInputStream(cordovaJsFile);
					cordovaAssetInputStream = context.getAssets().open("www/cordova.js");
					
					if (!FileUtil.fileContentEquals(cordovaAssetInputStream, cordovaInputStream, CHECK_MAX_LINES_CORDOVA_JS)) {
						// The message is chosen by the package-name test in UrlUtil.isIonProject;
						// cordovaVersion appears only in the first message.
						String showMessage = UrlUtil.isIonProject(context) 
												? String.format("Your project does not target Apache Cordova %s and might not run properly.", cordovaVersion) 
												: "You have modified the target Apache Cordova version for your project but you have not rebuilt it. "
													+ "For your changes to take effect, rebuild and redeploy your project. Otherwise, your app might not run properly.";
						showOkButtonAlert(context, title, showMessage);
					}
					
					// Saved whether or not the contents matched, so the alert does not repeat
					// until cordova.js changes again.
					PersistenceSettings.persistCordovaJsLastModified(context, cordovaJsFile.lastModified());
				}
			}
			
		}
		finally {
			// Close failures are printed and swallowed so they do not replace an exception thrown
			// from the try block.
			if (cordovaInputStream != null) {
				try {
					cordovaInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (cordovaAssetInputStream != null) {
				try {
					cordovaAssetInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
	}

	public static void updateExistingCordovaProject(Context context, CloudSync.Callback callback) throws Exception {
		CloudSync.CloudAddress cloudAddress = CloudSync.getCloudAddress(context);
		// Existing projects keep their local files (deleteLocalFiles is false) and reuse the
		// stored cloud address.
		syncCordovaProject(context, false, cloudAddress, callback);
	}
	
	public static void deployCordovaProject(Context context, String qrCodeUri, CloudSync.Callback callback) throws Exception {
		// URI.create throws IllegalArgumentException on a malformed QR code string. A deploy syncs
		// with deleteLocalFiles set to true.
		URI uri = URI.create(qrCodeUri);
		CloudSync.CloudAddress cloudAddress = new CloudSync.QrCodeUriCloudAddress(uri);
		syncCordovaProject(context, true, cloudAddress, callback);
	}
	
	public static void syncCordovaProject(Context context, boolean deleteLocalFiles, CloudSync.CloudAddress cloudAddress, CloudSync.Callback callback) throws Exception {
		Bootstrapper.State state = new Bootstrapper.State(context);
		CloudSync cloudSync = new CloudSync(context, state.getBaseUrl(), callback);
		// Plugin files are left out of the sync by relative-path prefix.
		String[] excludePrefixes = new String[] { "plugins/", "cordova_plugins.js" };
		cloudSync.sync(deleteLocalFiles, cloudAddress, excludePrefixes);
	}
}
