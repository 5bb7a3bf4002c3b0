/*
 * Gives a wall-clock time aligned to a server: syncServerTime stores the server time in
 * microseconds with the boot-relative clock at that instant, and currentServerTime adds the boot
 * time elapsed since then. Before any sync, or after syncing with 0, it returns the device clock
 * instead; the remaining methods are aliases over these and System.nanoTime.
 */
package com.tordenix.rum.android.sdk.clock;

import android.os.SystemClock;

public class SyncClock {
  public static long serverTimeMicros = 0;
  public static long elapsedBaseNanos;

  public static void syncServerTime(long serverTimeMillis) {
    serverTimeMicros = serverTimeMillis * 1000L;
    elapsedBaseNanos =
        SystemClock.elapsedRealtime()
            * 1000000;
  }

  public static long currentServerTime() {
    if (serverTimeMicros == 0) {
      return System.currentTimeMillis();
    }
    // Example: synced to 1,000,000 ms at elapsedRealtime 5,000 ms; at 7,500 ms this gives (2.5e9
    // ns / 1000 + 1e9 µs) / 1000 = 1,002,500 ms.
    return ((SystemClock.elapsedRealtime() * 1000000 - elapsedBaseNanos) / 1000 + serverTimeMicros)
        / 1000;
  }

  public static long monotonicNanos() {
    return System.nanoTime();
  }

  /**
   * Monotonic nanoseconds, for measuring durations.
   */
  public static long now() {
    return monotonicNanos();
  }

  /**
   * Nanoseconds since boot, deep sleep included.
   */
  public static long elapsedTime() {
    return SystemClock.elapsedRealtimeNanos();
  }

  /**
   * Wall-clock milliseconds, server-aligned once synced.
   */
  public static long currentTime() {
    return currentServerTime();
  }

  public static long timestamp() {
    return currentServerTime();
  }
}
