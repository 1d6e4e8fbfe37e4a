/*
 * Replacement for the old IBM MQTT client's MqttException, which no registry serves: it carries
 * Eclipse Paho's exception as its cause.
 */
package com.ibm.mqtt;

public class MqttException extends Exception {
	private static final long serialVersionUID = 1L;

	public MqttException(Throwable cause) {
		super(cause);
	}
}
