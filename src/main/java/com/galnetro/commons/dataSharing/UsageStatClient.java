/*
 * Reads usage session rows from the provider behind "<package>.commons.session_stat" and turns
 * each row into a JSON object for upload. After the upload, onJSONUploaded asks the provider to
 * delete the same number of files, so it should use the limit given to the read. Both methods log
 * and swallow every exception, so a read can return a partial array and a failed delete produces
 * no result for the caller.
 */
package com.galnetro.commons.dataSharing;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.galnetro.commons.GalnetroActivity;
import com.fennex.modules.NativeUtility;

import org.json.JSONArray;
import org.json.JSONObject;

/*
Exposes the data from UsageStats so other apps can pull data for remote upload
Public methods to this class include:
    1. getJSONToUpload
    2. onJSONUploaded
    Both support passing a Context and calling from inside the app
 */

public class UsageStatClient {
    private static final String TAG = "UsageStatClient";

    public static JSONArray getJSONToUpload(Context context, String packageName, int limit) {
        JSONArray jsonArrayToPost = new JSONArray();

        try {
            // This must match UsageStatProvider's authority; unlike tool stats, no type parameter
            // is sent.
            String uriString = "content://" + packageName + ".commons.session_stat/?limit=" + limit;
            Uri uri = Uri.parse(uriString);

            // The try-with-resources block closes the cursor even when building a row throws.
            try (Cursor cursor = context.getContentResolver().query(uri, UsageStatProvider.COLUMNS, null, null, null)) {

                // The provider returns null when the usage folder is missing or empty, which
                // leaves the array empty.
                if (cursor != null && cursor.moveToFirst()) {
                    if(GalnetroActivity.isDebug() && cursor.getColumnCount() != UsageStatProvider.COLUMNS.length) {
                        throw new AssertionError("Wrong number of columns during UsageStats query");
                    }

                    do {
                        JSONObject jsonObjectRow = new JSONObject();
                        jsonObjectRow.put("unix_time", cursor.getString(cursor.getColumnIndex("unix_time")));
                        jsonObjectRow.put("duration", cursor.getLong(cursor.getColumnIndex("duration")));
                        jsonObjectRow.put("app_package", cursor.getString(cursor.getColumnIndex("app_package")));
                        jsonObjectRow.put("app_name", cursor.getString(cursor.getColumnIndex("app_name")));
                        // is_carer is read as text and becomes true only when it is exactly
                        // "true"; a null value throws, and the rows built so far are returned.
                        jsonObjectRow.put("is_carer", cursor.getString(cursor.getColumnIndex("is_carer")).equals("true"));
                        jsonArrayToPost.put(jsonObjectRow);
                    } while (cursor.moveToNext());
                }
            }

        } catch(Exception e) {
            Log.e(TAG,"Error during UsageStatClient.getJSONToUpload: " + e.toString());
        }

        // If a row fails partway through, the rows already added are still returned.
        return jsonArrayToPost;
    }

    /**
     * The app's main activity serves as the Context, and an empty result serializes as "[]".
     */
    public static String getJSONStringToUpload(String packageName, int limit) {
        return getJSONToUpload(NativeUtility.getMainActivity(), packageName, limit).toString();
    }

    public static void onJSONUploaded(Context context, String packageName, int limit) {
        try {
            // The URI must carry the same limit as the read, so that delete removes the files that
            // were uploaded.
            String uriString = "content://" + packageName + ".commons.session_stat/?limit=" + limit;
            Uri uri = Uri.parse(uriString);

            int result = context.getContentResolver().delete(uri, null, null);

            // Fewer deletions are normal when fewer than limit files exist; only debug builds
            // assert, and only on more deletions than limit.
            if(GalnetroActivity.isDebug() && result > limit) {
                throw new AssertionError("Wrong number of deleted files during UsageStats delete");
            }
        } catch(Exception e) {
            Log.e(TAG,"Error during UsageStatClient.onJSONUploaded: " + e.toString());
        }
    }

    public static void onJSONUploaded(String packageName, int limit) {
        // This overload uses the main activity as the Context, like getJSONStringToUpload.
        onJSONUploaded(NativeUtility.getMainActivity(), packageName, limit);
    }
}
