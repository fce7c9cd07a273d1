/*
 * Turns a serialized macro into the Macro subclass for its type, choosing the class from the type
 * and leaving the JSON decoding itself to SourceFactory.
 */
package com.dornemex.abi.macro.util;

import com.dornemex.abi.data.util.SourceFactory;
import com.dornemex.abi.macro.exception.MacroException;
import com.dornemex.abi.macro.model.MacroType;
import com.dornemex.abi.macro.model.vo.EntityMacro;
import com.dornemex.abi.macro.model.vo.Macro;
import com.dornemex.abi.macro.model.vo.SQLMacro;

public class MacroJsonUtil {
    /**
     *  根据Macro类别将对应的json串转为Macro Entity
     * @param json 序列化后的宏字符串
     * @param type 宏类型
     */
    public static Macro decodeFromJson(String json, MacroType type) throws MacroException {
        Class<? extends Macro> clazz = null;
        // Only SQL and ENTITY are mapped; any other type throws MacroException before decoding,
        // and a null type fails in the switch itself with a NullPointerException.
        switch (type) {
            case SQL:
                clazz = SQLMacro.class;
                break;
            case ENTITY:
                clazz = EntityMacro.class;
                break;
            default:
                throw new MacroException("unknown macro type");
        }
        return SourceFactory.decodeFromJson(json, clazz);
    }
}
