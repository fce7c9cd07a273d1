/*
 * Holds the data of a category-and-series chart: a category list, series whose node lists line up
 * with the categories by index, value-axis scopes, paintable lines, guidelines, styles and a
 * palette. Categories, series and nodes carry a transient ordering value. DefaultComparator and
 * NodeComparator use it to sort categories or series in place, or to build sorted node lists by
 * binary-search insertion. Subclasses fill the model through createCategoryList, createOneSeries
 * and createOneInfoSeries, and cutTooLarge trims series and then categories to count limits.
 */
package com.dornemex.abi.core.model.exhibition.common.chart;

import com.dornemex.abi.core.model.exhibition.common.AbstractComparableObject;
import com.dornemex.abi.core.model.exhibition.common.Style;
import com.dornemex.abi.monitor.heapsize.OccupyByte;
import com.dornemex.abi.util.JsonUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

public abstract class AbstractNormalChartModel extends AbstractChartModel {

    /**
     * Sized as one object header plus seven references, passed through OccupyByte.align.
     * SingleSeriesChartModel adds it into its reserved-memory figure.
     */
    public static final int HEAPZISE_OVERHEAD = OccupyByte.align(OccupyByte.OBJECT
            + (OccupyByte.REFERENCE * 7));

    /**
     * This is one shared mutable instance with all fields unset, so a change made through any
     * holder is seen by every holder.
     */
    public static final Category EmptyCategory = new Category();

    private String categoryTitle; // category维度标题
    private String seriesFieldTitle; // series维度标题
    private List<Category> categories; // 分类
    private List<Series> series; // 分类对应的每列的值
    private List<AxisValueScope> scopes; // value axis 的指定范围
    /**
     * Holds one inner list per value axis; MultiSeriesChartModel appends a new inner list for each
     * axis.
     */
    private List<List<PaintableLine>> paintableLines; // 绘制的辅助文本
    private List<Guideline> guidelines; // 指示线

    private List<Style> styles; // 样式列表
    private List<String> palette; // 调色板

    public final void setCategoryTitle(String title) {
        this.categoryTitle = title;
    }

    public final String getCategoryTitle() {
        return this.categoryTitle;
    }

    public final void setSeriesFieldTitle(String fieldTitle) {
        this.seriesFieldTitle = fieldTitle;
    }

    public final String getSeriesFieldTitle() {
        return this.seriesFieldTitle;
    }

    public final void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public final List<Category> getCategories() {
        return this.categories;
    }
    
    /**
     * Sorts the categories in place by each category's ordering value; the categories list must be
     * non-null. The list is copied to an array and sorted with Arrays.sort, which is stable for
     * objects, so categories that compare equal keep their relative order. The sorted order is
     * then written back slot by slot through ListIterator.set, so the same list object is
     * reordered and must support set. Series nodes are not moved; a caller that needs node
     * positions to keep matching categories must reorder them too.
     */
    public void sortCategories(Locale locale){
        List<Category> categories = getCategories();
        Category[] categoryArray = categories.toArray(new Category[0]);
        Comparator<IOrderingSupported> comparator = new DefaultComparator(locale);
        Arrays.sort(categoryArray, comparator);
        
        ListIterator<Category> it = categories.listIterator();
        for (Category each : categoryArray) {
            it.next();
            it.set(each);
        }
    }

    public final void setSeries(List<Series> series) {
        this.series = series;
    }

    public final List<Series> getSeries() {
        return this.series;
    }

    /**
     * Applies the same in-place, stable reordering as sortCategories to the series list, keyed by
     * each series' ordering value. The nodes inside each series are untouched.
     */
    public void sortSeries(Locale locale){
        List<Series> series = getSeries();
        Series[] seriesArray = series.toArray(new Series[0]);
        Comparator<IOrderingSupported> comparator = new DefaultComparator(locale);
        Arrays.sort(seriesArray, comparator);
        
        ListIterator<Series> it = series.listIterator();
        for (Series each : seriesArray) {
            it.next();
            it.set(each);
        }
    }
    
    public final void setScopes(List<AxisValueScope> scopes) {
        this.scopes = scopes;
    }
    
    public final List<AxisValueScope> getScopes() {
        return this.scopes;
    }
    
    public final void setPaintableLines(List<List<PaintableLine>> paintableLines) {
        this.paintableLines = paintableLines;
    }
    
    public final List<List<PaintableLine>> getPaintableLines() {
        return this.paintableLines;
    }

    public final void setGuidelines(List<Guideline> guidelines) {
        this.guidelines = guidelines;
    }
    
    public final List<Guideline> getGuidelines() {
        return this.guidelines;
    }
    
    public final List<Style> getStyles() {
        return styles;
    }

    public final void setStyles(List<Style> styles) {
        this.styles = styles;
    }

    public final List<String> getPalette() {
        return palette;
    }

    public final void setPalette(String[] palette) {
        // Arrays.asList gives a fixed-size list backed by the given array. Later writes to the
        // array show through the list, and add or remove on the list throws
        // UnsupportedOperationException.
        this.palette = Arrays.asList(palette);
    }
    
    protected final void createCategoryList(){
        setCategories(new ArrayList<Category>());
    }
    
    /**
     * Creates the series list on first use, then appends a series with the given name and an empty
     * node list. The returned series is already part of the model, so callers fill its nodes
     * directly.
     */
    protected final Series createOneSeries(String name) {
        if (this.series == null) {
            this.series = new ArrayList<Series>();
        }
        Series one = new Series();
        this.series.add(one);
        one.setName(name);
        one.setNodes(new ArrayList<INode>());
        return one;
    }
    
    /**
     * A second set of series kept apart from series; isEqualTo and cutTooLarge do not touch it.
     */
    private List<Series> infoSeries;
    
    private List<String> infoFieldNames;

    public final void setInfoSeries(List<Series> infoSeries) {
        this.infoSeries = infoSeries;
    }

    public final List<Series> getInfoSeries() {
        return infoSeries;
    }
    
    public final void setInfoFieldNames(List<String> infoFieldNames){
        this.infoFieldNames = infoFieldNames;
    }
    
    public final List<String> getInfoFieldNames(){
        return infoFieldNames;
    }
    
    /**
     * Works like createOneSeries, but lazily creates and appends to infoSeries instead of series.
     */
    protected final Series createOneInfoSeries(String name) {
        if (this.infoSeries == null) {
            this.infoSeries = new ArrayList<Series>();
        }
        Series one = new Series();
        this.infoSeries.add(one);
        one.setName(name);
        one.setNodes(new ArrayList<INode>());
        return one;
    }

    @Override
    public boolean isEqualTo(Object obj) {
        if (!(obj instanceof AbstractNormalChartModel)) {
            return false;
        }
        AbstractNormalChartModel another = (AbstractNormalChartModel) obj;
        return isEqualEachOther(categoryTitle, another.categoryTitle)
                && isListEqualEachOther(categories, another.categories)
                && isListEqualEachOther(series, another.series)
                && isListEqualEachOther(scopes, another.scopes)
                && isListEqualEachOther(paintableLines, another.paintableLines)
                && isListEqualEachOther(guidelines, another.guidelines);
    }
    
    /**
     * Returns true if either list was shortened; a limit of zero or less means no limit for that
     * dimension. Example: with 12 categories and a limit of 10, categories becomes its first 10
     * entries and every remaining series' nodes are cut to 10, so indexes stay aligned.
     */
    public boolean cutTooLarge(int categoryLimitedCount, int seriesLimitedCount){
        // 系列限制优先
        boolean isHappened = false;
        if (this.series != null && seriesLimitedCount > 0 && this.series.size() > seriesLimitedCount) {
            // subList returns a view backed by the previous list rather than a separate copy, and
            // a structural change made through the previous list later makes the view fail.
            this.series = this.series.subList(0, seriesLimitedCount);
            isHappened = true;
        }
        
        if (this.categories != null && categoryLimitedCount > 0 && this.categories.size() > categoryLimitedCount) {
            this.categories = this.categories.subList(0, categoryLimitedCount);
            if (this.series != null) {
                for (Series series : this.series) {
                    // Each kept series must have a non-null node list of at least
                    // categoryLimitedCount entries, or this subList call throws. Series were
                    // already cut above, so only the kept series are trimmed here.
                    series.setNodes(series.getNodes().subList(0, categoryLimitedCount));
                }
            }
            isHappened = true;
        }
        return isHappened;
    }

    /**
     * Sorting uses the value given to setOrderingValue, not the label or value fields.
     */
    public static class Category extends AbstractOrderingSupported {
        public static final int HEAPZISE_OVERHEAD = OccupyByte.align(OccupyByte.OBJECT
                + (OccupyByte.REFERENCE * 3));

        private String label; // 分类名称
        private String value; // 分类值名称
        private String color;
        
        /**
         * Boxed so that an unset flag stays null; isAsParent reads null as false.
         */
        private Boolean asParent;
        
        private Integer style; 
        
        public void setLabel(String label) {
            this.label = label;
        }

        public String getLabel() {
            return this.label;
        }
        
        public void setValue(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public String getColor() {
            return this.color;
        }
        
        public void setAsParent(boolean isAsParent){
            this.asParent = isAsParent;
        }
        
        public boolean isAsParent(){
            return this.asParent == null ? false : asParent;
        }
        
        public void setStyleIndex(Integer idx){
            this.style = idx;
        }
        
        public Integer getStyleIndex(){
            return this.style;
        }

        @Override
        public boolean isEqualTo(Object obj) {
            if (!(obj instanceof Category)) {
                return false;
            }
            Category another = (Category) obj;
            return isEqualEachOther(this.label, another.label)
                    && isEqualEachOther(this.value, another.value)
                    && isEqualEachOther(this.color, another.color)
                    && isEqualEachOther(this.asParent, another.asParent);
        }
    }

    public static class Series extends AbstractOrderingSupported {
        public static final int HEAPZISE_OVERHEAD = OccupyByte.align(OccupyByte.OBJECT
                + (OccupyByte.REFERENCE * 5));

        private String name; // 系列名称
        /**
         * Position i holds the node for category i, so the list's length and order follow the
         * categories list.
         */
        private List<INode> nodes; // 对应分类的每个Node列表
        private String color; // 系列颜色
        private String formatString; // 系列级别的格式化字符串
        private String seriesFieldText; // 系列域的显示文本
        private String seriesFieldValue; // 系列域的值
        private Integer axisIndex;

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        public void setNodes(List<INode> nodes) {
            this.nodes = nodes;
        }

        public List<INode> getNodes() {
            return this.nodes;
        }

        /**
         * Prepares a node list indexed by category, so callers can set slot i for category i. A
         * null list is created, and an empty list is filled with categoryCount nulls: for 3
         * categories the result is [null, null, null]. A list that already has entries is returned
         * unchanged, even if its size differs from categoryCount.
         */
        public List<INode> getCategoryFitnessNodeList(int categoryCount){
            if (this.nodes == null){
                this.nodes = new ArrayList<INode>(categoryCount);
            }
            // 序列中按分类依次存储数据节点
            if (this.nodes.size() == 0){
                for (int i = 0; i < categoryCount; ++i) {
                    this.nodes.add(null);
                }
            }
            return this.nodes;
        }
        
        public void setColor(String color) {
            this.color = color;
        }

        public String getColor() {
            return this.color;
        }

        public void setFormatString(String formatString){
            this.formatString = formatString;
        }
        
        public String getFormatString(){
            return this.formatString;
        }
        
        public void setSeriesFieldValueText(String fieldValue, String fieldText){
            this.seriesFieldValue = fieldValue;
            this.seriesFieldText = fieldText;
        }
        
        public String getSeriesFieldValue(){
            return this.seriesFieldValue;
        }
        
        public String getSeriesFieldText(){
            return this.seriesFieldText;
        }
        
        /**
         * Falls back to the display text when no field value was set.
         */
        public String getExecutableSeriesFieldValue(){
            return this.seriesFieldValue == null ? this.seriesFieldText : this.seriesFieldValue;
        }
        
        public void setAxisIndex(int idx){
            this.axisIndex = idx;
        }
        
        public int getAxisIndex(){
            // An unset axis index reads as 0.
            return axisIndex == null ? 0 : axisIndex;
        }

        @Override
        public boolean isEqualTo(Object obj) {
            if (!(obj instanceof Series)) {
                return false;
            }
            Series another = (Series) obj;
            return isEqualEachOther(this.name, another.name)
                    && isListEqualEachOther(this.nodes, another.nodes)
                    && isEqualEachOther(this.color, another.color)
                    && isEqualEachOther(this.formatString, another.formatString)
                    && isEqualEachOther(this.seriesFieldValue, another.seriesFieldValue)
                    && isEqualEachOther(this.seriesFieldText, another.seriesFieldText)
                    && isEqualEachOther(this.axisIndex, another.axisIndex);
        }
    }

    public static interface INode {
        public static class JsonDecoder extends JsonUtil.AbstractJsonDecoder<INode> {
            @Override
            protected INode decode(Json json) {
                // Attribute names pick the concrete node type, and value or text is checked first.
                // So JSON that has both value and x decodes as Node, and only JSON with x, y or z
                // but no value or text becomes an XYNode.
                if (json.hasAttr("value") || json.hasAttr("text")) {
                    return fromJson(json, Node.class);
                } else if (json.hasAttr("x") || json.hasAttr("y") || json.hasAttr("z")) {
                    return fromJson(json, XYNode.class);
                } else {
                    // JSON with none of these five attributes cannot be decoded and ends the
                    // decode with this exception.
                    throw new RuntimeException("Unknown NormalChartModel.INode type.");
                }
            }
        }
    }

    public static class Node extends AbstractOrderingSupported implements INode {
        public static final int HEAPZISE_OVERHEAD = OccupyByte.align(OccupyByte.OBJECT
                + (OccupyByte.REFERENCE * 2));

        private String value;
        private String text;
        private String color;
        
        public void setValue(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return this.text;
        }

        // 设置，获得原始值，排序依据：原始值进行排序
        public void setOrigin(BigDecimal value) {
            // The origin is the node's ordering value, so NodeComparator sorts nodes by this
            // BigDecimal.
            super.setOrderingValue(value);
        }
        
        public BigDecimal getOrigin() {
            // If setOrderingValue was called with anything other than a BigDecimal, this cast
            // throws ClassCastException.
            return (BigDecimal)super.getOrderingValue();
        }
        
        public void setColor(String color) {
            this.color = color;
        }

        public String getColor() {
            return this.color;
        }
        
        @Override
        public boolean isEqualTo(Object obj) {
            if (!(obj instanceof Node)) {
                return false;
            }
            Node another = (Node) obj;
            return isEqualEachOther(this.value, another.value)
                    && isEqualEachOther(this.text, another.text)
                    && isEqualEachOther(this.color, another.color);
        }

    }

    public static class XYNode extends AbstractOrderingSupported implements INode {
        public static final int HEAPZISE_OVERHEAD = OccupyByte.align(OccupyByte.OBJECT
                + (OccupyByte.REFERENCE * 3));

        private String x;
        private String y;
        private String z;

        public void setXAxisValue(String x) {
            this.x = x;
        }

        public String getXAxisValue() {
            return this.x;
        }

        public void setYAxisValue(String y) {
            this.y = y;
        }

        public String getYAxisValue() {
            return this.y;
        }

        public void setZAxisValue(String z) {
            this.z = z;
        }

        public String getZAxisValue() {
            return this.z;
        }

        @Override
        public boolean isEqualTo(Object obj) {
            if (!(obj instanceof XYNode)) {
                return false;
            }
            XYNode another = (XYNode) obj;
            return isEqualEachOther(this.x, another.x) && isEqualEachOther(this.y, another.y)
                    && isEqualEachOther(this.z, another.z);
        }
    }

    public static class AxisValueScope extends AbstractComparableObject {
        private String min;
        private String max;
        private String title;
        private String formatString;
        private String color;

        public void setMin(String value) {
            this.min = value;
        }

        public String getMin() {
            return this.min;
        }

        public void setMax(String value) {
            this.max = value;
        }

        public String getMax() {
            return this.max;
        }
        
        public void setTitle(String measureFieldTitle) {
            this.title = measureFieldTitle;
        }
        
        public String getTitle(){
            return this.title;
        }
        
        public void setFormatString(String formatString){
            this.formatString = formatString;
        }
        
        public String getFormatString(){
            return this.formatString;
        }
        
        public void setColor(String color){
            this.color = color;
        }
        
        public String getColor(){
            return this.color;
        }

        @Override
        public boolean isEqualTo(Object obj) {
            if (!(obj instanceof AxisValueScope)) {
                return false;
            }
            AxisValueScope another = (AxisValueScope) obj;
            // Only min and max are compared; title, formatString and color do not count.
            return isEqualEachOther(this.min, another.min)
                    && isEqualEachOther(this.max, another.max);
        }
    }

    public static class PaintableLine extends AbstractComparableObject {

        private String label;
        private String line;
        private String tipsTitle;
        private String tipsText;

        public void setLabel(String text) {
            this.label = text;
        }

        public String getLabel() {
            return this.label;
        }

        public void setLineValue(String value) {
            this.line = value;
        }

        public String getLineValue() {
            return this.line;
        }

        public void setTipsTitle(String text) {
            this.tipsTitle = text;
        }

        public String getTipsTitle() {
            return this.tipsTitle;
        }

        public void setTipsText(String text) {
            this.tipsText = text;
        }

        public String getTipsText() {
            return this.tipsText;
        }

        @Override
        public boolean isEqualTo(Object obj) {
            if (!(obj instanceof PaintableLine)) {
                return false;
            }
            PaintableLine another = (PaintableLine) obj;
            return isEqualEachOther(this.label, another.label)
                    && isEqualEachOther(this.line, another.line)
                    && isEqualEachOther(this.tipsTitle, another.tipsTitle)
                    && isEqualEachOther(this.tipsText, another.tipsText);
        }
    }

    public static class Guideline extends AbstractComparableObject {

        /**
         * Index into the categories list; it is 0 until set.
         */
        private int category; // 某个分类值
        private String label; // 说明

        public void setCategoryIndex(int idx) {
            this.category = idx;
        }

        public int getCategoryIndex() {
            return this.category;
        }

        public void setLabel(String text) {
            this.label = text;
        }

        public String getLabel() {
            return this.label;
        }

        @Override
        public boolean isEqualTo(Object obj) {
            if (!(obj instanceof Guideline)) {
                return false;
            }
            Guideline another = (Guideline) obj;
            return isEqualEachOther(this.label, another.label)
                    && isEqualEachOther(this.category, another.category);
        }
    }

    protected abstract static class AbstractOrderingSupported extends AbstractComparableObject
            implements IOrderingSupported {
        /**
         * transient keeps this sort key out of Java serialization. It is the value
         * DefaultComparator reads through getOrderingValue.
         */
        private transient Object orderingValue;

        public void setOrderingValue(Object value) {
            this.orderingValue = value;
        }
        @Override
        public Object getOrderingValue() {
            return this.orderingValue;
        }
    }
    
    /**
     * Orders nodes by ordering value, with null nodes first. When descending, it flips the sign of
     * every result, which also moves null nodes to the end.
     */
    private static class NodeComparator extends DefaultComparator {
        private boolean _isAscendent = true;
        
        public NodeComparator(boolean isAscendent) {
            super(null);
            this._isAscendent = isAscendent;
        }
        
        @Override
        public int compare(IOrderingSupported o1, IOrderingSupported o2) {
            int c;
            // Two nulls compare equal, and a null o1 sorts before any non-null node.
            if (o1 == null){
                c = (o2 == null) ? 0 : -1;
            } else if (o2 == null){
                c = 1;
            } else {
                c = super.compare(o1, o2);
            }
            
            if (!this._isAscendent){
                // The sign of the ascending result is reversed, so whichever node sorted first now
                // sorts last.
                c = - c;
            }
            return c;
        }
    }
    
    // 转化一个有序序列，采用原始数据进行排序
    public static void toOrderedNodes(List<INode> nodes, List<Node> sortingNodes, boolean isAscendent){
        Comparator<IOrderingSupported> comparator = new NodeComparator(isAscendent);
        for(int i = 0; i < nodes.size(); ++i) {
            Node node = (Node) nodes.get(i);
            int idx = searchInsertingIndex(node, sortingNodes, comparator);
            sortingNodes.add(idx, node);
        }
    }
}
