/*
 * Converts server models to JSON and back with Gson, either through one shared default instance or
 * through a CustomJsonParser that holds its own adapters. The parser registers decoders, encoders
 * and type adapters per class and builds its Gson lazily on first use after any change. During
 * decoding, AbstractJsonDecoder keeps Gson's deserialization context in a thread-local. This lets
 * decode() pass the element back to fromJson with the chosen concrete class while nested members
 * still go through the parser's adapters.
 */
package com.dornemex.abi.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON encoding and decoding of the server's models (Gson). A CustomJsonParser adds decoders that
 * pick the concrete class of an abstract type from the attributes of its JSON object, and
 * encoders that write a type in their own form.
 */
public class JsonUtil {

    /**
     * Shared default instance: characters such as < and = are written as is, and NaN and
     * infinities are written instead of failing. Gson instances are thread-safe, so this one
     * serves every thread.
     */
    private static final Gson DEFAULT_GSON = newBuilder().create();

    private JsonUtil() {
    }

    /**
     * Common settings for the default Gson and every parser Gson, so both encode the same way
     * apart from the custom adapters.
     */
    private static GsonBuilder newBuilder() {
        return new GsonBuilder().disableHtmlEscaping().serializeSpecialFloatingPointValues();
    }

    public static String encodeToString(Object obj) {
        return DEFAULT_GSON.toJson(obj);
    }

    public static <T> T decodeFromString(String json, Class<T> clz) {
        return DEFAULT_GSON.fromJson(json, clz);
    }

    public static <T> T decodeFromString(CustomJsonParser parser, String json, Class<T> clz) {
        return parser.getGson().fromJson(json, clz);
    }

    /**
     * The element class is only known at runtime, so the List type is built with
     * TypeToken.getParameterized. The cast to List<T> is unchecked, and the caller must choose T
     * to match clz.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> decodeFromStringToList(String json, Class<?> clz) {
        return (List<T>) DEFAULT_GSON.fromJson(json, TypeToken.getParameterized(List.class, clz).getType());
    }

    /**
     * A Gson set up with the decoders, encoders and type adapters added to it. The Gson is built
     * again after each addition.
     */
    public static class CustomJsonParser {

        /**
         * Insertion-ordered and keyed by class, so a second adapter for the same class replaces
         * the first and registration order stays stable across rebuilds. Guarded by the instance
         * lock.
         */
        private final Map<Type, Object> adapters = new LinkedHashMap<>();
        /**
         * Cached Gson, reset to null by every addition; it is volatile so readers outside the lock
         * see a fully built instance.
         */
        private volatile Gson gson;

        public synchronized void addCustomDecoder(Class<?> clz, AbstractJsonDecoder<?> decoder) {
            adapters.put(clz, decoder);
            // Dropping the cache makes the next getGson call rebuild with the new decoder
            // included.
            gson = null;
        }

        public synchronized void addCustomEncoder(Class<?> clz, AbstractJsonEncoder<?> encoder) {
            adapters.put(clz, encoder);
            gson = null;
        }

        public synchronized void addCustomTypeAdapter(Class<?> clz, TypeAdapter<?> adapter) {
            adapters.put(clz, adapter);
            gson = null;
        }

        public Gson getGson() {
            // Double-checked lazy build: the fast path reads the volatile field once, and only a
            // null leads into the lock. There the field is checked again so that two threads never
            // both build.
            Gson current = gson;
            if (current == null) {
                synchronized (this) {
                    if (gson == null) {
                        GsonBuilder builder = newBuilder();
                        for (Map.Entry<Type, Object> entry : adapters.entrySet()) {
                            // registerTypeAdapter matches the exact class only, not its
                            // subclasses.
                            builder.registerTypeAdapter(entry.getKey(), entry.getValue());
                        }
                        gson = builder.create();
                    }
                    current = gson;
                }
            }
            return current;
        }

        public String encodeToString(Object obj) {
            return getGson().toJson(obj);
        }
    }

    /**
     * Decodes an abstract type: decode() looks at the JSON object and hands it to fromJson with the
     * concrete class.
     */
    public abstract static class AbstractJsonDecoder<T> implements JsonDeserializer<T> {

        /**
         * Holds the context of the deserialize call in progress on this thread, so fromJson,
         * called from decode, can reach it without it being passed through decode.
         */
        private final ThreadLocal<JsonDeserializationContext> context = new ThreadLocal<>();

        protected abstract T decode(Json json);

        @Override
        public T deserialize(JsonElement element, Type typeOfT, JsonDeserializationContext ctx) throws JsonParseException {
            // A JSON null decodes to null without calling decode.
            if (element == null || element.isJsonNull()) {
                return null;
            }
            // Saving the previous context supports nesting: a decoder may run inside another
            // decoder's fromJson on the same thread, and the outer context is put back afterwards.
            // remove leaves no stale value behind on pooled threads.
            JsonDeserializationContext previous = context.get();
            context.set(ctx);
            try {
                return decode(new Json(element));
            } finally {
                if (previous == null) {
                    context.remove();
                } else {
                    context.set(previous);
                }
            }
        }

        /**
         * Decodes the JSON as the given concrete class, with the decoders of the parser for its
         * members.
         */
        @SuppressWarnings("unchecked")
        protected T fromJson(Json json, Class<? extends T> clz) {
            JsonDeserializationContext ctx = context.get();
            // Outside a deserialize call there is no context, so decoding falls back to the
            // default Gson without the parser's adapters.
            if (ctx == null) {
                return DEFAULT_GSON.fromJson(json.element, clz);
            }
            // Going through the context means members of the concrete class that have their own
            // registered decoders are decoded with them.
            return (T) ctx.deserialize(json.element, clz);
        }

        /**
         * The JSON being decoded.
         */
        public static class Json {
            private final JsonElement element;

            Json(JsonElement element) {
                this.element = element;
            }

            /**
             * False for any element that is not an object, such as an array or a primitive.
             */
            public boolean hasAttr(String name) {
                return element.isJsonObject() && element.getAsJsonObject().has(name);
            }

            /**
             * The attribute as text: a string as is, another value in its JSON form; null when
             * absent.
             */
            public String getAttrValue(String name) {
                if (!element.isJsonObject()) {
                    return null;
                }
                JsonElement value = element.getAsJsonObject().get(name);
                if (value == null || value.isJsonNull()) {
                    return null;
                }
                // Primitives come back without JSON quoting, so "type": "bar" gives bar and 3
                // gives 3; objects and arrays come back as their JSON text.
                if (value.isJsonPrimitive()) {
                    return value.getAsString();
                }
                return value.toString();
            }
        }
    }

    /**
     * Encodes a type in its own form: encode() fills the JSON object that stands for the value.
     */
    public abstract static class AbstractJsonEncoder<T> implements JsonSerializer<T> {

        protected abstract void encode(T src, Json jo);

        @Override
        public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext ctx) {
            // Each value gets a fresh object. The serialization context is not passed to encode,
            // so encode can only write string properties through Json.
            JsonObject object = new JsonObject();
            encode(src, new Json(object));
            return object;
        }

        /**
         * The JSON object being written.
         */
        public static class Json {
            private final JsonObject object;

            Json(JsonObject object) {
                this.object = object;
            }

            public void addProperty(String name, String value) {
                object.addProperty(name, value);
            }
        }
    }
}
