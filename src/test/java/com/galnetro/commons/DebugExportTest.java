/*
 * Drives the debug export from end to end: DebugHelper.debugPackage starts DebugActivity, which
 * zips the app's files into debug/debug_export.zip. The activity then shares the zip through a
 * chooser with a file provider URI and inserts a copy into MediaStore under a dated name.
 */
package com.galnetro.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.galnetro.commons.example.ExampleActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class DebugExportTest {
    /**
     * Writes the four bytes of "data" to a file, creating its parent folders first.
     */
    private static void write(File file) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "data".getBytes());
    }

    @Test
    public void exportZipsTheFilesWithoutMediaSharesAndSavesItToDocuments() throws Exception {
        ExampleActivity app = TestApp.start();
        write(new File(app.getFilesDir(), "notes.txt"));
        write(new File(app.getFilesDir(), "sub/data.json"));
        // Files under Resources and Thumbnails are expected to be left out of the zip while still
        // being named in its FileList.json.
        write(new File(app.getFilesDir(), "Resources/picture.png"));
        write(new File(app.getFilesDir(), "Thumbnails/small.png"));

        assertTrue(DebugHelper.debugPackage(app.getPackageName(), false));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DebugActivity.class.getName(), started.getComponent().getClassName());

        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, started).create().get();
        // The activity finishes some time after create returns, so the test polls up to 200 times
        // every 50 ms, about 10 seconds, before asserting.
        for (int i = 0; i < 200 && !debug.isFinishing(); i++) {
            Thread.sleep(50);
        }
        assertTrue(debug.isFinishing());

        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(new File(app.getExternalFilesDir(null), "debug/debug_export.zip"))) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                entries.add(entry.getName());
            }
            JSONArray listed = new JSONArray(new String(zip.getInputStream(zip.getEntry("FileList.json")).readAllBytes()));
            List<String> listedNames = new ArrayList<>();
            for (int i = 0; i < listed.length(); i++) {
                listedNames.add(listed.getString(i));
            }
            assertTrue(listedNames.contains("/Resources/picture.png"));
        }
        // Entry names differ by depth: a top-level file has no leading slash, while a file in a
        // subfolder is stored as /sub/data.json.
        assertTrue(entries.contains("notes.txt"));
        assertTrue(entries.contains("/sub/data.json"));
        assertFalse(entries.contains("/Resources/picture.png"));
        assertFalse(entries.contains("/Thumbnails/small.png"));

        Intent chooser = shadowOf(debug).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.galnetro.commons.file_provider", shared.getAuthority());

        LocalDate today = LocalDate.now();
        // The first MediaStore insert holds the display name: year, month and day joined by dashes
        // with no zero padding, then _debug_export.zip.
        String name = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        assertEquals(today.getYear() + "-" + today.getMonthValue() + "-" + today.getDayOfMonth() + "_debug_export.zip", name);
    }
}
