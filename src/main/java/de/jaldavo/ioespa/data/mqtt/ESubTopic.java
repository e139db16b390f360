package de.jaldavo.ioespa.data.mqtt;

/**
 * Unter-Topics von baseTopic, auf denen an FE2 gesendet wird
 */
public enum ESubTopic {
	Alarm, FE2TestPrintRequest, IOPrintResponse
}
