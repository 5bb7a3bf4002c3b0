/*
 * Supplies session ids, either the current one or one tied to a given key.
 */
package com.tordenix.rum.android.sdk.callback;

public interface IdProvider {

  String getSessionId();

  String getSessionIdFor(String key);
}
