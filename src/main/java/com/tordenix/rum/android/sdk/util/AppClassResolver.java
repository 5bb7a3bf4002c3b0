/*
 * Looks up one Application class by name, so callers can compare an app's class against it.
 */
package com.tordenix.rum.android.sdk.util;

/**
 * Finds the Application class whose start the SDK leaves alone: Flutter's, whose Flutter side
 * reports its own start.
 */
public class AppClassResolver {
    public static final String FLUTTER_APPLICATION = "io.flutter.app.FlutterApplication";

    /**
     * The class, or null where the app does not have it.
     */
    public static Class<?> resolve() {
        try {
            // Class.forName also initializes the class; a LinkageError from a class that is
            // present but unloadable gives null, like an absent class.
            return Class.forName(FLUTTER_APPLICATION);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
