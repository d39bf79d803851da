package com.galnetro.commons.dataSharing;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.galnetro.commons.GalnetroActivity;
import com.fennex.modules.NativeUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
Exposes the data from toolStat so other apps can pull data for remote upload
Public methods to this class include:
    1. getJSONToUpload
    2. onJSONUploaded
    Both support passing a Context and calling from inside the app
 */

public abstract class ToolStatClient {
    private static final String TAG = "ToolStatClient";

    /**
     * Queries the ToolStat provider of packageName and groups each row's JSON string under its
     * endpoint, which is the package folder name on the provider side. Any failure is logged and
     * yields whatever was collected so far, possibly an empty map, never null.
     */
    public static HashMap<String, ArrayList<String>> getJSONToUpload(Context context, String packageName, int limit, String filterType) {
        HashMap<String, ArrayList<String>> results = new HashMap<>();
        try {
            // limit and type go into the query string; the provider falls back to the "tool" type
            // when type is absent or unrecognized outside debug builds.
            String uriString = "content://" + packageName + ".commons.tool_stat/?limit=" + limit + "&type=" + filterType;
            Uri uri = Uri.parse(uriString);

            try (Cursor cursor = context.getContentResolver().query(uri, ToolStatProvider.COLUMNS, null, null, null)) {

                if (cursor != null && cursor.moveToFirst()) {
                    // The column check only runs in debug builds; release builds read columns by
                    // name and tolerate extra columns.
                    if(GalnetroActivity.isDebug() && cursor.getColumnCount() != ToolStatProvider.COLUMNS.length) {
                        Log.e(TAG,"Assertion error: Wrong number of columns during ToolStat query");
                        // Thrown inside the outer try, but AssertionError is an Error, not an
                        // Exception, so it is not caught there and propagates to the caller.
                        throw new AssertionError("Wrong number of columns during ToolStat query");
                    }

                    do {
                        String endpoint = cursor.getString(cursor.getColumnIndex("endpoint"));
                        String json = cursor.getString(cursor.getColumnIndex("json"));

                        if(!results.containsKey(endpoint)) {
                            results.put(endpoint, new ArrayList<String>() {{
                                add(json);
                            }});
                        } else {
                            results.get(endpoint).add(json);
                        }
                    } while (cursor.moveToNext());
                }
            }

        } catch(Exception e) {
            Log.e(TAG,"Error during ToolStatClient.getJSONToUpload: " + e.toString());
        }

        return results;
    }

    /**
     * Builds a JSON object mapping each endpoint to an array of parsed JSON objects, e.g.
     * {"pkgA":[{...},{...}]}.
     */
    public static String getJSONStringToUpload(String packageName, int limit, String type) {
        HashMap<String, ArrayList<String>> results = getJSONToUpload(NativeUtility.getMainActivity(), packageName, limit, type);

        JSONObject resultsJSONObject = new JSONObject();

        try {
            for (Map.Entry<String, ArrayList<String>> entry : results.entrySet()) {
                JSONArray jsonArray = new JSONArray();
                for(String result : entry.getValue()) {
                    // Each stored string must be a JSON object; one malformed entry aborts the
                    // whole result.
                    jsonArray.put(new JSONObject(result));
                }
                resultsJSONObject.put(entry.getKey(), jsonArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // On a parse failure this returns "[]", an array, although success returns an object.
            return "[]";
        }

        return resultsJSONObject.toString();
    }

    /**
     * Deletes the same first limit files, over all packages, that a query with the same limit and
     * type returned, so it should follow a successful upload of that batch.
     */
    public static void onJSONUploaded(Context context, String packageName, int limit, String filterType) {
        try {
            String uriString = "content://" + packageName + ".commons.tool_stat/?limit=" + limit + "&type=" + filterType;
            Uri uri = Uri.parse(uriString);

            int result = context.getContentResolver().delete(uri, null, null);


            // Fewer files than limit may be left, so only more deletions than limit are wrong;
            // the check only applies in debug builds.
            if(GalnetroActivity.isDebug() && result > limit) {
                throw new AssertionError("Wrong number of deleted files during ToolStat delete");
            }
        } catch(Exception e) {
            Log.e(TAG,"Error during ToolStatClient.onJSONUploaded: " + e.toString());
        }
    }

    public static void onJSONUploaded(String packageName, int limit, String filterType) {
        onJSONUploaded(NativeUtility.getMainActivity(), packageName, limit, filterType);
    }
}
