package com.galvavel.util;

/**
 * Told by VersionChecker, on its own thread, what it found. The caller implements it.
 */
public interface VersionCheckerListener {

	void versionRetrieved( boolean upgradeRequired, AppVersion currentVersion, AppVersion latestVersion,
			AppVersion lastVersion);

	void failedVersionRetrieval();
}
