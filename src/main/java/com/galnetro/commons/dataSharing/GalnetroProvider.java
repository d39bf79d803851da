/*
 * Base content provider that refuses query, insert, update and delete by throwing
 * SecurityException, leaving subclasses to override the operations they serve. A subclass supplies
 * getProviderPath, which shapes both the MIME type and the URI prefix accepted by safetyChecks.
 * Its helpers let a subclass read a 'limit' query parameter through splitQuery with a default
 * fallback, check storage permission and the caller's package and signature, and pick out JSON
 * files.
 */
package com.galnetro.commons.dataSharing;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Process;
import android.util.Log;

import androidx.annotation.NonNull;

import com.galnetro.commons.GalnetroActivity;
import com.galnetro.commons.DeviceUtility;
import com.fennex.modules.DevicePermissions;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** Basic ContentProvider class for Galnetro */
public abstract class GalnetroProvider extends ContentProvider {

    @Override
    public String getType(@NonNull Uri uri) {
        // Example: a provider path of 'p.data' gives vnd.android.cursor.item/vnd.p.data.
        return "vnd.android.cursor.item/vnd." + getProviderPath();
    }

    @Override
    public boolean onCreate() { return true; } // called when class is registered on OS level

    @SuppressLint("Recycle") // Subclasses should override this
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        throw new SecurityException("Query is not allowed");
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        throw new SecurityException("Insert is not allowed");
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new SecurityException("Update is not allowed");
    }

    /** Subclasses should override this */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        throw new SecurityException("Delete is not allowed");
    }

    /**
     * Upper bound for a requested limit, enforced only by the debug assertion in getLimit.
     */
    final static int LOCK_FILES_LIMIT = 200;
    protected abstract String getProviderPath();
    private static final int DEFAULT_PAGE_SIZE = 20;

    protected int getDefaultLimit() {
        return DEFAULT_PAGE_SIZE;
    }

    // Read the limit set by the URI, falling back to the default one
    protected int getLimit(Uri uri){
        int limit = 0;
        Map<String,String> query = splitQuery(uri);
        if (query.containsKey("limit"))
            limit = Integer.parseInt(query.get("limit"));
        // Zero, from a missing or '0' parameter, falls back to the default, 20 unless overridden;
        // '?limit=50' gives 50, and negative numbers pass through unchanged.
        if(limit == 0)
            limit = getDefaultLimit();

        // In debug builds '?limit=300' throws AssertionError, while release builds return 300.
        if(GalnetroActivity.isDebug() && limit > LOCK_FILES_LIMIT)
            throw new AssertionError("Limit is too high");
        return limit;
    }

    protected static Map<String, String> splitQuery(Uri uri) {
        Map<String, String> query_pairs = new LinkedHashMap<>();
        String query = uri.getQuery();
        if(query == null || query.isEmpty()) { return query_pairs; }

        String[] pairs = query.split("&");
        for (String pair : pairs) {
            // Each pair splits at its first '=', so 'a=b=c' maps a to 'b=c'; a repeated key keeps
            // its first position but takes the last value.
            int idx = pair.indexOf("=");
            query_pairs.put(pair.substring(0, idx), pair.substring(idx + 1));
            Log.i("GalnetroProvider", "added pair: " + pair.substring(0, idx) + " = " + pair.substring(idx + 1));
        }
        return query_pairs;
    }

    // Safety checks on storage permission, URI and calling package
    protected void safetyChecks(Uri uri){
        // The storage permission is demanded only when DeviceUtility.canUsePublicStorage() is
        // true.
        if(DeviceUtility.canUsePublicStorage() && !DevicePermissions.hasPermission(getContext(), 0))
            throw new IllegalStateException("Need Storage permission");
        if(!uri.toString().startsWith("content://" + getProviderPath() + "/"))
            throw new IllegalArgumentException("URI not recognized");
        String callingPackage = getCallingPackage();
        // A null calling package passes this check; the signature check below handles it for calls
        // from other processes.
        if(callingPackage != null && !callingPackage.startsWith("com.galnetro"))
            throw new IllegalArgumentException("Calling package not recognized");
        // Another process must also be signed with this app's certificate, so a look-alike name or
        // a call with no package is refused.
        if(Binder.getCallingUid() != Process.myUid() && (callingPackage == null || getContext().getPackageManager()
                .checkSignatures(callingPackage, getContext().getPackageName()) != PackageManager.SIGNATURE_MATCH))
            throw new IllegalArgumentException("Calling package not recognized");
    }

    protected static boolean isJsonFile(File file) {
        // True for a non-directory whose absolute path ends in 'json' and holds a '.' after its
        // first character.
        return (!file.isDirectory() && file.getAbsolutePath().lastIndexOf('.') > 0 &&
                file.getAbsolutePath().endsWith("json"));
    }
}
