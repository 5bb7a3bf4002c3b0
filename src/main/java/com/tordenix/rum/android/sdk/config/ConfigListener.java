package com.tordenix.rum.android.sdk.config;

import com.tordenix.rum.android.sdk.config2.AppConfig;
import com.tordenix.rum.android.sdk.config2.PageRecord;

/**
 * Receives either a whole AppConfig or a single PageRecord when it changes.
 */
public interface ConfigListener {
    void onConfigChanged(AppConfig config);

    void onCaptureConfigChanged(PageRecord config);
}
