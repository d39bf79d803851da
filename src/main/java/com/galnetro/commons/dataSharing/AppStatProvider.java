package com.galnetro.commons.dataSharing;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.galnetro.commons.GalnetroActivity;
import com.fennex.modules.FileUtility;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves exercise data-point files as cursor rows and deletes them once the client reports them
 * uploaded.
 */
public class AppStatProvider extends GalnetroProvider{
    private static final String TAG = "AppStatProvider";

    protected String getProviderPath(){ return Objects.requireNonNull(getContext()).getPackageName() + ".commons.app_stat"; }

    // Columns found in each returned database
    static final String[] COLUMNS = {"unix_time", "duration", "app_package", "is_carer", "success_rate", "level", "exercise_id"};

    @SuppressLint("Recycle") // cursor is closed by the receiver of the Uri
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        FileUtility.setLocalPath(Objects.requireNonNull(getContext()));
        Log.i(TAG, "Query called on " + uri.toString());
        safetyChecks(uri);
        int limit = getLimit(uri);

        // Here our query is very simple, we ignore the filters that the calling package applied
        String saveLibraryPath = GalnetroActivity.getSavePath(true) + "Library/dataPoint/exercise/";
        String[] fileNames = (new File(saveLibraryPath)).list();
        // Having no files returns null rather than an empty cursor. The client treats null as
        // nothing found.
        if (fileNames == null || fileNames.length == 0) { return null; } // Files not found
        // File.list has no fixed order. Sorting by name gives delete the same order, so it removes
        // the files that were returned here.
        Arrays.sort(fileNames);

        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for(String fileName : fileNames){
            // A file that cannot be locked is skipped without counting against the limit and can
            // be read by a later query.
            if(!isJsonFile(new File(saveLibraryPath + fileName)) ||  !FileUtility.lockFile(saveLibraryPath + fileName))
                continue;

            // Get the content of the file, read it and format it into the cursor
            String fileContent = FileUtility.getLockedFileContents(saveLibraryPath + fileName);
            FileUtility.unlockFile(saveLibraryPath + fileName);
            // Empty files are deleted here so they do not stay in front of later pages. They take
            // no row and no limit slot.
            if(fileContent == null || fileContent.length() <= 0){ FileUtility.deleteFile(saveLibraryPath + fileName); continue; }
            try{
                JSONObject fileAsJson = new JSONObject(fileContent);
                // JSONObject.get throws when a key is missing, so a file lacking any column is
                // deleted below like malformed JSON.
                cursor.addRow(new Object[]{fileAsJson.get("unix_time"), fileAsJson.get("duration"),
                        fileAsJson.get("app_package"), fileAsJson.get("is_carer"), fileAsJson.get("success_rate"),
                        fileAsJson.get("level"), fileAsJson.get("exercise_id")});

                // Limit reached, ignore the rest of the files
                if(cursor.getCount() >= limit) { break; }
            }
            catch(JSONException e){ FileUtility.deleteFile(saveLibraryPath + fileName); }
        }

        return cursor;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        FileUtility.setLocalPath(Objects.requireNonNull(getContext()));
        safetyChecks(uri);
        int nFilesDeleted = 0;
        int limit = getLimit(uri);

        String saveLibraryPath = GalnetroActivity.getSavePath(true) + "Library/dataPoint/exercise/";
        String[] fileNames = (new File(saveLibraryPath)).list();
        if (fileNames == null || fileNames.length == 0) { return 0; } // Files not found
        Arrays.sort(fileNames); // Same order as in query

        // Files query skips, not JSON or locked elsewhere, are neither counted nor deleted
        for(int i = 0, nFilesWalked = 0; nFilesWalked < limit && i < fileNames.length; i++){
            if(!isJsonFile(new File(saveLibraryPath + fileNames[i])) || !FileUtility.lockFile(saveLibraryPath + fileNames[i]))
                continue;
            // The counter counts every file walked, not every file deleted, so a failed delete
            // still uses a slot. This keeps the walk in step with the rows the query returned.
            nFilesWalked++;
            if((new File(saveLibraryPath + fileNames[i])).delete()) nFilesDeleted++;
            else Log.e(TAG, "Count not delete AppStat file " + saveLibraryPath + fileNames[i]);
            FileUtility.unlockFile(saveLibraryPath + fileNames[i]);
        }
        return nFilesDeleted;
    }
}
