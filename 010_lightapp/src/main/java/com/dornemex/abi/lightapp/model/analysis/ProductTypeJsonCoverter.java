/*
 * Fastjson deserializer that reads a JSON string, trims surrounding whitespace, and turns it into
 * a ProductType through ProductType.fromPersistance.
 */
package com.dornemex.abi.lightapp.model.analysis;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.dornemex.abi.lightapp.exception.PersistentModelParseException;
import com.dornemex.abi.util.LogUtil;

import java.lang.reflect.Type;

public class ProductTypeJsonCoverter implements ObjectDeserializer {

    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        try {
            String val = (String)parser.parse();
            // Trimming lets padded input such as " x " match the same stored code as "x".
            val = val.trim();
            return (T)ProductType.fromPersistance(val);
        } catch (PersistentModelParseException e) {
            LogUtil.error(e.getMessage(), e);
            return null;
        }
    }

    @Override
    public int getFastMatchToken() {
        return 0;
    }
}
