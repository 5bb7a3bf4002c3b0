/*
 * Takes a one-time snapshot of device details and the device profile and keeps it for the process
 * through a lazily created shared instance. getInstance builds that instance once, with
 * double-checked locking on the volatile INSTANCE field, from the context returned by
 * AndroidUtils.getAppContext. The constructor stores the context first and then runs
 * collectDeviceDetails and collectDeviceProfile. Both collectors read Build constants, the battery
 * intent, memory info, storage and display metrics. When a source is missing, they leave the field
 * unset or write a placeholder. The snapshot is not refreshed afterwards; only setProfileName
 * changes it.
 */
package com.tordenix.rum.android.sdk.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.model.DeviceDetails;
import com.tordenix.rum.android.sdk.model.DeviceProfile;
import com.tordenix.rum.android.sdk.util.AndroidUtils;

import java.io.File;
import java.util.Locale;

/**
 * Collects device details (OS, battery level, memory, storage, locale) and the
 * device profile (installation id, manufacturer, model, ABI, resolution).
 */
public class DeviceInfo {
    public static final String TAG = "DeviceInfo";

    @NonNull
    public final DeviceDetails deviceDetails;
    @NonNull
    public final DeviceProfile deviceProfile;
    @NonNull
    public final Context context;
    /**
     * Volatile so that a thread seeing a non-null value also sees a fully constructed object;
     * public and non-final, so it can be assigned from outside getInstance.
     */
    public static volatile DeviceInfo INSTANCE;

    /**
     * context must be assigned before the two collectors run, because both read it; reordering
     * these lines would hand them a null context.
     */
    public DeviceInfo(final Context context) {
        this.context = context;
        deviceDetails = collectDeviceDetails();
        deviceProfile = collectDeviceProfile();
    }

    @NonNull
    public static DeviceInfo getInstance(@NonNull final Context context) {
        // The unlocked check skips locking once the instance exists. The second check inside the
        // lock stops two threads that both saw null from each constructing one.
        if (DeviceInfo.INSTANCE == null) {
            synchronized (DeviceInfo.class) {
                if (DeviceInfo.INSTANCE == null) {
                    DeviceInfo.INSTANCE = new DeviceInfo(AndroidUtils.getAppContext(context));
                }
            }
        }
        return DeviceInfo.INSTANCE;
    }

    @Nullable
    public final String getInstallationId() {
        try {
            return Installation.getInstallationId(context);
        } catch (final Throwable exc) {
            Logger.error(TAG, "Error getting installationId. %s", exc.getMessage());
            return null;
        }
    }

    @NonNull
    public DeviceDetails collectDeviceDetails() {
        final DeviceDetails details = new DeviceDetails();
        // -1 marks CPU values that this method does not measure.
        details.cpuCores = -1;
        details.cpuMaxFrequency = -1;
        details.cpuMinFrequency = -1;
        details.cpuMaxFrequency = -1;
        // When no battery intent comes back, batteryLevel keeps whatever default DeviceDetails
        // gives it.
        final Intent batteryIntent = getBatteryIntent();
        if (batteryIntent != null) {
            details.batteryLevel = getBatteryLevel(batteryIntent);
        }
        // Set to -1 whether or not a battery intent was found.
        details.batteryStatus = -1;
        final ActivityManager.MemoryInfo memoryInfo = AndroidUtils.getMemoryInfo(context);

        details.osName = "Android";
        details.osVersion = Build.VERSION.RELEASE;
        details.buildId = Build.DISPLAY;
        details.hardware = "";
        details.serial = "";
        details.apiLevel = Build.VERSION.SDK_INT;
        details.batteryTemperature = -1;
        // totalMem is in bytes; 0 stands in when AndroidUtils.getMemoryInfo returns null.
        if (memoryInfo != null) {
            details.totalMemory = memoryInfo.totalMem;
        } else {
            details.totalMemory = 0L;
        }
        // Storage is measured on the volume holding the app's external files directory.
        // getExternalFilesDir returns null when that storage is unavailable, and totalStorage then
        // stays unset.
        final File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir != null) {
            final StatFs statFs = new StatFs(externalFilesDir.getPath());
            details.totalStorage = getTotalStorage(statFs);
        }
        // Locale.toString joins language and country with an underscore, for example "en_US".
        details.locale = Locale.getDefault().toString();

        return details;
    }


    @NonNull
    public final DeviceProfile collectDeviceProfile() {
        final DeviceProfile profile = new DeviceProfile();
        profile.installationId = getInstallationId();
        profile.manufacturer = Build.MANUFACTURER;
        profile.device = Build.DEVICE;
        profile.model = Build.MODEL;
        // Build.SUPPORTED_ABIS lists ABIs in order of preference, so index 0 is the primary one.
        // An empty array yields the literal string "Null".
        if (Build.SUPPORTED_ABIS.length > 0) {
            profile.abi = Build.SUPPORTED_ABIS[0];
        } else {
            profile.abi = "Null";
        }
        final DisplayMetrics displayMetrics = AndroidUtils.getDisplayMetrics(context);
        if (displayMetrics != null) {
            // The left operand is a String, so 'x' is appended as a character, not added as a
            // number. Width 1080 and height 2340 give "1080x2340". The field stays unset when
            // display metrics are null.
            profile.resolution = String.valueOf(displayMetrics.widthPixels) + 'x' + String.valueOf(displayMetrics.heightPixels);
        }
        return profile;
    }

    @Nullable
    public final Long getTotalStorage(@NonNull final StatFs statFs) {
        try {
            long blockSize = statFs.getBlockSizeLong();
            long blockCount = statFs.getBlockCountLong();
            return blockSize * blockCount;
        } catch (final Throwable exc) {
            Logger.error(TAG, "Error getting total internal storage amount. %s", exc.getMessage());
            return null;
        }
    }

    @Nullable
    public static Float getBatteryLevel(@NonNull final Intent batteryIntent) {
        try {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level == -1 || scale == -1) {
                return null;
            }
            return (float) level / scale * 100f;
        } catch (final Throwable exc) {
            Logger.error(TAG, "Error getting device battery level. %s", exc.getMessage());
            return null;
        }
    }

    /**
     * Changes the shared profile in place; every holder of the instance from getInstance sees the
     * new name.
     */
    public void setProfileName(final String profileName) {
        deviceProfile.setProfileName(profileName);
    }

    @Nullable
    public final Intent getBatteryIntent() {
        return AndroidUtils.registerReceiver(
                context,
                null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        );
    }

    @NonNull
    public DeviceProfile getDeviceProfile() {
        return deviceProfile;
    }

    @NonNull
    public DeviceDetails getDeviceDetails() {
        return deviceDetails;
    }
}
