/*
 * Callback pair: one method takes a delivered event string, the other a failed one.
 */
package com.tordenix.rum.android.sdk.callback;

public interface EventSink {

  void onMessage(String event);


  void onFailure(String event);
}
