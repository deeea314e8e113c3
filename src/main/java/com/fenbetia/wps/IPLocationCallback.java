/*
 * Callback that receives the result of an IP-based location lookup.
 */
package com.fenbetia.wps;

public interface IPLocationCallback extends WPSCallback {
	void handleIPLocation(final IPLocation location);
}
