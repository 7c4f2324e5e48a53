/*
 * Converts values of one runtime type to and from JSON text. The constructor gets that type's
 * adapter once from a single shared Moshi instance, and serialize and deserialize reuse it.
 */
package com.zalravex.blueairandroid.serializers;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.lang.reflect.Type;

/**
 * JSON through Moshi for the given type.
 */
public class MoshiObjectSerializer<T> implements ObjectSerializer<T> {
    private static final Moshi MOSHI = new Moshi.Builder().build();

    private final JsonAdapter<T> adapter;

    public MoshiObjectSerializer(Type type) {
        adapter = MOSHI.adapter(type);
    }

    @Override
    public String serialize(T object) {
        return adapter.toJson(object);
    }

    @Override
    public T deserialize(String objectString) throws Exception {
        // Malformed or mismatched JSON makes fromJson throw, and the error reaches the caller.
        return adapter.fromJson(objectString);
    }
}
