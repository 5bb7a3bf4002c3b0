/*
 * Holds one shared slot: each update overwrites the last, and get returns null until the first
 * update.
 */
package com.tordenix.rum.android.sdk.state;

import com.tordenix.rum.core.model.network.NetworkData;

/**
 * The last network snapshot that NetworkMonitor published.
 */
public class NetworkStateHolder {
    public static volatile NetworkData current;

    public static void update(NetworkData data) {
        current = data;
    }

    public static NetworkData get() {
        return current;
    }
}
