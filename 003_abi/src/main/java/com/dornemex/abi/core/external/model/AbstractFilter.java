/*
 * Base class for filters that adds a type tag to the field name; its nested decoder reads the JSON
 * "type" attribute and decodes the object as the matching subclass.
 */
package com.dornemex.abi.core.external.model;

import com.dornemex.abi.util.JsonUtil;

public abstract class AbstractFilter extends AbstractField {
public abstract FilterType getType();

public enum FilterType {
    TICKING,
    DATE,
    RANGE
}

static class JsonDecoder extends JsonUtil.AbstractJsonDecoder<AbstractFilter> {

    @Override
    protected AbstractFilter decode(Json json) {
        String type = json.getAttrValue("type");
        if (FilterType.TICKING.name().equals(type)) {
            return fromJson(json, TickingFilter.class);
        }
        if (FilterType.DATE.name().equals(type)) {
            return fromJson(json, DateFilter.class);
        }
        if (FilterType.RANGE.name().equals(type)) {
            return fromJson(json, RangeFilter.class);
        }
        // Names must match the enum constants exactly, so a missing or lowercase type ends
        // decoding here.
        throw new RuntimeException("Unknown filter type.");
    }
}
}
