/*
 * Callback that StompMessenger calls with each parsed message from the user's attribute topic.
 */
package com.quarorix.liblabclient.async;

import com.quarorix.liblabclient.domain.Attribute;

public interface AttributeMessageListener {
    void onMessage(StompMessenger.BasicStompMessage<Attribute> message);
}
