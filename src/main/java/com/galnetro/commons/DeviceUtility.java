package com.galnetro.commons;

import android.content.Context;
import android.os.Build;

import com.fennex.modules.NativeUtility;

import java.sql.Timestamp;
import java.util.Date;

public class DeviceUtility {
	/**
	 * True only below API 29 (Q).
	 */
	public static boolean shouldUsePublicStorage() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
	}

	/**
	 * True below API 30 (R), one level higher than shouldUsePublicStorage, so API 29 can still use
	 * public storage even though it shouldn't by default.
	 */
	public static boolean canUsePublicStorage() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
	}

	/**
	 * Uses the native main activity's package identifier when it exists, and otherwise falls back
	 * to the application context of the given context.
	 */
	public static boolean isAutitablock(Context context) {
		if (NativeUtility.getMainActivity() != null) {
			return NativeUtility.getPackageIdentifier().equals("com.galnetro.autitablock");
		} else {
			return context.getApplicationContext().getPackageName().equals("com.galnetro.autitablock");
		}
	}

	/**
	 * This is a generic method that may be used anywhere by any class to get the current
	 * timestamp time in long
	 *
	 * @return the current time in Long
	 */
	public static Long getTimestampNow() {
		// The value is epoch milliseconds; the Timestamp wrapper gives the same number as
		// date.getTime().
		Date date = new Date();
		return new Timestamp(date.getTime()).getTime();
	}
}
