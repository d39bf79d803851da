package com.galnetro.commons.dataSharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.fennex.modules.FileUtility;
import com.galnetro.commons.GalnetroActivity;
import com.galnetro.commons.TestApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatClientsTest {
    private static final String PACKAGE = "com.galnetro.commons";

    @Before
    public void startApp() {
        TestApp.start();
    }

    /**
     * Writes a record under Library/dataPoint/ in the save path. folder must end with "/", and
     * missing folders are created.
     */
    private static File stat(String folder, String name, String json) throws Exception {
        File file = new File(GalnetroActivity.getSavePath(true) + "Library/dataPoint/" + folder + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes());
        return file;
    }

    @Test
    public void appStatsRepeatTheSameRecordsUntilUploaded() throws Exception {
        for (String id : new String[]{"a", "b", "c"}) {
            stat("exercise/", id + ".json", "{\"unix_time\":\"1\",\"duration\":5,\"app_package\":\"p\",\"is_carer\":\"true\","
                    + "\"success_rate\":0.5,\"level\":2,\"exercise_id\":\"" + id + "\"}");
        }

        // With a limit of 2 out of 3 records, a and b come back. is_carer is written as the string
        // "true" but returned as a boolean.
        String first = AppStatClient.getJSONStringToUpload(PACKAGE, 2);
        JSONArray records = new JSONArray(first);
        assertEquals(2, records.length());
        assertEquals("a", records.getJSONObject(0).getString("exercise_id"));
        assertTrue(records.getJSONObject(0).getBoolean("is_carer"));
        // Querying again before onJSONUploaded returns the same string, so a query alone deletes
        // nothing.
        assertEquals(first, AppStatClient.getJSONStringToUpload(PACKAGE, 2));

        // Passing the same count of 2 removes the two records just returned, which leaves only c.
        AppStatClient.onJSONUploaded(PACKAGE, 2);
        records = new JSONArray(AppStatClient.getJSONStringToUpload(PACKAGE, 2));
        assertEquals(1, records.length());
        assertEquals("c", records.getJSONObject(0).getString("exercise_id"));
    }

    @Test
    public void usageStatsRepeatTheSameRecordsUntilUploaded() throws Exception {
        for (String name : new String[]{"a", "b", "c"}) {
            stat("usage/", name + ".json", "{\"unix_time\":\"1\",\"duration\":5,\"app_package\":\"p\",\"app_name\":\"" + name + "\",\"is_carer\":\"false\"}");
        }

        String first = UsageStatClient.getJSONStringToUpload(PACKAGE, 2);
        assertEquals(2, new JSONArray(first).length());
        assertEquals(first, UsageStatClient.getJSONStringToUpload(PACKAGE, 2));

        UsageStatClient.onJSONUploaded(PACKAGE, 2);
        JSONArray records = new JSONArray(UsageStatClient.getJSONStringToUpload(PACKAGE, 2));
        assertEquals(1, records.length());
        assertEquals("c", records.getJSONObject(0).getString("app_name"));
    }

    @Test
    public void uploadDeletesOnlyTheRecordsQueryReturned() throws Exception {
        String[][] folders = {
                {"exercise/", "{\"unix_time\":\"1\",\"duration\":5,\"app_package\":\"p\",\"is_carer\":\"true\",\"success_rate\":0.5,\"level\":2,\"exercise_id\":\"x\"}"},
                {"usage/", "{\"unix_time\":\"1\",\"duration\":5,\"app_package\":\"p\",\"app_name\":\"a\",\"is_carer\":\"false\"}"},
                {"tool/pkgA/", "{\"n\":1}"}};
        List<File> kept = new ArrayList<>();
        List<File> returned = new ArrayList<>();
        for (String[] folder : folders) {
            // "0.txt" is not a .json record and must never be returned or deleted.
            kept.add(stat(folder[0], "0.txt", "not a record"));
            File locked = stat(folder[0], "a.json", folder[1]);
            // Locked by another writer, so query skips it.
            assertTrue(FileUtility.lockFile(locked.getPath()));
            kept.add(locked);
            returned.add(stat(folder[0], "b.json", folder[1]));
        }

        // The locked a.json is skipped, so a limit of 1 returns b.json.
        assertEquals(1, new JSONArray(AppStatClient.getJSONStringToUpload(PACKAGE, 1)).length());
        AppStatClient.onJSONUploaded(PACKAGE, 1);
        assertEquals(1, new JSONArray(UsageStatClient.getJSONStringToUpload(PACKAGE, 1)).length());
        UsageStatClient.onJSONUploaded(PACKAGE, 1);
        // Tool stats come back as an object keyed by package, so a length of 1 means one package
        // key.
        assertEquals(1, new JSONObject(ToolStatClient.getJSONStringToUpload(PACKAGE, 1, ToolStatProvider.TOOL_TYPE)).length());
        ToolStatClient.onJSONUploaded(PACKAGE, 1, ToolStatProvider.TOOL_TYPE);

        // FileUtility keeps its locks in a static map, so they must be released here or a later
        // lock on the same path gets false.
        for (File file : kept) {
            FileUtility.unlockFile(file.getPath());
            assertTrue(file.getPath(), file.exists());
        }
        for (File file : returned) {
            assertFalse(file.getPath(), file.exists());
        }
    }

    @Test
    public void inADebugBuildUploadingFewerRecordsThanTheLimitIsNoError() throws Exception {
        // An is_debug.txt holding "true" in the local path marks the build as debug.
        Files.write(new File(FileUtility.getLocalPath(), "is_debug.txt").toPath(), "true".getBytes());
        File app = stat("exercise/", "a.json", "{}");
        File usage = stat("usage/", "a.json", "{}");
        File tool = stat("tool/", "pkgA/1.json", "{}");

        // A count of 5 with only one file in each folder must still delete that file and not fail.
        AppStatClient.onJSONUploaded(PACKAGE, 5);
        UsageStatClient.onJSONUploaded(PACKAGE, 5);
        ToolStatClient.onJSONUploaded(PACKAGE, 5, ToolStatProvider.TOOL_TYPE);
        assertFalse(app.exists());
        assertFalse(usage.exists());
        assertFalse(tool.exists());
    }

    @Test
    public void anotherAppsCallWithNoPackageIsRefused() throws Exception {
        File record = stat("usage/", "a.json", "{\"unix_time\":\"1\",\"duration\":5,\"app_package\":\"p\",\"app_name\":\"a\",\"is_carer\":\"false\"}");
        // A caller uid other than this process's own is refused: the query gives "[]" and the
        // upload deletes nothing.
        ShadowBinder.setCallingUid(Process.myUid() + 1);

        assertEquals("[]", UsageStatClient.getJSONStringToUpload(PACKAGE, 2));
        UsageStatClient.onJSONUploaded(PACKAGE, 2);
        assertTrue(record.exists());
    }

    @Test
    public void toolStatsGroupByPackageAndDeleteOnlyWhatWasReturned() throws Exception {
        File a1 = stat("tool/", "pkgA/1.json", "{\"n\":1}");
        File b1 = stat("tool/", "pkgB/1.json", "{\"n\":2}");
        File b2 = stat("tool/", "pkgB/2.json", "{\"n\":3}");

        // The limit of 2 counts records across all packages: one from pkgA, one from pkgB, and b2
        // is left.
        String first = ToolStatClient.getJSONStringToUpload(PACKAGE, 2, ToolStatProvider.TOOL_TYPE);
        JSONObject grouped = new JSONObject(first);
        assertEquals(1, grouped.getJSONArray("pkgA").getJSONObject(0).getInt("n"));
        assertEquals(2, grouped.getJSONArray("pkgB").getJSONObject(0).getInt("n"));
        assertEquals(1, grouped.getJSONArray("pkgB").length());
        assertEquals(first, ToolStatClient.getJSONStringToUpload(PACKAGE, 2, ToolStatProvider.TOOL_TYPE));

        ToolStatClient.onJSONUploaded(PACKAGE, 2, ToolStatProvider.TOOL_TYPE);
        assertFalse(a1.exists());
        assertFalse(b1.exists());
        assertTrue(b2.exists());
    }

    @Test
    public void contentAddStatsComeFromTheToAddFolders() throws Exception {
        // Only the ToAdd folders are read for CONTENT_ADD_TYPE; the ToDelete record must not show
        // up.
        stat("ContentForStats/", "pkgA/ToAdd/1.json", "{\"add\":1}");
        stat("ContentForStats/", "pkgA/ToDelete/1.json", "{\"delete\":1}");

        JSONObject grouped = new JSONObject(ToolStatClient.getJSONStringToUpload(PACKAGE, 5, ToolStatProvider.CONTENT_ADD_TYPE));
        assertEquals(1, grouped.getJSONArray("pkgA").length());
        assertEquals(1, grouped.getJSONArray("pkgA").getJSONObject(0).getInt("add"));
    }
}
