/*
 * Serves stat JSON files from per-package folders through a content provider, selected by the
 * URI's type parameter. Tool files are read from tool/<package>/ and content add and delete files
 * from ContentForStats/<package>/ToAdd/ or ToDelete/. query returns up to limit files as rows of
 * file text and package folder name, and delete removes files in the same sorted walk. A client is
 * expected to query, upload the rows, and then delete with the same limit and type. Each file is
 * locked while it is read or deleted, and files locked elsewhere are skipped.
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
import java.util.Map;
import java.util.Objects;

public class ToolStatProvider extends GalnetroProvider {
    private static final String TAG = "ToolStatProvider";
    /**
     * ToolStatClient passes this array as the projection and reads columns by name; the second
     * column holds the package folder name, which the client groups rows by.
     */
    static final String[] COLUMNS = new String[] {
            "json",
            "endpoint"
    };

    /**
     * These are the only values accepted in the URI's type parameter; getUriType maps anything
     * else to TOOL_TYPE or asserts.
     */
    public static final String TOOL_TYPE = "tool";
    public static final String CONTENT_ADD_TYPE = "content_add";
    public static final String CONTENT_DELETE_TYPE = "content_delete";

    /**
     * Both content types share one root folder and are split by getSubFolderPath; for example,
     * content_delete for package folder p reads ContentForStats/p/ToDelete/.
     */
    protected String getFolderPath(String type) {
        if(type.equals(CONTENT_ADD_TYPE) || type.equals(CONTENT_DELETE_TYPE)) {
            return "ContentForStats/";
        } else {
            return "tool/";
        }
    }

    /**
     * Tool files sit directly in the package folder, so the empty string leaves packagePath ending
     * at "<package>/".
     */
    protected String getSubFolderPath(String type) {
        if(type.equals(CONTENT_ADD_TYPE)) {
            return "ToAdd/";
        } else if(type.equals(CONTENT_DELETE_TYPE)) {
            return "ToDelete/";
        } else {
            return "";
        }
    }

    @Override
    protected String getProviderPath() {
        // The authority must match the one clients build from the package name,
        // "<package>.commons.tool_stat".
        return Objects.requireNonNull(getContext()).getPackageName() + ".commons.tool_stat";
    }

    /**
     * A missing type defaults to tool; an unknown one, for example ?type=foo, throws in debug
     * builds and becomes tool in release builds.
     */
    protected String getUriType(Uri uri) {
        Map<String, String> params = splitQuery(uri);

        String type;

        if(params.containsKey("type")) {
            type = params.get("type");
        } else {
            type = TOOL_TYPE;
        }

        if(!type.equals(TOOL_TYPE) && !type.equals(CONTENT_ADD_TYPE) && !type.equals(CONTENT_DELETE_TYPE)) {
            if(GalnetroActivity.isDebug()) {
                throw new AssertionError("Unrecognized type sent to ToolStatProvider");
            } else {
                type = TOOL_TYPE;
            }
        }

        return type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        FileUtility.setLocalPath(Objects.requireNonNull(getContext()));

        Log.i(TAG,"Query called on " + uri.toString());
        safetyChecks(uri);
        int limit = getLimit(uri);

        String contentType = getUriType(uri);

        //get list of all package directories inside the ToolStat data folder for this type
        String path = GalnetroActivity.getSavePath(true) + "Library/dataPoint/" + getFolderPath(contentType);
        // File.list returns null when the folder does not exist or is not a directory.
        String[] directories = new File(path).list();

        if(directories == null || directories.length == 0) {
            // A null cursor rather than an empty one; the client checks for null before reading.
            return null;
        }

        // File.list gives no fixed order, and sorting both levels by name makes delete walk the
        // files in the same order as query.
        Arrays.sort(directories);

        MatrixCursor matrixCursorFiles = new MatrixCursor(COLUMNS);
        for (String packageFolder : directories) {
            String packagePath = path + packageFolder + "/" + getSubFolderPath(contentType);
            String[] files = new File(packagePath).list();

            // A null list means the entry is a plain file or the subfolder is missing, so it is
            // skipped.
            if(files == null || files.length <= 0) {
                continue;
            }

            Arrays.sort(files);

            for (String filename : files) {
                File file = new File(packagePath + filename);
                if(!isJsonFile(file)) {
                    continue;
                }

                boolean locked = FileUtility.lockFile(packagePath + filename);

                if(!locked) {
                    continue;
                }
                String JSONString = FileUtility.getLockedFileContents(packagePath + filename);
                // The lock is held only for the read and is released before any row is added or
                // the file is deleted.
                FileUtility.unlockFile(packagePath + filename);
                if(JSONString != null && JSONString.length() > 0) {
                    matrixCursorFiles.addRow(new Object[]{JSONString, packageFolder});
                } else {
                    // An empty or unreadable file is removed so it is not picked again, and it
                    // adds no row toward the limit.
                    FileUtility.deleteFile(packagePath + filename);
                    continue;
                }

                // limit is the total row count across all packages, as delete counts it.
                if(matrixCursorFiles.getCount() >= limit) {
                    break;
                }
            }
            // The inner break leaves only the file loop, so this check stops the walk over the
            // remaining package folders.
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
        String contentType = getUriType(uri);

        //get list of all package directories inside the ToolStat data folder for this type
        String path = GalnetroActivity.getSavePath(true) + "Library/dataPoint/" + getFolderPath(contentType);
        String[] directories = new File(path).list();

        if(directories == null || directories.length == 0) {
            return 0;
        }

        Arrays.sort(directories);

        // num_files_walked counts every JSON file this method managed to lock, even if its delete
        // fails, so a failed delete still uses one slot of the limit.
        int num_files_deleted = 0;
        int num_files_walked = 0;
        for (String packageFolder : directories) {
            String packagePath = path + packageFolder + "/" + getSubFolderPath(contentType);
            String[] files = new File(packagePath).list();

            if(files == null || files.length <= 0) {
                continue;
            }

            Arrays.sort(files);

            //delete the first __limit__ files over all packages, in query's order: files it skips,
            //not JSON or locked elsewhere, are neither counted nor deleted
            for(int i = 0; num_files_walked < limit && i < files.length; i++) {
                File file = new File(packagePath + files[i]);
                // Because of short-circuit evaluation, lockFile is only called for JSON files.
                if(!isJsonFile(file) || !FileUtility.lockFile(packagePath + files[i])) {
                    continue;
                }
                num_files_walked++;
                // The file is deleted while still locked, and the lock is released afterwards
                // whether the delete succeeded or not.
                boolean success = file.delete();
                FileUtility.unlockFile(packagePath + files[i]);
                if(success) {
                    num_files_deleted++;
                } else {
                    Log.e(TAG,"Count not delete ToolStat file " + packagePath + files[i]);
                }
            }
        }

        // ToolStatClient compares this count with the limit in debug builds.
        return num_files_deleted;
    }
}
