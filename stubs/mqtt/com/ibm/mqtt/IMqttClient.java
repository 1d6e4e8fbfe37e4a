/*
 * Replacement for the old IBM MQTT client's IMqttClient, which no registry serves: only the members
 * that VCRPushService calls. MqttClient implements it over Eclipse Paho.
 */
package com.ibm.mqtt;

public interface IMqttClient {
	public void connect(String clientId, boolean cleanStart, short keepAlive) throws MqttException;
	public void subscribe(String[] topics, int[] qos) throws MqttException;
	public void registerSimpleHandler(MqttSimpleCallback callback);
	public boolean isConnected();
	public String getConnection();
	public void disconnect() throws MqttException;
	public void terminate();
}
