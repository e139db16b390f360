/*
 * Holds MQTT connection settings as a mutable bean filled through setters and read through
 * getters: a primary, a secondary and a fallback server with ports, credentials, a base topic and
 * an active flag, plus key, id, authorization and ntp strings. Its one piece of behaviour,
 * toProperties, hands the whole object to ConfigurationPropertyMapper to turn the current field
 * values into a Properties object.
 */
package de.jaldavo.ioespa.data.config;

import de.jaldavo.ioespa.helper.mapper.ConfigurationPropertyMapper;

import java.util.Properties;

public class MqttConfig implements ConfigFile {

	private String mqttServer1;
	private int mqttPort1;
	
	private String mqttServer2;
	/**
	 * Starts at -1, while mqttPort1 and mqttFallbackPort start at Java's int default of 0, so code
	 * reading this port sees -1 until setMqttPort2 is called.
	 */
	private int mqttPort2 = -1;
	
	private int mqttFallbackPort;
	private String mqttFallbackServer;
	
	private String mqttUsername;
	private String mqttPassword;
	private String mqttBaseTopic;
	
	/**
	 * Defaults to true, so an instance built without a call to setMqttActive reports
	 * isMqttActive() as true.
	 */
	private boolean mqttActive = true;
	
	private String publicKeyReceiver;
	private String authorization;
	private String id;
	private String privateKey;
	private String publicKey;
	private String ntp;
	
	@Override
	public Properties toProperties() {
		// The mapper receives this instance itself, so it reads whatever the setters have stored
		// at the moment of the call.
		return ConfigurationPropertyMapper.map(this);
	}

	/**
	 * None of the setters check their input: null or empty strings and out-of-range ports such as
	 * 0 or 70000 are stored exactly as given.
	 */
	public void setMqttServer1(String mqttServer1) {
		this.mqttServer1 = mqttServer1;
	}

	public void setMqttPort1(int mqttPort1) {
		this.mqttPort1 = mqttPort1;
	}

	public void setMqttServer2(String mqttServer2) {
		this.mqttServer2 = mqttServer2;
	}

	public void setMqttPort2(int mqttPort2) {
		this.mqttPort2 = mqttPort2;
	}

	public void setMqttFallbackPort(int mqttFallbackPort) {
		this.mqttFallbackPort = mqttFallbackPort;
	}

	public void setMqttFallbackServer(String mqttFallbackServer) {
		this.mqttFallbackServer = mqttFallbackServer;
	}

	public void setMqttUsername(String mqttUsername) {
		this.mqttUsername = mqttUsername;
	}

	public void setMqttPassword(String mqttPassword) {
		this.mqttPassword = mqttPassword;
	}

	public void setMqttBaseTopic(String mqttBaseTopic) {
		this.mqttBaseTopic = mqttBaseTopic;
	}

	public void setMqttActive(boolean mqttActive) {
		this.mqttActive = mqttActive;
	}

	public void setPublicKeyReceiver(String publicKeyReceiver) {
		this.publicKeyReceiver = publicKeyReceiver;
	}

	public void setAuthorization(String authorization) {
		this.authorization = authorization;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public void setNtp(String ntp) {
		this.ntp = ntp;
	}

	public String getMqttServer1() {
		return mqttServer1;
	}

	public int getMqttPort1() {
		return mqttPort1;
	}

	public String getMqttServer2() {
		return mqttServer2;
	}

	public int getMqttPort2() {
		return mqttPort2;
	}

	public int getMqttFallbackPort() {
		return mqttFallbackPort;
	}

	public String getMqttFallbackServer() {
		return mqttFallbackServer;
	}

	public String getMqttUsername() {
		return mqttUsername;
	}

	public String getMqttPassword() {
		return mqttPassword;
	}

	public String getMqttBaseTopic() {
		return mqttBaseTopic;
	}

	public boolean isMqttActive() {
		return mqttActive;
	}

	public String getPublicKeyReceiver() {
		return publicKeyReceiver;
	}

	public String getAuthorization() {
		return authorization;
	}

	public String getId() {
		return id;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public String getNtp() {
		return ntp;
	}

	
}
