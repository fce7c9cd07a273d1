/*
 * Base class for filters that narrow data at run time. The name passed to the constructor
 * identifies the filter type once persisted. Each filter also keeps flags for full selection,
 * whether it was applied, and visibility. toXml/fromXml handle those shared flags and then hand
 * off to the subclass hooks toXmlImpl/fromXmlImpl. copy() works the same way through doCopy, and
 * the nested JsonDecoder picks the concrete subclass from the JSON "name" attribute.
 */
package com.dornemex.abi.core.model.analysis.common.filter;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.exhibition.common.filter.AbstractPreparedValue;
import com.dornemex.abi.core.model.exhibition.common.filter.AbstractScopeLimitedSelectedValues;
import com.dornemex.abi.util.JsonUtil;

/**
 * <p>
 * 在运行时提供数据过滤能力的筛选器，持久化之后其对应的name相当于是类型的标识
 * </p>
 */
public abstract class AbstractAnalyticalFilter {
    /**
     * Set only by the constructor and carried over by copy(). toXml/fromXml do not write or read
     * it.
     */
    private String name;
    private boolean full; // 标记过滤条件是否是全部
    private boolean affected; // 标记过滤条件是否被执行过滤
    private boolean onShow = true;
    
    /**
     * Transient, so Java serialization skips it; toXml does not write it and copy() does not carry
     * it over.
     */
    private transient boolean _isForcedPullDownDisabled = false;
    
    public AbstractAnalyticalFilter(String name) {
        this.name = name;
    }
    
    public void forcedPullDownDisabled() {
        _isForcedPullDownDisabled = true;
    }
    
    public boolean isForcedPullDownDisabled() {
        return _isForcedPullDownDisabled;
    }
    
    public final String getName() {
        return name;
    }
    
    public final void setFullValue(boolean full) {
        this.full = full;
    }
    
    public final boolean isFullValue() {
        return full;
    }
    
    /**
     * Subclasses may override this; by default it just reports the full flag.
     */
    public boolean isAllAccepted() {
        return isFullValue();
    }

    public final void setAffected(boolean affected) {
        this.affected = affected;
    }
    
    public final boolean isAffected() {
        return affected;
    }
    
    public final void setOnShow(boolean isOnShow) {
        this.onShow = isOnShow;
    }
    
    public final boolean isOnShow() {
        return onShow;
    }
    
    public abstract void safety();
    
    public abstract void parseForBeforeRun();
    
    public abstract AbstractScopeLimitedSelectedValues getSlicedSelectValuesWithinScope(AbstractPreparedValue scope);
    
    /**
     * Shared attributes are written first and then the subclass hook runs. Attributes equal to
     * their defaults (false, false, true) are left out of the node.
     */
    public final void toXml(IXmlElement node) {
        XmlUtil.writeAttrDefaultFalse(node, "full", full);
        XmlUtil.writeAttrDefaultFalse(node, "affected", affected);
        XmlUtil.writeAttrDefaultTrue(node, "onShow", onShow);
        toXmlImpl(node);
    }
    
    /**
     * Shared flags are read before fromXmlImpl runs, so subclasses can rely on isFullValue()
     * there; ContinuousFilter does. Missing attributes read as full=false, affected=false and
     * onShow=true.
     */
    public final void fromXml(IXmlElement node) throws PersistentModelParseException {
        full = XmlUtil.readAttrDefaultFalse(node, "full");
        affected = XmlUtil.readAttrDefaultFalse(node, "affected");
        onShow = XmlUtil.readAttrDefaultTrue(node, "onShow");
        fromXmlImpl(node);
    }
    
    protected abstract void toXmlImpl(IXmlElement node);
    protected abstract void fromXmlImpl(IXmlElement node) throws PersistentModelParseException;
    
    /**
     * doCopy builds the subclass instance with its own state. The shared fields are then set here,
     * so doCopy does not need to copy them.
     */
    public AbstractAnalyticalFilter copy() {
        AbstractAnalyticalFilter filter = doCopy();
        filter.name = name;
        filter.full = full;
        filter.affected = affected;
        filter.onShow = onShow;
        return filter;
    }
    
    protected abstract AbstractAnalyticalFilter doCopy();
    
    public static class JsonDecoder extends JsonUtil.AbstractJsonDecoder<AbstractAnalyticalFilter> {

        @Override
        protected AbstractAnalyticalFilter decode(Json json) {
            // Dispatch is by the persisted name. Any name that matches none of the four branches
            // throws a RuntimeException.
            String name = json.getAttrValue("name");
            if ("discrete".equals(name)) {
                return fromJson(json, DiscreteFilter.class);
            } else if (ContinuousFilter.PERSISTENT_FILTER_NAME.equals(name)) {
                return fromJson(json, ContinuousFilter.class);
            } else if (ContinuousDateFilter.PERSISTENT_FILTER_NAME.equals(name)) {
                return fromJson(json, ContinuousDateFilter.class);
            } else if ("topn".equals(name)) {
                return fromJson(json, TopNFilter.class);
            }
            throw new RuntimeException("Unknown filter name.");
        }
    }
    
}
