/*
 * Runs CarerWrapper under Robolectric, checking that carer mode and the selected and remembered
 * carer are kept once set, and that incoming carer infos win only when newer. It also checks that
 * a screen-off broadcast ends carer mode once the lock listener is registered, and that below API
 * 29 the carer files go encrypted to public storage instead of local storage.
 */
package com.galnetro.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.fennex.modules.FileUtility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CarerWrapperTest {
    /**
     * Captured once so each test that forces an older SDK_INT can be undone; otherwise Robolectric
     * keeps the changed static field for the following tests.
     */
    private static final int SDK = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
    }

    @Test
    public void carerModeSelectedAndRememberedCarerAreKept() {
        TestApp.start();
        CarerWrapper.setCarerMode(true, 3);
        CarerWrapper.setRememberedCarer(5);

        assertTrue(CarerWrapper.isCarerMode());
        assertEquals(3, CarerWrapper.getSelectedCarer());
        assertEquals(5, CarerWrapper.getRememberedCarer());
    }

    @Test
    public void setCarerInfosKeepsTheNewer() {
        Context context = TestApp.start();
        CarerWrapper.setCarerMode(true, 3);
        // The timestamp that setCarerMode just stamped is the reference: infos at now - 1 are
        // older and ignored, leaving carer 3, while now + 1 replaces it with carer 9.
        long now = CarerWrapper.getCarerInfos(context).timestamp;

        CarerWrapper.CarerInfos older = new CarerWrapper.CarerInfos();
        older.isCarer = true;
        older.carerId = 9;
        older.timestamp = now - 1;
        CarerWrapper.setCarerInfos(context, older);
        assertEquals(3, CarerWrapper.getSelectedCarer());

        older.timestamp = now + 1;
        CarerWrapper.setCarerInfos(context, older);
        assertEquals(9, CarerWrapper.getSelectedCarer());
    }

    @Test
    public void screenOffLeavesCarerMode() {
        Context context = TestApp.start();
        CarerWrapper.setCarerMode(true, 3);
        CarerWrapper.addDeviceLockedListener();

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast is queued on the main looper; idling it runs the receiver that
        // addDeviceLockedListener registered before the mode is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(CarerWrapper.isCarerMode());
    }

    @Test
    public void belowApi29CarerFilesGoToPublicStorageEncryptedWithTheDeviceID() throws Exception {
        // With SDK_INT at 28, SelectedCarer.json and CarersInfos.json must each exist only under
        // the public path, decryptable with the test device ID and not with another one.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        TestApp.start();
        CarerWrapper.setCarerMode(true, 3);
        CarerWrapper.saveCarers("[{\"id\":3}]");

        assertTrue(CarerWrapper.isCarerMode());
        assertEquals("[{\"id\":3}]", CarerWrapper.loadCarers());
        for (String name : new String[]{"SelectedCarer.json", "CarersInfos.json"}) {
            assertFalse(new File(FileUtility.getLocalPath(), name).exists());
            String saved = new String(Files.readAllBytes(new File(GalnetroActivity.getPublicPath(), name).toPath()));
            assertTrue(StringEncryption.canDecrypt(saved, TestApp.DEVICE_ID));
            assertFalse(StringEncryption.canDecrypt(saved, "another-device"));
        }
    }
}
