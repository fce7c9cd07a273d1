/*
 * Fastjson converter attached to the visitedViewType fields of ConfigDO and DatacenterVO; it
 * writes the enum's code and maps a parsed string back through
 * VisitedViewTypeEnum.fromPersistance.
 */
package com.dornemex.abi.lightapp.model.config;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.io.IOException;
import java.lang.reflect.Type;

public class VisitedViewTypeJsonCoverter implements ObjectDeserializer, ObjectSerializer {
    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        VisitedViewTypeEnum visitedViewTypeEnum = (VisitedViewTypeEnum) object;
        // For example, CARD_VIEW_TYPE is written as the string "1".
        serializer.write(visitedViewTypeEnum.toPersistance());
    }

    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        // A string that matches no code deserializes to null.
        String val = (String)parser.parse();
        return (T)VisitedViewTypeEnum.fromPersistance(val);
    }

    @Override
    public int getFastMatchToken() {
        return 0;
    }
}
