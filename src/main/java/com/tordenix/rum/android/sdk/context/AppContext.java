/*
 * Stores device and OS attributes in nullable public fields and turns them into a flat JSON
 * string. Values arrive through setters or by direct assignment to the public fields, and toJson
 * reads them back. Each field is written under a dotted key with a "device." or "os." prefix. A
 * field still null at serialization time is left out. Values must be set before toJson runs to
 * appear in its output.
 */
package com.tordenix.rum.android.sdk.context;

import com.tordenix.rum.android.sdk.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Getters and setters do no checking, and the fields are public, so any caller can write them
 * directly. Setting a field to null clears it, and toJson then drops its key.
 */
public class AppContext {
    /**
     * Tag passed to Logger when serialization fails in toJson.
     */
    public static final String TAG = "AppContext";
    public Float screenDensity;
    public Integer screenDpi;
    public String orientation;
    public Boolean simulator;
    public String chipset;
    public Integer processorCount;
    public Double processorFrequency;
    public String cpuDescription;
    public String architecture;
    public String locale;
    public String timezone;
    /**
     * Holds one String, separate from locale; toJson writes it as-is under "device.locales".
     */
    public String locales;
    public Boolean powerSavingMode;
    public Float brightnessLevel;
    /**
     * toJson emits this string unchanged under the key "os.version_major"; nothing is parsed or
     * shortened.
     */
    public String osVersion;
    public String kernelVersion;
    public Boolean rooted;

    public void setProcessorCount(Integer processorCount) {
        this.processorCount = processorCount;
    }

    public void setScreenDensity(Float density) {
        screenDensity = density;
    }

    public void setSimulator(Boolean isSimulator) {
        simulator = isSimulator;
    }

    public String getCpuDescription() {
        return cpuDescription;
    }

    public String getLocale() {
        return locale;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    /**
     * Builds a new JSONObject on each call and adds one entry per non-null field, so absent values
     * produce no key rather than a JSON null. For example, with only screenDpi = 420 and rooted =
     * false set, the result holds exactly two entries: "device.screen_dpi": 420 and "os.rooted":
     * false. Nothing is cached, so later setter calls show up in the next call.
     */
    public String toJson() {
        try {
            JSONObject json = new JSONObject();

            // JSONObject.put rejects NaN and infinite numbers with JSONException. A non-finite
            // Float or Double here, or in processorFrequency or brightnessLevel, jumps to the
            // catch block, and every other entry is lost.
            if (this.screenDensity != null) {
                json.put("device.screen_density", this.screenDensity);
            }
            if (this.screenDpi != null) {
                json.put("device.screen_dpi", this.screenDpi);
            }
            if (this.orientation != null) {
                json.put("device.orientation", this.orientation);
            }
            if (this.simulator != null) {
                json.put("device.simulator", this.simulator);
            }
            if (this.chipset != null) {
                json.put("device.chipset", this.chipset);
            }
            if (this.processorCount != null) {
                json.put("device.processor_count", this.processorCount);
            }
            if (this.processorFrequency != null) {
                json.put("device.processor_frequency", this.processorFrequency);
            }
            if (this.cpuDescription != null) {
                json.put("device.cpu_description", this.cpuDescription);
            }
            if (this.architecture != null) {
                json.put("device.architecture", this.architecture);
            }
            if (this.locale != null) {
                json.put("device.locale", this.locale);
            }
            if (this.timezone != null) {
                json.put("device.timezone", this.timezone);
            }
            if (this.locales != null) {
                json.put("device.locales", this.locales);
            }
            if (this.powerSavingMode != null) {
                json.put("device.power_saving_mode", this.powerSavingMode);
            }
            if (this.brightnessLevel != null) {
                json.put("device.brightness_level", this.brightnessLevel);
            }
            // The "os." keys are written last; their position in the object has no effect on
            // lookup by key.
            if (this.osVersion != null) {
                json.put("os.version_major", this.osVersion);
            }
            if (this.kernelVersion != null) {
                json.put("os.kernel_version", this.kernelVersion);
            }
            if (this.rooted != null) {
                json.put("os.rooted", this.rooted);
            }

            // Produces compact JSON with no indentation.
            return json.toString();
        } catch (JSONException e) {
            Logger.error(TAG, "Error serializing AppContext to JSON: %s", e.getMessage());
            // On JSONException the caller gets an empty JSON object instead of null or a partial
            // result, so the return value still parses.
            return "{}";
        }
    }

    public void setProcessorFrequency(Double processorFrequency) {
        this.processorFrequency = processorFrequency;
    }

    public void setScreenDpi(Integer screenDpi) {
        this.screenDpi = screenDpi;
    }

    public String getChipset() {
        return chipset;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setLocales(String locales) {
        this.locales = locales;
    }

    public String getLocales() {
        return locales;
    }

    public void setKernelVersion(String kernelVersion) {
        this.kernelVersion = kernelVersion;
    }

    public String getKernelVersion() {
        return kernelVersion;
    }

    public Boolean getRooted() {
        return rooted;
    }

    public String getArchitecture() {
        return architecture;
    }

    public void setChipset(String chipset) {
        this.chipset = chipset;
    }

    public void setCpuDescription(String cpuDescription) {
        this.cpuDescription = cpuDescription;
    }

    public void setArchitecture(String architecture) {
        this.architecture = architecture;
    }

    public void setPowerSavingMode(Boolean powerSavingMode) {
        this.powerSavingMode = powerSavingMode;
    }

    public void setBrightnessLevel(Float brightnessLevel) {
        this.brightnessLevel = brightnessLevel;
    }

    public Float getBrightnessLevel() {
        return brightnessLevel;
    }

    public void setRooted(Boolean rooted) {
        this.rooted = rooted;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public Boolean getPowerSavingMode() {
        return powerSavingMode;
    }

    public Integer getProcessorCount() {
        return processorCount;
    }

    public Double getProcessorFrequency() {
        return processorFrequency;
    }

    public Float getScreenDensity() {
        return screenDensity;
    }

    public Integer getScreenDpi() {
        return screenDpi;
    }

    public Boolean getSimulator() {
        return simulator;
    }

    public String getTimezone() {
        return timezone;
    }
}
