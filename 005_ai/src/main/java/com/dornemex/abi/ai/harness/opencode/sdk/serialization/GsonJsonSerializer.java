package com.dornemex.abi.ai.harness.opencode.sdk.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

/**
 * JsonSerializer backed by Gson: the SDK models name their JSON keys by field name or
 * {@code @SerializedName} and generic results come as TypeToken types. Null fields are left out.
 */
public class GsonJsonSerializer implements JsonSerializer {

    private final Gson gson = new GsonBuilder().create();

    @Override
    public String serialize(Object obj) {
        return gson.toJson(obj);
    }

    @Override
    public <T> T deserialize(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    @Override
    public <T> T deserialize(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
