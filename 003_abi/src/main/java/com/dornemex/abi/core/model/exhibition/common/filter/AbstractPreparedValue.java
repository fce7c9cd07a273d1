/*
 * Base for a filter's prepared values, tagged by a type string. JsonDecoder reads that tag and
 * decodes the JSON into the matching subclass.
 */
package com.dornemex.abi.core.model.exhibition.common.filter;

import com.dornemex.abi.util.JsonUtil;

/**
 * 筛选的可选值（备选范围），按 type 区分具体类型
 */
public abstract class AbstractPreparedValue {

    public static final String TYPE_DISCRETE = "discrete";
    public static final String TYPE_TREE = "tree";
    public static final String TYPE_CONTINUOUS = "continuous";
    public static final String TYPE_CONTINUOUS_DATE = "continuousDate";
    public static final String TYPE_INVALID = "invalid";

    /**
     * Set only by each subclass constructor, so the tag written to JSON matches the class it
     * decodes back into.
     */
    private String type;

    protected AbstractPreparedValue(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * 按 type 解析为具体类型
     */
    public static class JsonDecoder extends JsonUtil.AbstractJsonDecoder<AbstractPreparedValue> {
        @Override
        protected AbstractPreparedValue decode(Json json) {
            // A missing or unknown type falls to the last branch and decodes as
            // DiscreteSelectableValues; TYPE_DISCRETE has no branch of its own.
            String type = json.getAttrValue("type");
            Class<? extends AbstractPreparedValue> clz;
            if (TYPE_TREE.equals(type)) {
                clz = TreeSelectableValues.class;
            } else if (TYPE_CONTINUOUS.equals(type)) {
                clz = ContinuousChoosableModel.class;
            } else if (TYPE_CONTINUOUS_DATE.equals(type)) {
                clz = ContinuousDateChoosableModel.class;
            } else if (TYPE_INVALID.equals(type)) {
                clz = InvalidPreparedValue.class;
            } else {
                clz = DiscreteSelectableValues.class;
            }
            // fromJson then fills the chosen class from the same JSON.
            return fromJson(json, clz);
        }
    }
}
