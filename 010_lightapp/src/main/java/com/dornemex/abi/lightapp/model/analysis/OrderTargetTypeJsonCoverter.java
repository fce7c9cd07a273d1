/*
 * Converts OrderTargetTypeEnum to and from its code string for fastjson.
 */
package com.dornemex.abi.lightapp.model.analysis;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * 排序目标类型的JSON转换
 */
public class OrderTargetTypeJsonCoverter implements ObjectDeserializer, ObjectSerializer {

    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        // The JSON value is cast to String, so it must be a string token; a code with no match
        // yields null.
        String val = (String) parser.parse();
        return  (T)OrderTargetTypeEnum.fromPersistance(val);
    }

    @Override
    public int getFastMatchToken() {
        return 0;
    }

    @Override
    public void write(JSONSerializer jsonSerializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        // Serializes the enum as its code, so ANALYSIS is written as "2".
        OrderTargetTypeEnum viewType = (OrderTargetTypeEnum)object;
        jsonSerializer.write(viewType.toPersistance());
    }
}
