/*
 * Supplies the process Application, either one handed to setApplication or one looked up by
 * reflection on the framework ActivityThread. getApplication uses double-checked locking over the
 * volatile field, so concurrent first callers run the lookup once; a null result leaves the field
 * null and the lookup runs again on the next call.
 */
package com.tordenix.rum.android.sdk.core;

import android.annotation.SuppressLint;
import android.app.Application;

import com.tordenix.rum.android.sdk.clock.SyncClock;

import java.lang.reflect.Method;

public class ApplicationProvider {

  public static volatile Application application;

  /**
   * Read from the monotonic clock when this class is initialized, so its value depends on when the
   * class is first touched.
   */
  public static long startNanos = SyncClock.monotonicNanos();

  public static Application getApplication() {
    if (application == null) {
      synchronized (ApplicationProvider.class) {
        if (application == null) {
          application = loadApplication();
        }
      }
    }
    return application;
  }

  public static Application loadApplication() {
    try {
      Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
      @SuppressLint("BlockedPrivateApi")
      Method currentActivityThreadMethod =
          activityThreadClass.getMethod("currentActivityThread");
      if (currentActivityThreadMethod == null) {
        return null;
      }
      currentActivityThreadMethod.setAccessible(true);
      // currentActivityThread is static, hence the null receiver; any reflective failure in this
      // block is caught below and turns into a null result.
      Object currentActivityThread = currentActivityThreadMethod.invoke(null);
      Method getApplicationMethod =
          currentActivityThread.getClass().getMethod("getApplication");
      if (getApplicationMethod == null) {
        return null;
      }
      return (Application) getApplicationMethod.invoke(currentActivityThread);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  @Exported
  public static void setApplication(Application app) {
    application = app;
  }

}
