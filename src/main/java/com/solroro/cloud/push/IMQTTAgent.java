package com.solroro.cloud.push;

/**
 * An MQTT connection held for one device and its topic.
 */
public interface IMQTTAgent {

	MQTTConnectionStatus getStatus();

	void clearSession(String topic);

	void disconnect();

	void sendKeepAlive();
}
