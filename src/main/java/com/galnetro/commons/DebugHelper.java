/*
 * Launches the debug export activity inside the named package, passing the media flag, and reports
 * whether it could be started.
 */
package com.galnetro.commons;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.fennex.modules.NativeUtility;

public class DebugHelper {
	public static final String EXTRA_MEDIA = "ADD_MEDIA";
	private static final String TAG = "DebugHelper";

	public static boolean debugPackage(String packageName, boolean withMedia) {
		Intent i = new Intent();
		i.setClassName(packageName, "com.galnetro.commons.DebugActivity");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra(EXTRA_MEDIA, withMedia);

		PackageManager manager = NativeUtility.getMainActivity().getPackageManager();
		// Returns false without trying when no such activity resolves in that package; a launch
		// that still fails also returns false.
		if (i.resolveActivity(manager) != null) {
			try {
				NativeUtility.getMainActivity().startActivity(i);
				return true;
			} catch (ActivityNotFoundException ex) {
				return false;
			}
		}
		return false;
	}
}
