/*
 * Lets config code switch a service by its page: install and uninstall take the page, and
 * isEnabled says whether the service may report now.
 */
package com.tordenix.rum.android.sdk.capture;

import com.tordenix.rum.android.sdk.config.PageRecord;

/**
 * A capture service as the config sees it: the page whose url is its name or type switches it.
 */
public interface CaptureTarget {
    String captureName();

    String captureType();

    void install(PageRecord page);

    void uninstall(PageRecord page);

    boolean isInstalled();

    void onCaptureConfigChanged(PageRecord page);

    boolean isEnabled();
}
