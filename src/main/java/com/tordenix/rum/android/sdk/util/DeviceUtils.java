/*
 * Guesses whether the device is rooted from the build tags and from a fixed list of su locations.
 */
package com.tordenix.rum.android.sdk.util;

import android.os.Build;

import java.io.File;

public class DeviceUtils {
    public static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/system/app/Superuser.apk", "/data/local/xbin/su", "/data/local/bin/su"};

    /**
     * True where the build is signed with test keys or an su binary is present.
     */
    public static Boolean isRooted() {
        // Build.TAGS may be null, hence the check; the first hit returns true, so the remaining
        // paths are not probed.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
