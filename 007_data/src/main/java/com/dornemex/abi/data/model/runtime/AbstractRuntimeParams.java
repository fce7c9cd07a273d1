/*
 * Base holder for the runtime query parameters: a column count, the main table's properties, and
 * its calculated properties. The calculated properties are kept twice, as a list and as a
 * name-keyed map. Each value is read and written only through its plain accessor.
 */
package com.dornemex.abi.data.model.runtime;

import java.util.List;
import java.util.Map;

public abstract class AbstractRuntimeParams {

    private int columnSize;
    /**
     * 查询主表属性名
     *
     */
    private List<RuntimeProperty> priProperties;
    /**
     * 查询主表计算属性名
     *
     */
    private List<RuntimeProperty> calculateProperties;
    /**
     * 计算属性Map
     */
    private Map<String, RuntimeProperty> calculatePropertiesMap;

    public List<RuntimeProperty> getCalculateProperties() {
        return calculateProperties;
    }

    public void setCalculateProperties(List<RuntimeProperty> calculateProperties) {
        this.calculateProperties = calculateProperties;
    }

    public Map<String, RuntimeProperty> getCalculatePropertiesMap() {
        return calculatePropertiesMap;
    }

    /**
     * The map is set separately from setCalculateProperties, so the list and the map agree only if
     * callers set both together.
     */
    public void setCalculatePropertiesMap(Map<String, RuntimeProperty> calculatePropertiesMap) {
        this.calculatePropertiesMap = calculatePropertiesMap;
    }

    public int getColumnSize() {
        return columnSize;
    }


    public void setColumnSize(int columnSize) {
        this.columnSize = columnSize;
    }


    public List<RuntimeProperty> getPriProperties() {
        return priProperties;
    }

    public void setPriProperties(List<RuntimeProperty> priProperties) {
        this.priProperties = priProperties;
    }

}
