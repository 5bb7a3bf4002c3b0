/*
 * Singleton registry of config listeners. addListener ignores a listener that is already present,
 * judged by equals. updateConfig looks up SdkContext.current() on every call and passes its
 * appConfig to each listener; with no SDK it only logs a warning. Because the list is
 * copy-on-write, a listener can add or remove listeners during the loop without any error.
 */
package com.tordenix.rum.config;

import com.tordenix.rum.android.sdk.config.ConfigListener;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.log.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the started SDK's AppConfig to its listeners. An app that changes SdkContext.appConfig
 * calls updateConfig to apply it.
 */
public class ConfigManager {
    public static final String TAG = "ConfigManager";

    public final List<ConfigListener> listeners = new CopyOnWriteArrayList<>();

    public static class InstanceHolder {
        public static final ConfigManager INSTANCE = new ConfigManager();
    }

    public static ConfigManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void addListener(ConfigListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConfigListener listener) {
        listeners.remove(listener);
    }

    public void updateConfig() {
        SdkContext sdk = SdkContext.current();
        if (sdk == null) {
            Logger.warn(TAG, "no SDK, config not applied");
            return;
        }
        for (ConfigListener listener : listeners) {
            // The loop runs over the list as it was when iteration began, so a listener added
            // during this pass is not called until the next update.
            listener.onConfigChanged(sdk.appConfig);
        }
    }
}
