/*
 * Exposes a CaptureJavaCrashPipeline as a capture service named java_crash of the crash type, with
 * install and uninstall passed straight to the pipeline between debug logs. The constructor hands
 * a new pipeline to the base class, reads it back as a typed field, and records itself in a static
 * slot that getInstance returns.
 */
package com.tordenix.rum.android.sdk.crash;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.core.AgentConstants;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.instrumentation.InstrumentationContext;
import com.tordenix.rum.android.sdk.capture.CaptureService;
import com.tordenix.rum.android.sdk.config.CaptureConfig;
import com.tordenix.rum.capture.javacrash.CaptureJavaCrashPipeline;

public class CaptureJavaCrashService extends CaptureService {

  public final CaptureJavaCrashPipeline pipeline;
  public static final String TAG = "CaptureCrashService";

  public static CaptureJavaCrashService instance;

  public CaptureJavaCrashService(SdkContext client, InstrumentationContext context) {
    super(client, context, new CaptureJavaCrashPipeline(client, context));
    // reuse the pipeline handed to the base service
    pipeline = (CaptureJavaCrashPipeline) capturePipeline;
    // Each construction overwrites the static slot, so getInstance yields the latest service, or
    // null before the first one is built.
    instance = this;
  }

  public static CaptureJavaCrashService create(SdkContext client, InstrumentationContext context) {
    return new CaptureJavaCrashService(client, context);
  }

  @Override
  public String captureName() {
    return "java_crash";
  }

  @Override
  public String captureType() {
    return AgentConstants.CRASH;
  }

  @Override
  public void onInstall(CaptureConfig config) {
    Logger.d(TAG, "start install");
    pipeline.install();
    Logger.d(TAG, "end install");
  }

  @Override
  public void onUninstall(CaptureConfig config) {
    Logger.d(TAG, "start uninstall");
    pipeline.uninstall();
    Logger.d(TAG, "end uninstall");
  }

  public static CaptureJavaCrashService getInstance(){
    return instance;
  }

}
