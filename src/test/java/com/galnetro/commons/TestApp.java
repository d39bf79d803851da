package com.galnetro.commons;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.fennex.modules.NativeUtility;
import com.galnetro.commons.api.credentials.Credentials;
import com.galnetro.commons.dataSharing.GenericDataClient;
import com.galnetro.commons.example.ExampleActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/**
 * The host's part in each test. Robolectric keeps static fields from one test to the next, so
 * the library's in-memory state is set back as a fresh process has it.
 */
public final class TestApp {
    public static final String DEVICE_ID = "device-1";

    public static Application reset() {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID, so the device ID and keys derived from it match in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        ReflectionHelpers.setStaticField(NativeUtility.class, "mainActivity", null);
        // Null makes the device ID be read again.
        ReflectionHelpers.setStaticField(Credentials.class, "uniqueDeviceID", null);
        freshCredentials();
        ReflectionHelpers.setStaticField(ReinforcerHelper.class, "shouldSync", false);
        ReflectionHelpers.setStaticField(ReinforcerHelper.class, "timestamp", 0L);
        ReflectionHelpers.setStaticField(ReinforcerHelper.class, "jsonData", "{}");
        // Empty so createNotificationChannel accepts a channel again.
        ReflectionHelpers.setStaticField(NotificationHandler.class, "_channelId", "");
        ReflectionHelpers.setStaticField(NotificationHandler.class, "toSave", null);
        // Cleared so a picture sent in an earlier test is not treated as cached.
        ReflectionHelpers.<Map<?, ?>>getStaticField(LauncherReminder.class, "fileCache").clear();
        ReflectionHelpers.setStaticField(GenericDataClient.class, "isPulling", false);
        ReflectionHelpers.setStaticField(GenericDataClient.class, "preventPushes", false);
        // FileProvider keeps the roots of the first test's folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        return app;
    }

    /** The in-memory credentials as a fresh process has them, before any load. */
    public static void freshCredentials() {
        ReflectionHelpers.setStaticField(Credentials.class, "_accessToken", "");
        ReflectionHelpers.setStaticField(Credentials.class, "_refreshToken", "");
        ReflectionHelpers.setStaticField(Credentials.class, "_tokenTimestamp", 0L);
        // UNKNOWN_RESIDENT, not NO_ASSOCIATED_RESIDENT, is the value before any load.
        ReflectionHelpers.setStaticField(Credentials.class, "_residentId", Credentials.UNKNOWN_RESIDENT);
        ReflectionHelpers.setStaticField(Credentials.class, "_publicIdentifier", "");
        ReflectionHelpers.setStaticField(Credentials.class, "_pictureLink", "");
    }

    /** The app starts: its main activity is created and resumed. */
    public static ExampleActivity start() {
        reset();
        // reset must run before the activity is built, so it starts on fresh state.
        return Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    /** The last broadcast the app sent. */
    public static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The latest is last in the list; this throws when nothing was broadcast yet.
        return sent.get(sent.size() - 1);
    }

    /** Another app installed on the device. */
    public static void install(String packageName, long firstInstallTime) {
        // Only name and first install time are set, the fields the tests give other apps.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = firstInstallTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
