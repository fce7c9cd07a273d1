/*
 * Fastjson serializer and deserializer pair for AgreementStatusEnum, attached to
 * ConfigDO.agreementStatus; it writes the enum's code string and reads a string back through
 * fromPersistance.
 */
package com.dornemex.abi.lightapp.model.config;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.io.IOException;
import java.lang.reflect.Type;

public class AgreementStatusJsonCoverter  implements ObjectDeserializer, ObjectSerializer {

    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        AgreementStatusEnum agreementStatusEnum = (AgreementStatusEnum) object;
        // For example, AGREED_AGREEMENT is written as "1".
        serializer.write(agreementStatusEnum.toPersistance());
    }

    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        // An unknown code deserializes to null instead of raising an error.
        String val = (String)parser.parse();
        return (T)AgreementStatusEnum.fromPersistance(val);
    }

    @Override
    public int getFastMatchToken() {
        return 0;
    }
}
