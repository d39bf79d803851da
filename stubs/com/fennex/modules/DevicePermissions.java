// Stand-in for the engine framework's permission helper, which is not served by any registry. Only
// the member this library calls.
package com.fennex.modules;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class DevicePermissions {
    // Indexed by the engine's permission code: 0 is the storage permission.
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static boolean hasPermission(Context context, int permission) {
        return permission >= 0 && permission < PERMISSIONS.length
                && context.checkSelfPermission(PERMISSIONS[permission]) == PackageManager.PERMISSION_GRANTED;
    }
}
