/*
 * Robolectric tests of how GenericDataClient shares data with other Galnetro apps, using
 * OtherAppProvider instances as those apps' providers. Each test first installs the fake apps with
 * their first-install times and stored values, then starts or resets TestApp, and finally checks
 * what reached this app or each fake provider. Together the tests cover pulling on start, the
 * version check, the storage-permission prompt, pushing to every app, and how the master package
 * is chosen.
 */
package com.galnetro.commons.dataSharing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.galnetro.commons.CarerWrapper;
import com.galnetro.commons.ReinforcerHelper;
import com.galnetro.commons.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GenericDataClientTest {
    /**
     * The package that the last test expects to be chosen as master whatever the install times or
     * purchasing package.
     */
    private static final String MASTER = "com.galnetro.autitablock";

    @Test
    public void resumePullsTheMastersNewerValues() {
        // The fake master is installed at time 1000 with the given key/value pairs; it also
        // answers version "1", which install adds.
        OtherAppProvider.install(MASTER, 1000, "isCarer", "true", "selectedCarer", "5", "rememberedCarer", "3",
                "rememberedCarer_timestamp", "1700000000000", "Reinforcer", "{\"a\":1}", "ReinforcerTimestamp", "1700000000000",
                "ShouldSyncReinforcer", "true");

        // No pull is called here, so the assertions below expect the master's values to have been
        // pulled while the app started.
        Context context = TestApp.start();

        CarerWrapper.CarerInfos infos = CarerWrapper.getCarerInfos(context);
        assertEquals(5, infos.carerId);
        assertEquals(3, infos.rememberedCarerId);
        assertEquals("{\"a\":1}", ReinforcerHelper.getData());
    }

    @Test
    public void aNewerMasterVersionStopsThePullAndLaterPushes() {
        // The "version" pair replaces the "1" that install sets, so this master reports version 2.
        OtherAppProvider master = OtherAppProvider.install(MASTER, 1000, "version", "2", "isCarer", "true", "selectedCarer", "5",
                "rememberedCarer", "3", "rememberedCarer_timestamp", "1700000000000");

        Context context = TestApp.start();
        CarerWrapper.setCarerMode(context, true, 4);

        // The master's remembered carer 3 is expected not to be taken.
        assertEquals(-2, CarerWrapper.getCarerInfos(context).rememberedCarerId);
        // A count of zero means the master's update method was never called.
        assertEquals(0, master.updates);
    }

    @Test
    public void aPullThatAsksForTheStoragePermissionLeavesLaterPullsOn() {
        OtherAppProvider master = OtherAppProvider.install(MASTER, 1000, "isCarer", "true", "selectedCarer", "5",
                "rememberedCarer", "3", "rememberedCarer_timestamp", "1700000000000");
        // The master's query now throws IllegalStateException, as a provider without storage
        // access would.
        master.needsStoragePermission = true;

        Context context = TestApp.start();
        // The failed pull is expected to start an activity whose data is the master's package
        // followed by "://".
        assertEquals(MASTER + "://", shadowOf((Activity) context).getNextStartedActivity().getDataString());

        master.needsStoragePermission = false;
        // A second pull after the permission is granted must still run and bring in carer 5.
        GenericDataClient.pullAll(context);
        assertEquals(5, CarerWrapper.getCarerInfos(context).carerId);
    }

    @Test
    public void aChangeGoesToTheMasterThenToTheOtherInstalledApps() {
        OtherAppProvider master = OtherAppProvider.install(MASTER, 1000);
        OtherAppProvider voice = OtherAppProvider.install("com.galnetro.voice", 2000);
        TestApp.start();

        CarerWrapper.setCarerMode(true, 4);
        // The assertions need the main looper idled for 10 ms, so the push to the other apps
        // completes only after queued work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));

        assertEquals("4", master.data.get("selectedCarer"));
        assertEquals("4", voice.data.get("selectedCarer"));
        // The non-master app is expected to receive this device's ID as well.
        assertEquals(TestApp.DEVICE_ID, voice.data.get("deviceID"));
    }

    @Test
    public void masterOrderIsAutitablockThenPurchasingPackageThenOldestInstall() {
        Context context = TestApp.reset();
        TestApp.install("com.galnetro.voice", 3000);
        TestApp.install("com.galnetro.agenda", 2000);
        // Install time 2000 is older than 3000, so agenda is expected as master.
        assertEquals("com.galnetro.agenda", GenericDataClient.getMasterPackage(context));

        com.galnetro.commons.StorePurchase.setPurchasingPackage("com.galnetro.voice");
        // A purchasing package is expected to win over the older install.
        assertEquals("com.galnetro.voice", GenericDataClient.getMasterPackage(context));

        TestApp.install(MASTER, 4000);
        // MASTER is installed last, at 4000, and is still expected to win.
        assertEquals(MASTER, GenericDataClient.getMasterPackage(context));
    }
}
