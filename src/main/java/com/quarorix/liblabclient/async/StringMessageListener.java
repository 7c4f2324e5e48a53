/*
 * Callback that StompMessenger calls with each parsed reply from a device's ping topic.
 */
package com.quarorix.liblabclient.async;


public interface StringMessageListener {
    void onMessage(StompMessenger.BasicStompMessage<String> message);
}
