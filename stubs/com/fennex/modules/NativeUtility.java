// Stand-in for the engine framework's native bridge, which is not served by any registry. Only the
// members this library calls, written from its calls.
package com.fennex.modules;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

public class NativeUtility {
    private static ActivityResultNotifier mainActivity;

    static void setMainActivity(ActivityResultNotifier activity) {
        mainActivity = activity;
    }

    public static ActivityResultNotifier getMainActivity() {
        return mainActivity;
    }

    public static String getPackageIdentifier() {
        return mainActivity.getPackageName();
    }

    // The device's ANDROID_ID: the same value on every call.
    public static String getUniqueIdentifierByContext(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getApplicationName(String packageName) {
        PackageManager packageManager = mainActivity.getPackageManager();
        try {
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
