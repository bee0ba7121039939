package com.solroro.cloud.push;

/**
 * Receives the result of {@link CCPushService#getDeviceTokenAsnyc}.
 */
public interface DeviceTokenCallback {

	void receivedDeviceToken(String deviceToken);

	void failedReceiveDeviceToken(Exception exception);
}
