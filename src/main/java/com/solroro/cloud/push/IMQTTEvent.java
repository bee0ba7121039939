package com.solroro.cloud.push;

/**
 * What an {@link IMQTTAgent} reports about its connection.
 */
public interface IMQTTEvent {

	void generalFail(Throwable exception);

	void connected();

	void disconnected();

	void failConnect(Throwable exception);

	void failDisconnect(Throwable exception);

	void topicSubscribed(String topicName, int qos);

	void failSubscribe(String topicName, Throwable exception);

	void messagePublished(String msgid);

	void failPublish(String msgid, Throwable exception);

	void messageArrived(String topic, String payload);
}
