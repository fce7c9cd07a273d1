/*
 * Holds the settings common to all node data and binds them from a node's config "data" map:
 * title, description, error strategy, a list of default values, a version and a retry config.
 * fromData converts a raw map into a concrete subclass with Jackson, skipping keys the class does
 * not declare. getDefaultValueDict turns the default-value list into a key-to-value map.
 */
package com.dornemex.abi.ai.flowengine.nodes.base;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseNodeData {
    private static Logger logger = LoggerFactory.getLogger(BaseNodeData.class);

    private String title;
    private String desc;
    @JsonProperty("error_strategy")
    private String errorStrategy;
    @JsonProperty("default_value")
    private List<DefaultValue> defaultValue;
    /**
     * Stays "1" when the data has no "version" key.
     */
    private String version = "1";
    @JsonProperty("retry_config")
    private RetryConfig retryConfig = new RetryConfig();

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getErrorStrategy() {
        return errorStrategy;
    }

    public List<DefaultValue> getDefaultValue() {
        return defaultValue;
    }

    public String getVersion() {
        return version;
    }

    public RetryConfig getRetryConfig() {
        return retryConfig;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setErrorStrategy(String errorStrategy) {
        this.errorStrategy = errorStrategy;
    }

    public void setDefaultValue(List<DefaultValue> defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setRetryConfig(RetryConfig retryConfig) {
        this.retryConfig = retryConfig;
    }

    /**
     * An unset list gives an empty map. A repeated key throws; a null value is kept.
     */
    public Map<String, Object> getDefaultValueDict() {
        if (defaultValue == null) {
            return new HashMap<>();
        }
        Map<String, Object> dict = new HashMap<>();
        // Entries (a, 1) and (b, null) give {a=1, b=null}; a second entry with key a would throw.
        for (DefaultValue entry : defaultValue) {
            if (dict.containsKey(entry.getKey())) {
                throw new IllegalStateException("Duplicate key " + entry.getKey());
            }
            dict.put(entry.getKey(), entry.getValue());
        }
        return dict;
    }

    public static <T> T fromData(Map<String, Object> data, Class<T> clazz) {
        // A new mapper is built on each call. clazz must be a concrete class Jackson can
        // construct, not this abstract type.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // skip unknown properties instead of failing
        mapper.addHandler(new DeserializationProblemHandler() {
            @Override
            public boolean handleUnknownProperty(DeserializationContext ctxt, JsonParser p,
                                                 JsonDeserializer<?> deserializer, Object beanOrClass, String propertyName) throws IOException {
                // Skips the whole value of the unknown key, nested objects included, so parsing
                // resumes at the next key; returning true marks the problem handled.
                p.skipChildren();
                return true;
            }
        });
        // convertValue reports a value that cannot be bound to a field's type as
        // IllegalArgumentException.
        return mapper.convertValue(data, clazz);
    }
}
