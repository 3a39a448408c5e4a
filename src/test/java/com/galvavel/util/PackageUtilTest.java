/*
 * Registers one launcher activity with Robolectric's package manager and checks that PackageUtil
 * answers only from what resolves. The registered package counts as installed and its activity
 * name is found for the launcher intent. Another package, or an intent with no registered match,
 * finds nothing.
 */
package com.galvavel.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackageUtilTest {

	@Test
	public void answersFollowWhatThePackageManagerResolves() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.key";
		info.activityInfo.name = "com.example.key.Main";
		Intent launcher = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
		// This is the only resolve entry, so every other package or intent resolves to nothing.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, info);

		assertTrue(PackageUtil.isPackageInstalled(activity, "com.example.key"));
		assertFalse(PackageUtil.isPackageInstalled(activity, "com.example.other"));
		// The activity is picked by package among those matching the intent; a package without one
		// gives null.
		assertEquals("com.example.key.Main", PackageUtil.getActitity(activity, launcher, "com.example.key"));
		assertNull(PackageUtil.getActitity(activity, launcher, "com.example.other"));
		List<ActivityInfo> infos = PackageUtil.getActitities(activity, launcher);
		assertEquals(1, infos.size());
		assertEquals("com.example.key.Main", infos.get(0).name);
		// An intent with no match gives an empty list, not null.
		assertTrue(PackageUtil.getActitities(activity, new Intent("com.example.NONE")).isEmpty());
	}
}
