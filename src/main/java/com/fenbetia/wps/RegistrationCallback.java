package com.fenbetia.wps;

/**
 * Callback interface for authentication registration.
 *
 * <p>This interface asynchronously
 * handles the result of the registration. Once the done() function is called, the
 * object is no longer valid.
 */
public interface RegistrationCallback extends WPSCallback {

	/**
	 * Called when the handle request succeeds.
	 */
	void handleSuccess();

}
