/*
 * Top-level configuration holding an active switch, a label, a threshold, a list of per-capture
 * settings, a capture group and a time range. findCapture picks which CaptureConfig applies to a
 * given CaptureTarget by name, so captures must be set before it is called.
 */
package com.tordenix.rum.android.sdk.config;

import com.tordenix.rum.android.sdk.capture.CaptureTarget;

import java.util.List;

public class RumConfig {
    public boolean active;
    public String label;
    public double threshold;
    public List<CaptureConfig> captures;
    public CaptureGroup captureGroup;
    public TimeRange timeRange;

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getLabel() {
        return label;
    }

    public CaptureGroup getCaptureGroup() {
        return captureGroup;
    }

    public TimeRange getTimeRange() {
        return timeRange;
    }

    public double getThreshold() {
        return threshold;
    }

    public boolean isActive() {
        return active;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    public List<CaptureConfig> getCaptures() {
        return captures;
    }

    public void setCaptures(List<CaptureConfig> captures) {
        this.captures = captures;
    }

    public void setCaptureGroup(CaptureGroup captureGroup) {
        this.captureGroup = captureGroup;
    }

    public void setTimeRange(TimeRange timeRange) {
        this.timeRange = timeRange;
    }

    /**
     * Scans captures in list order and returns the first entry whose name equals, ignoring case,
     * either the target's captureType() or captureName(); for example, an entry named "fetch"
     * matches a target whose type is "FETCH". A null captures list makes the loop throw
     * NullPointerException.
     */
    public CaptureConfig findCapture(CaptureTarget record) {
        for (CaptureConfig capture : captures) {
            // Entries without a name are skipped, because calling equalsIgnoreCase on a null name
            // would throw.
            if (capture.getName() != null
                    && (capture.getName().equalsIgnoreCase(record.captureType())
                    || capture.getName().equalsIgnoreCase(record.captureName()))
            ) {
                return capture;
            }
        }
        // No entry matched, which includes an empty list, so callers must handle null.
        return null;
    }

}
