/*
 * A plain holder of public fields; only profileName has a setter.
 */
package com.tordenix.rum.android.sdk.model;

/**
 * Who the device is: installation id, maker, model, primary ABI and screen resolution.
 */
public class DeviceProfile {
    public String installationId;
    public String manufacturer;
    public String device;
    public String model;
    public String abi;
    public String resolution;
    /**
     * Set through setProfileName; nothing else here writes it.
     */
    public String profileName;

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }
}
