/*
 * Service SDK version constants; SdkAutoUpdate parses the code string as an integer.
 */
package org.chromium.content.browser.service_public;

public class ServiceSdkGlobal {
	public static final String SERVICE_VERNAME = "1.0.1000.625";
	public static final String SERVICE_VERCODE = "506";
}
