/*
 * Converts T to a String and back; deserialize may throw any Exception.
 */
package com.zalravex.blueairandroid.serializers;

public interface ObjectSerializer<T> {
    String serialize(T object);

    T deserialize(String objectString) throws Exception;
}
