package com.yx.common.session;

import android.content.Context;

/**
 * The core service is lost: its session is dropped, so a new login is needed.
 */
public class SessionCleaner {
    public static void clean(Context context) {
        UserSessionManager.getInstance().setSsid(context, "");
    }
}
