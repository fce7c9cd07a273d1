/*
 * Derives one of three analysis field kinds from a property's design-time data type, then writes
 * the matching design-time type back onto each property as its appointed type. mapFieldType does
 * the classification and applyMapping passes every list element through it. The round trip keeps
 * NUMBER and DATETIME as they are and turns every other type, or a missing one, into STRING.
 */
package com.dornemex.abi.table.analysis;

import com.dornemex.abi.data.model.designtime.DesigningDataType;
import com.dornemex.abi.data.model.designtime.Property;

import java.util.List;

/**
 * 分析表字段类型映射器
 * <p>
 * 从业务模型字段元数据推导分析表字段的类型。
 * <p>
 * 映射规则：
 * - NUMBER → NUMERIC
 * - DATETIME → DATE
 * - 其他 → TEXT
 */
public class AnalysisFieldTypeMapper {

    /**
     * 分析表字段类型
     * 
     * 说明：
     * - 本枚举定义三种分析表字段类型，用于标识分析表字段的数据类型。
     */
    public enum AnalysisFieldType {
        TEXT,      // 文本类型
        NUMERIC,   // 数值类型
        DATE       // 日期类型
    }

    /**
     * 从业务模型字段元数据推导分析表字段类型
     * 
     * 推导规则：
     * 基本类型映射：
     * - DesigningDataType.NUMBER → NUMERIC
     * - DesigningDataType.DATETIME → DATE
     * - 其他（含STRING、null）→ TEXT
     * 
     * @param property 业务字段属性
     * @return 分析表字段类型
     */
    public static AnalysisFieldType mapFieldType(Property property) {
        DesigningDataType dataType = property.getDataType();

        // A property without a data type is treated as text; switching on a null enum value would
        // throw instead.
        if (dataType == null) {
            return AnalysisFieldType.TEXT;
        }

        switch (dataType) {
            case NUMBER:
                return AnalysisFieldType.NUMERIC;
            case DATETIME:
                return AnalysisFieldType.DATE;
            default:
                // 其他类型默认为TEXT
                return AnalysisFieldType.TEXT;
        }
    }

    /**
     * 将映射的类型应用到字段列表
     * 
     * 遍历业务字段列表，为每个字段设置推导出的指定数据类型。
     * 
     * @param properties 业务字段列表
     */
    public static void applyMapping(List<Property> properties) {
        if (properties == null) {
            return;
        }

        // Each element must be non-null because mapFieldType reads its data type. Only the
        // appointed type is set, and the property's own data type is not touched here.
        for (Property property : properties) {
            AnalysisFieldType analysisType = mapFieldType(property);
            switch (analysisType) {
                case TEXT:
                    property.setAppointedDataType(DesigningDataType.STRING);
                    break;
                case NUMERIC:
                    property.setAppointedDataType(DesigningDataType.NUMBER);
                    break;
                case DATE:
                    property.setAppointedDataType(DesigningDataType.DATETIME);
                    break;
            }
        }
    }
}
