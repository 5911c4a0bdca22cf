/*
 * Returns the built-in service version name; the Context argument is never used.
 */
package org.chromium.content.browser.service_public;

import android.content.Context;

public class ServiceCommonFunc {
	public static final String TAG = "ServiceCommonFunc";

    public static String getServiceVerName(Context ctx) {
        return ServiceSdkGlobal.SERVICE_VERNAME;
    }

}
