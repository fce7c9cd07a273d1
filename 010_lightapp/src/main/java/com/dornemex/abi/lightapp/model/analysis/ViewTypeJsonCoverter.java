/*
 * Fastjson converter that writes a ViewTypeEnum as its string code and reads one back through
 * ViewTypeEnum.fromPersistance, so the JSON holds "1" to "4" instead of constant names.
 */
package com.dornemex.abi.lightapp.model.analysis;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.io.IOException;
import java.lang.reflect.Type;

public class ViewTypeJsonCoverter implements ObjectDeserializer, ObjectSerializer {
    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        // The value is not trimmed here, and a code that matches no constant comes back as null
        // rather than as an error.
        String val = (String)parser.parse();
        return (T)ViewTypeEnum.fromPersistance(val);
    }

    @Override
    public int getFastMatchToken() {
        return 0;
    }

    @Override
    public void write(JSONSerializer jsonSerializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        ViewTypeEnum viewType = (ViewTypeEnum) object;
        // For example, RPT is written as the string "4".
        jsonSerializer.write(viewType.toPersistance());
    }
}
