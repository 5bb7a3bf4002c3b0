/*
 * Collects a snapshot of the device and app environment into one AppContext at construction, then
 * keeps three of its fields current through system listeners. getInstance builds one shared helper
 * per process from the application context, and the constructor calls buildContextInfo, which fans
 * out to the read methods. Each read method catches its own errors and returns null, so one
 * failing probe leaves the rest of the snapshot filled. startListeners registers a configuration
 * receiver, a power-save receiver and a brightness observer, and each re-runs its read method and
 * writes into the same contextInfo. stopListeners undoes this, and the started flag makes repeated
 * start or stop calls return early.
 */
package com.tordenix.rum.android.sdk.appcontext;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.context.AppContext;
import com.tordenix.rum.android.sdk.util.AndroidUtils;
import com.tordenix.rum.android.sdk.util.DeviceUtils;
import com.tordenix.rum.android.sdk.util.HardwareUtils;
import com.tordenix.rum.android.sdk.util.OsUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helper class providing utilities to collect app context information from the Android system
 * and listen to dynamic environment changes (orientation, power saving mode, brightness).
 */
public class AppContextHelper {

    public static final String TAG = "AppContextHelper";
    /**
     * Volatile so that a thread reading it outside the lock in getInstance never sees a partly
     * constructed helper.
     */
    public static volatile AppContextHelper instance;

    /**
     * Whatever the constructor receives; getInstance passes the result of
     * AndroidUtils.getAppContext, but direct construction stores the given context as is.
     */
    @NonNull
    public final Context context;
    /**
     * Built once; listener callbacks change this same object through its setters, so holders of
     * getContextInfo's result see later orientation, power-save and brightness values.
     */
    @NonNull
    public final AppContext contextInfo;

    /**
     * Set by startListeners and nulled by stopListeners after unregistering.
     */
    public BroadcastReceiver orientationReceiver;
    public BroadcastReceiver powerReceiver;
    public ContentObserver brightnessObserver;

    /**
     * Read and written only inside the synchronized start and stop methods, which use it to return
     * early on a repeated call.
     */
    public volatile boolean started = false;

    public AppContextHelper(@NonNull Context context) {
        this.context = context;
        // Must follow the context assignment, because every read method used by buildContextInfo
        // reads context.
        this.contextInfo = buildContextInfo();
    }

    @NonNull
    public static AppContextHelper getInstance(@NonNull Context context) {
        // The unlocked check skips locking once the helper exists; the second check inside the
        // lock stops two threads that both saw null from each building one. Later calls ignore
        // their context argument.
        if (instance == null) {
            synchronized (AppContextHelper.class) {
                if (instance == null) {
                    instance = new AppContextHelper(AndroidUtils.getAppContext(context));
                }
            }
        }
        return instance;
    }

    /**
     * Returns the static part of the context collected at initialization.
     */
    @NonNull
    public AppContext getContextInfo() {
        return contextInfo;
    }

    @NonNull
    public final AppContext buildContextInfo() {
        AppContext ctx = new AppContext();

        // Screen metrics
        DisplayMetrics dm = AndroidUtils.getDisplayMetrics(context);
        // When metrics are unavailable, density and dpi keep AppContext's defaults.
        if (dm != null) {
            ctx.screenDensity = dm.density;
            ctx.screenDpi = dm.densityDpi;
        }

        // Orientation
        ctx.orientation = readOrientation();

        // Simulator detection
        ctx.simulator = OsUtils.isSimulator();

        // Chipset
        ctx.chipset = readChipset();

        // Processor
        ctx.processorCount = HardwareUtils.getProcessorCores();
        ctx.processorFrequency = HardwareUtils.getProcessorHz();

        // Architecture
        ctx.architecture = System.getProperty("os.arch");

        // Locale & timezone
        ctx.locale = Locale.getDefault().toString();
        // locale uses Locale.toString, the underscore form such as en_US, while locales below uses
        // language tags such as en-US.
        ctx.timezone = TimeZone.getDefault().getID();
        ctx.locales = readLocales();

        // Power saving mode
        ctx.powerSavingMode = readPowerSaveMode();

        // Brightness
        ctx.brightnessLevel = readBrightness();

        // OS version (major) and Kernel version
        ctx.osVersion = readOsMajorVersion();
        ctx.kernelVersion = readKernelVersion();

        // Rooted detection
        ctx.rooted = DeviceUtils.isRooted();

        return ctx;
    }

    @Nullable
    public final String readOrientation() {
        try {
            // Portrait and landscape map to their names; ORIENTATION_UNDEFINED and any other value
            // become "UNDEFINED". Null is returned only when reading the configuration throws.
            int orientation = context.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                return "PORTRAIT";
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return "LANDSCAPE";
            } else {
                return "UNDEFINED";
            }
        } catch (Throwable t) {
            Logger.e(TAG, "Error getting orientation: %s", t.getMessage());
            return null;
        }
    }

    @Nullable
    public final String readChipset() {
        try {
            // The SoC fields exist only from API 31, so older devices get null. With manufacturer
            // "X" and model "unknown" the result is "X"; an empty or "unknown" manufacturer gives
            // null whatever the model.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                String soc = Build.SOC_MANUFACTURER;
                String model = Build.SOC_MODEL;
                if (soc != null && !soc.isEmpty() && !"unknown".equalsIgnoreCase(soc)) {
                    if (model != null && !model.isEmpty() && !"unknown".equalsIgnoreCase(model)) {
                        return soc + " " + model;
                    }
                    return soc;
                }
            }
        } catch (Throwable t) {
            Logger.e(TAG, "Error getting chipset: %s", t.getMessage());
        }
        return null;
    }

    @Nullable
    public final String readLocales() {
        try {
            LocaleList locales = context.getResources().getConfiguration().getLocales();
            if (locales != null && !locales.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                // Joins every configured locale in preference order, for example "en-US,fr-FR".
                for (int i = 0; i < locales.size(); i++) {
                    if (i > 0) sb.append(",");
                    sb.append(locales.get(i).toLanguageTag());
                }
                return sb.toString();
            }
            // Used when the configuration list is empty, so a one-tag string is still returned.
            return Locale.getDefault().toLanguageTag();
        } catch (Throwable t) {
            Logger.e(TAG, "Error getting locales: %s", t.getMessage());
            return null;
        }
    }

    @Nullable
    public final String readOsMajorVersion() {
        try {
            String release = Build.VERSION.RELEASE;
            if (release == null || release.isEmpty()) return null;
            // Keeps the text before the first dot: "8.1.0" gives "8", while "14" has no dot and is
            // returned whole. A leading dot gives dot 0, so the whole string is returned.
            int dot = release.indexOf('.');
            return dot > 0 ? release.substring(0, dot) : release;
        } catch (Throwable t) {
            Logger.e(TAG, "Error getting OS version major: %s", t.getMessage());
            return null;
        }
    }

    @Nullable
    public final String readKernelVersion() {
        // Prefer /proc/version, fall back to os.version
        String fromProc = readKernelVersionFromProc();
        // The first line of /proc/version wins; os.version is read only when that file cannot be
        // read or is empty.
        if (fromProc != null) return fromProc;
        try {
            return System.getProperty("os.version");
        } catch (Throwable t) {
            Logger.e(TAG, "Error getting OS kernel version: %s", t.getMessage());
            return null;
        }
    }

    @Nullable
    public final Float readBrightness() {
        try {
            ContentResolver resolver = context.getContentResolver();
            int level = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
            // The system setting is on a 0 to 255 scale, so dividing by 255f gives 0.0 to 1.0; for
            // example 128 gives about 0.502.
            return level / 255f;
        } catch (Settings.SettingNotFoundException e) {
            Logger.e(TAG, "Screen brightness setting not found: %s", e.getMessage());
            return null;
        } catch (Throwable t) {
            Logger.e(TAG, "Error getting brightness level: %s", t.getMessage());
            return null;
        }
    }

    @Nullable
    public final Boolean readPowerSaveMode() {
        try {
            // Null when the service is absent or the call throws.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                return pm.isPowerSaveMode();
            }
        } catch (Throwable t) {
            Logger.e(TAG, "Error getting power saving mode: %s", t.getMessage());
        }
        return null;
    }

    @Nullable
    public final String readKernelVersionFromProc() {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/version"));
            // Only the first line is returned; an empty file gives null from readLine, which sends
            // readKernelVersion to its fallback.
            return br.readLine();
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (br != null) {
                // Closing in finally releases the file even when readLine throws.
                try { br.close(); } catch (Throwable ignore) {}
            }
        }
    }

    /**
     * Start listening to dynamic context changes.
     */
    public synchronized void startListeners() {
        // Returning early stops a second call from registering duplicate receivers and a second
        // observer.
        if (started) {
            return;
        }
        started = true;

        // 1) Orientation changes (configuration)
        orientationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                String current = readOrientation();
                Logger.verbose(TAG, "Orientation changed: %s", current);
                contextInfo.setOrientation(current);
            }
        };
        IntentFilter orientationFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
        context.registerReceiver(orientationReceiver, orientationFilter);

        // 2) Power save mode changes
        powerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                Boolean psm = readPowerSaveMode();
                Logger.verbose(TAG, "Power save mode changed: %s", psm);
                contextInfo.setPowerSavingMode(psm);
            }
        };
        IntentFilter powerFilter = new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        context.registerReceiver(powerReceiver, powerFilter);

        // 3) Brightness changes
        brightnessObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                Float brightness = readBrightness();
                Logger.verbose(TAG, "Brightness changed: %s", brightness);
                contextInfo.setBrightnessLevel(brightness);
            }
        };
        Uri brightnessUri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
        // Passing false means only changes to this exact brightness URI are reported, not to
        // descendant URIs.
        context.getContentResolver().registerContentObserver(brightnessUri, false, brightnessObserver);

        Logger.info(TAG, "Dynamic context listeners started");
    }

    /**
     * Stop listening to dynamic context changes.
     */
    public synchronized void stopListeners() {
        if (!started) {
            return;
        }
        // Each unregister is wrapped on its own, so one that throws does not stop the others from
        // being removed and nulled.
        started = false;

        if (orientationReceiver != null) {
            try { context.unregisterReceiver(orientationReceiver); } catch (Throwable ignore) {}
            orientationReceiver = null;
        }

        if (powerReceiver != null) {
            try { context.unregisterReceiver(powerReceiver); } catch (Throwable ignore) {}
            powerReceiver = null;
        }

        if (brightnessObserver != null) {
            try { context.getContentResolver().unregisterContentObserver(brightnessObserver); } catch (Throwable ignore) {}
            brightnessObserver = null;
        }

        Logger.info(TAG, "Dynamic context listeners stopped");
    }
}
