/*
 * Numeric filter holding floor and ceiling BigDecimals, a mode that counts as RANGE when unset,
 * and per-bound inclusive flags that count as inclusive when unset.
 * getSlicedSelectValuesWithinScope clamps the bounds into a scope's min/max. safety zeroes both
 * bounds and marks the filter full. XML saves the bounds, containNull, a non-RANGE mode and any
 * exclusive flags; the JSON form carries only the mode and the exclusive flags.
 */
package com.dornemex.abi.core.model.analysis.common.filter;

import com.google.gson.JsonObject;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.common.filter.mode.ContinuousFilterMode;
import com.dornemex.abi.core.model.exhibition.common.filter.AbstractPreparedValue;
import com.dornemex.abi.core.model.exhibition.common.filter.AbstractScopeLimitedSelectedValues;
import com.dornemex.abi.core.model.exhibition.common.filter.ContinuousChoosableModel;

import java.math.BigDecimal;

public class ContinuousFilter extends AbstractAnalyticalFilter {
    
    public static final String PERSISTENT_FILTER_NAME = "continuous";
    
    /**
     * toXmlImpl and getSlicedSelectValuesWithinScope call methods on floor and ceiling, so both
     * must be set before either runs.
     */
    private BigDecimal floor;
    private BigDecimal ceiling;
    /**
     * Null reads as false through isContainNull. fromXmlImpl forces it to true when the filter is
     * full.
     */
    private Boolean containNull;

    private ContinuousFilterMode filterMode;
    /**
     * Null means inclusive to isFloorInclusive/isCeilingInclusive, while the getters return the
     * raw value.
     */
    private Boolean floorInclusive;
    private Boolean ceilingInclusive;
    
    public ContinuousFilter() {
        super(PERSISTENT_FILTER_NAME);
    }
    
    public boolean isContainNull() {
        return containNull != null && containNull;
    }
    
    public void setContainNull(boolean containNull) {
        this.containNull = containNull;
    }
    
    public void setFloor(BigDecimal floor) {
        this.floor = floor;
    }
    
    public BigDecimal getFloor() {
        return floor;
    }

    public void setCeiling(BigDecimal ceiling) {
        this.ceiling = ceiling;
    }
    
    public BigDecimal getCeiling() {
        return ceiling;
    }
    
    public void setFilterMode(ContinuousFilterMode filterMode) {
        this.filterMode = filterMode;
    }
    
    public ContinuousFilterMode getFilterMode() {
        return filterMode != null ? filterMode : ContinuousFilterMode.RANGE;
    }
    
    public void setFloorInclusive(Boolean floorInclusive) {
        this.floorInclusive = floorInclusive;
    }

    public Boolean getFloorInclusive() {
        return floorInclusive;
    }
    
    public boolean isFloorInclusive() {
        // For example, null and TRUE both give true; only FALSE gives false.
        return floorInclusive == null || floorInclusive;
    }
    
    public void setCeilingInclusive(Boolean ceilingInclusive) {
        this.ceilingInclusive = ceilingInclusive;
    }
    
    public Boolean getCeilingInclusive() {
        return ceilingInclusive;
    }
    
    public boolean isCeilingInclusive() {
        return ceilingInclusive == null || ceilingInclusive;
    }

    /*-
     * 重置上下限为0，并标记为全部选值
     */
    @Override
    public void safety() {
        this.floor = BigDecimal.ZERO;
        this.ceiling = BigDecimal.ZERO;
        
        setFullValue(true);
    }
    
    @Override
    public void parseForBeforeRun() {
        // do nothing
    }
    
    /*-
     * 将上下限收缩到选值范围内，发生收缩时返回收缩后的值，否则返回null
     */
    @Override
    public AbstractScopeLimitedSelectedValues.ContinuousScopeLimitedSelectedValues getSlicedSelectValuesWithinScope(AbstractPreparedValue scope) {
        // The scope must be a ContinuousChoosableModel, or this cast throws ClassCastException.
        ContinuousChoosableModel choosableModel = (ContinuousChoosableModel) scope;

        BigDecimal max = choosableModel.getMax();
        BigDecimal min = choosableModel.getMin();
        
        boolean sliced = false;
        // Example: with floor 5 and ceiling 100 in a scope of 10..50, the bounds become 10 and 50
        // and a holder for (10, 50) is returned. With floor 20 and ceiling 40, nothing changes and
        // null is returned.
        if (floor.compareTo(min) < 0) {
            setFloor(min);
            sliced = true;
        }
        
        if (ceiling.compareTo(max) > 0) {
            setCeiling(max);
            sliced = true;
        }
        
        if (sliced) {
            return new AbstractScopeLimitedSelectedValues.ContinuousScopeLimitedSelectedValues(floor, ceiling);
        } else {
            return null;
        }
    }
    
    @Override
    protected void toXmlImpl(IXmlElement node) {
        // Bounds are saved with BigDecimal.toString and parsed back with the BigDecimal(String)
        // constructor. That constructor accepts the exponent notation toString may produce.
        XmlUtil.writeAttrNotNull(node, "floor", floor.toString());
        XmlUtil.writeAttrNotNull(node, "ceiling", ceiling.toString());
        XmlUtil.writeAttrBoolWhenExist(node, "containNull", containNull);
        
        if (filterMode != null && filterMode != ContinuousFilterMode.RANGE) {
            XmlUtil.writeAttrWhenExist(node, "filterMode", filterMode.name());
        }
        // Only false flags are written, because a missing flag reads back as true. The floor flag
        // is skipped in AT_MOST mode and the ceiling flag in AT_LEAST mode. For example, AT_MOST
        // with floorInclusive=false reads back as true.
        boolean isAtMost = (filterMode == ContinuousFilterMode.AT_MOST);
        boolean isAtLeast = (filterMode == ContinuousFilterMode.AT_LEAST);
        if (floorInclusive != null && !floorInclusive && !isAtMost) {
            XmlUtil.writeAttrBoolWhenExist(node, "floorInclusive", floorInclusive);
        }
        if (ceilingInclusive != null && !ceilingInclusive && !isAtLeast) {
            XmlUtil.writeAttrBoolWhenExist(node, "ceilingInclusive", ceilingInclusive);
        }
    }
    
    @Override
    protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException {
        String floorStr;
        String ceilingStr;
        try {
            // A missing floor or ceiling raises NullException, which is rethrown as
            // PersistentModelParseException.
            floorStr = XmlUtil.readAttrNotNull(node, "floor");
            ceilingStr = XmlUtil.readAttrNotNull(node, "ceiling");
        } catch (XmlUtil.NullException e) {
            throw new PersistentModelParseException(e);
        }
        floor = new BigDecimal(floorStr);
        ceiling = new BigDecimal(ceilingStr);
        containNull = XmlUtil.readAttrBoolWhenExist(node, "containNull");
        
        // Depends on the base fromXml reading "full" before calling this method.
        if (isFullValue()) {
            containNull = true;
        }
        
        String filterModeStr;
        // The if body is empty because the read happens in the condition. A missing attribute
        // falls back to "RANGE".
        if ((filterModeStr = XmlUtil.readAttrWhenExist(node, "filterMode")) != null) {
        } else {
            filterModeStr = "RANGE";
        }
        filterMode = ContinuousFilterMode.fromValue(filterModeStr);
        
        Boolean floorInclusiveVal = null;
        // A missing attribute means inclusive, the counterpart of writing only false values.
        if ((floorInclusiveVal = XmlUtil.readAttrBoolWhenExist(node, "floorInclusive")) != null) {
        } else {
            floorInclusiveVal = true;
        }
        floorInclusive = floorInclusiveVal;
        
        Boolean ceilingInclusiveVal = null;
        if ((ceilingInclusiveVal = XmlUtil.readAttrBoolWhenExist(node, "ceilingInclusive")) != null) {
        } else {
            ceilingInclusiveVal = true;
        }
        ceilingInclusive = ceilingInclusiveVal;
    }
    
    public JsonObject toJsonObject() {
        JsonObject jo = new JsonObject();
        // Uses the same leave-out rules as toXmlImpl.
        if (filterMode != null && filterMode != ContinuousFilterMode.RANGE) {
            jo.addProperty("filterMode", filterMode.name());
        }
        boolean isAtMost = (filterMode == ContinuousFilterMode.AT_MOST);
        boolean isAtLeast = (filterMode == ContinuousFilterMode.AT_LEAST);
        if (floorInclusive != null && !floorInclusive && !isAtMost) {
            jo.addProperty("floorInclusive", floorInclusive);
        }
        if (ceilingInclusive != null && !ceilingInclusive && !isAtLeast) {
            jo.addProperty("ceilingInclusive", ceilingInclusive);
        }
        return jo;
    }

    public void fromJsonObject(JsonObject jo) {
        // `null`时使用区间模式，并包含上下边界
        if (jo == null) {
            filterMode = ContinuousFilterMode.RANGE;
            floorInclusive = true;
            ceilingInclusive = true;
            return;
        }
        
        // A missing or JSON-null value gets the same defaults as the XML form: RANGE mode and
        // inclusive bounds.
        String filterModeVal = (jo.has("filterMode") && !jo.get("filterMode").isJsonNull())
                ?jo.get("filterMode").getAsString()
                :"RANGE";
        filterMode = ContinuousFilterMode.fromValue(filterModeVal);
        
        Boolean floorInclusiveVal = (jo.has("floorInclusive") && !jo.get("floorInclusive").isJsonNull())
                ?jo.get("floorInclusive").getAsBoolean()
                :null;
        floorInclusive = (floorInclusiveVal != null)?floorInclusiveVal:true;

        Boolean ceilingInclusiveVal = (jo.has("ceilingInclusive") && !jo.get("ceilingInclusive").isJsonNull())
                ?jo.get("ceilingInclusive").getAsBoolean()
                :null;
        ceilingInclusive = (ceilingInclusiveVal != null)?ceilingInclusiveVal:true;
    }
    
    @Override
    protected ContinuousFilter doCopy() {
        ContinuousFilter continuousFilter = new ContinuousFilter();
        // BigDecimal is immutable, so the copy can share the same bound objects.
        continuousFilter.floor = floor;
        continuousFilter.ceiling = ceiling;
        continuousFilter.containNull = containNull;
        continuousFilter.filterMode = filterMode;
        continuousFilter.floorInclusive = floorInclusive;
        continuousFilter.ceilingInclusive = ceilingInclusive;
        return continuousFilter;
    }
    
}
