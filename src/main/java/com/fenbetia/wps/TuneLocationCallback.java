package com.fenbetia.wps;

/**
 * Callback interface for location tuning.
 *
 * <p>This interface asynchronously
 * handles the result of the tuning. Once the done() function is called, the
 * object is no longer valid.
 *
 * @see WPS#tuneLocation(WPSAuthentication, WPSLocation, TuneLocationCallback)
 */
public interface TuneLocationCallback extends WPSCallback
{

	/**
	 * Callback which is called on successful completion.
	 */
	void handleSuccess();

}
