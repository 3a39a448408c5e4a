/*
 * Wraps PackageManager intent queries for a caller's Activity. Each method resolves an intent
 * against the installed activities, or lists content providers, and scans the results by package
 * name. The outcome therefore depends on what the system resolves at call time, not on any stored
 * state.
 */
package com.galvavel.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public class PackageUtil {

	/**
	 * Returns true only when the package has an activity answering MAIN with the LAUNCHER
	 * category, so an installed package without a launcher entry yields false.
	 */
	public static boolean isPackageInstalled(Activity activity,
			String packageName) {
		boolean found = false;

		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager packageManager = activity.getPackageManager();
		List<ResolveInfo> apps = packageManager.queryIntentActivities(
				mainIntent, 0);
		for (ResolveInfo app : apps) {
			String packageNametoMatch = app.activityInfo.packageName;
			if (packageNametoMatch.equals(packageName)) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Returns the class name of the first resolved activity whose package matches, or null when
	 * the intent resolves to nothing in that package.
	 */
	public static String getActitity(Activity activity, Intent actionIntent,
			String packageName) {
		String activityName = null;

		PackageManager packageManager = activity.getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(
				actionIntent, 0);
		for (ResolveInfo resolveInfo : activities) {
			String packageNametoMatch = resolveInfo.activityInfo.packageName;
			if (packageNametoMatch.equals(packageName)) {
				activityName = resolveInfo.activityInfo.name;
				break;
			}
		}
		return activityName;
	}

	public static List<ActivityInfo> getActitities(Activity activity,
			Intent actionIntent) {
		List<ActivityInfo> activityInfos = new ArrayList<ActivityInfo>();

		PackageManager packageManager = activity.getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(
				actionIntent, 0);
		// Keeps the order the resolver returns; an empty list comes back when nothing resolves.
		for (ResolveInfo resolveInfo : activities) {
			activityInfos.add(resolveInfo.activityInfo);
		}
		return activityInfos;
	}

	/**
	 * Writes each provider to the verbose log, plus a second line with its authority when the
	 * authority contains the given substring; nothing is returned.
	 */
	public static void getContentProviders(Activity activity) {
		PackageManager pm = activity.getPackageManager();
		List<ProviderInfo> providers = pm.queryContentProviders(null, 0, 0);
		for (ProviderInfo prov : providers) {
			Log.v(PackageUtil.class, "Content provider = " + prov);
			if (prov.authority.contains("com.google.android")) {
				Log.v(PackageUtil.class, "Authority = "
						+ prov.authority);
			}
		}
	}

}
