package com.solroro.cloud.push;

public enum MQTTConnectionStatus {
	Connected, Disconnect, Problematic
}
