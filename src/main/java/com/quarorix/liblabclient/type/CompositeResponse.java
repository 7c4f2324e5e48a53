package com.quarorix.liblabclient.type;

/**
 * Answer of a composite call; its content is not read.
 */
public class CompositeResponse {
}
