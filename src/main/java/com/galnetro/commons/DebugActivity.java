/*
 * Builds a zip of the app's internal files directory, plus a JSON list of every file path found
 * there. It then offers the zip through a share chooser and, on newer Android versions, copies it
 * into the shared Documents collection. onCreate shows a spinner and runs the whole job on one
 * background thread: createDebugZip walks the tree through addFolderToZip and addFileToZip,
 * writeSetToFile produces the list, and the archive then goes to shareDebugInformation and
 * saveFileToDocuments. The activity finishes itself afterwards, and each run replaces the previous
 * archive at the same path.
 */
package com.galnetro.commons;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;

public class DebugActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defaults to true, so a launch without the extra includes media folders.
		boolean withMedia = getIntent().getBooleanExtra(DebugHelper.EXTRA_MEDIA, true);

		addProgressBar();

		// Zipping can take long, so it runs off the main thread while the spinner stays visible.
		// finish is called whether or not a zip was produced, so a failed export just closes the
		// screen.
		new Thread(() -> {
			File debugFile = createDebugZip(this, withMedia);
			if (debugFile != null && debugFile.exists()) {
				shareDebugInformation(this, debugFile);
				// saveFileToDocuments relies on the MediaStore RELATIVE_PATH column, which exists
				// from API 29; below that only the share chooser is offered.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					saveFileToDocuments(this, debugFile);
				}
			}
			this.finish();
		}).start();
	}

	/**
	 * A semi-transparent black layout with a 100x100 indeterminate spinner centred in it becomes
	 * the whole content view.
	 */
	private void addProgressBar() {
		RelativeLayout rl = new RelativeLayout(this);
		ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		pb.setIndeterminate(true);
		pb.setVisibility(View.VISIBLE);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
		rl.setBackgroundColor(0xAA000000);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		rl.addView(pb, params);
		setContentView(rl);
	}

	private static void shareDebugInformation(Context context, File file) {
		// The authority must match a FileProvider declared for this package, and the file must lie
		// under one of its configured paths, otherwise getUriForFile throws
		// IllegalArgumentException.
		Uri uri = FileProvider.getUriForFile(
				context,
				context.getPackageName() + ".file_provider",
				file
		);

		Intent intent = new Intent();
		String[] emailAddress = new String[]{"support@company.example"};
		String mimeType = "application/zip";

		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, emailAddress);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.setType(mimeType);
		// Putting the URI in the ClipData as well as in EXTRA_STREAM lets the grant flags below
		// reach the app picked in the chooser.
		intent.setClipData(ClipData.newRawUri("", uri));
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(Intent.createChooser(intent, "Choose an app to send debug information to"));
	}

	private static void saveFileToDocuments(Context context, File file) {
		// Runs on API 30 and above, or on API 29 only when GalnetroActivity.isDebug() is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || GalnetroActivity.isDebug()) {
			String packageName = context.getPackageName();

			Calendar instance = Calendar.getInstance();
			try {
				ContentValues contentValues = new ContentValues();

				// Specify the name of the file
				String date = instance.get(Calendar.YEAR) + "-" + (instance.get(Calendar.MONTH) + 1) + "-" + instance.get(Calendar.DATE);
				// The date uses the zero-based Calendar month plus one, with no zero padding, so
				// day 5 of month index 2 gives a name ending in -3-5_debug_export.zip.
				contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, date + "_debug_export.zip");

				// Specify the MIME type of the file
				contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "application/zip");

				// Specify the location where the file should be saved
				contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/" + packageName);

				// Insert the ContentValues into the MediaStore to get a unique Uri for the new file
				Uri outputUri = context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), contentValues);

				// Open an OutputStream to the output Uri
				if (outputUri != null) {
					OutputStream outputStream = context.getContentResolver().openOutputStream(outputUri);
					FileInputStream inputStream = new FileInputStream(file);
					try {
						if (outputStream != null) {
							FileUtils.copy(inputStream, outputStream);
						}
					} finally {
						// Close both streams, also when the copy fails
						inputStream.close();
						if (outputStream != null) {
							outputStream.close();
						}
					}
				}
			} catch (IOException e) {
				// Handle the exception - cannot write data
				Log.e(TAG, "Failed to save file in document directory : " + e.getMessage());
			}
		}
	}

	private static final String TAG = "DebugActivity";
	private static final int BUFFER_SIZE = 1024;
	/**
	 * The name is fixed, so each export overwrites the previous archive in the debug folder.
	 */
	private static final String DEBUG_FILE_NAME = "debug_export.zip";

	/**
	 * Returns the finished archive, or null when the debug folder can't be created or an I/O step
	 * throws; onCreate treats null as no export.
	 */
	private static File createDebugZip(Context context, boolean withMedia) {
		File debugExportFile;
		Set<String> resultsTable = null;
		File filesDir = context.getFilesDir();
		File fileList;
		String zipFile = context.getExternalFilesDir(null) + "/debug/" + DEBUG_FILE_NAME;
		File debugDir = new File(context.getExternalFilesDir(null) + "/debug/");

		// if directories are not present and unable to create them, the method aborts
		if (!debugDir.exists() && !debugDir.mkdirs()) {
			return null;
		}

		File file = new File(zipFile);
		// delete previous debug if it exists

		if (file.exists()) {
			file.delete();
		}

		try {
			// Entries are written in order: every file from the internal files tree first, then
			// FileList.json last.
			ZipOutputStream bufferOutputZipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));

			resultsTable = addFolderToZip("", filesDir, bufferOutputZipStream, withMedia);
			// The list goes to a temporary file because addFileToZip reads from a File; it is
			// deleted once copied into the archive.
			fileList = writeSetToFile(debugDir.getPath() + "/FileList.json", resultsTable);

			addFileToZip(fileList.getName(), fileList, bufferOutputZipStream);
			fileList.delete();

			bufferOutputZipStream.flush();
			// Closing finishes the last entry and writes the zip directory that makes the archive
			// readable.
			bufferOutputZipStream.close();
			debugExportFile = new File(zipFile);
		} catch (FileNotFoundException e) {
			Log.i(TAG, "DebugActivity createDebugZip got a FileNotFoundException, message : " + e.getMessage());
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		Log.i(TAG, "Debug zip created");
		return debugExportFile;
	}

	/**
	 * Serialises the set as a JSON array of strings, and returns the File even when creating or
	 * writing it failed.
	 */
	private static File writeSetToFile(String filePath, Set<String> set) {
		JSONArray json = new JSONArray(set);
		File file = new File(filePath);
		try {
			// if file already exists delete it to create a fresh one
			if (!file.createNewFile()) {
				if (file.delete()) {
					file.createNewFile();
				}
			}
		} catch (IOException e) {
			Log.i(TAG, "DebugActivity could not create the file : " + e.getMessage());
			e.printStackTrace();
		}
		try {
			Writer writer = new BufferedWriter(new FileWriter(file));
			writer.write(json.toString());
			writer.close();
		} catch (Exception e) {
			Log.i(TAG, "DebugActivity could not create the file : " + e.getMessage());
		}

		return file;
	}

	/**
	 * Copies one file into the zip under the entry name path, in BUFFER_SIZE chunks. The entry is
	 * closed by the next putNextEntry or when the stream closes.
	 */
	private static void addFileToZip(String path, File file, ZipOutputStream zip) throws IOException {
		byte[] data = new byte[BUFFER_SIZE];
		BufferedInputStream bufferInputStream = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);

		try {
			int i;
			zip.putNextEntry(new ZipEntry(path));

			while ((i = bufferInputStream.read(data, 0, BUFFER_SIZE)) != -1) {
				zip.write(data, 0, i);
			}
		} catch (ZipException e) {
			Log.e(TAG, "DebugActivity could not add file " + path + " : " + e.getMessage());
		} finally {
			bufferInputStream.close();
		}
	}

	/**
	 * Recursively zips the regular files under folder and returns the relative paths of all files
	 * seen, including those the media filter keeps out of the zip.
	 */
	private static Set<String> addFolderToZip(String path, File folder, ZipOutputStream zip, boolean withMedia) throws IOException {
		final Set<String> result = new HashSet<>();
		String filePath;

		// listFiles returns null when the folder can't be listed, and requireNonNull turns that
		// into a NullPointerException.
		File[] files = Objects.requireNonNull(folder.listFiles());
		for (File file : files) {
			// if the file is a directory
			if (file.isDirectory()) {
				//recursive
				result.addAll(addFolderToZip(path + "/" + file.getName(), file, zip, withMedia));
			} else {
				filePath = (path.isEmpty() ? "" : path + "/") + file.getName();
				result.add(filePath);
				// Without media, files whose folder path contains Resources or Thumbnails anywhere
				// are left out of the zip but still recorded in the list.
				if (withMedia || (!path.contains("Resources") && !path.contains("Thumbnails"))) {
					addFileToZip(filePath, file, zip);
				}
			}
		}

		return result;
	}
}
