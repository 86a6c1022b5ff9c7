/*
 * Keeps sync state in one private SharedPreferences file: the scanned app code, a demo-app flag, a
 * stored package version and two last-modified times. Each call opens the file, and each write
 * commits synchronously. The persist methods change related keys in a single commit: saving a code
 * resets the demo flag and drops the cordova time, and saving a package version drops the code and
 * demo flag. Missing keys give an empty string, true for the demo flag or 0 for the times.
 */
package com.fenrato.LiveSync;

import android.content.Context;
import android.content.SharedPreferences;

public class PersistenceSettings {

	private static final String preferencePackageInfoVersion = "Telerik_LiveSync_PackageInfoVersion";
	private static final String preferenceAppQrCode = "Telerik_LiveSync_AppQrCode";
	private static final String preferenceIsDemoApp = "Telerik_LiveSync_IsDemoApp";
	private static final String preferencePackageFileLastModified = "Telerik_LiveSync_PackageFileLastModified";
	private static final String preferenceCordovaJsLastModified = "Telerik_LiveSync_CordovaJsLastModified";
	/**
	 * All keys live in this one file, including any other keys callers pass to the generic
	 * methods.
	 */
	private static final String sharedPreferencesName = "preference";

	public static String getString(Context context, String preferenceName, String defaultValue) {
		SharedPreferences pref = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		return pref.getString(preferenceName, defaultValue);
	}

	public static void setString(Context context, String preferenceName, String value) {
		SharedPreferences pref = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(preferenceName, value);
		// commit writes to storage before returning, on the calling thread; its boolean result is
		// not checked.
		editor.commit();
	}

	public static boolean getBoolean(Context context, String preferenceName, boolean defaultValue) {
		SharedPreferences pref = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		return pref.getBoolean(preferenceName, defaultValue);
	}

	public static void setBoolean(Context context, String preferenceName, boolean value) {
		SharedPreferences pref = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(preferenceName, value);
		editor.commit();
	}

	/**
	 * Despite the parameter name, any long value can be stored under any key.
	 */
	public static void setLong(Context context, String preferenceName, long lastModified) {
		SharedPreferences pref = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong(preferenceName, lastModified);
		editor.commit();
	}

	public static long getLong(Context context, String preferenceName, long defaultValue) {
		SharedPreferences pref = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		return pref.getLong(preferenceName, defaultValue);
	}

	/**
	 * Saving a code also marks the app as non-demo and removes the stored cordova.js time, so
	 * getCordovaJsLastModified returns 0 afterwards.
	 */
	public static void persistLiveSyncUrl(Context context, String decodedUrl) {
		SharedPreferences pref = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(preferenceAppQrCode, decodedUrl);
		editor.putBoolean(preferenceIsDemoApp, false);
		editor.remove(preferenceCordovaJsLastModified);
		editor.commit();
	}

	public static String getAppQrCode(Context context) {
		return getString(context, preferenceAppQrCode, "");
	}

	public static boolean getIsDemoApp(Context context) {
		// Defaults to true, so the app counts as a demo until a code is saved, and again after
		// persistPackageInfoVersion removes the key.
		return getBoolean(context, preferenceIsDemoApp, true);
	}

	public static void setIsDemoApp(Context context, boolean value) {
		setBoolean(context, preferenceIsDemoApp, value);
	}

	public static void persistPackageFileLastModified(Context context, long lastModified) {
		setLong(context, preferencePackageFileLastModified, lastModified);
	}

	public static long getPackageFileLastModified(Context context) {
		// Gives 0 when no time has been stored.
		return getLong(context, preferencePackageFileLastModified, 0);
	}

	/**
	 * A new package version removes the stored code and demo flag, so afterwards getAppQrCode
	 * returns "" and getIsDemoApp returns true.
	 */
	public static void persistPackageInfoVersion(Context context, String packageInfoVersion) {
		SharedPreferences pref = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(preferencePackageInfoVersion, packageInfoVersion);
		editor.remove(preferenceAppQrCode);
		editor.remove(preferenceIsDemoApp);
		editor.commit();
	}

	public static String getPackageInfoVersion(Context context) {
		return getString(context, preferencePackageInfoVersion, "");
	}

	public static long getCordovaJsLastModified(
	        Context context) {
		// Gives 0 if no time has been stored, or if persistLiveSyncUrl has removed it.
		return getLong(context, preferenceCordovaJsLastModified, 0);
	}

	public static void persistCordovaJsLastModified(Context context, long cordovaFileLastModified) {
		SharedPreferences pref = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong(preferenceCordovaJsLastModified, cordovaFileLastModified);
		editor.commit();
	}
}
