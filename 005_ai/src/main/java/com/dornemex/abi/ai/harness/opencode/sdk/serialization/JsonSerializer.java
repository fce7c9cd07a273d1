/*
 * Converts objects to JSON text and back, by Class or generic Type.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.serialization;

import java.lang.reflect.Type;

public interface JsonSerializer {

    String serialize(Object obj);

    <T> T deserialize(String json, Class<T> type);

    <T> T deserialize(String json, Type type);
}
