/*
 * Passes initialisation and each user log message straight through to the static UserLog calls,
 * with the same arguments, keeping those calls in one place.
 */
package com.seldanix.service_server_core;

import android.content.Context;

import org.chromium.userlog.UserLog;

/**
 * The service's single way into the device's user log.
 */
public class UserLogProxy {

    public static void init(Context ctx) {
        UserLog.init(ctx);
    }

    public static void packUserLogMessage(int action, long value, String ver_name, String content_id,
                                          String main_content_id, boolean report_now) {
        UserLog.packUserLogMessage(action, value, ver_name, content_id, main_content_id, report_now);
    }
}
