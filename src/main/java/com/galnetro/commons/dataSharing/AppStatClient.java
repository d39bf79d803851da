/*
 * Reads and deletes app usage records through a content provider whose authority is the calling
 * package plus '.commons.app_stat', passing a row limit as the 'limit' query parameter.
 * getJSONToUpload turns each returned row into a JSONObject and collects them in a JSONArray, and
 * onJSONUploaded asks the provider to delete rows through the same URI shape once they are sent.
 * The overloads without a Context use NativeUtility's main activity as Context. Both methods log
 * any exception and never rethrow it.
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

//When the app wants to read or delete AppStats data, it does it with this class, which queries the AppStatProvider.
public class AppStatClient {
    private static final String TAG = "AppStatClient";

    public static JSONArray getJSONToUpload(Context context, String callingPackage, int limit){
        JSONArray packet = new JSONArray();
        try {
            Uri uri = Uri.parse("content://" + callingPackage + ".commons.app_stat" + "/?limit=" + limit);
            try(Cursor cursor = context.getContentResolver().query(uri, AppStatProvider.COLUMNS, null, null, null)){
                if (cursor == null || !cursor.moveToFirst())
                    return packet; // Query found nothing

                // The column count is only checked in debug builds; release builds go on and read
                // each column by name.
                if (GalnetroActivity.isDebug() && cursor.getColumnCount() != AppStatProvider.COLUMNS.length)
                    throw new AssertionError("Wrong number of columns during AppStats query");

                do{
                    // Get the result
                    JSONObject apt = new JSONObject();
                    apt.put("unix_time", cursor.getString(cursor.getColumnIndex("unix_time")));
                    apt.put("duration", cursor.getLong(cursor.getColumnIndex("duration")));
                    apt.put("app_package", cursor.getString(cursor.getColumnIndex("app_package")));
                    // is_carer comes back as text and becomes a JSON boolean, and only the exact
                    // string 'true' maps to true.
                    apt.put("is_carer", cursor.getString(cursor.getColumnIndex("is_carer")).equals("true") );
                    apt.put("success_rate", cursor.getFloat(cursor.getColumnIndex("success_rate")));
                    apt.put("level", cursor.getLong(cursor.getColumnIndex("level")));
                    apt.put("exercise_id", cursor.getString(cursor.getColumnIndex("exercise_id")));
                    packet.put(apt);
                } while (cursor.moveToNext());
            }
        }
        catch(Exception e){ Log.e(TAG, "Error during AppStatClient.getJSONToUpload: " + e.toString()); }
        // An exception partway through the rows is logged and the rows already added are still
        // returned, so the array may hold fewer rows than the query found.
        return packet;
    }
    @SuppressWarnings("unused")
    public static String getJSONStringToUpload(String callingPackage, int limit) { return getJSONToUpload(NativeUtility.getMainActivity(), callingPackage, limit).toString(); }

    // deletes a certain number of data packets from the app stat library, once they have been uploaded
    public static void onJSONUploaded(Context context, String callingPackage, int limit){
        try {
            Uri uri = Uri.parse("content://" + callingPackage + ".commons.app_stat" + "/?limit=" + limit);
            // The provider's returned count is used only by the debug check below.
            int result = context.getContentResolver().delete(uri, null, null);

            // Fewer files than limit may be left, so only more deletions than limit are wrong
            if (GalnetroActivity.isDebug() && result > limit)
                throw new AssertionError("Wrong number of deleted files during AppStats delete");
        }
        catch(Exception e){ Log.e(TAG, "Error during AppStatClient.onJSONUploaded: " + e.toString()); }
    }
    @SuppressWarnings("unused")
    public static void onJSONUploaded(String callingPackage, int limit){ onJSONUploaded(NativeUtility.getMainActivity(), callingPackage, limit); }
}
