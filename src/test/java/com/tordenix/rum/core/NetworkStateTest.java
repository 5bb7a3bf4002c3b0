/*
 * Tests how network state tracking reacts to connectivity callbacks and to the network permission.
 * Events report the current connection type as net.model. Stopping the SDK removes only callbacks
 * that starting it added.
 */
package com.tordenix.rum.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tordenix.rum.RumTestCase;
import com.tordenix.rum.android.sdk.capture.BaseCapture;
import com.tordenix.rum.android.sdk.network.NetworkMonitor;
import com.tordenix.rum.android.sdk.state.NetworkStateHolder;
import com.tordenix.rum.capture.custom.CustomSetting;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class NetworkStateTest extends RumTestCase {

    /**
     * Builds a connected NetworkInfo of the given type, with subtype 0.
     */
    private static NetworkInfo info(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void theHolderFollowsConnectivityCallbacksAndEventsCarryNetModel() {
        // The permission is granted and wifi set before start, so the monitor registers and reads
        // wifi at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ShadowConnectivityManager connectivity =
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setActiveNetworkInfo(info(ConnectivityManager.TYPE_WIFI));
        start(page("statechange", true), page("customevent", true));
        assertTrue(connectivity.getNetworkCallbacks().contains(NetworkMonitor.instance));
        assertEquals("wifi", NetworkStateHolder.get().getConnectionType());

        connectivity.setActiveNetworkInfo(info(ConnectivityManager.TYPE_MOBILE));
        // Invokes the callback directly after switching the active network to mobile, so the
        // holder reads the new type before the event is reported.
        NetworkMonitor.instance.onAvailable(null);
        CustomSetting.setCustomEvent("moved", "1", null, null, null);

        assertEquals("4g", NetworkMonitor.getCurrentNetwork().getConnectionType());
        assertEquals("4g", events.get(0).get("net.model"));

        // Stopping the SDK must unregister the callback it registered.
        sdk.stop();
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
    }

    @Test
    public void withoutThePermissionTheSdkStartsAndEventsGoWithoutNetModel() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        start(page("statechange", true), page("customevent", true));

        CustomSetting.setCustomEvent("offline", "1", null, null, null);

        // Without the permission there is no connection type, yet the event is still reported,
        // simply without net.model.
        assertNull(NetworkStateHolder.get().getConnectionType());
        assertEquals(1, events.size());
        assertNull(events.get(0).get("net.model"));
    }

    @Test
    public void uninstallUnregistersOnlyWhatInstallRegistered() {
        // With strict unregistration, removing a callback that was never added fails. Stopping
        // with the page off must therefore not try to unregister anything.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setStrictUnregistration(true);
        start(page("statechange", false));
        sdk.stop();
        // No ConnectivityManager: nothing is registered, and nothing is there to unregister from.
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).removeSystemService(Context.CONNECTIVITY_SERVICE);
        start(page("statechange", true));
        sdk.stop();

        // Neither run may log anything about statechange under the capture tag, so no start or
        // stop reported a problem.
        assertTrue(ShadowLog.getLogsForTag(BaseCapture.TAG).stream().noneMatch(log -> log.msg.contains("statechange")));
    }
}
