/*
 * Detects ANRs in two ways and reports them through an AnrPipeline. A main-thread heartbeat
 * updates lastHeartbeat every second. A single-thread scheduled watchdog checks it every two
 * seconds, and a gap over five seconds asks ActivityManager whether this process is flagged as not
 * responding. Separately, the native anrmonitor library registers a SIGQUIT handler that calls
 * onSigQuitReceived, which reports through the static instance. A report gathers thread, CPU,
 * memory, session, view, user and network data, and onInstall also sends, then deletes, an ANR
 * saved as JSON in shared preferences.
 */
package com.tordenix.rum.capture.anr;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import com.tordenix.rum.android.sdk.anr.AnrInfo;
import com.tordenix.rum.android.sdk.anr.AnrPipeline;
import com.tordenix.rum.android.sdk.capture.BaseCapture;
import com.tordenix.rum.android.sdk.core.AgentConstants;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.network.NetworkMonitor;
import com.tordenix.rum.android.sdk.options.CaptureOptions;
import com.tordenix.rum.android.sdk.config.PageRecord;
import com.tordenix.rum.android.sdk.session.SessionManager;
import com.tordenix.rum.android.sdk.thread.ThreadInspector;
import com.tordenix.rum.android.sdk.clock.SyncClock;
import com.tordenix.rum.capture.view.ViewManager;
import com.tordenix.rum.core.model.network.NetworkData;
import com.tordenix.rum.core.model.thread.ThreadBean;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class CaptureANRService extends BaseCapture {
    public static final String TAG = "CaptureANRService";

    /**
     * The watchdog runs every 2000 ms while the heartbeat ticks every 1000 ms, so on a responsive
     * main thread each check sees a gap of roughly a second.
     */
    public static final long CHECK_INTERVAL_MS = 2000;
    /**
     * The gap must exceed 5000 ms; with checks 2000 ms apart, a stall is caught between about 5
     * and 7 s after the last heartbeat.
     */
    public static final long ANR_THRESHOLD_MS = 5000;

    public final Context context;
    public final ScheduledExecutorService executor;
    /**
     * Latches once a stall is seen, so checkHeartbeat calls checkForAnr only once per stall; a
     * check that finds a fresh heartbeat clears it.
     */
    public final AtomicBoolean anrReported = new AtomicBoolean(false);
    public final Handler mainHandler;
    /**
     * SystemClock.elapsedRealtime() in ms of the last heartbeat, written on the main thread and
     * read on the watchdog thread.
     */
    public final AtomicLong lastHeartbeat = new AtomicLong(0);


    /**
     * Lets tests replace System.loadLibrary; loadNativeLibrary always goes through the current
     * libraryLoader.
     */
    public interface LibraryLoader {
        void loadLibrary(String libraryName) throws UnsatisfiedLinkError;
    }

    public static class SystemLibraryLoader implements LibraryLoader {
        @Override
        public void loadLibrary(String libraryName) throws UnsatisfiedLinkError {
            System.loadLibrary(libraryName);
        }
    }

    public static LibraryLoader libraryLoader = new SystemLibraryLoader();

    @VisibleForTesting
    public static void setLibraryLoader(LibraryLoader loader) {
        libraryLoader = loader;
    }

    /**
     * The static onSigQuitReceived has no other way to reach the service; the constructor and
     * onInstall both set this.
     */
    public static CaptureANRService instance;

    /**
     * Volatile so that a load on one thread is seen by others; repeated calls of loadNativeLibrary
     * become no-ops, but only after a successful load.
     */
    public static volatile boolean libraryLoaded = false;

    public CaptureANRService(SdkContext sdkContext, CaptureOptions options) {
        super(sdkContext, options, new AnrPipeline(sdkContext, options));
        this.context = sdkContext.getContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newScheduledThreadPool(1);
        instance = this;
    }

    public static CaptureANRService create(SdkContext sdkContext, CaptureOptions options) {
        return new CaptureANRService(sdkContext, options);
    }

    // 统一加载库的方法
    public static void loadNativeLibrary() {
        if (libraryLoaded) return;
        
        try {
            libraryLoader.loadLibrary("anrmonitor");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            Logger.error(TAG, "loadLibrary anrmonitor error: " + e.getMessage());
            // Rethrown after logging, so onInstall stops before registering the handler or
            // starting the heartbeat and watchdog.
            throw e;
        }
    }

    @VisibleForTesting
    public static void resetLibraryLoader() {
        libraryLoader = new SystemLibraryLoader();
    }

    @VisibleForTesting
    public static void resetLoadedFlag() {
        libraryLoaded = false;
    }

    @VisibleForTesting
    public static void clearInstance() {
        instance = null;
    }

    /**
     * Implemented in the anrmonitor library, so it can only be called after loadNativeLibrary has
     * succeeded.
     */
    private static native boolean registerSigQuitHandler();

    /**
     * Reads instance once into a local, so a concurrent onUninstall cannot null it between the
     * check and the call.
     */
    public static void onSigQuitReceived() {
        Logger.info(TAG, "SIGQUIT signal received");
        CaptureANRService service = instance;
        if (service != null) {
            service.reportAnr();
        }
    }

    @VisibleForTesting
    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    @VisibleForTesting
    public AtomicBoolean getAnrReported() {
        return anrReported;
    }

    @VisibleForTesting
    public Handler getMainHandler() {
        return mainHandler;
    }

    @VisibleForTesting
    public AtomicLong getLastHeartbeat() {
        return lastHeartbeat;
    }

    @VisibleForTesting
    public static CaptureANRService getInstance() {
        return instance;
    }

    @Override
    public String captureName() {
        return "anr";
    }

    @Override
    public String captureType() {
        return "anr";
    }

    @Override
    public void onInstall(PageRecord pageRecord) {
        Logger.verbose(TAG, "start install");
        loadNativeLibrary();
        registerSigQuitHandler();
        // Seeding the heartbeat before the watchdog starts keeps the first check from measuring
        // against 0, which would look like a stall as long as the uptime.
        lastHeartbeat.set(SystemClock.elapsedRealtime());
        startHeartbeat();
        startWatchdog();
        instance = this;
        restoreSavedAnr();
        Logger.verbose(TAG, "end install");
    }

    @Override
    public void onUninstall(PageRecord pageRecord) {
        Logger.verbose(TAG, "start uninstall");
        if (executor != null) {
            // The executor is created once in the constructor and cannot restart after shutdown,
            // so this object is not meant to be installed again.
            executor.shutdown();
        }
        // The heartbeat is this handler's only message, and the SIGQUIT path stops reporting.
        mainHandler.removeCallbacksAndMessages(null);
        instance = null;
        Logger.verbose(TAG, "end uninstall");
    }

    public final void startHeartbeat() {
        // The runnable reposts itself, so lastHeartbeat advances only while the main looper
        // processes messages; a blocked main thread freezes it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                lastHeartbeat.set(SystemClock.elapsedRealtime());
                mainHandler.postDelayed(this, AgentConstants.MILLIS_PER_SECOND); // update heartbeat every 1 sec
            }
        });
    }

    public final void startWatchdog() {
        // Fixed delay rather than fixed rate, so a slow checkForAnr pushes later checks back
        // instead of running them back to back.
        executor.scheduleWithFixedDelay(
                this::checkHeartbeat,
                CHECK_INTERVAL_MS,
                CHECK_INTERVAL_MS,
                TimeUnit.MILLISECONDS
        );
    }

    public final void checkHeartbeat() {
        // Example: a heartbeat at 10000 ms and a check at 15500 ms give 5500 > 5000, so
        // checkForAnr runs; a check at 17500 ms finds the latch set and does nothing.
        long timeSinceLastHeartbeat = SystemClock.elapsedRealtime() - lastHeartbeat.get();
        if (timeSinceLastHeartbeat > ANR_THRESHOLD_MS) {
            if (!anrReported.get()) {
                anrReported.set(true);
                checkForAnr();
            }
        } else {
            // The latch clears only after a fresh heartbeat, so a second ANR can be reported only
            // once the main thread has recovered.
            anrReported.set(false);
        }
    }

    public void checkForAnr() {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Reports only if the system already lists this pid as NOT_RESPONDING; the latch stays
            // set, so later checks in the same stall do not ask again.
            List<ActivityManager.ProcessErrorStateInfo> errorProcesses = am.getProcessesInErrorState();
            if (errorProcesses != null) {
                for (ActivityManager.ProcessErrorStateInfo processInfo : errorProcesses) {
                    if (processInfo.pid == Process.myPid()) {
                        if (processInfo.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                            Logger.error(TAG, "ANR detected in process: " + processInfo.processName);
                            reportAnr();
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Swallowed so the exception does not escape the scheduled task, which would suppress
            // its later runs.
            Logger.error(TAG, "Error checking ANR status", e);
        }
    }

    /**
     * Reached from the watchdog thread after checkForAnr or from the SIGQUIT callback, not from
     * the main thread's heartbeat.
     */
    public final void reportAnr() {
        AnrInfo anrInfo = new AnrInfo();

        // Basic information
        anrInfo.timestamp = SyncClock.currentTime();
        anrInfo.packageName = context.getPackageName();
        anrInfo.pid = Process.myPid();

        // Any exception while collecting drops the whole report, and nothing is sent to the
        // pipeline.
        try {
            // Thread and stack information
            fillThreadInfo(anrInfo);

            // System information
            anrInfo.cpuInfo = readCpuInfo();
            anrInfo.memoryInfo = readMemoryInfo();

            anrInfo.sessionId = SessionManager.sessionId;
            // View information: the view that the user last opened
            Map.Entry<String, ViewManager.OpenView> view = ViewManager.getInstance().currentView();
            // With no open view, viewId and viewName stay unset.
            if (view != null) {
                anrInfo.viewId = view.getKey();
                anrInfo.viewName = view.getValue().name;
            }
            anrInfo.userId = SdkContext.ConfigHolder.get().getUserId();
            anrInfo.userName = SdkContext.ConfigHolder.get().getUserName();
            anrInfo.userTags = SdkContext.ConfigHolder.get().getUserTags();
            anrInfo.properties = SdkContext.ConfigHolder.get().getExtraInfo();

            // Network information
            NetworkData network = NetworkMonitor.getCurrentNetwork();
            if (network != null) {
                anrInfo.connectionType = network.getConnectionType();
                anrInfo.localAddress = network.getLocalAddress();
            }

            // Report to pipeline
            ((AnrPipeline) pipeline).report(anrInfo);
        } catch (Exception e) {
            Logger.error(TAG, "Error collecting ANR information", e);
        }
    }

    public final void fillThreadInfo(AnrInfo anrInfo) {
        // beans[0] is taken as the thread named in blockReason; an empty array leaves blockReason
        // unset.
        ThreadBean[] beans = ThreadInspector.captureThreads(Thread.currentThread());
        anrInfo.threadDump = ThreadInspector.formatThreads(beans);
        if (beans.length > 0) {
            anrInfo.blockReason = "sleeping on " + ThreadInspector.formatThread(beans[0]);
        }
    }

    public final String readCpuInfo() {
        StringBuilder cpuInfo = new StringBuilder();
        try {
            // Copies each line of /proc/cpuinfo followed by a newline; after an IOException,
            // whatever was read so far, possibly nothing, is returned.
            BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                cpuInfo.append(line).append("\n");
            }
            reader.close();
        } catch (IOException e) {
            Logger.error(TAG, "Error reading CPU info", e);
        }
        return cpuInfo.toString();
    }

    public final String readMemoryInfo() {
        Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
        // Debug.MemoryInfo reports these totals in kilobytes, hence the KB suffix.
        Debug.getMemoryInfo(memInfo);

        return "Total PSS: " + memInfo.getTotalPss() + "KB\n" +
                "Total Private Dirty: " + memInfo.getTotalPrivateDirty() + "KB\n" +
                "Total Shared Dirty: " + memInfo.getTotalSharedDirty() + "KB\n";
    }

    public final void restoreSavedAnr() {
        // The file name is the SDK preferences prefix plus _rum, and the key localAnr holds one
        // ANR as JSON.
        SharedPreferences sp = sdkContext.getContext().getSharedPreferences(sdkContext.getPreferencesPrefix() + "_rum", Context.MODE_PRIVATE);
        if (sp != null) {
            String jsonData = sp.getString("localAnr", null);
            if (!TextUtils.isEmpty(jsonData)) {
                try {
                    // Deserialize the AnrInfo
                    AnrInfo anrInfo = AnrInfo.fromJson(jsonData);
                    if (anrInfo != null) {
                        // The entry is removed only after sending returns; a parse failure, a null
                        // result or an exception while sending leaves it for the next install.
                        sendAnrEvent(anrInfo);
                        // Remove after sending
                        sp.edit().remove("localAnr").apply();
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "Error parsing ANR data: " + e.getMessage(), e);
                }
            }
        } else {
            Logger.error(TAG, "getAnrJSONFile error SharedPreferences is null");
        }
    }

    public final void sendAnrEvent(AnrInfo anrInfo) {
        // Insertion order is kept for the event; exception.message repeats the caused-by value,
        // and net.model and net.ip are added only when known.
        LinkedHashMap<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("session.id", anrInfo.getSessionId());
        attributes.put("timestamp", anrInfo.getTimestamp());
        attributes.put("event_type", "exception");
        attributes.put("exception.type", "anr");
        attributes.put("exception.caused_by", anrInfo.getCausedBy());
        attributes.put("exception.name", anrInfo.getExceptionName());
        attributes.put("exception.stack", anrInfo.getStack());
        attributes.put("exception.snapshots", anrInfo.getSnapshots());
        attributes.put("view.id", anrInfo.viewId);
        attributes.put("view.name", anrInfo.viewName);
        attributes.put("user.id", anrInfo.userId);
        attributes.put("user.name", anrInfo.userName);
        attributes.put("user.tags", anrInfo.userTags);
        attributes.put("properties", anrInfo.properties);
        attributes.put("exception.message", anrInfo.getCausedBy());
        if (anrInfo.connectionType != null) {
            attributes.put("net.model", anrInfo.connectionType);
        }
        if (anrInfo.localAddress != null) {
            attributes.put("net.ip", anrInfo.localAddress);
        }
        // A restored ANR goes out directly as an event, not through the pipeline that reportAnr
        // uses.
        CaptureOptions.reportEvent("ANR", attributes, true, true);
    }

}
