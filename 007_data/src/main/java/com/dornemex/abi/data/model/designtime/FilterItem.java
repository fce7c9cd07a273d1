/*
 * Represents one condition in a flat, ordered filter list. An item holds a property, a CompareOp,
 * an optional value or RelativeDateRange and a value mode, plus bracket counts and a LogicOp that
 * let a list of items express a nested boolean expression. toXml and fromXml map an item to and
 * from an Item element, skipping value data for operators that need none and leaving defaults out.
 * appendFilterItem joins two such lists by adding brackets and a connecting LogicOp. The static
 * operator sets and checkDesigningDataTypeSupportCompareOp tell which operators suit a designing
 * data type.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.common.daterange.RelativeDateRange;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class FilterItem {

    public void setPrediction(Boolean prediction) {
        this._prediction = prediction;
    }

    public Boolean getPrediction() {
        return this._prediction;
    }

    /**
     * Same as getPrediction; the _prediction flag is transient, is not written by toXml, is not
     * copied by createCopy and takes no part in equals.
     */
    public Boolean predict(){
        return _prediction;
    }

    public String getProprety() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public void setCompareType(CompareType compareType){
        this.compareType = compareType;
    }
    public CompareOp getCompareOp() {
        return compare;
    }

    public void setCompareOp(CompareOp compare) {
        this.compare = compare;
    }

    public CompareType getCompareType() {
        return compareType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * A null mode reads as Const, so an item whose mode was never set and one set to Const behave
     * the same here, in equals and in toXml.
     */
    public ValueMode getValueMode() {
        return null == this.mode ? ValueMode.Const : this.mode;
    }

    public void setValueMode(ValueMode mode) {
        this.mode = mode;
    }

    public int getLeftBracketCount() {
        return this.leftBrackets;
    }

    public void setLeftBracketCount(int count) {
        this.leftBrackets = count;
    }

    public int getRightBracketCount() {
        return this.rightBrackets;
    }

    public void setRightBracketCount(int count) {
        this.rightBrackets = count;
    }

    public LogicOp getLogicOp() {
        return logic;
    }

    public void setLogicOp(LogicOp op) {
        this.logic = op;
    }

    public RelativeDateRange getRelativeDateRange() {
        return relativeDateRange;
    }

    public void setRelativeDateRange(RelativeDateRange relativeDateRange){
        this.relativeDateRange = relativeDateRange;
    }

    /**
     * 比较符
     */
    public enum CompareOp {
        EQUAL,
        NOT_EQUAL,
        GREATER,
        GREATER_EQUAL,
        LESS,
        LESS_EQUAL,
        INCLUDE,
        NOT_INCLUDE,
        START_WITH,
        END_WITH,
        NOT_START_WITH,
        NOT_END_WITH,
        NULL(true),
        NOT_NULL(true),
        IN,
        NOT_IN,
        RELATIVE_DATE_RANGE,
        VARIABALE_MATCH,
        CUSTOM_VARIABALE_MATCH;
        /**
         * True only for NULL and NOT_NULL, the two constants built with true; toXml and fromXml
         * then skip the value and the date range.
         */
        private boolean _isComparedValueNeedless;

        CompareOp() {
            this(false);
        }

        CompareOp(boolean isNull) {
            _isComparedValueNeedless = isNull;
        }

        public boolean isComparedValueNeedless() {
            return _isComparedValueNeedless;
        }

        public String toPersistance() {
            return name();
        }

        /**
         * Looks up the constant by its exact name. A null or unknown name, for example from a
         * missing compare attribute, makes valueOf throw and comes out as ModelParseException with
         * the name, such as Unknown CompareOp: null.
         */
        public static CompareOp fromPersistance(String name) throws ModelParseException {
            try {
                return CompareOp.valueOf(name);
            }
            catch (Exception ex) {
                throw new ModelParseException("Unknown CompareOp: " + name);
            }
        }
    }

    /**
     * 逻辑运算符
     */
    public enum LogicOp {
        AND,
        OR;

        public String toPersistance() {
            return name();
        }

        /**
         * Same scheme as CompareOp: an exact constant name goes in, and a null or unknown name
         * comes out as ModelParseException.
         */
        public static LogicOp fromPersistance(String name) throws ModelParseException {
            try {
                return LogicOp.valueOf(name);
            }
            catch (Exception ex) {
                throw new ModelParseException("Unknown LogicOp: " + name);
            }
        }
    }

    /**
     * 导出为xml节点
     */
    public IXmlElement toXml (){
        // Writes only what differs from the defaults that fromXml restores: mode only when not
        // Const, brackets only when above zero, logic and compareType only when set. For example,
        // an item with compare NULL, value x and no brackets yields just property and compare.
        IXmlElement node = XmlUtil.createNode("Item");
        node.setAttribute("property",property);
        node.setAttribute("compare",compare.toPersistance());
        //比较符无需比较值时，不导出值及相对日期范围
        if (!compare.isComparedValueNeedless()) {
            if (value != null) {
                node.setAttribute("value", value);
            }
            if (relativeDateRange != null) {
                IXmlElement nodeDateRange = XmlUtil.createNode("RelativeDateRange");
                relativeDateRange.toXml(nodeDateRange);
                node.addChild(nodeDateRange);
            }
        }
        if (getValueMode() != ValueMode.Const) {
            node.setAttribute("mode", getValueMode().toPersistance());
        }

        if (leftBrackets > 0) {
            node.setAttribute("lb", Integer.toString(leftBrackets));
        }
        if (rightBrackets > 0) {
            node.setAttribute("rb", Integer.toString(rightBrackets));
        }
        if (logic != null) {
            node.setAttribute("logic", logic.toPersistance());
        }
        if (null != compareType) {
            node.setAttribute("compareType", compareType.name());
        }
        return node;
    }

    /**
     * Overwrites this item from an Item element; a missing property attribute throws
     * ModelParseException before compare is read.
     */
    public void fromXml(IXmlElement node) throws ModelParseException {
        this.property = node.getAttribute("property");
        if (property == null) {
            throw new ModelParseException("Incomplete FilterItem.");
        }
        // For NULL and NOT_NULL the block below is skipped, so value and relativeDateRange keep
        // whatever this object held before the call.
        this.compare = CompareOp.fromPersistance(node.getAttribute("compare"));
        //比较符无需比较值时，不读取值及相对日期范围
        if (!this.compare.isComparedValueNeedless()) {
            this.value = node.getAttribute("value");
            IXmlElement nodeDateRange = node.getChild("RelativeDateRange");
            if (nodeDateRange != null) {
                relativeDateRange = new RelativeDateRange();
                relativeDateRange.fromXml(nodeDateRange);
            }
            else{
                // Cleared so that a reused object does not keep a date range from an earlier read.
                relativeDateRange = null;
            }
        }
        String mode = node.getAttribute("mode");
        // A missing mode stays null, which getValueMode reports as Const.
        this.mode = mode == null ? null : ValueMode.fromPersistance(mode);
        String lb = node.getAttribute("lb");
        String rb = node.getAttribute("rb");
        // A missing lb or rb means zero, matching toXml, which omits them at zero; both parses
        // share one try, so either bad value fails the whole read.
        try {
            this.leftBrackets = lb == null ? 0 : Integer.parseInt(lb);
            this.rightBrackets = rb == null ? 0 : Integer.parseInt(rb);
        }
        catch (NumberFormatException ex) {
            throw new ModelParseException("Brackets in FilterItem is NaN.", ex);
        }
        String logic = node.getAttribute("logic");
        this.logic = logic == null ? null : LogicOp.fromPersistance(logic);
        // xml中没有compareType属性时，默认为RAW
        String compareType = node.getAttribute("compareType");
        if (null!=compareType){
            // Enum.valueOf needs the exact constant name and throws IllegalArgumentException
            // otherwise.
            this.compareType =  CompareType.valueOf(compareType);
        }else{
            this.compareType = CompareType.RAW;
        }
    }

    /**
     * Shallow copy: the RelativeDateRange reference is shared with the source. A null mode becomes
     * an explicit Const through getValueMode, which equals treats as the same, and _prediction is
     * not carried over.
     */
    public FilterItem createCopy(){
        FilterItem fi = new FilterItem();
        fi.setCompareOp(getCompareOp());
        fi.setLeftBracketCount(getLeftBracketCount());
        fi.setLogicOp(getLogicOp());
        fi.setRightBracketCount(getRightBracketCount());
        fi.setValue(getValue());
        fi.setValueMode(getValueMode());
        fi.setRelativeDateRange(getRelativeDateRange());
        fi.setProperty(getProprety());
        fi.setCompareType(getCompareType());
        return fi;
    }

    private String property;

    private CompareOp compare;

    private String value;

    private ValueMode mode;

    private int leftBrackets;

    private int rightBrackets;

    /**
     * Joins this item to the item after it in the list, as appendFilterItem shows by setting it on
     * the last old item.
     */
    private LogicOp logic;

    private RelativeDateRange relativeDateRange;

    private CompareType compareType;

    private transient Boolean _prediction;

    private static Set<CompareOp>  STRINGOP = new HashSet<CompareOp>();

    private static Set<CompareOp> NUMBEROP = new HashSet<CompareOp>();

    private static Set<CompareOp> DATETIMEOP = new HashSet<CompareOp>();

    private static Set<CompareOp>  BOOLEANOP = new HashSet<CompareOp>();

    static {
        // Operator sets by data type, filled once at class load. IN, NOT_IN and
        // CUSTOM_VARIABALE_MATCH are in none of them, so the check below returns false for those
        // whatever the type.
        STRINGOP.add(CompareOp.EQUAL);
        STRINGOP.add(CompareOp.NOT_EQUAL);
        STRINGOP.add(CompareOp.INCLUDE);
        STRINGOP.add(CompareOp.NOT_INCLUDE);
        STRINGOP.add(CompareOp.START_WITH);
        STRINGOP.add(CompareOp.END_WITH);
        STRINGOP.add(CompareOp.NOT_START_WITH);
        STRINGOP.add(CompareOp.NOT_END_WITH);
        STRINGOP.add(CompareOp.NULL);
        STRINGOP.add(CompareOp.NOT_NULL);
        STRINGOP.add(CompareOp.VARIABALE_MATCH);

        NUMBEROP.add(CompareOp.EQUAL);
        NUMBEROP.add(CompareOp.NOT_EQUAL);
        NUMBEROP.add(CompareOp.GREATER);
        NUMBEROP.add(CompareOp.GREATER_EQUAL);
        NUMBEROP.add(CompareOp.LESS);
        NUMBEROP.add(CompareOp.LESS_EQUAL);
        NUMBEROP.add(CompareOp.NULL);
        NUMBEROP.add(CompareOp.NOT_NULL);
        NUMBEROP.add(CompareOp.VARIABALE_MATCH);

        DATETIMEOP.add(CompareOp.EQUAL);
        DATETIMEOP.add(CompareOp.NOT_EQUAL);
        DATETIMEOP.add(CompareOp.GREATER);
        DATETIMEOP.add(CompareOp.GREATER_EQUAL);
        DATETIMEOP.add(CompareOp.LESS);
        DATETIMEOP.add(CompareOp.LESS_EQUAL);
        DATETIMEOP.add(CompareOp.NULL);
        DATETIMEOP.add(CompareOp.NOT_NULL);
        DATETIMEOP.add(CompareOp.RELATIVE_DATE_RANGE);
        DATETIMEOP.add(CompareOp.VARIABALE_MATCH);

        BOOLEANOP.add(CompareOp.EQUAL);
        BOOLEANOP.add(CompareOp.NOT_EQUAL);
        BOOLEANOP.add(CompareOp.NULL);
        BOOLEANOP.add(CompareOp.NOT_NULL);
    }

    /**
     * 判断数据类型是否支持该比较符
     */
    public static boolean checkDesigningDataTypeSupportCompareOp(DesigningDataType designingDataType, CompareOp compareOp){

        // NUMBER and DATETIME have their own sets, and every other type is checked against
        // STRINGOP. For example, GREATER is rejected for any type but those two.
        switch (designingDataType){
            case NUMBER:
                return NUMBEROP.contains(compareOp);
            case DATETIME:
                return  DATETIMEOP.contains(compareOp);
            default:
                return  STRINGOP.contains(compareOp);
        }
    }


    @Override
    public int hashCode() {
        // Mixes property, value, compare, logic and both bracket counts with the usual
        // multiply-by-31 scheme; equals compares all of these, so equal items get equal hash
        // codes.
        int hashCode = 0;
        hashCode =hashCode*31 +Objects.hashCode(property);
        hashCode =hashCode*31 +Objects.hashCode(value);
        hashCode =hashCode*31 +Objects.hashCode(compare);
        hashCode =hashCode*31 +Objects.hashCode(logic);
        hashCode =hashCode*31 +leftBrackets;
        hashCode =hashCode*31 +rightBrackets;
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;
        if(obj == null || this.getClass() != obj.getClass()) return false;
        FilterItem target = (FilterItem)obj;

        // Compares the hashed fields plus value mode, through getValueMode, and relativeDateRange;
        // compareType and _prediction play no part, so items that differ only there are equal.
        return doCompare(this.property,target.getProprety())
                &&doCompare(this.value,target.getValue())
                &&doCompare(this.compare,target.getCompareOp())
                &&doCompare(this.logic,target.getLogicOp())
                &&doCompare(this.leftBrackets,target.getLeftBracketCount())
                &&doCompare(this.rightBrackets,target.getRightBracketCount())
                &&doCompare(this.getValueMode(),target.getValueMode())
                &&doCompare(this.relativeDateRange,target.getRelativeDateRange());

    }

    /**
     * Null matches only null; otherwise the source's equals decides, with the int bracket counts
     * boxed to Integer.
     */
    private boolean doCompare(Object src, Object target){
        if(src ==null){
            return  null ==target?true:false;
        }
        return src.equals(target);
    }

    @Override
    public String toString() {
        return "FilterItem{" +
                "property='" + property + '\'' +
                ", compare=" + compare +
                ", value='" + value + '\'' +
                ", mode=" + mode +
                ", leftBrackets=" + leftBrackets +
                ", rightBrackets=" + rightBrackets +
                ", logic=" + logic +
                ", relativeDateRange=" + relativeDateRange +
                ", _prediction=" + _prediction +
                '}';
    }

    /**
     * Combines two filter lists under logicOp, changing the old list and the items themselves in
     * place. Example with old A, B and appended C, D under OR: A gets one more left bracket, and B
     * gets one more right bracket and logic OR. C gets one more left bracket and D one more right,
     * giving (A B) OR (C D) in the old list. If either list is null or empty the other is returned
     * untouched, and null comes back when both are null.
     */
    public static List<FilterItem> appendFilterItem(List<FilterItem>oldFilterItems,List<FilterItem>appendFilterItems,LogicOp logicOp){
        if(oldFilterItems==null||oldFilterItems.isEmpty()){
            return appendFilterItems;
        }
        if(appendFilterItems==null||appendFilterItems.isEmpty()){
            return oldFilterItems;
        }
        // A single old item gets no brackets of its own, only the logic that links it to the
        // appended part.
        if(oldFilterItems.size()==1){
            FilterItem oldFilterItem = oldFilterItems.get(0);
            oldFilterItem.setLogicOp(logicOp);
        }else{
            FilterItem firstFilterItem = oldFilterItems.get(0);
            firstFilterItem.setLeftBracketCount(firstFilterItem.getLeftBracketCount()+1);
            FilterItem lastFilterItem = oldFilterItems.get(oldFilterItems.size()-1);
            lastFilterItem.setRightBracketCount(lastFilterItem.getRightBracketCount()+1);
            lastFilterItem.setLogicOp(logicOp);
        }
        // A single appended item likewise needs no brackets.
        if(appendFilterItems.size()>1){
            FilterItem firstFilterItem = appendFilterItems.get(0);
            firstFilterItem.setLeftBracketCount(firstFilterItem.getLeftBracketCount()+1);
            FilterItem lastFilterItem = appendFilterItems.get(appendFilterItems.size()-1);
            lastFilterItem.setRightBracketCount(lastFilterItem.getRightBracketCount()+1);
        }
        oldFilterItems.addAll(appendFilterItems);
        return oldFilterItems;

    }



}
