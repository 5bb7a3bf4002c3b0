/*
 * A plain data holder with public fields and no logic; whatever code fills it decides which fields
 * it sets.
 */
package com.tordenix.rum.android.sdk.model;

/**
 * What DeviceInfo reads of the device's OS, battery, memory and storage. -1 marks a value that is
 * not read.
 */
public class DeviceDetails {
    public int cpuCores;
    public long cpuMaxFrequency;
    public long cpuMinFrequency;
    /**
     * Boxed, so unlike the primitive fields it can also be null.
     */
    public Float batteryLevel;
    public int batteryStatus;
    public float batteryTemperature;
    public String osName;
    public String osVersion;
    public String buildId;
    public String hardware;
    public String serial;
    public int apiLevel;
    public long totalMemory;
    public Long totalStorage;
    public String locale;
}
