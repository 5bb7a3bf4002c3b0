/*
 * Keeps a snapshot of the active network's connection type and subtype. One shared instance takes
 * the first snapshot in its constructor. As a system network callback, onAvailable,
 * onCapabilitiesChanged and onLost each rebuild the snapshot through fetchNetworkData, store it in
 * latestNetworkData and publish it to NetworkStateHolder, which getCurrentNetwork reads.
 * fetchNetworkData starts from a coarse label by legacy network type and, for mobile networks,
 * replaces it with a generation label from TelephonyManager.
 */
package com.tordenix.rum.android.sdk.network;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.state.NetworkStateHolder;
import com.tordenix.rum.android.sdk.util.PermissionUtils;
import com.tordenix.rum.core.model.network.NetworkData;

public class NetworkMonitor extends ConnectivityManager.NetworkCallback {
    public static final String TAG = "NetworkMonitor";
    public static volatile NetworkMonitor instance;
    /**
     * Replaced with a new object on each refresh rather than changed in place; it is empty until
     * the first monitor is built.
     */
    public static NetworkData latestNetworkData = new NetworkData();
    @NonNull
    public final Context context;

    public NetworkMonitor(@NonNull Context context) {
        this.context = context;
        latestNetworkData = fetchNetworkData();
        NetworkStateHolder.update(latestNetworkData);
    }

    /**
     * The whole method is synchronized, so only one instance is built and the first caller's
     * context is the one kept.
     */
    public static synchronized NetworkMonitor getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new NetworkMonitor(context);
        }
        return instance;
    }

    /**
     * Returns an empty NetworkData, never null, when there is no connectivity service, no
     * ACCESS_NETWORK_STATE permission or no active network. A failure past those checks keeps
     * whatever fields were already set.
     */
    public NetworkData fetchNetworkData() {
        NetworkData networkData = new NetworkData();

        ConnectivityManager connectivityManager = getConnectivityManager(context);
        if (connectivityManager == null) {
            Logger.e(TAG, "ConnectivityManager is null and cannot check network status");
            return networkData;
        }

        if (!PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            Logger.e(TAG, "No permission (ACCESS_NETWORK_STATE) to check network status.");
            return networkData;
        }

        try {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info == null) {
                Logger.e(TAG, "Network is null and cannot check network status");
                return networkData;
            }

            // Wi-Fi gives "wifi" and ethernet "ethernetid"; mobile starts as "4g" and may be
            // refined below, and any other type leaves the connection type unset.
            switch (info.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    networkData.setConnectionType("4g");
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    networkData.setConnectionType("wifi");
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    networkData.setConnectionType("ethernetid");
                default:
                    break;
            }

            // Set for every active network, whatever its type, before a refinement that may throw.
            networkData.setConnectionSubtype(info.getSubtypeName());

            // Refinement needs a mobile network whose active network has cellular transport. From
            // API 29 the data network type is read, and earlier devices use the older network type
            // call.
            if (info.getType() == ConnectivityManager.TYPE_MOBILE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Network network = connectivityManager.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                    if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            int dataNetworkType = telephonyManager.getDataNetworkType();
                            // For example NETWORK_TYPE_EDGE replaces the initial "4g" with "2g".
                            // If the telephony call throws, the catch keeps "4g" and the subtype
                            // already set.
                            networkData.setConnectionType(toGenerationLabel(dataNetworkType));
                        }
                    }
                }
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                Network network = connectivityManager.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                    if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            int networkType = telephonyManager.getNetworkType();
                            networkData.setConnectionType(toGenerationLabel(networkType));
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger.e(TAG, "Failed get network info, %s", e.getMessage());
        }

        return networkData;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        // Each callback re-reads the device's active network as a whole, not the Network passed
        // in, so after onLost the snapshot shows whatever network is still active, or is empty.
        latestNetworkData = fetchNetworkData();
        NetworkStateHolder.update(latestNetworkData);
        Logger.verbose(TAG, "network onAvailable: " + latestNetworkData.getConnectionSubtype() + ", " + latestNetworkData.getLocalAddress());
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
        latestNetworkData = fetchNetworkData();
        NetworkStateHolder.update(latestNetworkData);
        Logger.verbose(TAG, "network onCapabilitiesChanged: " + latestNetworkData.getConnectionSubtype() + ", " + latestNetworkData.getLocalAddress());
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        latestNetworkData = fetchNetworkData();
        NetworkStateHolder.update(latestNetworkData);
        Logger.verbose(TAG, "network onLost: " + latestNetworkData.getConnectionSubtype() + ", " + latestNetworkData.getLocalAddress());
    }

    /**
     * The last published snapshot, or null before any.
     */
    public static NetworkData getCurrentNetwork() {
        // Reads NetworkStateHolder, which each refresh updates with the same object stored in
        // latestNetworkData.
        return NetworkStateHolder.get();
    }

    @VisibleForTesting
    public String describeNetworkType(int networkType) {
        return toGenerationLabel(networkType);
    }

    @Nullable
    public static ConnectivityManager getConnectivityManager(@NonNull Context context) {
        // The system may return null here; the null is logged and returned, and callers check for
        // it.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            Logger.e(TAG, "ConnectivityManager is null and cannot check network status");
        }

        return connectivityManager;
    }

    /**
     * The HSPA family maps to "3g other", GPRS and EDGE to "2g", and LTE to "4g". NETWORK_TYPE_NR maps
     * to "5g". Every other value, including unknown, falls to "4g".
     */
    public final String toGenerationLabel(int networkType) {
        String generation;
        // Grouped case labels share one assignment. Because the default also yields "4g", LTE and
        // any unlisted type give the same result: NETWORK_TYPE_HSPAP gives "3g other", while
        // NETWORK_TYPE_UMTS, not listed, gives "4g".
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                generation = "3g other";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
                generation = "2g";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                generation = "4g";
                break;
            case TelephonyManager.NETWORK_TYPE_NR:
                generation = "5g";
                break;
            default:
                generation = "4g";
        }

        return generation;
    }
}
