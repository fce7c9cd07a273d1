/*
 * Date filter that holds either a list of selected date strings or relative from/to bounds, picked
 * by a mode that counts as RANGE when unset. Before a run, parseForBeforeRun resolves each
 * relative bound, optionally against a field's PartValue. The state is saved to XML through the
 * base class hooks and to a JSON object; both leave out default values. doCopy gives the copy its
 * own date list and relative-bound objects, so editing a copy leaves the original alone.
 */
package com.dornemex.abi.core.model.analysis.common.filter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.common.PartValue;
import com.dornemex.abi.core.model.analysis.common.filter.mode.DateFilterMode;
import com.dornemex.abi.core.model.analysis.common.filter.model.RelativeDateModel;
import com.dornemex.abi.core.model.exhibition.common.filter.AbstractPreparedValue;
import com.dornemex.abi.core.model.exhibition.common.filter.AbstractScopeLimitedSelectedValues;

import java.util.ArrayList;
import java.util.List;

/**
 * 日期类别滤值器
 */
public class ContinuousDateFilter extends AbstractAnalyticalFilter {
    
    public static final String PERSISTENT_FILTER_NAME = "continuousDate";
    
    /**
     * Boxed so that "never set" (null) differs from false. isContainNull reads null as false, and
     * toXmlImpl passes the raw value to writeAttrBoolWhenExist.
     */
    private Boolean containNull;

    /**
     * Null means RANGE to getFilterMode and to both serializers. fromXmlImpl and fromJsonObject
     * never leave it null unless DateFilterMode.fromValue returns null.
     */
    private DateFilterMode filterMode;
    
    private List<String> selectedDates;
    /**
     * Saved only in SELECT mode and only when true.
     */
    private boolean exclude;
    
    private RelativeDateModel relativeFrom;
    private RelativeDateModel relativeTo;
    
    public ContinuousDateFilter() {
        super(PERSISTENT_FILTER_NAME);
    }
    
    public boolean isContainNull() {
        return containNull != null && containNull;
    }
    
    public void setContainNull(boolean isContainNull) {
        this.containNull = isContainNull;
    }
    
    public void setFilterMode(DateFilterMode filterMode) {
        this.filterMode = filterMode;
    }
    
    public DateFilterMode getFilterMode() {
        return filterMode != null ? filterMode : DateFilterMode.RANGE;
    }
    
    public void setSelectedDates(List<String> selectedDates) {
        this.selectedDates = selectedDates;
    }
    
    public List<String> getSelectedDates() {
        return selectedDates;
    }
    
    public void setExclude(boolean exclude) {
        this.exclude = exclude;
    }
    
    public boolean isExclude() {
        return exclude;
    }
    
    public void setRelativeFrom(RelativeDateModel relativeFrom) {
        this.relativeFrom = relativeFrom;
    }
    
    public RelativeDateModel getRelativeFrom() {
        return relativeFrom;
    }
    
    public void setRelativeTo(RelativeDateModel relativeTo) {
        this.relativeTo = relativeTo;
    }
    
    public RelativeDateModel getRelativeTo() {
        return relativeTo;
    }
    
    @Override
    public void safety() {
        // do nothing
    }
    
    @Override
    public void parseForBeforeRun() {
        // The no-argument form resolves the bounds with no field part value.
        parseForBeforeRun(null);
    }

    /*-
     * 解析相对日期的起止值
     */
    public void parseForBeforeRun(PartValue fieldPartValue) {
        // Each bound is resolved on its own. The first argument is true for the start bound and
        // false for the end bound, and a missing bound is skipped.
        if (relativeFrom != null) {
            relativeFrom.resolve(true, fieldPartValue);
        }
        if (relativeTo != null) {
            relativeTo.resolve(false, fieldPartValue);
        }
    }
    
    @Override
    public AbstractScopeLimitedSelectedValues getSlicedSelectValuesWithinScope(AbstractPreparedValue scope) {
        return null;
    }
    
    @Override
    protected void toXmlImpl(IXmlElement node) {
        // Null and RANGE are both left out, so either one reads back as RANGE.
        if (filterMode != null && filterMode != DateFilterMode.RANGE) {
            XmlUtil.writeAttrWhenExist(node, "filterMode", filterMode.name());
        }
        
        // For example, RANGE mode with exclude=true writes nothing here, and fromXmlImpl then
        // reads exclude back as false.
        if (filterMode == DateFilterMode.SELECT) {
            if (exclude) {
                XmlUtil.writeAttrDefaultFalse(node, "exclude", exclude);
            }
        }
        
        // A null or empty list writes no SelectedDates element. Each date goes in a CDATA section
        // of its own Date child.
        if (selectedDates != null && !selectedDates.isEmpty()) {
            IXmlElement nodeSelected = XmlUtil.createNode("SelectedDates");
            for (String date : selectedDates) {
                IXmlElement nodeItem = XmlUtil.createNode("Date");
                XmlUtil.addCdata(nodeItem, date);
                nodeSelected.addChild(nodeItem);
            }
            node.addChild(nodeSelected);
        }
        
        if (relativeFrom != null) {
            IXmlElement nodeRelativeFrom = XmlUtil.createNode("RelativeFrom");
            relativeFrom.toXmlImpl(nodeRelativeFrom);
            node.addChild(nodeRelativeFrom);
        }
        if (relativeTo != null) {
            IXmlElement nodeRelativeTo = XmlUtil.createNode("RelativeTo");
            relativeTo.toXmlImpl(nodeRelativeTo);
            node.addChild(nodeRelativeTo);
        }
        
        // Written last, after the child elements, as an attribute on the same node.
        XmlUtil.writeAttrBoolWhenExist(node, "containNull", containNull);
    }
    
    @Override
    protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException {
        containNull = XmlUtil.readAttrBoolWhenExist(node, "containNull");
        String filterModeStr = XmlUtil.readAttrWhenExist(node, "filterMode");
        // A missing attribute is the RANGE case, matching what toXmlImpl leaves out.
        if (filterModeStr == null) {
            filterMode = DateFilterMode.RANGE;
        } else {
            filterMode = DateFilterMode.fromValue(filterModeStr);
        }
        
        // A missing attribute reads as false.
        exclude = XmlUtil.readAttrDefaultFalse(node, "exclude");
        
        IXmlElement nodeSelectedDates = node.getChild("SelectedDates");
        // With no SelectedDates element, selectedDates keeps whatever value it had before this
        // call.
        if (nodeSelectedDates != null) {
            List<IXmlElement> dateNodes = XmlUtil.getChildren(nodeSelectedDates, "Date");
            selectedDates = new ArrayList<>(dateNodes.size());
            for (IXmlElement dateNode : dateNodes) {
                selectedDates.add(XmlUtil.getCdata(dateNode));
            }
        }
        
        IXmlElement nodeRelativeFrom = node.getChild("RelativeFrom");
        if (nodeRelativeFrom != null) {
            // A fresh model is built for each bound element present. An absent element leaves the
            // current bound in place.
            relativeFrom = new RelativeDateModel();
            relativeFrom.fromXmlImpl(nodeRelativeFrom);
        }
        IXmlElement nodeRelativeTo = node.getChild("RelativeTo");
        if (nodeRelativeTo != null) {
            relativeTo = new RelativeDateModel();
            relativeTo.fromXmlImpl(nodeRelativeTo);
        }
    }
    
    @Override
    protected AbstractAnalyticalFilter doCopy() {
        ContinuousDateFilter filter = new ContinuousDateFilter();
        filter.containNull = containNull;
        filter.filterMode = filterMode;
        // The list is copied into a new ArrayList and each relative bound goes through
        // RelativeDateModel's copy constructor, so the clone holds its own objects.
        filter.selectedDates = selectedDates != null ? new ArrayList<>(selectedDates) : null;
        filter.exclude = exclude;
        filter.relativeFrom = relativeFrom != null ? new RelativeDateModel(relativeFrom) : null;
        filter.relativeTo = relativeTo != null ? new RelativeDateModel(relativeTo) : null;
        return filter;
    }
    
    public JsonObject toJsonObject() {
        JsonObject jo = new JsonObject();
        // Of the base flags, only full is written here, and only when true. containNull is not
        // part of this JSON form.
        if (isFullValue()) {
            jo.addProperty("full", true);
        }
        if (filterMode != null && filterMode != DateFilterMode.RANGE) {
            jo.addProperty("filterMode", filterMode.name());
        }

        if (filterMode == DateFilterMode.SELECT) {
            // Same rule as the XML form: only in SELECT mode and only when true.
            if (exclude)
                jo.addProperty("exclude", exclude);
        }

        if (selectedDates != null && !selectedDates.isEmpty()) {
            JsonArray arr = new JsonArray();
            for (String d : selectedDates) {
                arr.add(d);
            }
            jo.add("selectedDates", arr);
        }

        if (relativeFrom != null) {
            jo.add("relativeFrom", relativeFrom.toJsonObject());
        }

        if (relativeTo != null) {
            jo.add("relativeTo", relativeTo.toJsonObject());
        }
        return jo;
    }

    public void fromJsonObject(JsonObject jo) {
        // A null object resets only the mode. Every other field keeps its current value.
        if (jo == null) {
            filterMode = DateFilterMode.RANGE;
            return;
        }

        // A missing "full" key clears the flag.
        setFullValue(jo.has("full") && jo.get("full").getAsBoolean());

        if (jo.has("filterMode") && !jo.get("filterMode").isJsonNull()) {
            filterMode = DateFilterMode.fromValue(jo.get("filterMode").getAsString());
        } else {
            filterMode = DateFilterMode.RANGE;
        }

        exclude = jo.has("exclude") && jo.get("exclude").getAsBoolean();
        // Replaced only when "selectedDates" is a JSON array. Each element is read with
        // getAsString.
        if (jo.has("selectedDates") && jo.get("selectedDates").isJsonArray()) {
            JsonArray arr = jo.getAsJsonArray("selectedDates");
            selectedDates = new ArrayList<>(arr.size());
            for (int i = 0; i < arr.size(); i++) {
                selectedDates.add(arr.get(i).getAsString());
            }
        }

        if (jo.has("relativeFrom") && jo.get("relativeFrom").isJsonObject()) {
            relativeFrom = RelativeDateModel.fromJsonObject(jo.getAsJsonObject("relativeFrom"));
        }

        if (jo.has("relativeTo") && jo.get("relativeTo").isJsonObject()) {
            relativeTo = RelativeDateModel.fromJsonObject(jo.getAsJsonObject("relativeTo"));
        }
    }
    
}
