/*
 * Tests of this library's own shared-data provider, driven through the ContentResolver at DATA.
 * The tests cover an update carrying every kind of value and the count it returns, the refused
 * version 0, insert and delete, the column filtering and order of query, and how a pushed refresh
 * token merges with saved credentials. Each test starts from TestApp.reset or TestApp.start, so no
 * state carries over between tests.
 */
package com.galnetro.commons.dataSharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galnetro.commons.CarerWrapper;
import com.galnetro.commons.ReinforcerHelper;
import com.galnetro.commons.StorePurchase;
import com.galnetro.commons.TestApp;
import com.galnetro.commons.api.credentials.Credentials;
import com.galnetro.commons.api.credentials.CredentialsWrappers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenericDataProviderTest {
    /**
     * Follows the same package + ".commons.data" authority form that OtherAppProvider registers
     * for other apps, here for the com.galnetro.commons package.
     */
    private static final Uri DATA = Uri.parse("content://com.galnetro.commons.commons.data/");

    /**
     * Turns alternating key/value strings into ContentValues; an odd count of arguments throws
     * ArrayIndexOutOfBoundsException when the last key's value is read.
     */
    private static ContentValues values(String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return values;
    }

    @Test
    public void updateAppliesEveryGroupAndCountsWhatItApplied() {
        Context context = TestApp.reset();
        ContentValues all = values("version", "1", "deviceID", "other-device", "deviceID_timestamp", "100",
                "isCarer", "true", "selectedCarer", "6", "rememberedCarer", "2", "rememberedCarer_timestamp", "1700000000000",
                "refreshToken", "refresh", "refreshToken_timestamp", "1700000000000", "purchasingPackage", "com.galnetro.voice",
                "ShouldSyncReinforcer", "true", "Reinforcer", "{\"r\":2}", "ReinforcerTimestamp", "1700000000000",
                "licenceEndDate", "0", "isB2B", "false");

        // The map has 15 keys, version and each timestamp included, and all 15 are expected to be
        // counted.
        assertEquals(15, context.getContentResolver().update(DATA, all, null, null));
        assertEquals(6, CarerWrapper.getCarerInfos(context).carerId);
        assertEquals("refresh", Credentials.getRefreshToken(context));
        assertEquals("com.galnetro.voice", StorePurchase.getPurchasingPackage());
        assertEquals("{\"r\":2}", ReinforcerHelper.getData());
        // With only version and isCarer sent, the count is expected to be 1, and carer 6 is
        // expected to stay selected.
        assertEquals(1, context.getContentResolver().update(DATA, values("version", "1", "isCarer", "false"), null, null));
        assertEquals(6, CarerWrapper.getCarerInfos(context).carerId);
    }

    @Test
    public void versionZeroInsertAndDeleteAreRefused() {
        ContentResolver resolver = TestApp.reset().getContentResolver();
        // Version "0" is expected to be rejected with IllegalArgumentException, before any value
        // is applied.
        assertThrows(IllegalArgumentException.class, () -> resolver.update(DATA, values("version", "0"), null, null));
        // The provider is meant for updates and queries only, so insert and delete are both
        // expected to throw SecurityException.
        assertThrows(SecurityException.class, () -> resolver.insert(DATA, values("version", "1")));
        assertThrows(SecurityException.class, () -> resolver.delete(DATA, null, null));
    }

    @Test
    public void queryGivesOneRowOfTheAskedSupportedColumnsInOrder() {
        ContentResolver resolver = TestApp.reset().getContentResolver();
        // "unknown" is not a supported column, so it is expected to be dropped while the remaining
        // columns keep the order they were asked in.
        try (Cursor cursor = resolver.query(DATA, new String[]{"deviceID", "unknown", "version"}, null, null, null)) {
            assertArrayEquals(new String[]{"deviceID", "version"}, cursor.getColumnNames());
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(TestApp.DEVICE_ID, cursor.getString(0));
            // The provider is expected to report version "1", the same value the fake providers
            // answer.
            assertEquals("1", cursor.getString(1));
        }
    }

    @Test
    public void aPushedRefreshTokenKeepsTheSavedCredentials() throws Exception {
        Context context = TestApp.start();
        // The saved credentials hold resident id 42, a public id and a picture, and the refresh
        // token pushed below must not replace them.
        CredentialsWrappers.saveCredentials("access", "old", 1000, 42, "public-id", "picture.png");
        TestApp.freshCredentials();

        context.getContentResolver().update(DATA, values("version", "1", "refreshToken", "new", "refreshToken_timestamp", "2000"), null, null);
        TestApp.freshCredentials();
        // This push is older (1500 against 2000), so the "new" token is expected to stay.
        context.getContentResolver().update(DATA, values("version", "1", "refreshToken", "older", "refreshToken_timestamp", "1500"), null, null);

        // Only the refresh token is expected to change; the other credential fields checked below
        // come from the earlier save.
        JSONObject saved = new JSONObject(CredentialsWrappers.loadCredentials());
        assertEquals("new", saved.getString("refresh_token"));
        assertEquals(42, saved.getInt("resident_id"));
        assertEquals("public-id", saved.getString("public_identifier"));
        assertEquals("picture.png", saved.getString("picture"));
    }
}
