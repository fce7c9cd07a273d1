/*
 * Fastjson converter that writes a DisplayStyleEnum as its code string and reads that code back
 * into the enum.
 */
package com.dornemex.abi.lightapp.model.analysis;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.io.IOException;
import java.lang.reflect.Type;

public class DisplayStyleJsonCoverter implements ObjectDeserializer,ObjectSerializer{
    
    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        // The parsed value must be a JSON string, since it is cast to String; an unknown code
        // deserializes to null.
        String val = (String) parser.parse();
        return  (T)DisplayStyleEnum.fromPersistance(val);
    }

    @Override
    public int getFastMatchToken() {
        return 0;
    }

    @Override
    public void write(JSONSerializer jsonSerializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        DisplayStyleEnum displayStyleEnum = (DisplayStyleEnum)object;
        // Writes the code, so THUMNAIL is written as "1".
        jsonSerializer.write(displayStyleEnum.toPersistance());
    }
}
