package com.tordenix.rum.android.sdk.config;

/**
 * Receives either a whole AppConfig or a single PageRecord when it changes.
 */
public interface ConfigListener {
    void onConfigChanged(AppConfig config);

    void onCaptureConfigChanged(PageRecord config);
}
