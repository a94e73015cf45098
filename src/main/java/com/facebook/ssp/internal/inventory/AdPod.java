package com.facebook.ssp.internal.inventory;

import com.facebook.ads.AdParameters;
import com.facebook.ssp.internal.dto.PodHistory;
import com.facebook.ssp.internal.server.AdPlacementType;

/**
 * The row of ad slots played for one placement. A pod is slot based (maxSlots), duration based
 * (maxDuration, complete once fillPercent of it is played), or else a single slot.
 */
public class AdPod {
    //how often a failed slot is asked for again before it is skipped
    static final int MAX_RETRIES = 2;

    public final PodHistory history = new PodHistory();
    private boolean initialized;
    private int maxSlots;
    private int maxDuration;
    private int fillPercent;
    private int position = 1;
    private int slotOffset;
    private int retries;
    private int sequenceNumber;
    private int playedCount;
    private int playedDuration;

    public AdPod(AdPlacementType placementType, AdParameters params) {
    }

    public void initialize(int maxSlots, int maxDuration, int fillPercent) {
        this.maxSlots = maxSlots;
        this.maxDuration = maxDuration;
        this.fillPercent = fillPercent;
        this.initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isSlotBased() {
        return maxSlots > 0;
    }

    public boolean isDurationBased() {
        return maxDuration > 0;
    }

    public boolean isComplete() {
        if (!isSlotBased() && !isDurationBased()) {
            return position > 1;
        }
        return (isSlotBased() && position > maxSlots)
                || (isDurationBased() && playedDuration * 100 >= maxDuration * fillPercent);
    }

    public void nextSlot() {
        position++;
        retries = 0;
        sequenceNumber++;
    }

    /** Moves on without counting the slot as a position for the app. */
    public void skipSlot() {
        nextSlot();
        slotOffset++;
    }

    public void retrySlot() {
        if (retries < MAX_RETRIES) {
            retries++;
            sequenceNumber++;
        } else {
            skipSlot();
        }
    }

    public void endSlot() {
        playedCount++;
    }

    public void addPlayedDuration(int seconds) {
        playedDuration += seconds;
    }

    public int getPlayedCount() {
        return playedCount;
    }

    public int getPlayedDuration() {
        return playedDuration;
    }

    public int getRemainingDuration() {
        return Math.max(0, maxDuration - playedDuration);
    }

    public int getCurrentPosition() {
        return position;
    }

    public int getSlotOffset() {
        return slotOffset;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public int getTotalSlots() {
        return maxSlots;
    }
}
