package com.tordenix.rum.android.sdk.core;

import com.tordenix.rum.android.sdk.event.EventRecord;

import unnamed.NonNullArg;

public interface ReportListener {

  /**
   * record is marked non-null, so implementations need no null check.
   */
  void onReport(@NonNullArg EventRecord record);

  void onFinished();
}
