/*
 * Schedules and cancels reminders in a separate launcher app by sending broadcasts restricted to
 * that package. plan packs the reminder fields as extras and attaches an icon. When the in-memory
 * cache says the launcher already has the icon, only its name is sent. Otherwise the image is
 * copied into an exposed folder and shared through a FileProvider URI with read and write grants.
 * unplan clears that cache, so later reminders send their pictures again.
 */
package com.galnetro.commons;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.fennex.modules.NativeUtility;

import java.io.File;
import java.util.HashMap;

public class LauncherReminder {
	private static final String EXPOSED_FILE_PATH = "reminder_files/";
	/**
	 * Maps an icon file name to the latest reminder timestamp it was sent with.
	 */
	private static final HashMap<String, Long> fileCache = new HashMap<>();

	public static void plan(final long timestamp, String text, String title, String content, int uid, String actionIconImage, boolean shouldPlay, int actionImage, int actionSound) {
		Context context = NativeUtility.getMainActivity(); // our context
		Intent reminderIntent = new Intent("com.galnetro.launcher.PLAN_REMINDER");

		reminderIntent.putExtra("text", text);
		reminderIntent.putExtra("title", title);
		reminderIntent.putExtra("url", content);
		reminderIntent.putExtra("uid", uid);
		reminderIntent.putExtra("timestamp", timestamp);
		reminderIntent.putExtra("instant", shouldPlay);
		reminderIntent.putExtra("actionIcon", actionImage);
		reminderIntent.putExtra("sound", actionSound);

		// actionIconImage must contain a slash, or substring(-1) throws. The name keeps its
		// leading slash, so "img/icon.png" gives "/icon.png".
		String filename = actionIconImage.substring(actionIconImage.lastIndexOf("/"));
		if (isFileCached(filename)) {
			reminderIntent.putExtra("cachedPicture", true);
			reminderIntent.putExtra("picture", filename);
		} else {
			File fileToExpose = exposeResource(context, actionIconImage);
			// A null result means the exposed folder couldn't be made, and the reminder goes out
			// without a picture.
			if (fileToExpose != null) {
				try {
					Uri uri = FileProvider.getUriForFile(
							context,
							context.getPackageName() + ".file_provider",
							fileToExpose
					);

					// allow the launcher to access the exposed file
					context.grantUriPermission("com.galnetro.launcher", uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					reminderIntent.putExtra(Intent.EXTRA_STREAM, uri);
					reminderIntent.setType(getMimeType(actionIconImage));
					reminderIntent.setClipData(ClipData.newRawUri("", uri));
					reminderIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					reminderIntent.putExtra("picture", filename);
					// Cached only once the picture goes with the reminder.
					addFileToCache(filename, timestamp);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
		reminderIntent.setPackage("com.galnetro.launcher");
		context.sendBroadcast(reminderIntent);
	}

	public static void unplan(int[] idList) {
		clearCache();
		Context context = NativeUtility.getMainActivity();
		Intent reminderIntent = new Intent("com.galnetro.launcher.UNPLAN_REMINDER");
		reminderIntent.setPackage("com.galnetro.launcher");
		reminderIntent.putExtra("uids", idList);
		context.sendBroadcast(reminderIntent);
	}

	private static void addFileToCache(String filename, Long timestamp) {
		// Keeps the larger timestamp, so an earlier reminder never shortens how long a name counts
		// as cached.
		if (!fileCache.containsKey(filename) || fileCache.get(filename) < timestamp) {
			fileCache.put(filename, timestamp);
		}
	}

	private static void clearCache() {
		fileCache.clear();
	}

	private static boolean isFileCached(String filename) {
		Long now = DeviceUtility.getTimestampNow();
		// A name counts as cached while its stored timestamp is greater than the current time
		// divided by 1000, the clock in seconds. Once past that point, the picture is sent again.
		return fileCache.containsKey(filename) && fileCache.get(filename) > (now / 1000);
	}

	private static File exposeResource(Context context, String realPath) {
		String filename = realPath.substring(realPath.lastIndexOf("/"));
		File exposedDirectory = new File(context.getExternalFilesDir(null) + File.separator + EXPOSED_FILE_PATH);

		// if the folder does not exist, create it.
		// If failed to create folder, exit
		if (!exposedDirectory.exists() && !exposedDirectory.mkdirs()) {
			return null;
		}

		File exposedFile = new File(context.getExternalFilesDir(null) + File.separator + EXPOSED_FILE_PATH + filename);
		// An existing copy is reused as is and never refreshed from realPath.
		if (!exposedFile.exists()) {
			return ContentSharer.copyFile(context, realPath, exposedFile);
		}
		return exposedFile;
	}

	private static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);

		// A missing or unknown extension yields a null type, which setType takes as no type.
		if (extension != null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}

		return type;
	}
}
