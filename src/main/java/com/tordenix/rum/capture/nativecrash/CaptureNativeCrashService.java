/*
 * Reports native crashes from earlier runs once the service is installed, on API 30 and later.
 * onInstall reads the last reported crash timestamp from the SDK's preferences and walks the
 * system's exit-reason history. Each native crash newer than that timestamp goes to report, which
 * builds a crash event and uses readTombstone's text as the stack. The newest timestamp seen is
 * then written back, so the next install skips every crash already sent.
 */
package com.tordenix.rum.capture.nativecrash;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.tordenix.rum.android.sdk.capture.BaseCapture;
import com.tordenix.rum.android.sdk.config.PageRecord;
import com.tordenix.rum.android.sdk.core.AgentConstants;
import com.tordenix.rum.android.sdk.core.AttributeKeys;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.options.CaptureOptions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reports, on install, the native crashes of earlier runs that the system lists among the
 * process's exit reasons (API 30+). The newest reported crash's timestamp is kept in the SDK's
 * preferences, so each crash is reported once.
 */
public class CaptureNativeCrashService extends BaseCapture {
    public static final String TAG = "CaptureNativeCrashService";
    /**
     * Preferences key holding the timestamp of the newest crash reported; when it is absent the
     * default is 0, so every listed native crash counts as new.
     */
    public static final String LAST_NATIVE_CRASH = "lastNativeCrash";

    public CaptureNativeCrashService(SdkContext sdkContext, CaptureOptions options) {
        super(sdkContext, options);
    }

    @Override
    public String captureName() {
        return "nativecrash";
    }

    @Override
    public String captureType() {
        return AgentConstants.CRASH;
    }

    @Override
    public void onInstall(PageRecord page) {
        // VERSION_CODES.R is API 30, where ApplicationExitInfo and getHistoricalProcessExitReasons
        // first exist; on older releases nothing is read or written.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        Context context = sdkContext.getContext();
        SharedPreferences sp = context.getSharedPreferences(
                sdkContext.getPreferencesPrefix() + AgentConstants.RUM_PREFIX, Context.MODE_PRIVATE);
        long lastReported = sp.getLong(LAST_NATIVE_CRASH, 0);
        // newest starts at the stored value, so it can never move backward; with no new crash the
        // same value is written back unchanged.
        long newest = lastReported;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A pid of 0 and maxNum of 0 ask for the records of every process of this package, as many
        // as the system keeps.
        for (ApplicationExitInfo exit : am.getHistoricalProcessExitReasons(context.getPackageName(), 0, 0)) {
            if (exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE
                    && exit.getTimestamp() > lastReported) {
                report(exit);
                newest = Math.max(newest, exit.getTimestamp());
            }
        }
        // The timestamp is saved only after every report call has returned; apply commits it to
        // disk asynchronously.
        sp.edit().putLong(LAST_NATIVE_CRASH, newest).apply();
    }

    @Override
    public void onUninstall(PageRecord page) {
    }

    /**
     * Both the message and the caused-by attributes take the system's exit description; the stack
     * is the tombstone text, or null when none could be read.
     */
    public final void report(ApplicationExitInfo exit) {
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put(AttributeKeys.TIMESTAMP, exit.getTimestamp());
        attributes.put(AttributeKeys.EVENT_TYPE, AgentConstants.EXCEPTION);
        attributes.put(AttributeKeys.EXCEPTION_TYPE, AgentConstants.CRASH);
        attributes.put(AttributeKeys.EXCEPTION_SUBTYPE, AgentConstants.NATIVE);
        attributes.put(AttributeKeys.EXCEPTION_NAME, "NativeCrash");
        attributes.put(AttributeKeys.EXCEPTION_MESSAGE, exit.getDescription());
        attributes.put(AttributeKeys.EXCEPTION_CAUSED_BY, exit.getDescription());
        attributes.put(AttributeKeys.EXCEPTION_STACK, readTombstone(exit));
        CaptureOptions.report(AgentConstants.CRASH, attributes);
    }

    /**
     * The tombstone's text, or null when the system kept none.
     */
    public static String readTombstone(ApplicationExitInfo exit) {
        try (InputStream in = exit.getTraceInputStream()) {
            // A null stream means no tombstone was kept. Otherwise all bytes are decoded as UTF-8.
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // An IOException from reading or closing the stream is only logged, and null comes
            // back, so the crash is still reported without a stack.
            Logger.warn(TAG, "tombstone unreadable: %s", e.getMessage());
            return null;
        }
    }
}
