/*
 * Serves this app's shared values to other apps through a content provider at <own
 * package>.commons.data and applies the values they send. A query keeps only the supported columns
 * of the projection. It returns a single-row MatrixCursor whose values are read from credential,
 * carer, purchase and reinforcer state in the same order. An update keeps the supported keys and
 * rejects a mismatched version. It then returns 1 for the version plus the count from
 * GenericDataClient.handleModifications, which the client compares with the number of values it
 * sent. Insert and delete always throw SecurityException.
 */
package com.galnetro.commons.dataSharing;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.galnetro.commons.CarerWrapper;
import com.galnetro.commons.ReinforcerHelper;
import com.galnetro.commons.StorePurchase;
import com.galnetro.commons.api.credentials.Credentials;
import com.galnetro.commons.api.credentials.IDInformation;
import com.fennex.modules.FileUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class GenericDataProvider extends GalnetroProvider {

    private static final String TAG = "GenericDataProvider";

    /**
     * Drops unsupported projection columns with a warning, so the cursor's columns and the value
     * list built from them have the same order and length.
     */
    protected String[] supportedColumns(String[] projection) {
        List<String> cols = new ArrayList<>();
        for (String col : projection) {
            if (DataColumns.SUPPORTED_COLUMNS.contains(col))
                cols.add(col);
            else
                Log.w(TAG, "Unsupported column in project: " + col);
        }

        return cols.toArray(new String[0]);
    }

    /**
     * Builds one value per requested column, in projection order, so addRow lines each value up
     * with its column. It throws AssertionError when the device ID infos cannot be loaded, even if
     * no ID column was asked for.
     */
    protected List<String> getInformationsForCursor(String[] projection) {
        IDInformation ids = null;
        try {
            ids = Credentials.getUniqueDeviceIDInfos(getContext());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        if (ids == null) {
            throw new AssertionError("GenericDataProvider: null deviceID returned by Credentials::loadUniqueID");
        }

        List<String> result = new ArrayList<>();

        CarerWrapper.CarerInfos carerInfos = CarerWrapper.getCarerInfos(getContext());

        for (String column : projection) {
            switch (column) {
                case DataColumns.VERSION -> {
                    result.add(String.valueOf(DataColumns.CURRENT_VERSION));
                }
                case DataColumns.DEVICE_ID -> {
                    result.add(ids.id);
                }
                case DataColumns.DEVICE_ID_TIMESTAMP -> {
                    result.add(ids.createdDate.toString());
                }
                case DataColumns.REFRESH_TOKEN -> {
                    result.add(Credentials.getRefreshToken(getContext()));
                }
                case DataColumns.REFRESH_TOKEN_TIMESTAMP -> {
                    result.add(String.valueOf(Credentials.getRefreshTokenTimestamp(getContext())));
                }
                case DataColumns.IS_CARER -> {
                    result.add(String.valueOf(carerInfos.isCarer));
                }
                case DataColumns.SELECTED_CARER -> {
                    result.add(String.valueOf(carerInfos.carerId));
                }
                case DataColumns.REMEMBERED_CARER -> {
                    result.add(String.valueOf(carerInfos.rememberedCarerId));
                }
                case DataColumns.CARER_TIMESTAMP -> {
                    result.add(String.valueOf(carerInfos.timestamp));
                }
                case DataColumns.PURCHASING_PACKAGE -> {
                    result.add(StorePurchase.getPurchasingPackage());
                }
                case DataColumns.REINFORCER_SYNC -> {
                    result.add(String.valueOf(ReinforcerHelper.shouldSync()));
                }
                case DataColumns.REINFORCER_TIMESTAMP -> {
                    result.add(String.valueOf(ReinforcerHelper.getTimestamp()));
                }
                case DataColumns.REINFORCER -> {
                    result.add(ReinforcerHelper.getData());
                }
                // An empty string keeps the list as long as the projection, so addRow still
                // matches values to columns.
                default -> {
                    Log.e(TAG, "Unsupported column: " + column + " which was not properly filtered in supported columns (in query)");
                    result.add("");
                }
            }
        }

        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.i(TAG, "Query called on " + uri.toString());
        // The local path is set before safetyChecks and before any stored value is read.
        FileUtility.setLocalPath(Objects.requireNonNull(getContext()));

        // Runs on the URI before any data is read.
        safetyChecks(uri);

        String[] cols = supportedColumns(projection);
        MatrixCursor cursor = new MatrixCursor(cols);

        List<String> infos = getInformationsForCursor(cols);
        cursor.addRow(infos);
        return cursor;
    }

    @Override
    protected String getProviderPath() {
        return Objects.requireNonNull(getContext()).getPackageName() + ".commons.data";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new SecurityException("Insert is not allowed");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new SecurityException("Delete is not allowed");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        FileUtility.setLocalPath(Objects.requireNonNull(getContext()));

        // Runs on the URI before any value is applied.
        safetyChecks(uri);

        // A null ContentValues is refused before any state changes.
        if (values == null) {
            throw new IllegalArgumentException("No data provided");
        }

        Map<String, String> data = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            // Unsupported keys are neither applied nor counted, so the client's count check fails
            // for that push.
            if (DataColumns.SUPPORTED_COLUMNS.contains(entry.getKey()))
                data.put(entry.getKey(), values.getAsString(entry.getKey()));
            else
                Log.e(TAG, "Unsupported column: " + entry.getKey() + " which was not properly filtered in supported columns (in update), supported: " + DataColumns.SUPPORTED_COLUMNS.toString());
        }

        int updatedRowCount = 0;
        if (data.containsKey(DataColumns.VERSION)) {
            final int clientVersion = Integer.parseInt(data.get(DataColumns.VERSION));
            // Older clients are always rejected, newer ones only when this app is the master. With
            // the provider at 3: client 2 is rejected with the client-outdated message, and client
            // 4 against the master gets the provider-outdated message. Client 4 against a
            // non-master is accepted.
            if (clientVersion < DataColumns.CURRENT_VERSION || clientVersion > DataColumns.CURRENT_VERSION && GenericDataClient.getMasterPackage(getContext()).equals(getContext().getPackageName())) {
                throw new IllegalArgumentException(String.format("%s Client version: %d, provider version: %d", clientVersion > DataColumns.CURRENT_VERSION ? DataColumns.OUTDATED_PROVIDER_MESSAGE : DataColumns.OUTDATED_CLIENT_MESSAGE, clientVersion, DataColumns.CURRENT_VERSION));
            }
            // The version counts as one updated row, matching the one version value that pushData
            // adds to every push.
            ++updatedRowCount;
        }

        // Without a VERSION key no check runs, and only the groups that were applied are counted.
        updatedRowCount += GenericDataClient.handleModifications(getContext(), data);

        return updatedRowCount;
    }

    @Override
    public boolean onCreate() {
        // Nothing is set up at creation; state is read on each query or update.
        return true;
    }
}
