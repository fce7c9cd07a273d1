/*
 * Aggregation functions stored by enum name. fromPersistence turns any lookup failure, such as
 * "sum" in lower case or a null name, into a ModelParseException.
 */
package com.dornemex.abi.data.model.designtime.analysis;

import com.dornemex.abi.data.exception.ModelParseException;

/**
 * 聚合函数类型
 *
 */
public enum AggregationType {
    FIRST_VALUE,
    DISTINCT_COUNT,
    COUNT,
    SUM,
    AVG,
    MAX,
    MIN
    ;
    
    public String toPersistence(){
        return name();
    }
    
    public static AggregationType fromPersistence(String name) throws ModelParseException{
        try{
            return AggregationType.valueOf(name);
        }catch (Exception ex){
            throw new ModelParseException("Unknown AggregationType: " + name);
        }
    }
}
