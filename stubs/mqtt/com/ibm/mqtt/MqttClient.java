/*
 * Replacement for the old IBM MQTT client's MqttClient, which no registry serves: it hands on to
 * Eclipse Paho. The IBM connection string "tcp://HOST@PORT" becomes Paho's "tcp://HOST:PORT".
 */
package com.ibm.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Each connect first closes any earlier Paho client. It then opens a new one that reports back
 * through this object's Paho callbacks, which pass lost connections and arriving messages to the
 * single registered handler. Messages arriving before a handler is registered are dropped, and
 * delivery reports are ignored.
 */
public class MqttClient implements IMqttClient, MqttCallback {
	private final String connection;
	private final MqttClientPersistence persistence;
	private org.eclipse.paho.client.mqttv3.MqttClient client;
	private MqttSimpleCallback callback;

	private MqttClient(String connection, MqttClientPersistence persistence) {
		this.connection = connection;
		this.persistence = persistence != null ? persistence : new MemoryPersistence();
	}

	public static IMqttClient createMqttClient(String connection, MqttClientPersistence persistence) {
		return new MqttClient(connection, persistence);
	}

	/** Paho takes the client id when it is made, so each connect makes a new Paho client. */
	public void connect(String clientId, boolean cleanStart, short keepAlive) throws MqttException {
		terminate();
		MqttConnectOptions options = new MqttConnectOptions();
		options.setCleanSession(cleanStart);
		options.setKeepAliveInterval(keepAlive);
		try {
			client = new org.eclipse.paho.client.mqttv3.MqttClient(connection.replace('@', ':'), clientId, persistence);
			client.setCallback(this);
			client.connect(options);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttException(e);
		}
	}

	public void subscribe(String[] topics, int[] qos) throws MqttException {
		try {
			client.subscribe(topics, qos);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttException(e);
		}
	}

	public void registerSimpleHandler(MqttSimpleCallback callback) {
		this.callback = callback;
	}

	public boolean isConnected() {
		return client != null && client.isConnected();
	}

	public String getConnection() {
		return connection;
	}

	public void disconnect() throws MqttException {
		try {
			if (isConnected()) client.disconnect();
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttException(e);
		}
	}

	public void terminate() {
		if (client != null) {
			try {
				if (client.isConnected()) client.disconnectForcibly();
				client.close();
			} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			}
			client = null;
		}
	}

	public void connectionLost(Throwable cause) {
		try {
			if (callback != null) callback.connectionLost();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void messageArrived(String topic, MqttMessage message) throws Exception {
		if (callback != null) callback.publishArrived(topic, message.getPayload(), message.getQos(), message.isRetained());
	}

	public void deliveryComplete(IMqttDeliveryToken token) {
	}
}
