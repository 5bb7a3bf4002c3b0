/*
 * Stores a start and end time as longs; both default to zero, and nothing checks that the start
 * comes before the end.
 */
package com.tordenix.rum.android.sdk.config;

public class TimeRange {
    public long startTime;
    public long endTime;

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
