/*
 * Base for named variables: subclasses pass the type tag and value up to Segment and add a name, a
 * description and a selector, which have no setters here. The id is derived once in the
 * constructor and never recomputed, and toMapping turns everything into a plain map that Jackson
 * writes as the JSON form.
 */
package com.dornemex.abi.ai.flowengine.variable;

import com.dornemex.abi.ai.flowengine.variable.segment.Segment;
import com.dornemex.abi.ai.flowengine.variable.segment.SegmentType;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A segment with a name, a description and the selector it is stored under. The id is the
 * dotted selector, so a conversation variable keeps one id across loads and saves; without a
 * selector it is random.
 */
public abstract class Variable<T> extends Segment<T> {

    private String id;
    private String name;
    private String description;
    private List<String> selector;

    protected Variable(SegmentType valueType, T value, String name, String description, List<String> selector) {
        super(valueType, value);
        this.name = name;
        this.description = description;
        this.selector = selector;
        // A selector of [conversation, total] gives the id conversation.total. Only a null
        // selector falls back to a fresh random UUID, so such a variable gets a different id on
        // every construction.
        this.id = selector != null ? String.join(".", selector) : UUID.randomUUID().toString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getSelector() {
        return selector;
    }

    /**
     * The JSON form is the mapping VariableFactory builds variables from. The value is written as
     * it is, so a NUMBER variable may hold any number.
     */
    @JsonValue
    public Map<String, Object> toMapping() {
        // A HashMap, so the order of keys in the mapping and its JSON form is not fixed.
        Map<String, Object> mapping = new HashMap<>();
        mapping.put("id", id);
        mapping.put("name", name);
        mapping.put("description", description);
        mapping.put("selector", selector);
        // A missing type tag is written as null instead of failing; a present one is written as
        // its string form, such as array[string].
        mapping.put("value_type", valueType != null ? valueType.getValue() : null);
        mapping.put("value", value);
        return mapping;
    }
}
