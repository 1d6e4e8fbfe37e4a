/*
 * Replacement for the old IBM MQTT client's MqttSimpleCallback, which no registry serves: what a
 * client registered with IMqttClient.registerSimpleHandler hears.
 */
package com.ibm.mqtt;

public interface MqttSimpleCallback {
	public void connectionLost() throws Exception;
	public void publishArrived(String topicName, byte[] payload, int qos, boolean retained) throws Exception;
}
