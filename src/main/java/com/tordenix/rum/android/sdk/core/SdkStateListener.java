package com.tordenix.rum.android.sdk.core;

import unnamed.NonNullArg;

public interface SdkStateListener {

  /**
   * context is marked non-null when the SDK reports it is ready.
   */
  void onSdkReady(@NonNullArg SdkContext context);
}
