/*
 * Checks that ReinforcerHelper data set locally is saved together with a sync flag and a
 * timestamp, and that update replaces it only with data stamped newer.
 */
package com.galnetro.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReinforcerHelperTest {
    @Test
    public void setDataIsSavedAndUpdateKeepsTheLastWrite() {
        Context context = TestApp.start();
        ReinforcerHelper.setData(true, "{\"stars\":1}");
        long stamp = ReinforcerHelper.getTimestamp();
        // Clearing the in-memory state makes the next reads come from what setData saved.
        TestApp.reset();

        assertEquals("{\"stars\":1}", ReinforcerHelper.getData());
        assertTrue(ReinforcerHelper.shouldSync());
        assertEquals(stamp, ReinforcerHelper.getTimestamp());

        // Stamped stamp - 1, the update is ignored; at stamp + 1 it wins and its timestamp is
        // adopted.
        ReinforcerHelper.update(context, false, "{\"stars\":0}", stamp - 1);
        assertEquals("{\"stars\":1}", ReinforcerHelper.getData());

        ReinforcerHelper.update(context, false, "{\"stars\":2}", stamp + 1);
        assertEquals("{\"stars\":2}", ReinforcerHelper.getData());
        assertEquals(stamp + 1, ReinforcerHelper.getTimestamp());
    }
}
