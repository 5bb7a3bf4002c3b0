/*
 * Keeps one shared session id, set at class load, so events have an id before the first reset.
 */
package com.tordenix.rum.android.sdk.session;

import java.util.UUID;

/**
 * The current session, whose id every event carries.
 */
public class SessionManager {
    public static volatile String sessionId = newSessionId();

    public static String newSessionId() {
        // Yields 32 hex digits: a random UUID without its four hyphens.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Starts a new session.
     */
    public static synchronized String reset() {
        sessionId = newSessionId();
        return sessionId;
    }
}
