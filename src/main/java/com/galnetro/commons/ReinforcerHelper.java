/*
 * Keeps one reinforcer record, made of a sync flag, a timestamp and a JSON string, in static
 * fields mirrored to a JSON file in the save folder. Every getter reloads from the file first, so
 * saved values replace those in memory. setData stamps local edits with the current time, pushes
 * them to the data client and saves. update applies an incoming record only when it is not older
 * than the stored one. File access is wrapped in lockFile and unlockFile.
 */
package com.galnetro.commons;

import android.content.Context;
import android.util.Log;

import com.galnetro.commons.dataSharing.GenericDataClient;
import com.fennex.modules.FileUtility;
import com.fennex.modules.NativeUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class ReinforcerHelper {
	private static final String SYNC = "sync";
	private static final String TIMESTAMP = "timestamp";
	private static final String DATA = "data";
	private static final String FILENAME = "Reinforcer.json";

	private static final String TAG = "ReinforcerHelper";

	private static boolean shouldSync = false;
	private static long timestamp = 0;
	/**
	 * These defaults hold until a save file with matching keys is read.
	 */
	private static String jsonData = "{}";

	/**
	 * Indicates if current reinforcer should be synced with cloud
	 *
	 * @return indication if Reinforcer should be synced
	 */
	public static boolean shouldSync() {
		loadInternal();
		return shouldSync;
	}

	public static long getTimestamp() {
		loadInternal();
		return timestamp;
	}

	public static String getData() {
		loadInternal();
		return jsonData;
	}

	public static void setData(boolean shouldSync, String jsonData) {
		ReinforcerHelper.jsonData = jsonData;
		ReinforcerHelper.shouldSync = shouldSync;
		timestamp = DeviceUtility.getTimestampNow();
		if (NativeUtility.getMainActivity() != null) {
			GenericDataClient.pushReinforcer(NativeUtility.getMainActivity(), ReinforcerHelper.jsonData, ReinforcerHelper.shouldSync, timestamp);
		}
		save();
	}

	public static void update(Context context, boolean shouldSync, String jsonData, long timestamp) {
		loadInternal();

		// The last writer wins, ties included: with a stored timestamp of 1500, an incoming 1500
		// is applied and 1499 ignored.
		if (timestamp >= ReinforcerHelper.timestamp) {
			ReinforcerHelper.shouldSync = shouldSync;
			ReinforcerHelper.jsonData = jsonData;
			ReinforcerHelper.timestamp = timestamp;
			save();
		}
	}

	private static String getSavePath() {
		return GalnetroActivity.getSavePath(true) + FILENAME;
	}

	/**
	 * Only keys present with the expected type overwrite the fields. Missing or mistyped keys, an
	 * empty file or a failed lock leave the values in memory as they are.
	 */
	private static void loadInternal() {
		// nothing is loaded if the save file could not be locked
		if (!FileUtility.lockFile(getSavePath())) {
			return;
		}

		String content = FileUtility.getLockedFileContents(getSavePath());
		if (content == null || content.isEmpty()) {
			FileUtility.unlockFile(getSavePath());
			return;
		}

		try {
			JSONObject reader = new JSONObject(content);

			if (reader.has(SYNC) && reader.get(SYNC) instanceof Boolean) {
				shouldSync = reader.getBoolean(SYNC);
			}

			// the timestamp is saved as a string
			if (reader.has(TIMESTAMP) && reader.get(TIMESTAMP) instanceof String) {
				// For example, the saved string "1500" is read back as the long 1500.
				timestamp = Long.parseLong((String) reader.get(TIMESTAMP));
			}

			if (reader.has(DATA) && reader.get(DATA) instanceof String) {
				jsonData = (String) reader.get(DATA);
			}
		} catch (JSONException e) {
			Log.e(TAG, "load failed (JSON Exception)");
			e.printStackTrace();
		}
		FileUtility.unlockFile(getSavePath());
	}

	private static void save() {
		FileUtility.lockFile(getSavePath());
		JSONObject list = new JSONObject();

		try {
			list.put(SYNC, shouldSync);
			list.put(TIMESTAMP, Long.toString(timestamp));
			list.put(DATA, jsonData);
		} catch (Exception e) {
			Log.e(TAG, "save failed (JSON Exception)");
			e.printStackTrace();
			FileUtility.unlockFile(getSavePath());
			return;
		}

		FileUtility.writeLockedFile(getSavePath(), list.toString());
		FileUtility.unlockFile(getSavePath());
	}
}
