/*
 * Checks that TimeRemapper splits the total duration into chunks of one fifteenth, capped at one
 * second, and that remapping keeps both ends of the timeline.
 */
package com.garbeto.media.facade.processor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeRemapperTest {

    @Test
    public void theChunkIsAFifteenthCappedAtASecondAndTheTotalIsKept() {
        TimeRemapper remapper = new TimeRemapper();
        remapper.setStart(3000000L);
        remapper.setTotalDuration(9000000L);
        // 9000000 / 15 = 600000, below the cap.
        assertEquals(600000L, remapper.getChunkDuration());
        assertEquals(0L, remapper.remap(0L));
        assertEquals(9000000L, remapper.remap(9000000L), 10);

        remapper.setTotalDuration(30000000L);
        // 30000000 / 15 would be 2000000, so the one-second cap applies.
        assertEquals(1000000L, remapper.getChunkDuration());
        assertEquals(30000000L, remapper.remap(30000000L), 10);
    }
}
