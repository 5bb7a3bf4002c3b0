package com.tordenix.rum.android.sdk.config;

/**
 * Receives either a whole RumConfig or a single CaptureConfig when it changes.
 */
public interface ConfigListener {
    void onConfigChanged(RumConfig config);

    void onCaptureConfigChanged(CaptureConfig config);
}
