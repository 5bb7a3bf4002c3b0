package com.tordenix.rum.android.sdk.util;

import android.view.MenuItem;
import android.view.View;

// TODO(#5): view paths.
public class ViewInfo {

    public static Class<?> getObjectClass(Object object) {
        return object == null ? null : object.getClass();
    }

    public static String getObjectName(Object object) {
        return null;
    }

    public static String getObjectId(Object object) {
        return null;
    }

    public static String getViewVtp(View view) {
        return null;
    }

    public static String getMenuItemVtp(MenuItem item) {
        return null;
    }
}
