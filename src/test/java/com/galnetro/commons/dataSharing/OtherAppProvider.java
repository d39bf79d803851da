/*
 * A fake ContentProvider standing for another installed Galnetro app, registered under its
 * package's shared-data authority so the client tests can pull from it and push to it. Its query
 * returns only the stored columns, and its update stores what it is sent and counts the calls;
 * both read and write the public fields, which the tests also inspect and change directly.
 */
package com.galnetro.commons.dataSharing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.galnetro.commons.TestApp;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Another Galnetro app's shared-data provider: it answers the asked columns it holds and keeps
 * what it is sent.
 */
public class OtherAppProvider extends ContentProvider {
    /**
     * Every value is held as a string, under the same key names that the client sends and asks
     * for.
     */
    public final Map<String, String> data = new HashMap<>();
    /**
     * Increases by one on each update call, however many values the call carries.
     */
    public int updates = 0;
    /**
     * When true, query throws before it reads any data.
     */
    public boolean needsStoragePermission = false;

    public static OtherAppProvider install(String packageName, long firstInstallTime, String... pairs) {
        TestApp.install(packageName, firstInstallTime);
        // Registers the provider under packageName + ".commons.data", the authority the client is
        // expected to reach for that package.
        OtherAppProvider provider = Robolectric.buildContentProvider(OtherAppProvider.class).create(packageName + ".commons.data").get();
        // Set before the pairs, so a "version" pair overrides it.
        provider.data.put("version", "1");
        for (int i = 0; i < pairs.length; i += 2) {
            provider.data.put(pairs[i], pairs[i + 1]);
        }
        return provider;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (needsStoragePermission) {
            throw new IllegalStateException("Need Storage permission");
        }
        List<String> columns = new ArrayList<>();
        List<String> row = new ArrayList<>();
        // Columns the provider doesn't hold are skipped, so the cursor may have fewer columns than
        // were asked for, or none at all.
        for (String column : projection) {
            if (data.containsKey(column)) {
                columns.add(column);
                row.add(data.get(column));
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        // Always exactly one row, even when no column matched.
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        updates++;
        for (String key : values.keySet()) {
            // Each value is stored as a string, and a key already present is overwritten.
            data.put(key, values.getAsString(key));
        }
        // Returns the number of keys sent, not the number that changed.
        return values.size();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
