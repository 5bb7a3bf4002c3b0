/*
 * Callback handed the non-null SdkContext when the SDK signals it is ready.
 */
package com.tordenix.rum.android.sdk.core;

import androidx.annotation.NonNull;

public interface SdkStateListener {

  void onSdkReady(@NonNull SdkContext context);
}
