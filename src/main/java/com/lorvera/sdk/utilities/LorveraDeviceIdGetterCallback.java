/*
 * Callback that hands a LorveraDeviceIdGetter back to its listener once the device ID is received.
 */
package com.lorvera.sdk.utilities;

public interface LorveraDeviceIdGetterCallback {
	void didDeviceIDReceived(LorveraDeviceIdGetter deviceIdGetter);
}
