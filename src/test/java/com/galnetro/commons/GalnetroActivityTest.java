/*
 * Starting the activity writes is_debug.txt in the local path, yet GalnetroActivity.isDebug still
 * reads false, so the flag depends on the file's content and not on whether the file exists.
 */
package com.galnetro.commons;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fennex.modules.FileUtility;
import com.galnetro.commons.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GalnetroActivityTest {
    @Test
    public void startWritesTheDebugFlagThatIsDebugReadsBack() {
        Robolectric.buildActivity(ExampleActivity.class).setup();

        assertTrue(new File(FileUtility.getLocalPath() + "/is_debug.txt").exists());
        assertFalse(GalnetroActivity.isDebug());
    }
}
