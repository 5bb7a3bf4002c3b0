/*
 * Runs a LongtaskWatchDog thread as the capture service named and typed lagstuck. onInstall
 * returns early while the current watchdog has not terminated; otherwise it releases a terminated
 * one through onUninstall, creates a new watchdog with 5000 and starts it, logging instead of
 * throwing if start fails. onUninstall interrupts the watchdog and clears the field.
 */
package com.tordenix.rum.android.sdk.longtask;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.instrumentation.InstrumentationContext;
import com.tordenix.rum.android.sdk.util.MessageBuilder;
import com.tordenix.rum.android.sdk.capture.CaptureService;
import com.tordenix.rum.android.sdk.config.CaptureConfig;
import com.tordenix.rum.capture.longtask.LongtaskWatchDog;

public class CaptureLongTaskService extends CaptureService {

  public volatile LongtaskWatchDog watchDog;
  public static final String TAG = "CaptureLongTaskService";

  public static CaptureLongTaskService instance;

  public CaptureLongTaskService(SdkContext client, InstrumentationContext context) {
    super(client, context);
  }

  public static CaptureLongTaskService create(SdkContext client, InstrumentationContext context) {
    return new CaptureLongTaskService(client, context);
  }

  @Override
  public String captureName() {
    return "lagstuck";
  }

  @Override
  public String captureType() {
    return "lagstuck";
  }

  @Override
  public void onInstall(CaptureConfig config) {
    Logger.d(TAG, "start install");
    // Every thread state other than TERMINATED, NEW included, counts as live here.
    if (watchDog != null && watchDog.getState() != Thread.State.TERMINATED) {
      return;
    }
    // Reaching here with a non-null watchdog means its thread has terminated.
    if (watchDog != null) {
      onUninstall(config);
    }
    watchDog = new LongtaskWatchDog(5000);
    try {
      watchDog.start();
    } catch (Exception e) {
      Logger.error(TAG, MessageBuilder.of( "start longtaskWatchDog error ").append(e.getMessage()).toString());
    }
    Logger.d(TAG, "end install");
  }



  @Override
  public void onUninstall(CaptureConfig config) {
    Logger.d(TAG, "start uninstall");
    if (watchDog != null) {
      // interrupt only signals the thread; it does not wait for it to finish.
      watchDog.interrupt();
      // Released, so a prompt install starts a new watchdog instead of counting the dying one.
      watchDog = null;
    }
    Logger.d(TAG, "end uninstall");
  }
}
