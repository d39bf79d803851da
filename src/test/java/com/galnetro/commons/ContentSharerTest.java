/*
 * Exercises ContentSharer's file exchange by sending to itself. A file that is saved or pushed
 * goes out as a broadcast holding a FileProvider URI and a name, and the test hands that intent to
 * the receiver. The checks cover where the received file lands and that the exposed copy is
 * removed on success but kept when reading is cut off. They also check that a name climbing out of
 * the received folder is not written.
 */
package com.galnetro.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.galnetro.commons.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentSharerTest {
    private static final String PACKAGE = "com.galnetro.commons";

    // Robolectric registers manifest receivers by action alone, so a broadcast with a MIME type
    // never reaches them: it is handed to the receiver as the system does on a device.
    private static void deliver(ExampleActivity app, Intent sent) {
        new ContentSharer().onReceive(app, sent);
    }

    /**
     * Asks the package manager which manifest receiver matches the intent, type included, and
     * returns the first one's class name, or null when none matches; this checks the intent filter
     * that deliver bypasses.
     */
    private static String receiverOf(ExampleActivity app, Intent sent) {
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(sent, 0);
        return found.isEmpty() ? null : found.get(0).activityInfo.name;
    }

    @Test
    public void aSavedFileIsSentReceivedStoredPulledAndCleaned() throws Exception {
        ExampleActivity app = TestApp.start();

        // Saving for carer 3 names the file 3.json and shares it through the app's own file
        // provider authority.
        ContentSharer.saveToFile(PACKAGE, 3, "{\"carer\":3}");
        Intent sent = TestApp.lastBroadcast();
        assertEquals(PACKAGE + ".SEND_FILE", sent.getAction());
        assertEquals("3.json", sent.getStringExtra("file"));
        assertEquals(PACKAGE + ".file_provider", sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getAuthority());
        deliver(app, sent);

        assertEquals("{\"carer\":3}", ContentSharer.loadFileFor(3));
        // Once the file is stored on the receiving side, its exposed copy under exposed_resources
        // is deleted.
        assertFalse(new File(app.getExternalFilesDir(null), "exposed_resources/3.json").exists());

        File pulled = new File(app.getFilesDir(), "carers/3.json");
        ContentSharer.pullFile("3.json", pulled.getPath());
        assertEquals("{\"carer\":3}", new String(Files.readAllBytes(pulled.toPath())));

        ContentSharer.cleanFile("3.json");
        // After cleanFile, the content for carer 3 reads back as an empty string, not null.
        assertEquals("", ContentSharer.loadFileFor(3));
    }

    @Test
    public void aFileCutOffWhileReceivedIsNotKeptAndStaysWithTheSender() throws Exception {
        ExampleActivity app = TestApp.start();
        ContentSharer.saveToFile(PACKAGE, 4, "{\"carer\":4}");
        Intent sent = TestApp.lastBroadcast();
        // Serves four '{' bytes and then throws, so the receiver meets a read failure partway
        // through the copy.
        shadowOf(app.getContentResolver()).registerInputStream(sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class), new InputStream() {
            private int left = 4;

            @Override
            public int read() throws IOException {
                if (left-- <= 0) {
                    throw new IOException("cut off");
                }
                return '{';
            }
        });
        deliver(app, sent);

        // Nothing partial is kept for carer 4, and the sender's exposed file is left in place.
        assertEquals("", ContentSharer.loadFileFor(4));
        assertTrue(new File(app.getExternalFilesDir(null), "exposed_resources/4.json").exists());
    }

    @Test
    public void pushFileSendsAnyFileByName() throws Exception {
        ExampleActivity app = TestApp.start();
        File photo = new File(app.getFilesDir(), "photo.png");
        Files.write(photo.toPath(), new byte[]{4, 2});

        ContentSharer.pushFile(PACKAGE, photo.getPath());
        Intent sent = TestApp.lastBroadcast();
        // pushFile sends only the file name with a leading slash, plus a type guessed from the
        // extension: png gives image/png.
        assertEquals("/photo.png", sent.getStringExtra("file"));
        assertEquals("image/png", sent.getType());
        assertEquals(ContentSharer.class.getName(), receiverOf(app, sent));
        deliver(app, sent);

        assertTrue(new File(app.getExternalFilesDir(null), "received_resources/photo.png").exists());

        // A type that MimeTypeMap does not know is sent with none, and reaches the app all the same.
        File level = new File(app.getFilesDir(), "level.gnx");
        Files.write(level.toPath(), new byte[]{7});
        ContentSharer.pushFile(PACKAGE, level.getPath());
        sent = TestApp.lastBroadcast();
        // gnx is not a known extension, so the intent carries no type, yet the manifest filter
        // still matches it.
        assertNull(sent.getType());
        assertEquals(ContentSharer.class.getName(), receiverOf(app, sent));
    }

    @Test
    public void aNameLeavingTheReceivedFolderIsRefused() throws Exception {
        ExampleActivity app = TestApp.start();
        File exposed = new File(app.getExternalFilesDir(null), "exposed_resources/evil.json");
        exposed.getParentFile().mkdirs();
        Files.write(exposed.toPath(), "{}".getBytes());
        Uri uri = FileProvider.getUriForFile(app, PACKAGE + ".file_provider", exposed);

        // The intent is built by hand with a name holding ../, which would put the copy one folder
        // above received_resources.
        deliver(app, new Intent(PACKAGE + ".SEND_FILE")
                .putExtra(Intent.EXTRA_STREAM, uri).putExtra("file", "../evil.json"));

        // Nothing is written outside the received folder, and the exposed source stays untouched.
        assertFalse(new File(app.getExternalFilesDir(null), "evil.json").exists());
        assertTrue(exposed.exists());
    }
}
