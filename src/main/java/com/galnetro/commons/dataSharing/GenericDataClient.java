package com.galnetro.commons.dataSharing;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galnetro.commons.GalnetroActivity;
import com.galnetro.commons.CarerWrapper;
import com.galnetro.commons.DeviceUtility;
import com.galnetro.commons.ReinforcerHelper;
import com.galnetro.commons.StorePurchase;
import com.galnetro.commons.api.credentials.Credentials;
import com.galnetro.commons.api.credentials.IDInformation;
import com.fennex.modules.NativeUtility;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class GenericDataClient {

    private static final String TAG = "GenericDataClient";

    /**
     * Does nothing while a pull is running or when shouldCallProvider rules out calling the
     * master; otherwise it reads every supported value from the master and applies it locally.
     */
    public static void pullAll(Context context) {
        if (isPulling || !shouldCallProvider(context)) return;
        pullAllFrom(context, GenericDataClient.getMasterPackage(context));
    }

    /**
     * Sends the ID and its timestamp as strings. With the version that pushData adds, the master
     * is expected to count 3 updates. The timestamp must not be null, since toString is called on
     * it.
     */
    public static void pushDeviceID(Context context, String deviceID, Long deviceIDTimestamp) {
        if (isPulling || preventPushes || !shouldCallProvider(context)) return;

        ContentValues values = new ContentValues();
        values.put(DataColumns.DEVICE_ID, deviceID);
        values.put(DataColumns.DEVICE_ID_TIMESTAMP, deviceIDTimestamp.toString());
        pushData(context, GenericDataClient.getMasterPackage(context), values);
    }

    /**
     * Same pattern as the device ID push: 2 values plus the version, so 3 updates are expected.
     * pushData logs the token only as ***.
     */
    public static void pushRefreshToken(Context context, String refreshToken, Long refreshTokenTimestamp) {
        if (isPulling || preventPushes || !shouldCallProvider(context)) return;

        ContentValues values = new ContentValues();
        values.put(DataColumns.REFRESH_TOKEN, refreshToken);
        values.put(DataColumns.REFRESH_TOKEN_TIMESTAMP, refreshTokenTimestamp.toString());
        pushData(context, GenericDataClient.getMasterPackage(context), values);
    }

    /**
     * All four carer fields go together because handleModifications on the receiving side applies
     * them only when all four keys are present. That is 4 values plus the version, so 5 updates
     * are expected.
     */
    public static void pushCarerInfos(Context context, CarerWrapper.CarerInfos infos) {
        if (isPulling || preventPushes || !shouldCallProvider(context)) return;

        ContentValues values = new ContentValues();
        values.put(DataColumns.IS_CARER, String.valueOf(infos.isCarer));
        values.put(DataColumns.SELECTED_CARER, String.valueOf(infos.carerId));
        values.put(DataColumns.REMEMBERED_CARER, String.valueOf(infos.rememberedCarerId));
        values.put(DataColumns.CARER_TIMESTAMP, infos.timestamp.toString());
        pushData(context, GenericDataClient.getMasterPackage(context), values);
    }

    /**
     * One value plus the version, so 2 updates are expected.
     */
    public static void pushStorePurchase(Context context, String storePurchase) {
        if (isPulling || preventPushes || !shouldCallProvider(context)) return;

        ContentValues values = new ContentValues();
        values.put(DataColumns.PURCHASING_PACKAGE, storePurchase);
        pushData(context, GenericDataClient.getMasterPackage(context), values);
    }

    /**
     * The device ID, refresh token, carer and purchase pushes check preventPushes; this one does
     * not, so after a version mismatch it still runs whenever no pull is active. Three values plus
     * the version, so 4 updates are expected.
     */
    public static void pushReinforcer(Context context, String reinforcer, boolean shouldSyncReinforcer, long timestamp) {
        if (isPulling || !shouldCallProvider(context)) return;

        ContentValues values = new ContentValues();
        values.put(DataColumns.REINFORCER_SYNC, String.valueOf(shouldSyncReinforcer));
        values.put(DataColumns.REINFORCER, reinforcer);
        values.put(DataColumns.REINFORCER_TIMESTAMP, String.valueOf(timestamp));
        pushData(context, GenericDataClient.getMasterPackage(context), values);
    }

    /**
     * Set for the whole of pullAllFrom. Every push method returns early while it is set, so any
     * push requested while pulled values are being applied is dropped.
     */
    private static boolean isPulling = false;
    /**
     * Set when a pull finds a version mismatch and cleared at the start of the next pull. While it
     * is set, the device ID, refresh token, carer and purchase pushes return early.
     */
    private static boolean preventPushes = false;

    // returns the number of columns applied, to be compared with the number of values sent
    public static int handleModifications(Context context, Map<String, String> data) {
        // Groups are applied in order, each only when all of its keys are present. A parse failure
        // in a later group throws NumberFormatException to the caller and leaves the earlier
        // groups already applied.
        int result = 0;

        // Each applied group adds its own key count. For a device-ID-only push this returns 2, and
        // the provider's 1 for the version brings the total to the 3 values sent.
        if (data.containsKey(DataColumns.DEVICE_ID) && data.containsKey(DataColumns.DEVICE_ID_TIMESTAMP)) {
            String deviceID = data.get(DataColumns.DEVICE_ID);
            long timestamp = Long.valueOf(data.get(DataColumns.DEVICE_ID_TIMESTAMP));
            Credentials.updateWithExternalIDInfos(deviceID, timestamp);
            result += 2;
        }

        if (data.containsKey(DataColumns.IS_CARER)
                && data.containsKey(DataColumns.CARER_TIMESTAMP)
                && data.containsKey(DataColumns.REMEMBERED_CARER)
                && data.containsKey(DataColumns.SELECTED_CARER))
        {
            CarerWrapper.CarerInfos infos = new CarerWrapper.CarerInfos();
            infos.isCarer = Boolean.parseBoolean(data.get(DataColumns.IS_CARER));
            infos.carerId = Integer.parseInt(data.get(DataColumns.SELECTED_CARER));
            infos.rememberedCarerId = Integer.parseInt(data.get(DataColumns.REMEMBERED_CARER));
            infos.timestamp = Long.valueOf(data.get(DataColumns.CARER_TIMESTAMP));
            CarerWrapper.setCarerInfos(context, infos);
            result += 4;
        }

        if (data.containsKey(DataColumns.REFRESH_TOKEN) && data.containsKey(DataColumns.REFRESH_TOKEN_TIMESTAMP)) {
            // A key that is present but holds a null value throws NullPointerException here
            // instead of storing a null token.
            String refreshToken = Objects.requireNonNull(data.get(DataColumns.REFRESH_TOKEN));
            long timestamp = Long.parseLong(data.get(DataColumns.REFRESH_TOKEN_TIMESTAMP));
            Credentials.setRefreshToken(context, refreshToken, timestamp);
            result += 2;
        }

        // Only the key is checked, so a null value is passed through to StorePurchase unchanged.
        if (data.containsKey(DataColumns.PURCHASING_PACKAGE)) {
            String storePurchase = data.get(DataColumns.PURCHASING_PACKAGE);
            StorePurchase.setPurchasingPackage(storePurchase);
            ++result;
        }

        if (data.containsKey(DataColumns.REINFORCER)
                && data.containsKey(DataColumns.REINFORCER_TIMESTAMP)
                && data.containsKey(DataColumns.REINFORCER_SYNC))
        {
            String reinforcer = Objects.requireNonNull(data.get(DataColumns.REINFORCER));
            long timestamp = Long.parseLong(data.get(DataColumns.REINFORCER_TIMESTAMP));
            boolean shouldSyncReinforcer = Boolean.parseBoolean(data.get(DataColumns.REINFORCER_SYNC));
            ReinforcerHelper.update(context, shouldSyncReinforcer, reinforcer, timestamp);
            result += 3;
        }

        // When both of these keys are present they add 2 to the count, with no other effect here.
        if (data.containsKey("licenceEndDate") && data.containsKey("isB2B")) {
            result += 2;
        }

        return result;
    }

    private static void pullAllFrom(Context context, String packageName) {
        // Marks the pull as running and clears any earlier mismatch block, so each pull decides on
        // the version afresh.
        isPulling = true;
        preventPushes = false;

        try {
            // The authority is the package name plus .commons.data, the same string the provider
            // returns from getProviderPath.
            Uri contentURI = Uri.parse("content://" + packageName + ".commons.data/");
            String[] requestedData = DataColumns.SUPPORTED_COLUMNS.toArray(new String[0]);
            Map<String, String> receivedData = new HashMap<>();

            // The projection asks for every supported column. Only the first row is read, each
            // column is stored as a string, and the refresh token is masked in the log.
            try (Cursor cursor = context.getContentResolver().query(contentURI, requestedData, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    for (int i = 0; i < cursor.getColumnCount(); ++i) {
                        Log.w(TAG, "Received " + cursor.getColumnName(i) + ": "
                                + (DataColumns.REFRESH_TOKEN.equals(cursor.getColumnName(i)) ? "***" : cursor.getString(i)));
                        receivedData.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                } else
                    isPulling = false;
            } catch (IllegalStateException e) {
                // Any other IllegalStateException is only logged, and the pull goes on with
                // whatever was read.
                if (Objects.equals(e.getMessage(), "Need Storage permission")) {
                    // The provider signals a missing permission with this exact message; opening
                    // the app through its <package>:// scheme lets it ask for the permission.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(packageName + "://")));
                    isPulling = false;
                    return;
                }
                else
                    Log.e(TAG, "Could not get result from " + packageName + ", error: " + e.toString());
            } catch (Exception e) {
                Log.e(TAG, "Could not get result from " + packageName + ", error: " + e.toString());
            }

            // A null or empty cursor or a failed query leaves the map empty, so the pull ends
            // without changing anything.
            if (receivedData.isEmpty()) {
                isPulling = false;
                return;
            }

            // check the version
            if (receivedData.containsKey(DataColumns.VERSION)) {
                // A non-numeric version throws NumberFormatException, which the outer catch logs.
                final int otherVersion = Integer.parseInt(receivedData.get(DataColumns.VERSION));
                // An older provider blocks only when it is the master. For example, with the
                // client at 3 and the master at 2, pushes are blocked and notifyProviderOutdated
                // is sent. An older non-master provider falls through and its values are applied.
                if (DataColumns.CURRENT_VERSION > otherVersion && getMasterPackage(context).equals(packageName)) {
                    isPulling = false;
                    preventPushes = true;
                    Log.e(TAG, "Invalid version, client version: " + DataColumns.CURRENT_VERSION + ", provider version: " + otherVersion);
                    // The native notification is posted to the main looper 100 ms later, then run
                    // on the main activity's GL thread.
                    new Handler(Looper.getMainLooper()).postDelayed(() ->
                    {
                        NativeUtility.getMainActivity().runOnGLThread(() -> GenericDataClient.notifyProviderOutdated(packageName, NativeUtility.getApplicationName(packageName)));
                    }, 100);
                    return;
                } else if (DataColumns.CURRENT_VERSION < otherVersion) {
                    isPulling = false;
                    preventPushes = true;
                    Log.e(TAG, "Invalid version, client version: " + DataColumns.CURRENT_VERSION + ", provider version: " + otherVersion);
                    new Handler(Looper.getMainLooper()).postDelayed(() ->
                    {
                        NativeUtility.getMainActivity().runOnGLThread(GenericDataClient::notifyClientOutdated);
                    }, 100);
                    return;
                }
            }

            // Reached when the versions match, when no version was sent, or when an older
            // non-master provider answered.
            handleModifications(context, receivedData);
        } catch (Exception e) {
            // Any exception from parsing or applying the values ends here, and isPulling is still
            // cleared below.
            Log.e(TAG, "Error during update: " + e.toString());
        }

        isPulling = false;
    }

    /**
     * Called only after a push to the master is fully accepted. After 1 ms on the main looper it
     * pulls from the master, then pushes the full local state to every other installed distributed
     * app except the master and this app. It uses the main activity as its context.
     */
    private static void updateNonMasterProviders()
    {
        Context context = NativeUtility.getMainActivity();

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Log.i(TAG, "Starting updateNonMasterProviders...");
            // pullAll can return early, for instance while a pull is running; the log line below
            // is written either way.
            GenericDataClient.pullAll(context);
            Log.i(TAG, "updateNonMasterProviders: updated from master");
            String masterPackage = GenericDataClient.getMasterPackage(context);
            Map<String, Long> packageInstallTimes = new HashMap<>();
            PackageManager packageManager = context.getPackageManager();
            for (String packageName : distributedApps)
            {
                if (packageName.equals(masterPackage) || packageName.equals(context.getPackageName())) continue;
                try
                {
                    // Uninstalled packages throw NameNotFoundException and are left out of the
                    // map, so they are never pushed to.
                    packageInstallTimes.put(packageName, packageManager.getPackageInfo(packageName, 0).firstInstallTime);
                }
                catch (PackageManager.NameNotFoundException ignored) {}
            }

            String[] packageNames = packageInstallTimes.keySet().toArray(new String[0]);
            // Sorts by ascending install time, so an app installed at 100 is pushed before one
            // installed at 200.
            Arrays.sort(packageNames, (p1, p2) -> packageInstallTimes.get(p1).compareTo(packageInstallTimes.get(p2)));

            for (String packageName : packageNames)
            {
                Log.i(TAG, "Updating non-master app " + packageName);
                // pushAll reaches pushData with a non-master package, so toMaster is false there
                // and no further round starts.
                pushAll(context, packageName);
            }
        }, 1);
    }

    /**
     * Sends every shared value to packageName in one update. The receiver is expected to count 13:
     * 12 applied by handleModifications (2+2+4+1+3) plus 1 for the version. An
     * IllegalAccessException leaves ids null and ends in an AssertionError.
     */
    private static void pushAll(Context context, String packageName)
    {
        IDInformation ids = null;
        try {
            ids = Credentials.getUniqueDeviceIDInfos(context);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        if (ids == null) {
            throw new AssertionError("GenericDataClient: null deviceID returned by Credentials::loadUniqueID");
        }

        CarerWrapper.CarerInfos carerInfos = CarerWrapper.getCarerInfos(context);

        ContentValues values = new ContentValues();
        values.put(DataColumns.DEVICE_ID, ids.id);
        values.put(DataColumns.DEVICE_ID_TIMESTAMP, ids.createdDate.toString());
        values.put(DataColumns.REFRESH_TOKEN, Credentials.getRefreshToken(context));
        values.put(DataColumns.REFRESH_TOKEN_TIMESTAMP, String.valueOf(Credentials.getRefreshTokenTimestamp(context)));
        values.put(DataColumns.IS_CARER, String.valueOf(carerInfos.isCarer));
        values.put(DataColumns.SELECTED_CARER, String.valueOf(carerInfos.carerId));
        values.put(DataColumns.REMEMBERED_CARER, String.valueOf(carerInfos.rememberedCarerId));
        values.put(DataColumns.CARER_TIMESTAMP, carerInfos.timestamp.toString());
        values.put(DataColumns.PURCHASING_PACKAGE, StorePurchase.getPurchasingPackage());
        values.put(DataColumns.REINFORCER_SYNC, String.valueOf(ReinforcerHelper.shouldSync()));
        values.put(DataColumns.REINFORCER, ReinforcerHelper.getData());
        values.put(DataColumns.REINFORCER_TIMESTAMP, String.valueOf(ReinforcerHelper.getTimestamp()));
        pushData(context, packageName, values);
    }

    /**
     * Logs the values with the token masked, but only for the master, then runs
     * ContentResolver.update. Only a returned count equal to values.size(), the version included,
     * is treated as success.
     */
    private static void pushData(Context context, String packageName, ContentValues values)
    {
        // Every push carries the current version so the provider can reject a mismatched client.
        values.put(DataColumns.VERSION, String.valueOf(DataColumns.CURRENT_VERSION));
        Uri contentURI = Uri.parse("content://" + packageName + ".commons.data/");
        boolean toMaster = packageName.equals(getMasterPackage(context));
        if (toMaster) {
            Log.i(TAG, "Updating data:");
            for (Map.Entry<String, Object> entry : values.valueSet()) {
                String data = DataColumns.REFRESH_TOKEN.equals(entry.getKey()) ? "***" : values.getAsString(entry.getKey());
                Log.i(TAG, "  " + entry.getKey() + ": " + data);
            }
        }
        try {
            // Use the ContentResolver to update data in the other APP
            int updatedRows = context.getContentResolver().update(contentURI, values, null, new String[0]);

            // The provider returns 1 for the version plus handleModifications' count, so any key
            // it did not apply makes these differ. A mismatch is only logged and nothing is
            // retried.
            if (updatedRows != values.size()) {
                Log.e(TAG, "Provided " + values.size() + " values to update, but only " + updatedRows + " values were updated.");
            } else {
                Log.i(TAG, "Update successful");
                // Only a full success to the master spreads the data to the other apps.
                if (toMaster) updateNonMasterProviders();
            }
        } catch (IllegalStateException e) {
            if (Objects.equals(e.getMessage(), "Need Storage permission"))
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(packageName + "://")));
            else
                Log.e(TAG, "Could not update data to " + packageName + ", error: " + e.toString());
        } catch (Exception e) {
            Log.e(TAG, "Could not update data to " + packageName + ", error: " + e.toString());
        }
    }

    /**
     * False when public storage is in use, when there is no main activity, when the master equals
     * NativeUtility.getPackageIdentifier(), or when the master is not installed. Each
     * getMasterPackage call re-checks the installed packages.
     */
    private static boolean shouldCallProvider(Context context)
    {
        if (DeviceUtility.shouldUsePublicStorage()) {
            return false;
        }
        return NativeUtility.getMainActivity() != null && !getMasterPackage(context).equals(NativeUtility.getPackageIdentifier()) && NativeUtility.isPackageInstalled(context, getMasterPackage(context));
    }

    /**
     * Picks the app whose provider holds the reference data. First is the fixed package below if
     * it is installed, then the purchasing package if it is set and installed, then the
     * distributed app with the earliest firstInstallTime.
     */
    static String getMasterPackage(Context context) {
        // first priority: autitablock
        if (NativeUtility.isPackageInstalled(context, "com.galnetro.autitablock")) {
            return "com.galnetro.autitablock";
        }

        // second priority: the purchasing package
        String storePackage = StorePurchase.getPurchasingPackage();
        if (storePackage != null && NativeUtility.isPackageInstalled(context, storePackage)) {
            return storePackage;
        }

        // finally, the earliest installed of the distributed apps
        PackageManager pm = context.getPackageManager();
        String oldestPackage = "";
        long oldestTime = Long.MAX_VALUE;

        // Example: puzzle installed at 50 and voice at 100 gives puzzle. With equal times the
        // earlier entry in distributedApps wins, because the test is strictly less-than.
        for (String packageName : distributedApps) {
            try {
                PackageInfo info = pm.getPackageInfo(packageName, 0);
                long installTime = info.firstInstallTime;

                if (installTime < oldestTime) {
                    oldestTime = installTime;
                    oldestPackage = packageName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Ignore uninstalled packages
            }
        }

        // If no distributed app is installed, debug builds throw AssertionError and other builds
        // fall back to this app's own package.
        if (!oldestPackage.isEmpty()) {
            return oldestPackage;
        } else if (GalnetroActivity.isDebug()) {
            throw new AssertionError("No master package found in GenericDataClient");
        }

        // fallback: this APP
        return context.getPackageName();
    }

    /**
     * Candidates for master selection and for the push to non-master apps. List order matters only
     * for ties in install time.
     */
    private static final String[] distributedApps =
            {
            "com.galnetro.voice",
            "com.galnetro.timein",
            "com.galnetro.socialhandy",
            "com.galnetro.sequences",
            "com.galnetro.puzzle",
            "com.galnetro.logiral",
            "com.galnetro.ifeel",
            "com.galnetro.categories",
            "com.galnetro.autimo",
            "com.galnetro.agenda",
            };

    /**
     * Implemented in native code and called on the GL thread after a version mismatch.
     */
    private static native void notifyClientOutdated();
    private static native void notifyProviderOutdated(String packageName, String applicationName);
}
