/*
 * Formats every message the same way, with the SDK's log prefix in front, and routes it by level
 * to android.util.Log; d and log are aliases for debug, and e is an alias for error.
 */
package com.tordenix.rum.android.sdk.log;

import android.util.Log;

import com.tordenix.rum.android.sdk.core.AgentConstants;
import com.tordenix.rum.android.sdk.core.BuildConfig;

import java.util.IllegalFormatException;

/**
 * The SDK's log, over android.util.Log. Warnings and errors always go out; the levels below warn
 * only when BuildConfig.ENABLE_LOGGING or BuildConfig.DEBUG is set.
 */
public class Logger {

    public static boolean isVerboseEnabled() {
        // Checked on every call; with both flags off, debug, verbose and info log nothing.
        return BuildConfig.ENABLE_LOGGING || BuildConfig.DEBUG;
    }

    public static void d(String tag, String format, Object... args) {
        debug(tag, format, args);
    }

    public static void log(String tag, String format, Object... args) {
        debug(tag, format, args);
    }

    public static void debug(String tag, String format, Object... args) {
        if (isVerboseEnabled()) {
            Log.d(tag, message(format, args));
        }
    }

    public static void verbose(String tag, String format, Object... args) {
        if (isVerboseEnabled()) {
            Log.v(tag, message(format, args));
        }
    }

    public static void info(String tag, String format, Object... args) {
        if (isVerboseEnabled()) {
            Log.i(tag, message(format, args));
        }
    }

    public static void warn(String tag, String format, Object... args) {
        Log.w(tag, message(format, args));
    }

    public static void e(String tag, String format, Object... args) {
        error(tag, format, args);
    }

    public static void error(String tag, String format, Object... args) {
        Log.e(tag, message(format, args));
    }

    /**
     * A message whose format does not fit its arguments is logged as it stands.
     */
    public static String message(String format, Object... args) {
        String text = format;
        // With no arguments the text is not formatted, so message("100%") stays "100%" instead of
        // throwing.
        if (args != null && args.length > 0) {
            try {
                // Example: message("install %s failed", "memory") gives the prefix followed by
                // "install memory failed".
                text = String.format(format, args);
            } catch (IllegalFormatException ignored) {
            }
        }
        // The prefix is added to formatted and unformatted text alike.
        return AgentConstants.LOG_PREFIX + text;
    }
}
