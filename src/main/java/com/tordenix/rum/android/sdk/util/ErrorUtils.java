/*
 * Turns a Throwable into report text: either the full printed stack trace, or a message that is
 * never null.
 */
package com.tordenix.rum.android.sdk.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorUtils {

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // printStackTrace writes the whole chain, causes included, into the in-memory writer.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The message, else the exception's class name.
     */
    public static String getMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return message != null ? message : throwable.getClass().getName();
    }
}
