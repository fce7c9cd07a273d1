/*
 * Holds a discrete value filter that works in one of two modes chosen by filterMode. In the
 * selection mode it keeps a list of selected strings with an exclude flag. In the wildcard mode it
 * keeps a condition string and a value string instead. The filter is stored both as XML
 * (toXmlImpl/fromXmlImpl) and as JSON (toJsonObject/fromJsonObject). The writers emit only the
 * fields of the current mode, and treeSelectingIncludeSubs goes to XML only.
 * getSlicedSelectValuesWithinScope and safety change the selected list in place, so any caller
 * that holds the same list sees the change.
 */
package com.dornemex.abi.core.model.analysis.common.filter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.common.filter.mode.DiscreteFilterMode;
import com.dornemex.abi.core.model.exhibition.common.filter.AbstractPreparedValue;
import com.dornemex.abi.core.model.exhibition.common.filter.AbstractScopeLimitedSelectedValues;
import com.dornemex.abi.core.model.exhibition.common.filter.IDiscretePreparedValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DiscreteFilter extends AbstractAnalyticalFilter {
    
    /**
     * The type of selection control, stored under its constant name. fromPersistance turns any
     * name that valueOf rejects into null instead of throwing, including unknown names and null.
     */
    public enum CtrlType {
        Checkbox_List, 
        Checkbox_Popup, 
        RadioButton_List, 
        RadioButton_Popup;
        
        public String toPersistance() {
            return name();
        }
        public static CtrlType fromPersistance(String name) {
            try {
                return CtrlType.valueOf(name);
            } catch (Exception ex) {
                return null; 
            }
        }
    }

    public static final String PERSISTENT_FILTER_NAME = "discrete";

    private boolean exclude;
    /**
     * May be null, and may contain null or empty entries. The XML writer and reader keep both of
     * these distinct.
     */
    private List<String> selected;
    private CtrlType ctrl;
    // 树形选择时是否包含子节点
    private Boolean treeSelectingIncludeSubs;

    /**
     * 过滤方式：选择模式 / 通配符模式
     */
    private DiscreteFilterMode filterMode;

    /**
     * 通配符条件类型
     */
    private String wildcardCondition;

    /**
     * 通配符取值
     */
    private String wildcardValue;

    public DiscreteFilter() {
        super(PERSISTENT_FILTER_NAME);
    }

    /**
     * The filter counts as accepting everything only when the base class marks the value set as
     * full and exclude is off. After safety() clears the selection, this turns true only if
     * exclude is also false.
     */
    @Override
    public boolean isAllAccepted() {
        return isFullValue() && !isExclude();
    }
    
    public void setExclude(boolean exclude) {
        this.exclude = exclude;
    }

    public boolean isExclude() {
        return exclude;
    }

    /**
     * Stores the caller's list itself. safety() and getSlicedSelectValuesWithinScope later clear
     * it or remove from it, so the list must be mutable, and those changes are visible to the
     * caller.
     */
    public void setSelecteds(List<String> selecteds) {
        this.selected = selecteds;
    }

    public List<String> getSelecteds() {
        return selected;
    }

    public void setFilterMode(DiscreteFilterMode filterMode) {
        this.filterMode = filterMode;
    }

    /**
     * 获取过滤方式，默认为 SELECT
     */
    public DiscreteFilterMode getFilterMode() {
        // The serializers compare the raw field instead of calling this getter. A null field still
        // goes down their selection branch, which matches this SELECT default.
        return filterMode != null ? filterMode : DiscreteFilterMode.SELECT;
    }

    public void setWildcardCondition(String wildcardCondition) {
        this.wildcardCondition = wildcardCondition;
    }

    public String getWildcardCondition() {
        return wildcardCondition;
    }

    public void setWildcardValue(String wildcardValue) {
        this.wildcardValue = wildcardValue;
    }

    public String getWildcardValue() {
        return wildcardValue;
    }

    public void setCtrlType(CtrlType ctrl) {
        this.ctrl = ctrl;
    }

    public CtrlType getCtrlType() {
        return ctrl;
    }

    public void setTreeSelectingIncludeSubs(Boolean treeSelectingIncludeSubs) {
        this.treeSelectingIncludeSubs = treeSelectingIncludeSubs;
    }

    public Boolean getTreeSelectingIncludeSubs() {
        return treeSelectingIncludeSubs;
    }

    /**
     * Empties the existing list rather than replacing it, then marks the value set as full.
     */
    @Override
    public void safety() {
        if (selected != null) {
            selected.clear();
        }
        setFullValue(true);
    }

    @Override
    public void parseForBeforeRun() {
    }

    @Override
    public AbstractScopeLimitedSelectedValues.DiscreteScopeLimitedSelectedValues getSlicedSelectValuesWithinScope(AbstractPreparedValue preparedValue) {
        // Requires a non-null selected list and an IDiscretePreparedValue argument; other prepared
        // values fail the cast. Example: selected [a, b, c] and selectable values {a, c} leave [a,
        // c]. The size drops from 3 to 2, so the method returns a wrapper over that same, now
        // pruned, list.
        int beforeSize = selected.size();
        List<? extends IDiscretePreparedValue.IDiscreteItem> selectableItems = ((IDiscretePreparedValue)preparedValue).getValues();
        Set<String> selectableValueSet = new HashSet<>(selectableItems.size());
        for (IDiscretePreparedValue.IDiscreteItem item : selectableItems) {
            selectableValueSet.add(item.getValue());
        }
        // Prunes in place and keeps the remaining values in their original order.
        removeNotExistValueFromSelected(selectableValueSet);
        if (selected.size() != beforeSize) {
            return new AbstractScopeLimitedSelectedValues.DiscreteScopeLimitedSelectedValues(selected);
        }
        
        // 选择值没有发生变化时返回null
        return null;
    }

    /**
     * Uses Iterator.remove so that entries can be dropped while walking the list. A null entry
     * survives only if some selectable item has a null value, since HashSet accepts null.
     */
    private void removeNotExistValueFromSelected(Set<String> selectableValueSet) {
        Iterator<String> alreadySelectIterator = selected.iterator();
        while (alreadySelectIterator.hasNext()) {
            String currentSelectedValue = alreadySelectIterator.next();
            if (selectableValueSet.contains(currentSelectedValue)) {
                continue;
            }
            alreadySelectIterator.remove();
        }
    }

    @Override
    protected void toXmlImpl(IXmlElement node) {
        // 如果是 WILDCARD（通配符）模式，只写入模式信息和通配符配置，不写 selected
        if (filterMode == DiscreteFilterMode.WILDCARD) {
            // In wildcard mode, exclude, the selection and ctrlType are not written, so reading
            // the node back yields an empty selection and exclude read as absent.
            XmlUtil.writeAttrWhenExist(node, "filterMode", "WILDCARD");
            XmlUtil.writeAttrWhenExist(node, "wildcardCondition", wildcardCondition);
            XmlUtil.writeAttrWhenExist(node, "wildcardValue", wildcardValue);
        } else {
            // SELECT 模式或未设置时，保存选择列表
            XmlUtil.writeAttrDefaultFalse(node, "exclude", exclude);
            
            // A null selection writes no Selected children, and reading it back gives an empty
            // list rather than null.
            int c = selected == null ? 0 : selected.size();
            for (int i = 0; i < c; ++i) {
                IXmlElement nodeItem = XmlUtil.createNode("Selected");
                String value = selected.get(i); 
                
                // null and "" are stored as a marker attribute instead of CDATA, so fromXmlImpl
                // can restore exactly null or "".
                if (value == null) {
                    nodeItem.setAttribute("special", "null");
                    
                } else if (value.length() == 0) {
                    nodeItem.setAttribute("special", "empty");
                    
                } else {
                    XmlUtil.addCdata(nodeItem, value);
                }
                
                node.addChild(nodeItem);
            }
            
            if (null != ctrl) {
                XmlUtil.writeAttrWhenExist(node, "ctrlType", ctrl.toPersistance());
            }
        }

        // Written in both modes, unlike the JSON form, which never carries this flag.
        XmlUtil.writeAttrBoolWhenExist(node, "selectingIncludeSubs", treeSelectingIncludeSubs);
    }

    @Override
    protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException {
        // Reads every field whatever the mode, so a wildcard node still resets exclude, selected
        // and ctrl.
        exclude = XmlUtil.readAttrDefaultFalse(node, "exclude");

        List<IXmlElement> children = XmlUtil.getChildren(node, "Selected");
        // Always builds a new list, which discards any list previously passed to setSelecteds.
        this.selected = new ArrayList<String>(children.size());
        int c = children.size();
        for (int i = 0; i < c; ++i) {
            IXmlElement nodeItem = children.get(i);
            String value; 

            String special = nodeItem.getAttribute("special");
            if ("null".equals(special)) {
                value = null;
            } else if ("empty".equals(special)) {
                value = "";
            } else {
                value = XmlUtil.getCdata(nodeItem);
            }

            selected.add(value);
        }

        treeSelectingIncludeSubs = XmlUtil.readAttrBoolWhenExist(node, "selectingIncludeSubs");

        String ctrlType = XmlUtil.readAttrWhenExist(node, "ctrlType");
        // An unrecognized control name ends up as null, through fromPersistance.
        ctrl = (ctrlType == null) ? null : CtrlType.fromPersistance(ctrlType);

        // 读取过滤方式
        String filterModeStr = XmlUtil.readAttrWhenExist(node, "filterMode");
        // A missing attribute is read as "SELECT" before conversion.
        filterMode = DiscreteFilterMode.fromValue(filterModeStr != null ? filterModeStr : "SELECT");

        // 读取通配符参数
        wildcardCondition = XmlUtil.readAttrWhenExist(node, "wildcardCondition");
        wildcardValue = XmlUtil.readAttrWhenExist(node, "wildcardValue");
    }

    /**
     * Selected entries that are null become JSON null in the array, which fromJsonObject maps back
     * to null. An empty string stays "".
     */
    public JsonObject toJsonObject() {
        JsonObject jo = new JsonObject();

        // 如果是 WILDCARD（通配符）模式，只写入模式信息和通配符配置，不写 selected
        if (filterMode == DiscreteFilterMode.WILDCARD) {
            jo.addProperty("filterMode", "WILDCARD");
            if (wildcardCondition != null) {
                jo.addProperty("wildcardCondition", wildcardCondition);
            }
            if (wildcardValue != null) {
                jo.addProperty("wildcardValue", wildcardValue);
            }
        } else {
            // SELECT 模式或未设置时，保存选择列表
            jo.addProperty("exclude", exclude);
            if (selected != null) {
                JsonArray arr = new JsonArray();
                for (String s : selected) {
                    arr.add(s);
                }
                jo.add("selected", arr);
            }

            if (ctrl != null) {
                jo.addProperty("ctrl", ctrl.toPersistance());
            }
        }

        return jo;
    }

    /**
     * Only the fields of the parsed mode are overwritten; the other mode's fields keep their
     * current values. A missing selected or ctrl key also leaves the current value in place. A
     * null object resets the mode to SELECT and clears the wildcard fields, but leaves the
     * selection and exclude as they were.
     */
    public void fromJsonObject(JsonObject jo) {
        if (jo == null) {
            // 默认为 SELECT 模式
            filterMode = DiscreteFilterMode.SELECT;
            wildcardCondition = null;
            wildcardValue = null;
            return;
        }

        // 读取过滤方式
        String filterModeVal = jo.has("filterMode") && !jo.get("filterMode").isJsonNull()
                ? jo.get("filterMode").getAsString() : "SELECT";
        filterMode = DiscreteFilterMode.fromValue(filterModeVal);

        // 根据过滤模式读取不同字段
        if (filterMode == DiscreteFilterMode.WILDCARD) {
            // 通配符模式：读取通配符参数
            wildcardCondition = jo.has("wildcardCondition") && !jo.get("wildcardCondition").isJsonNull()
                    ? jo.get("wildcardCondition").getAsString() : null;
            wildcardValue = jo.has("wildcardValue") && !jo.get("wildcardValue").isJsonNull()
                    ? jo.get("wildcardValue").getAsString() : null;
        } else {
            // SELECT 模式：读取选择列表
            exclude = jo.has("exclude") && jo.get("exclude").getAsBoolean();
            if (jo.has("selected") && jo.get("selected").isJsonArray()) {
                selected = new ArrayList<>();
                for (int i = 0; i < jo.getAsJsonArray("selected").size(); i++) {
                    // null 选择值以 JSON null 保存
                    selected.add(jo.getAsJsonArray("selected").get(i).isJsonNull()
                            ? null : jo.getAsJsonArray("selected").get(i).getAsString());
                }
            }
            if (jo.has("ctrl") && !jo.get("ctrl").isJsonNull()) {
                ctrl = CtrlType.fromPersistance(jo.get("ctrl").getAsString());
            }
        }
    }

    /**
     * The selection is copied into a new list, so pruning or clearing the copy does not touch this
     * filter's list. The strings themselves are shared.
     */
    @Override
    protected DiscreteFilter doCopy() {
        DiscreteFilter discreteFilter = new DiscreteFilter();
        discreteFilter.exclude = exclude;
        if (selected != null) {
            discreteFilter.selected = new ArrayList<>(selected);
        }
        discreteFilter.filterMode = filterMode;
        discreteFilter.wildcardCondition = wildcardCondition;
        discreteFilter.wildcardValue = wildcardValue;
        discreteFilter.treeSelectingIncludeSubs = treeSelectingIncludeSubs;
        discreteFilter.ctrl = ctrl;
        return discreteFilter;
    }
}
