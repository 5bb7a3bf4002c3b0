/*
 * Holds seven independent boolean switches, each readable through an is-getter and writable
 * through a setter or the public field directly.
 */
package com.tordenix.rum.android.sdk.config;

public class FeatureFlags {

    /**
     * Every field defaults to false, so a new instance has all switches off until something sets
     * them; no method here checks how the switches combine or whether they conflict.
     */
    public boolean debug;
    public boolean traceEnabled;
    public boolean crashReporting;
    public boolean wifiOnly;
    public boolean verbose;
    public boolean roaming;
    public boolean sampling;

    public boolean isSampling() {
        return sampling;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isTraceEnabled() {
        return traceEnabled;
    }

    public boolean isCrashReporting() {
        return crashReporting;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public boolean isRoaming() {
        return roaming;
    }

    /**
     * Each setter writes only its own field and leaves the other six unchanged.
     */
    public void setSampling(boolean sampling) {
        this.sampling = sampling;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setTraceEnabled(boolean traceEnabled) {
        this.traceEnabled = traceEnabled;
    }

    public void setCrashReporting(boolean crashReporting) {
        this.crashReporting = crashReporting;
    }

    public void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public void setRoaming(boolean roaming) {
        this.roaming = roaming;
    }
}
