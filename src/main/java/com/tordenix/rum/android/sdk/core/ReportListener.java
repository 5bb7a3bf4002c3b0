/*
 * Callback that receives reported EventRecord values, annotated non-null, and a signal when
 * reporting finishes.
 */
package com.tordenix.rum.android.sdk.core;

import com.tordenix.rum.android.sdk.event.EventRecord;

import androidx.annotation.NonNull;

public interface ReportListener {

  void onReport(@NonNull EventRecord record);

  void onFinished();
}
