/*
 * Reports an ANR in three steps on the calling thread: write its JSON to the SDK preferences, hand
 * it to CaptureANRService, then delete the stored copy.
 */
package com.tordenix.rum.android.sdk.anr;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordenix.rum.android.sdk.core.AgentConstants;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.options.CaptureOptions;
import com.tordenix.rum.capture.anr.CaptureANRService;
import com.tordenix.rum.core.capture.ICapturePipeline;

/**
 * Stores an ANR under localAnr in the SDK's preferences before sending it, so that an ANR whose
 * process is killed before the send is sent by the next run (CaptureANRService.restoreSavedAnr);
 * removes it once sent.
 */
public class AnrPipeline implements ICapturePipeline<AnrInfo> {
    public static final String TAG = "AnrPipeline";

    public final SdkContext sdkContext;
    public final CaptureOptions options;

    public AnrPipeline(SdkContext sdkContext, CaptureOptions options) {
        this.sdkContext = sdkContext;
        this.options = options;
    }

    public void report(AnrInfo anrInfo) {
        // The preferences file is named by the package name plus AgentConstants.RUM_PREFIX.
        SharedPreferences sp = sdkContext.getContext().getSharedPreferences(
                sdkContext.getPreferencesPrefix() + AgentConstants.RUM_PREFIX, Context.MODE_PRIVATE);
        // commit, not apply: the ANR must be on disk before the process may be killed
        sp.edit().putString(AgentConstants.LOCAL_ANR, anrInfo.toJson()).commit();
        // If this throws, the removal below never runs and the stored ANR stays for the next run.
        CaptureANRService.getInstance().sendAnrEvent(anrInfo);
        // Also committed synchronously, so the entry is gone before report returns.
        sp.edit().remove(AgentConstants.LOCAL_ANR).commit();
    }
}
