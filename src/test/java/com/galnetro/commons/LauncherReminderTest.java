/*
 * Checks the reminder broadcasts that LauncherReminder sends to the launcher package. Planning
 * shares the picture once through the file provider, and later plans with the same picture only
 * mark it as cached. Unplanning clears that cache.
 */
package com.galnetro.commons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.galnetro.commons.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LauncherReminderTest {
    @Test
    public void planSendsThePictureOnceUntilUnplanned() throws Exception {
        ExampleActivity app = TestApp.start();
        File picture = new File(app.getFilesDir(), "img/star.png");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        // One hour ahead, in seconds since the epoch.
        long at = System.currentTimeMillis() / 1000 + 3600;

        LauncherReminder.plan(at, "text", "title", "url", 7, picture.getPath(), false, 1, 2);
        Intent first = TestApp.lastBroadcast();
        assertEquals("com.galnetro.launcher.PLAN_REMINDER", first.getAction());
        assertEquals("com.galnetro.launcher", first.getPackage());
        // Only the file name with a leading slash is sent; the bytes travel through the stream URI
        // and are read back here as 1, 2, 3.
        assertEquals("/star.png", first.getStringExtra("picture"));
        Uri uri = first.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.galnetro.commons.file_provider", uri.getAuthority());
        try (InputStream exposed = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(new byte[]{1, 2, 3}, exposed.readAllBytes());
        }

        // A second plan with the same picture sends cachedPicture as true and no stream.
        LauncherReminder.plan(at, "text", "title", "url", 8, picture.getPath(), false, 1, 2);
        Intent cached = TestApp.lastBroadcast();
        assertTrue(cached.getBooleanExtra("cachedPicture", false));
        assertNull(cached.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        LauncherReminder.unplan(new int[]{7, 8});
        Intent unplan = TestApp.lastBroadcast();
        assertEquals("com.galnetro.launcher.UNPLAN_REMINDER", unplan.getAction());
        assertArrayEquals(new int[]{7, 8}, unplan.getIntArrayExtra("uids"));

        // Unplanning ids 7 and 8 cleared the cache, so plan 9 sends the picture again.
        LauncherReminder.plan(at, "text", "title", "url", 9, picture.getPath(), false, 1, 2);
        assertFalse(TestApp.lastBroadcast().getBooleanExtra("cachedPicture", false));
    }
}
