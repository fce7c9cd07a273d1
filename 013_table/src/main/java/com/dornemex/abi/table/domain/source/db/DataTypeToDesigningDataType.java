/*
 * Maps between the three design-time data types and the runtime data types in both directions,
 * throwing a RuntimeException for any value with no mapping.
 */
package com.dornemex.abi.table.domain.source.db;

import com.dornemex.abi.data.model.designtime.DesigningDataType;
import com.dornemex.abi.datasource.meta.DataType;

/**
 * 运行期数据类型和设计期数据类型转换
 */
public class DataTypeToDesigningDataType {

    /**
     * 设计期转运行期
     */
    public static DataType designtimeToRuntime(DesigningDataType designtime) {
        switch (designtime) {
            case STRING: {
                return DataType.STRING;
            }
            case NUMBER: {
                return DataType.NUMBER;
            }
            case DATETIME: {
                return DataType.DATETIME;
            }
            default: {
                // Any other design-time value has no runtime equivalent and is rejected here
                // rather than mapped to a default.
                throw new RuntimeException( "Unsupported DesigningDataType: " + designtime);
            }
        }
    }

    /**
     * 运行期转设计期
     */
    public static DesigningDataType runtimeToDesigntime(DataType runtime) {
        //运行期类型转设计期类型: (设计期有 String、Number、DateTime 三种类型)
        switch (runtime) {
            case STRING: {
                return DesigningDataType.STRING;
            }
            // INT and NUMBER both become NUMBER, so the mapping cannot be reversed exactly: INT
            // goes to NUMBER and comes back as NUMBER.
            case INT:
            case NUMBER: {
                return DesigningDataType.NUMBER;
            }
            // DATE widens to DATETIME, and designtimeToRuntime maps DATETIME back to DATETIME, not
            // DATE.
            case DATE:
            case DATETIME: {
                return DesigningDataType.DATETIME;
            }
            // BOOLEAN has no design-time counterpart and is shown as STRING.
            case BOOLEAN: {
                return DesigningDataType.STRING;
            }
            default: {
                throw new RuntimeException( "Unsupported DataType: " + runtime);
            }
        }
    }
}
