package com.quarorix.liblabclient.core;

/**
 * Paths shared by the REST clients and the STOMP messenger.
 */
public interface WsDefinition {
    /**
     * WebSocket path of the STOMP endpoint, on the host of the user API.
     */
    String STOMP_PATH = "/v2/stomp";
}
