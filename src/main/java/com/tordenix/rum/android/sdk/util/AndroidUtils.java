/*
 * Thin wrappers over Android context calls that log a failure and return null instead of throwing,
 * so callers must handle null for display metrics, memory info and sticky intents.
 */
package com.tordenix.rum.android.sdk.util;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.DisplayMetrics;

import com.tordenix.rum.android.sdk.log.Logger;

public class AndroidUtils {
    public static final String TAG = "AndroidUtils";

    /**
     * The application context, or the given one where it has none.
     */
    public static Context getAppContext(Context context) {
        Context app = context.getApplicationContext();
        // getApplicationContext can return null; the given context then stands in, so a usable
        // context still comes back.
        return app != null ? app : context;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        try {
            return context.getResources().getDisplayMetrics();
        } catch (Throwable t) {
            Logger.e(TAG, "no display metrics: %s", t.getMessage());
            return null;
        }
    }

    public static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // getSystemService returns null where the service is unavailable, and that is reported
            // the same way as a failure.
            if (am == null) {
                return null;
            }
            // getMemoryInfo fills the object passed in rather than returning one, so a new one is
            // made on each call.
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            return memoryInfo;
        } catch (Throwable t) {
            Logger.e(TAG, "no memory info: %s", t.getMessage());
            return null;
        }
    }

    /**
     * Registers the receiver (none for a sticky broadcast) and returns the sticky intent, or null.
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        try {
            // Any Throwable from registration is logged and yields null, which is the same result
            // as "no sticky intent", so callers cannot tell the two apart.
            return context.registerReceiver(receiver, filter);
        } catch (Throwable t) {
            Logger.e(TAG, "registerReceiver failed: %s", t.getMessage());
            return null;
        }
    }
}
