/*
 * Unit tests of AdPod's slot counting: skipping a slot, retrying past the limit, and completing by
 * slot count or by played duration.
 */
package com.facebook.ssp.internal.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AdPodTest {
    @Test
    public void skippedAndRetriedSlots() {
        AdPod pod = new AdPod(null, null);
        pod.initialize(3, 0, 100);
        pod.skipSlot();
        assertEquals("2 1", pod.getCurrentPosition() + " " + pod.getSlotOffset());
        for (int i = 0; i < AdPod.MAX_RETRIES; i++) {
            pod.retrySlot();
        }
        assertEquals("2 1 3", pod.getCurrentPosition() + " " + pod.getSlotOffset() + " " + pod.getSequenceNumber());
        // One retry past MAX_RETRIES gives up on the slot: position and offset move on by one
        // while the sequence number keeps growing.
        pod.retrySlot();
        assertEquals("3 2 4", pod.getCurrentPosition() + " " + pod.getSlotOffset() + " " + pod.getSequenceNumber());
        assertFalse(pod.isComplete());
        pod.nextSlot();
        assertTrue(pod.isComplete());
    }

    @Test
    public void durationPodIsCompleteAtItsFillPercent() {
        AdPod pod = new AdPod(null, null);
        // Taken here as a duration of 30 and a 50 percent fill: 14 played is short of half, while
        // 15 leaves 15 remaining and completes the pod.
        pod.initialize(0, 30, 50);
        pod.addPlayedDuration(14);
        pod.nextSlot();
        assertFalse(pod.isComplete());
        pod.addPlayedDuration(1);
        assertEquals(15, pod.getRemainingDuration());
        assertTrue(pod.isComplete());
    }
}
