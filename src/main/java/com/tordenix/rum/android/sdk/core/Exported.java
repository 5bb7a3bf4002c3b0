package com.tordenix.rum.android.sdk.core;

/** A marker annotation that the SDK's files use under this name; it has no members. */
public @interface Exported {
}
