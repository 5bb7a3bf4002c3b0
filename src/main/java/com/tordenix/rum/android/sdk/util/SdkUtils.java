/*
 * Supplies the names for a SkyWalking header: the package name as service, and the installation id
 * as instance.
 */
package com.tordenix.rum.android.sdk.util;

import android.content.Context;

import com.tordenix.rum.android.sdk.device.Installation;

/**
 * The service and instance names that a SkyWalking header carries.
 */
public class SdkUtils {

    public static String getServiceName(Context context) {
        return context.getPackageName();
    }

    public static String getInstanceName(Context context) {
        return Installation.getInstallationId(context);
    }
}
