/*
 * Exercises the stored credentials and the unique device ID. It covers saving and loading through
 * CredentialsWrappers, checking an informations response, and refresh tokens that only move
 * forward in time. It also covers a device ID that stays fixed once created and, below API 30,
 * picking between the internal and public copies of the ID by which one decrypts the saved public
 * credentials.
 */
package com.galnetro.commons.api.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.fennex.modules.FileUtility;
import com.galnetro.commons.GalnetroActivity;
import com.galnetro.commons.TestApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CredentialsTest {
    /**
     * Captured so that tests forcing SDK_INT to 28 can restore it; otherwise Robolectric carries
     * the change into later tests.
     */
    private static final int SDK = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
    }

    @Test
    public void savedCredentialsLoadBackAndNoneGiveNull() throws Exception {
        Context context = TestApp.start();
        // With nothing saved, the wrapper returns the string null, not an empty value.
        assertEquals("null", CredentialsWrappers.loadCredentials());

        CredentialsWrappers.saveCredentials("access", "refresh", 1000, 42, "public-id", "picture.png");
        // Clearing memory forces the load below to read back what saveCredentials stored.
        TestApp.freshCredentials();

        JSONObject loaded = new JSONObject(CredentialsWrappers.loadCredentials());
        assertEquals("access", loaded.getString("access_token"));
        assertEquals("refresh", loaded.getString("refresh_token"));
        assertEquals(1000, loaded.getLong("refresh_token_timestamp"));
        assertEquals(42, loaded.getInt("resident_id"));
        assertEquals("access", Credentials.getToken(context));

        Credentials.resetCredential(context);
        assertEquals("null", CredentialsWrappers.loadCredentials());
        // After resetCredential the resident id is NO_ASSOCIATED_RESIDENT, not UNKNOWN_RESIDENT,
        // which is the starting value in memory.
        assertEquals(Credentials.NO_ASSOCIATED_RESIDENT, Credentials.getResidentId(context));
    }

    @Test
    public void informationsResponseNeedsEveryFieldAndRefreshTokenOnlyMovesForward() {
        Context context = TestApp.start();
        CredentialsWrappers.saveCredentials("access", "refresh", 1000, 42, "public-id", "picture.png");

        // A response without picture is refused as a whole; with all four fields it is applied.
        assertFalse(Credentials.handleInformationsResponse(context, "{\"access_token\":\"a2\",\"resident_id\":7,\"public_identifier\":\"p2\"}"));
        assertTrue(Credentials.handleInformationsResponse(context, "{\"access_token\":\"a2\",\"resident_id\":7,\"public_identifier\":\"p2\",\"picture\":\"x.png\"}"));
        assertEquals("a2", Credentials.getToken(context));
        assertEquals(7, Credentials.getResidentId(context));

        // A refresh token stamped 2000 replaces the one at 1000 and clears the access token; a
        // later call stamped 1500 is ignored, keeping newer and 2000.
        Credentials.setRefreshToken(context, "newer", 2000);
        assertEquals("newer", Credentials.getRefreshToken(context));
        assertEquals("", Credentials.getToken(context));
        Credentials.setRefreshToken(context, "older", 1500);
        assertEquals("newer", Credentials.getRefreshToken(context));
        assertEquals(2000, Credentials.getRefreshTokenTimestamp(context));
    }

    @Test
    public void deviceIDIsCreatedOnceThenKeptAndAnOlderIncomingOneIsTaken() throws Exception {
        Context context = TestApp.start();
        assertEquals(TestApp.DEVICE_ID, CredentialsWrappers.getUniqueDeviceID());

        // After ANDROID_ID changes and the cached ID is cleared, the result is still device-1,
        // because the stored ID is read instead of the setting.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "changed");
        ReflectionHelpers.setStaticField(Credentials.class, "uniqueDeviceID", null);
        assertEquals(TestApp.DEVICE_ID, Credentials.getUniqueDeviceID(context));

        long created = Credentials.getUniqueDeviceIDInfos(context).createdDate;
        // An external ID created 10 later is ignored; one created 10 earlier replaces both the
        // cached ID and the stored infos.
        Credentials.updateWithExternalIDInfos("newer-id", created + 10);
        assertEquals(TestApp.DEVICE_ID, Credentials.getUniqueDeviceIDInfos(context).id);
        Credentials.updateWithExternalIDInfos("older-id", created - 10);
        assertEquals("older-id", Credentials.getUniqueDeviceID(context));
        assertEquals("older-id", Credentials.getUniqueDeviceIDInfos(context).id);
    }

    /**
     * Writes UniqueID.json with the given ID and creation date into the internal or the public
     * save path.
     */
    private static void writeID(boolean internal, String id, long created) throws Exception {
        String json = "{\"uniqueID\":\"" + id + "\",\"uniqueIDInitiator\":\"com.galnetro.voice\",\"uniqueIDCreationDate\":" + created + "}";
        File file = new File(GalnetroActivity.getSavePath(internal) + "UniqueID.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes());
    }

    @Test
    public void belowApi30TheIDThatDecryptsThePublicCredentialsWinsElseTheOlder() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        Context context = TestApp.start();
        writeID(true, "internal", 200);
        writeID(false, "external", 100);
        // With no public credentials saved, the older ID wins: external at 100 beats internal at
        // 200, and the internal copy then loads as external too.
        assertEquals("external", Credentials.getUniqueDeviceIDInfos(context).id);
        assertEquals("external", Credentials.loadUniqueID(true).id);

        ReflectionHelpers.setStaticField(Credentials.class, "uniqueDeviceID", null);
        CredentialsWrappers.saveCredentials("access", "refresh", 1000, 42, "public-id", "picture.png");
        // The credentials are now saved encrypted under external, so an internal ID that is older,
        // at 50, still loses because external is the one that decrypts them.
        writeID(true, "internal", 50);
        assertEquals("external", Credentials.getUniqueDeviceIDInfos(context).id);

        writeID(true, "internal", 50);
        // Now neither ID decrypts the saved credentials: the wrapper returns an empty ID and the
        // internal UniqueID.json is removed.
        writeID(false, "stranger", 10);
        ReflectionHelpers.setStaticField(Credentials.class, "uniqueDeviceID", null);
        assertEquals("", CredentialsWrappers.getUniqueDeviceID());
        assertFalse(new File(FileUtility.getLocalPath(), "UniqueID.json").exists());
    }
}
