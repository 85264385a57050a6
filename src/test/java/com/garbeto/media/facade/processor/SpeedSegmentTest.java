/*
 * Checks how a SpeedSegment starting at 1 s maps input times to output times as its repeat count
 * grows. The window runs from 1,000,000 to 1,300,000 us, and each pass stretches it more: 100000
 * us into the window comes out as 100000, then 150000, then 200000. Times before the window are
 * never moved. After the second increment the segment reports its repeats finished, and its
 * adjusted duration is the sum of the three passes.
 */
package com.garbeto.media.facade.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedSegmentTest {

    @Test
    public void eachRepeatOfTheWindowRunsAtTheNextSpeed() {
        SpeedSegment segment = new SpeedSegment();
        segment.setStartTime(1000000L);

        // Input before the start time is passed through unchanged.
        assertEquals(500000L, segment.mapToOutputTime(500000L));
        assertEquals(1100000L, segment.mapToOutputTime(1100000L));
        segment.incrementRepeat();
        // One finished pass adds the window's full 300000 us, then 100000 us into the second pass
        // becomes 150000.
        assertEquals(1000000L + 300000L + 150000L, segment.mapToOutputTime(1100000L));
        segment.incrementRepeat();
        assertTrue(segment.isRepeatFinished());
        // The second pass took 450000, and 100000 us into the third pass becomes 200000.
        assertEquals(1000000L + 300000L + 450000L + 200000L, segment.mapToOutputTime(1100000L));
        // After the window, input is shifted by every pass: 300000 + 450000 + 600000.
        assertEquals(1000000L + 1350000L + 100000L, segment.mapToOutputTime(1400000L));
        // 300000 + 450000 + 600000, the window's length on all three passes.
        assertEquals(1350000L, segment.getAdjustedDuration());

        // The copy keeps the repeat count, and the original can start over.
        SpeedSegment copy = segment.copy();
        // Only the original is reset, so the two objects do not share the repeat count.
        segment.resetRepeat();
        assertFalse(segment.isRepeatFinished());
        assertTrue(copy.isRepeatFinished());
    }
}
