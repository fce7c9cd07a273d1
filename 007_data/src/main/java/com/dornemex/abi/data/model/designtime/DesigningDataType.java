/*
 * Lists the three design-time data types, each with a short code, and converts persisted names or
 * codes back into them.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.data.exception.ModelParseException;

/**
 * <p>
 * DesigningDataType
 * </p>
 */
public enum DesigningDataType {

    /** 数字 */
    NUMBER("0"),
    /** 日期时间 */
    DATETIME("1"),
    /** 字符串 */
    STRING("2");
    private final String value;
    private DesigningDataType(String value){
    	this.value=value;
    }

    /**
     * 转换为持久化的字符串
     * 
     * @return 持久化的字符串表示
     */
    public String toPersistence() {
        // Persists the constant name, not the code held in value.
        return name();
    }

    /**
     * 从持久化的字符串创建 DataType
     * 
     * @param name
     *            持久化的字符串表示，不能为 {@code null}
     * @return DataType
     * @throws ModelParseException
     *             如果解析不成功则抛出此异常
     */
    public static DesigningDataType fromPersistence(String name) throws ModelParseException {
        if (name == null) {
            throw new ModelParseException("Unknown DataType: null");
        }
        // The older names BOOLEAN, INT and DATE map to STRING, NUMBER and DATETIME. Any other name
        // must match a constant exactly, and a failure from valueOf is rethrown as
        // ModelParseException.
        switch (name) {
            case "BOOLEAN":
                return DesigningDataType.STRING;
            case "INT":
                return DesigningDataType.NUMBER;
            case "DATE":
                return DesigningDataType.DATETIME;
            default:
                try {
                    return valueOf(name);
                } catch (Exception ex) {
                    throw new ModelParseException("Unknown DataType:" + name);
                }
        }
    }
    public String getValue(){
    	return value;
    }
    public static DesigningDataType getByValue(String value){
    	// Unmatched or null input falls back to STRING: getByValue("1") gives DATETIME, while
    	// getByValue("9") gives STRING.
    	DesigningDataType dataType=DesigningDataType.STRING;
    	for (DesigningDataType dt: DesigningDataType.values()){
    		if (dt.getValue().equals( value)){
    			dataType=dt;
    			break;
    		}
    	}
    	return dataType;
    }
}
