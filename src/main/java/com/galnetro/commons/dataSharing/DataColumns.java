/*
 * Defines the fixed key names, a key-set version number and two version-mismatch messages for the
 * data-sharing code; it holds only constants.
 */
package com.galnetro.commons.dataSharing;

import java.util.Arrays;
import java.util.List;

public final class DataColumns {
    /**
     * A static final int is a compile-time constant, so code compiled against it keeps the value
     * it was built with until it is rebuilt.
     */
    public static final int CURRENT_VERSION = 1;
    public static final String VERSION = "version";
    public static final String DEVICE_ID_TIMESTAMP = "deviceID_timestamp";
    public static final String DEVICE_ID = "deviceID"; // device unique id
    public static final String LICENCE_END_DATE = "licenceEndDate"; // licence end date
    public static final String IS_B2B = "isB2B"; // is this device signed in with a B2B license ?
    public static final String REFRESH_TOKEN = "refreshToken"; // Auth refresh token
    public static final String REFRESH_TOKEN_TIMESTAMP = "refreshToken_timestamp";
    public static final String IS_CARER = "isCarer";
    public static final String SELECTED_CARER = "selectedCarer"; // the user chosen carer
    public static final String REMEMBERED_CARER = "rememberedCarer";
    public static final String CARER_TIMESTAMP = "rememberedCarer_timestamp";
    public static final String PURCHASING_PACKAGE = "purchasingPackage";

    public static final String REINFORCER_SYNC = "ShouldSyncReinforcer"; // should reinforcer data be synced ?
    public static final String REINFORCER = "Reinforcer"; // reinforcer assigned to this device
    /**
     * Unlike the other timestamp keys it has no '_timestamp' suffix, and key names differ in case,
     * so they must be matched exactly.
     */
    public static final String REINFORCER_TIMESTAMP = "ReinforcerTimestamp";

    /**
     * Lists all fifteen key names declared above, in its own order; Arrays.asList gives a
     * fixed-size list, so add or remove throws UnsupportedOperationException.
     */
    public static final List<String> SUPPORTED_COLUMNS = Arrays.asList(VERSION, DEVICE_ID, DEVICE_ID_TIMESTAMP,
            REFRESH_TOKEN, REFRESH_TOKEN_TIMESTAMP, IS_CARER, SELECTED_CARER, REMEMBERED_CARER, CARER_TIMESTAMP,
            LICENCE_END_DATE, IS_B2B, PURCHASING_PACKAGE, REINFORCER_SYNC, REINFORCER, REINFORCER_TIMESTAMP);

    public static final String OUTDATED_CLIENT_MESSAGE = "Invalid version, client outdated";
    public static final String OUTDATED_PROVIDER_MESSAGE = "Invalid version, provider outdated.";
}
