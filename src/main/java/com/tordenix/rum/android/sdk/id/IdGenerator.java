/*
 * Reads the ids from the SDK's global state: the session id from SessionManager, the user id from
 * the current SdkContext.
 */
package com.tordenix.rum.android.sdk.id;

import android.content.Context;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.device.Installation;
import com.tordenix.rum.android.sdk.session.SessionManager;

/**
 * The ids that the SDK's own trace header carries.
 */
public class IdGenerator {

    public static String getSessionId(Context context) {
        return SessionManager.sessionId;
    }

    /**
     * The user id that the app set, else this installation's id.
     */
    public static String getUserId(Context context) {
        SdkContext sdk = SdkContext.current();
        // isEmpty covers both null and "": with no started SDK, or with a user id of "", the
        // installation id is used.
        if (sdk != null && !TextUtils.isEmpty(sdk.getUserId())) {
            return sdk.getUserId();
        }
        return Installation.getInstallationId(context);
    }
}
