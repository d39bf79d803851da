/*
 * Serves usage sessions stored as one JSON file each in the flat folder Library/dataPoint/usage/
 * through a content provider. query reads files in name order, parses each into a five-column row
 * and stops at limit rows. delete walks the same sorted list and removes up to limit JSON files
 * that it can lock. Files that are empty or cannot be parsed are deleted during the query, so they
 * are never returned again.
 */
package com.galnetro.commons.dataSharing;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.galnetro.commons.GalnetroActivity;
import com.fennex.modules.FileUtility;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class UsageStatProvider extends GalnetroProvider {
    private static final String TAG = "UsageStatProvider";

    /**
     * MatrixCursor.addRow takes its values by position, so the order of the values added in query
     * must follow this array.
     */
    static final String[] COLUMNS = new String[] {
            "unix_time",
            "duration",
            "app_package",
            "app_name",
            "is_carer"
    };

    @Override
    protected String getProviderPath() {
        // UsageStatClient builds this same authority from the package name.
        return Objects.requireNonNull(getContext()).getPackageName() + ".commons.session_stat";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        FileUtility.setLocalPath(Objects.requireNonNull(getContext()));

        Log.i(TAG,"Query called on " + uri.toString());
        safetyChecks(uri);
        int limit = getLimit(uri);

        //get list of all usage stat JSON files
        String path = GalnetroActivity.getSavePath(true) + "Library/dataPoint/usage/";
        // The entries listed here are session files, not folders, because usage data is kept flat.
        String[] directories = new File(path).list();

        if(directories == null || directories.length == 0) {
            return null;
        }

        // Sorting by name keeps query and delete walking the files in the same order.
        Arrays.sort(directories);

        MatrixCursor matrixCursorFiles = new MatrixCursor(COLUMNS);
        for (String filename : directories) {
            File file = new File(path + filename);
            if(!isJsonFile(file)) {
                continue;
            }

            // A file locked elsewhere is skipped, so it neither adds a row nor counts toward the
            // limit.
            boolean locked = FileUtility.lockFile(path + filename);

            if(!locked) {
                continue;
            }
            String JSONString = FileUtility.getLockedFileContents(path + filename);
            FileUtility.unlockFile(path + filename);
            if(JSONString != null && JSONString.length() > 0) {
                try {
                    JSONObject jObject = new JSONObject(JSONString);
                    // JSONObject.get throws JSONException when a key is missing, so a file lacking
                    // any of the five fields is deleted in the catch below.
                    matrixCursorFiles.addRow(new Object[]{jObject.get("unix_time"), jObject.get("duration"), jObject.get("app_package"), jObject.get("app_name"), jObject.get("is_carer")});
                } catch (JSONException e) {
                    FileUtility.deleteFile(path + filename);
                    continue;
                }
            } else {
                FileUtility.deleteFile(path + filename);
                continue;
            }
            // The limit is checked after a row is added, so a query stops once the row count
            // reaches the limit.
            if(matrixCursorFiles.getCount() >= limit) {
                break;
            }
        }

        return matrixCursorFiles;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        FileUtility.setLocalPath(Objects.requireNonNull(getContext()));

        safetyChecks(uri);
        int limit = getLimit(uri);

        //get list of all usage stat JSON files
        String path = GalnetroActivity.getSavePath(true) + "Library/dataPoint/usage/";
        String[] directories = new File(path).list();

        if(directories == null || directories.length == 0) {
            return 0;
        }

        Arrays.sort(directories);

        int num_files_deleted = 0;

        //delete the first __limit__ files that query returns: files it skips, not JSON or locked
        //elsewhere, are neither counted nor deleted
        int num_files_walked = 0;
        // num_files_walked counts the JSON files that were locked, whether or not the delete
        // succeeds, and the loop stops once it reaches the limit.
        for(int i = 0; num_files_walked < limit && i < directories.length; i++) {
            File file = new File(path + directories[i]);
            if(!isJsonFile(file) || !FileUtility.lockFile(path + directories[i])) {
                continue;
            }
            num_files_walked++;
            // The file is deleted while still locked, and the lock is released afterwards whether
            // the delete succeeded or not.
            boolean success = file.delete();
            FileUtility.unlockFile(path + directories[i]);
            if(success) {
                num_files_deleted++;
            } else {
                Log.e(TAG,"Count not delete UsageStat file " + path + directories[i]);
            }
        }

        // Only successful deletions are counted, so the result can be lower than the number of
        // files walked.
        return num_files_deleted;
    }
}
