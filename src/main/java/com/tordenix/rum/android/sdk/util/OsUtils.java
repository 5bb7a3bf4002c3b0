/*
 * Guesses whether the app runs on an emulator from Build strings.
 */
package com.tordenix.rum.android.sdk.util;

import android.os.Build;

public class OsUtils {

    /**
     * True on an emulator, by the build's fingerprint, model and hardware.
     */
    public static Boolean isSimulator() {
        // String.valueOf turns a null field into "null", so the matches below never throw; any
        // single match is enough.
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String model = String.valueOf(Build.MODEL);
        String hardware = String.valueOf(Build.HARDWARE);
        return fingerprint.startsWith("generic")
                || fingerprint.contains("emulator")
                || model.contains("Emulator")
                || model.contains("Android SDK built for")
                || hardware.equals("goldfish")
                || hardware.equals("ranchu");
    }
}
