/*
 * Source kinds, each with a numeric code string, that can be looked up by persisted name or by
 * code.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.data.exception.ModelParseException;

public enum SourceType {

    File("1"),
    BizMeta("2"),
    DB("3"),
    Mixed("4"),
    OPENAPI("5"),
    MDD("6"),
    DMO("7"),
    SourceTableEntity("8"),
    AnalysisTableEntity("9");
    
    private final String code;

    SourceType(String code){
        this.code = code;
    }
    
    /**
     * Persists the constant name, not the code; for example, DMO is stored as "DMO", while getCode
     * gives "7".
     */
    public String toPersistence() {
        return this.name();
    }

    /**
     * Strict lookup that turns any valueOf failure, including a null name, into a
     * ModelParseException naming the bad value.
     */
    public static SourceType fromPersistence(String name) throws ModelParseException {
        SourceType type;
        try {
            type = SourceType.valueOf(name);
        } catch (Exception ex) {
            throw new ModelParseException("Unknown SourceType.type:" + name);
        }
        return type;
    }
    
    /**
     * Same lookup as fromPersistence, but returns null on an unknown or null name instead of
     * throwing.
     */
    public static SourceType fromPersistenceSilence(String name) {
        try {
            return SourceType.valueOf(name);
        } catch (Exception ex) {
            return null;
        }
    }
    
    public String getCode() {
        return code;
    }
    
    /**
     * Linear scan comparing codes; for example, "3" returns DB, while null or an unmatched code
     * such as "10" returns null.
     */
    public static SourceType fromCode(String code) {
        if (null == code) {
            return null;
        }
        for(SourceType type : values()) {
            if(type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

}
