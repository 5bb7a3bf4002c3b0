/*
 * Hooks network-state monitoring into the capture lifecycle. Constructing the service already
 * obtains the shared NetworkMonitor, whose constructor takes the first network snapshot. onInstall
 * registers that monitor as a system callback for Wi-Fi or cellular networks, so later changes
 * refresh the published snapshot, and onUninstall removes it. callbackRegistered makes uninstall
 * act only after an install that registered.
 */
package com.tordenix.rum.android.sdk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.tordenix.rum.android.sdk.capture.BaseCapture;
import com.tordenix.rum.android.sdk.config.PageRecord;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.options.CaptureOptions;
import com.tordenix.rum.android.sdk.core.SdkContext;

/**
 * This module is for network status monitoring.
 */
public class CaptureNetStateService extends BaseCapture {
    public final static String TAG = "CaptureNetStateService";
    public final Context context;
    public final ConnectivityManager connectivityManager;
    public final NetworkMonitor monitor;
    /**
     * Whether onInstall registered the monitor: the system throws when a callback that it does
     * not hold is unregistered.
     */
    public boolean callbackRegistered;

    public CaptureNetStateService(SdkContext sdkContext, CaptureOptions options) {
        super(sdkContext, options);
        context = sdkContext.getContext();
        monitor = NetworkMonitor.getInstance(context);
        // Null when the system has no connectivity service; onInstall then registers nothing and
        // leaves callbackRegistered false.
        connectivityManager = NetworkMonitor.getConnectivityManager(context);
    }

    public static CaptureNetStateService create(SdkContext sdkContext, CaptureOptions options) {
        return new CaptureNetStateService(sdkContext, options);
    }

    @Override
    public void onInstall(PageRecord page) {
        Logger.d(TAG, "start install");
        // getInstance returns the same singleton stored in monitor, so the object registered here
        // is the one onUninstall unregisters.
        NetworkMonitor networkMonitor = NetworkMonitor.getInstance(context);
        if (connectivityManager != null) {
            // A request with several transport types matches a network having any of them, so
            // either Wi-Fi or cellular networks trigger the callback.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build();
            connectivityManager.registerNetworkCallback(request, networkMonitor);
            // Set only after registration returns without throwing.
            callbackRegistered = true;
        }
        Logger.d(TAG, "end install");
    }

    @Override
    public void onUninstall(PageRecord page) {
        Logger.d(TAG, "start uninstall");
        if (callbackRegistered) {
            connectivityManager.unregisterNetworkCallback(monitor);
            callbackRegistered = false;
        }
        Logger.d(TAG, "end uninstall");
    }

    @Override
    public String captureType() {
        // Type and name are both "statechange"; AppConfig.findPageFor matches a page against
        // either.
        return "statechange";
    }

    @Override
    public String captureName() {
        return "statechange";
    }
}
