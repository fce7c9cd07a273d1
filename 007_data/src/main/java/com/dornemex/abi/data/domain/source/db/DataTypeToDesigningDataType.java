/*
 * Converts between the design-time data type enum and the runtime DataType enum. Going to runtime
 * maps STRING, NUMBER and DATETIME one to one. Going to design time folds INT into NUMBER, DATE
 * into DATETIME and BOOLEAN into STRING, so a round trip can change the type. Any other constant
 * throws a RuntimeException.
 */
package com.dornemex.abi.data.domain.source.db;

import com.dornemex.abi.data.model.designtime.DesigningDataType;
import com.dornemex.abi.datasource.meta.DataType;

public class DataTypeToDesigningDataType {
    public static DataType designtimeToRuntime(DesigningDataType designtime){
        switch (designtime){
            case STRING:
                return DataType.STRING;
            case NUMBER:
                return DataType.NUMBER;
            case DATETIME:
                return DataType.DATETIME;
            default:
                throw new RuntimeException("Modify here.");
        }
    }
    public static DesigningDataType runtimeToDesigntime(DataType runtime){
        switch (runtime){
            case STRING:
                return DesigningDataType.STRING;
            case INT:
            case NUMBER:
                return DesigningDataType.NUMBER;
            case DATE:
            case DATETIME:
                return DesigningDataType.DATETIME;
            // BOOLEAN has no design-time counterpart, so it becomes STRING, and converting that
            // back gives STRING rather than BOOLEAN.
            case BOOLEAN:
                return DesigningDataType.STRING;
            default:
                throw new RuntimeException("Modify here.");
        }
    }
}
