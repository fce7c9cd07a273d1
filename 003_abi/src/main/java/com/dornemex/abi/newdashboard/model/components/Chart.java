/*
 * Chart component whose reference data sits nested in props at data.ref. The accessors walk props,
 * then the data map, then the ref map. When any level is missing or is not a Map, they return null
 * or do nothing, and they never create the maps themselves. The XML hook strips tableId from ref
 * before the shared props serialization runs.
 */
package com.dornemex.abi.newdashboard.model.components;

import com.dornemex.abi.common.xml.IXmlElement;

import java.util.Map;

/**
 * 图表组件（JqChart）
 */
public class Chart extends BaseComponent {
    private static final String KEY_DATA = "data";
    private static final String KEY_REF = "ref";
    private static final String TABLE_ID = "tableId";
    private static final String REF_TO_ID = "refToId";
    private static final String CHART_TITLE = "chartTitle";

    public Chart() {
        super(ComponentName.CHART.getValue());
    }

    /**
     * Example: props {data: {ref: {refToId: 42}}} yields "42" through toString; a missing key or a
     * non-map at any level yields null.
     */
    public String getRefToId() {
        Map<String, Object> props = getProps();
        if (props == null) return null;
        Object dataValue = props.get(KEY_DATA);
        if (!(dataValue instanceof Map)) return null;
        Map<String, Object> data = (Map<String, Object>) dataValue;
        Object refValue = data.get(KEY_REF);
        if (!(refValue instanceof Map)) return null;
        Map<String, Object> ref = (Map<String, Object>) refValue;
        Object refToIdValue = ref.get(REF_TO_ID);
        return refToIdValue != null ? refToIdValue.toString() : null;
    }

    public void setRefToId(String refToId) {
        Map<String, Object> props = getProps();
        if (props == null) return;
        Object dataValue = props.get(KEY_DATA);
        if (!(dataValue instanceof Map)) return;
        Map<String, Object> data = (Map<String, Object>) dataValue;
        Object refValue = data.get(KEY_REF);
        if (!(refValue instanceof Map)) return;
        Map<String, Object> ref = (Map<String, Object>) refValue;
        // Writes into the existing ref map, so the change is visible to any holder of the same
        // props map.
        ref.put(REF_TO_ID, refToId);
    }

    /**
     * Stores tableId next to refToId; propsToXml removes it again, so this value never reaches the
     * XML.
     */
    public void setRefTableId(String tableId) {
        Map<String, Object> props = getProps();
        if (props == null) return;
        Object dataValue = props.get(KEY_DATA);
        if (!(dataValue instanceof Map)) return;
        Map<String, Object> data = (Map<String, Object>) dataValue;
        Object refValue = data.get(KEY_REF);
        if (!(refValue instanceof Map)) return;
        Map<String, Object> ref = (Map<String, Object>) refValue;
        ref.put(TABLE_ID, tableId);
    }

    /**
     * Sets the chartTitle key in props, not the inherited title field, and does nothing when props
     * is null.
     */
    public void replaceChartTitle(String newTitle) {
        Map<String, Object> props = getProps();
        if (props == null) return;
        props.put(CHART_TITLE, newTitle);
    }

    /**
     * Removing tableId changes the live props map, so after toXml this object no longer holds the
     * value set by setRefTableId.
     */
    @Override
    protected void propsToXml(IXmlElement node) {
        Map<String, Object> props = getProps();
        if (props != null) {
            Object dataValue = props.get(KEY_DATA);
            if (dataValue instanceof Map) {
                Map<String, Object> data = (Map<String, Object>) dataValue;
                Object refValue = data.get(KEY_REF);
                if (refValue instanceof Map) {
                    Map<String, Object> ref = (Map<String, Object>) refValue;
                    ref.remove(TABLE_ID);
                }
            }
        }
        super.propsToXml(node);
    }
}
