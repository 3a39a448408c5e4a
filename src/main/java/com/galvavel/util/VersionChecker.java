package com.galvavel.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Checks whether the current app is at the latest version and provides upgrade information if not.
 */
public class VersionChecker implements Runnable {

	private VersionCheckerListener listener;
	private Context context;
	private String url;
	
	/** Identifies the current version information for the app. */
	public static AppVersion getCurrentVersion( Context context) {
		PackageManager pm = context.getPackageManager();
		String pName = context.getPackageName();
		PackageInfo pInfo;
		AppVersion result;
		try {
			pInfo = pm.getPackageInfo( pName, 0);
			int appNameRid = pInfo.applicationInfo.labelRes;
			// The app name comes from this package's label resource.
			String appName = context.getString( appNameRid);
			String version =  pInfo.versionName;
			result = new AppVersion( appName, version, null, null);
		} catch (PackageManager.NameNotFoundException e) {
			// Shouldn't happen
			result = null;
		}
		return result;
	}
	
	/**
	 * Retrieves latest version information for our current app via a background thread.
	 * The listener is notified once the information is retrieved or a problem has occurred.
	 * 
	 * @param context context to use
	 * @param listener the listener to be notified once the information is retrieved
	 */
	public static void retrieveLatestVersion( Context context, VersionCheckerListener listener, String url) 
	{
		// The listener is called on this new thread, not on the caller's.
		new Thread( new VersionChecker( context, listener, url)).start();
	}
	
	public VersionChecker( Context context, VersionCheckerListener listener, String url)
	{
		this.listener = listener;
		this.context = context;
		this.url = url;
	}
	
	@Override
	public void run() {
		AppVersion currVersion = getCurrentVersion( context);
		
		String contentVersion = StringUtil.readUrl(context, url);
		if ( contentVersion == null) {
			listener.failedVersionRetrieval();
		} else {
			// Strip carriage returns so files with CRLF line endings split cleanly.
			contentVersion = contentVersion.replace("\r", "");
			// split drops trailing empty strings, so a file of only newlines yields zero lines.
			String lines[] = contentVersion.split( "\n");
			final AppVersion appVersions[] = new AppVersion[ lines.length];
			try {
				// One unparsable line fails the whole retrieval.
				for( int i=0; i<appVersions.length; i++) {
					appVersions[ i] = new AppVersion( lines[ i]);
				}
			} catch (AppVersion.AppVersionParseException e) {
				Log.e( VersionChecker.class, "Cannot parse version file " + url + " reason: " + e.getMessage());
				listener.failedVersionRetrieval();
				return;
			}
			AppVersion latestVersion;
			AppVersion lastVersion;
			// The first line is the latest version and an optional second line is the last one;
			// more than two lines is rejected.
			switch( lines.length) {
			case 0:
				Log.e( VersionChecker.class, "File from " + url + " contains " + lines.length + " lines");
				listener.failedVersionRetrieval();
				break;
			case 1:
				latestVersion = appVersions[0];
				lastVersion = null;
				listener.versionRetrieved( isUpgradeRequired( currVersion.getVersion(), latestVersion.getVersion()),
						currVersion, latestVersion, lastVersion);
				break;
			case 2:
				latestVersion = appVersions[0];
				lastVersion = appVersions[1];
				listener.versionRetrieved( isUpgradeRequired( currVersion.getVersion(), latestVersion.getVersion()),
						currVersion, latestVersion, lastVersion);
				break;
			default:
				Log.e( VersionChecker.class, "File from " + url + " contains " + lines.length + " lines");
				listener.failedVersionRetrieval();
				break;
			}
		}
	}
	
	/**
	 * Compares dot-separated parts numerically, left to right. For example, current "1.2.3"
	 * against latest "1.3" gives true (2 < 3), while "1.10" against "1.9" gives false (10 > 9).
	 */
	public static boolean isUpgradeRequired( String currentVersion,
			String latestVersion) 
	{
		if ( latestVersion == null) {
			return false;
		}
		if ( currentVersion == null) {
			// No supported version, so can't be an upgrade
			return false;
		}
		String latestComponents[] = latestVersion.split("[.]");
		String currComponents[] = currentVersion.split("[.]");
		for( int i=0; i<latestComponents.length; i++) {
			try {
				int latestNo = Integer.parseInt( latestComponents[i]);
				// A part that the current version lacks counts as 0; for example, "1.2" against
				// "1.2.1" gives true.
				int currNo = i < currComponents.length ? Integer.parseInt( currComponents[i]) : 0;
				if ( currNo < latestNo) {
					return true;
				}
				if ( currNo > latestNo) {
					return false;
				}
			} catch (NumberFormatException e) {
				// Defensive - assume current is latest in this case
				return false;
			}
		}
		// Every compared part is equal, so no upgrade is needed.
		return false;
	}
	
}
