/*
 * Holds the app id and app version in static fields that any code can read or write through the
 * static accessors; the singleton from getInstance carries no state of its own, so every instance
 * sees the same two values.
 */
package com.tordenix.rum.android.sdk.config;

public class SdkGlobals {

    public static String appId;

    public static String appVersion;
    public SdkGlobals() {
    }

    public static class InstanceHolder {
        public static final SdkGlobals sInstance = new SdkGlobals();

        public static SdkGlobals getInstance() {
            return sInstance;
        }
    }

    public static SdkGlobals getInstance() {
        return InstanceHolder.getInstance();
    }

    public static String getAppId() {
        return appId;
    }

    public static void setAppId(String appId){
        SdkGlobals.appId = appId;
    }

    public static void setAppVersion(String appVersion){
        SdkGlobals.appVersion = appVersion;
    }

    public static String getAppVersion(){
        return SdkGlobals.appVersion;
    }
}
