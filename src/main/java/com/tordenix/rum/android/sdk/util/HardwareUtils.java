/*
 * Reads basic CPU facts: the core count the runtime reports, and the first core's top frequency
 * from sysfs.
 */
package com.tordenix.rum.android.sdk.util;

import java.io.BufferedReader;
import java.io.FileReader;

public class HardwareUtils {
    public static final String CPU_MAX_FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";

    public static Integer getProcessorCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * The first core's highest frequency in Hz, or null where the system does not tell it.
     */
    public static Double getProcessorHz() {
        try (BufferedReader reader = new BufferedReader(new FileReader(CPU_MAX_FREQ))) {
            String khz = reader.readLine();
            // The file holds kHz, so "2841600" becomes 2841600 * 1000 = 2.8416e9 Hz. An empty
            // file, an unreadable file or a non-numeric value gives null.
            return khz == null ? null : Double.parseDouble(khz.trim()) * 1000;
        } catch (Exception e) {
            return null;
        }
    }
}
