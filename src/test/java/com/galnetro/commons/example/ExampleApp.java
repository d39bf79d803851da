package com.galnetro.commons.example;

import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import com.galnetro.commons.CarerWrapper;
import com.galnetro.commons.GalnetroActivity;
import com.galnetro.commons.ReinforcerHelper;
import com.galnetro.commons.api.credentials.CredentialsWrappers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the library as an app does, under Robolectric: `mvn -B test -Dtest=ExampleApp`.
 * It asserts nothing; it prints what the library answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @Test
    public void run() {
        // The host's part: the device has an ANDROID_ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");

        // The app's part: its main activity starts and comes to the front.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // setup() runs onCreate, which registers the activity as the main activity and sets the
        // local path before the static helpers below run.
        System.out.println("debug build: " + GalnetroActivity.isDebug());

        // The app's native side calls the static helpers.
        CarerWrapper.setCarerMode(true, 7);
        System.out.println("carer mode: " + CarerWrapper.isCarerMode() + ", selected carer: " + CarerWrapper.getSelectedCarer());
        ReinforcerHelper.setData(true, "{\"stars\":3}");
        System.out.println("reinforcer: " + ReinforcerHelper.getData() + ", sync: " + ReinforcerHelper.shouldSync());
        System.out.println("unique device ID: " + CredentialsWrappers.getUniqueDeviceID());

        // Another Galnetro app reads the shared data.
        String[] columns = {"version", "deviceID", "isCarer", "selectedCarer", "Reinforcer"};
        // The authority is the library's package plus ".commons.data". Only supported columns come
        // back, so there may be fewer than the five asked.
        try (Cursor cursor = activity.getContentResolver().query(Uri.parse("content://com.galnetro.commons.commons.data/"), columns, null, null, null)) {
            cursor.moveToFirst();
            // The loop uses the cursor's column count rather than columns.length, because columns
            // the provider does not support are dropped.
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                System.out.println("shared " + cursor.getColumnName(i) + " = " + cursor.getString(i));
            }
        }
    }
}
