/*
 * Callback that StompMessenger calls with each parsed sample from a device's stream topic.
 */
package com.quarorix.liblabclient.async;

import com.quarorix.liblabclient.domain.SimpleDatapoint;

public interface SimpleDatapointMessageListener {
    void onMessage(StompMessenger.BasicStompMessage<SimpleDatapoint> message);
}
