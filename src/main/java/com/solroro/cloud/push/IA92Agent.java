package com.solroro.cloud.push;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * An {@link IMQTTAgent} that connects on creation, as the device, and
 * subscribes to its topic. IBM's IA92 client is served by no registry, so its
 * successor, Eclipse Paho, carries the connection.
 */
public class IA92Agent implements IMQTTAgent, MqttCallback {

	private static final int QOS = 1;

	private final IMQTTEvent mEvent;
	private MqttAsyncClient mClient;
	private volatile MQTTConnectionStatus mStatus = MQTTConnectionStatus.Disconnect;

	public IA92Agent(String host, int port, String clientId, String topic,
			IMQTTEvent event) {
		mEvent = event;
		try {
			mClient = new MqttAsyncClient("tcp://" + host + ":" + port,
					clientId, new MemoryPersistence());
			mClient.setCallback(this);
			MqttConnectOptions options = new MqttConnectOptions();
			options.setCleanSession(false);
			mClient.connect(options).waitForCompletion();
		} catch (MqttException e) {
			mStatus = MQTTConnectionStatus.Problematic;
			mEvent.failConnect(e);
			return;
		}
		mStatus = MQTTConnectionStatus.Connected;
		mEvent.connected();

		try {
			mClient.subscribe(topic, QOS).waitForCompletion();
			mEvent.topicSubscribed(topic, QOS);
		} catch (MqttException e) {
			mEvent.failSubscribe(topic, e);
		}
	}

	public MQTTConnectionStatus getStatus() {
		return mStatus;
	}

	public void clearSession(String topic) {
		try {
			mClient.unsubscribe(topic).waitForCompletion();
		} catch (Exception e) {
			mEvent.generalFail(e);
		}
	}

	public void disconnect() {
		try {
			mClient.disconnect().waitForCompletion();
		} catch (Exception e) {
			mEvent.failDisconnect(e);
			return;
		}
		mStatus = MQTTConnectionStatus.Disconnect;
		mEvent.disconnected();
	}

	public void sendKeepAlive() {
		try {
			// Paho answers null when no ping is due yet, or when not connected.
			IMqttToken token = mClient.checkPing(null, null);
			if (token != null) {
				token.waitForCompletion();
			} else if (!mClient.isConnected()) {
				throw new MqttException(
						MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
			}
		} catch (Exception e) {
			mStatus = MQTTConnectionStatus.Problematic;
			mEvent.generalFail(e);
		}
	}

	public void connectionLost(Throwable cause) {
		mStatus = MQTTConnectionStatus.Problematic;
		mEvent.disconnected();
	}

	public void messageArrived(String topic, MqttMessage message) {
		mEvent.messageArrived(topic, new String(message.getPayload(),
				StandardCharsets.UTF_8));
	}

	public void deliveryComplete(IMqttDeliveryToken token) {
	}
}
