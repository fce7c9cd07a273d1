/*
 * Specializes the sort processor for pie charts. Each non-subtotal cuboid row becomes one slice
 * whose sort value is the angle measure, with negatives made absolute or dropped, while subtotal
 * rows go straight to the substitute cuboid. Kept slices become chart categories whose ordering
 * value is their sorted position, their member value or the shared others marker, depending on the
 * legend mode and on whether color-dimension sorting is active. Cells past Top N are folded into
 * one others cell by appending absolute values. After sortAndTopN, makeUnifiedColor orders the
 * collected categories with others last and gives each one a color, with a single color for
 * others.
 */
package com.dornemex.abi.core.flattening.common.sort;

import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.SortableByMeasure;
import com.dornemex.abi.core.engine.sort.CommonComparator;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.flattening.square.sort.CategoryAxisMemberCompareContext;
import com.dornemex.abi.core.flattening.square.sort.MemberSortComparisonService;
import com.dornemex.abi.core.model.analysis.common.Aggregation;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.pie.LegendOrderMode;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 饼图排序处理器<br>
 * 功能：指定、处理字段的分类排序，分类排序的依赖<br>
 * 特别指出：<br>
 * 1. 处理“其它”成员<br>
 * 2. 饼图字段的归类并为外界提供分类集合<br>
 * 配置前：<br>
 * 请调用{@link #setNegativeAsAbsolute(boolean)} <br>
 * 使用细节：<br>
 * 1. 如果是Top N处理, 则数据必需有序<br>
 * 2. 绝大对数返回的值是数值类型, 如Java中为BigDecimal，如果自定义类型但没有实现Comparable，则将无法应该该类处理器<br>
 */
public class PieCommonProcessor extends AbstractSortProcessor {

    /**
     * 本Processor专用的依赖<br>
     */
    public interface IDependance {
        /**
         * 是否是小计类型内容<br>
         * 需指定的字段是饼图颜色字段对应的字段<br>
         * <br>
         * @param compositeKey 待判断的维度成员Key，不能为null
         * @return 是为true
         */
        boolean isSubtotal(CompositeKey compositeKey);

        /**
         * 为指定的分类或者整个系列条目创建离散颜色
         * @param categoryItem 目标条目
         * @param logicText 该条目所值代表的业务内容，如分类名称等
         * @return 颜色值
         */
        String makeDiscreteColor(AbstractChartModel.IOrderingSupported categoryItem, String logicText);

        /**
         * 根据分类值创建一个分类
         * @param categoryValue   分类值
         * @return  新创建的分类，不能为null
         */
        AbstractNormalChartModel.Category createCategory(Object categoryValue) throws AnalysisException;

        /**
         * 获取需要的本地语言环境<br>
         * <br>
         * @return 本地语言环境，不为null
         */
        Locale getI18nContext();

    }

    // “出入数据的过程中，对于负数数据该如何对待”的开关 : 默认为false, 例如 true：变绝对值(-12 => 12),false:剔除该数据
    private boolean _isNegativeAsAbsolute = false;
    // 需由外部提供的对象
    private IDependance _dependance;
    // 按分类名称收集的分类集合
    private Map<Object, AbstractNormalChartModel.Category> _categoriesCollection = new HashMap<Object, AbstractNormalChartModel.Category>();
    // 图例顺序模式，pie图专用
    private LegendOrderMode _legendOrderMode = LegendOrderMode.AUTO;

    /**
     * 构造函数<br>
     * @param dependance
     */
    public PieCommonProcessor(IDependance dependance) {
        // preSort, collectCategory and makeUnifiedColor all call into the dependance, so it must
        // not be null.
        _dependance = dependance;
    }

    /**
     * 设置是否将负数作为绝对值来处理
     * @param isNegativeAsAbsolute true设置为绝对值
     */
    public void setNegativeAsAbsolute(boolean isNegativeAsAbsolute) {
        _isNegativeAsAbsolute = isNegativeAsAbsolute;
    }

    // 是否是多个饼
    private boolean _isMultiPie = false;

    /**
     * 设置是否是多饼图
     * @param isMultiPie true则为多饼图，否则非多饼图
     */
    public void setMultiPie(boolean isMultiPie){
        _isMultiPie = isMultiPie;
    }

    // 是否是日期类型的分类
    private boolean _isDateCategory = false;

    /**
     * 设置是否是日期类型的图例
     * @param isDateCategory true则为日期类型的图例，否则非日期类型的图例
     */
    public void setDateCategory(boolean isDateCategory){
        _isDateCategory = isDateCategory;
    }

    // 角度度量在度量集合Fieldset中的序号
    private int _angleMeasureIndex = -1;

    /**
     * 设置饼图的角度度量在度量集合中的索引，用于个别时候排序判定<br>
     */
    public void setAngleMeasureIndex(int angleMeasureIndex){
        // preSort indexes each row's aggregator array with this value, so it must be a valid
        // measure position before sortAndTopN runs; the default -1 is not one.
        _angleMeasureIndex = angleMeasureIndex;
    }

    /**
     * 设置饼图的图例排序模式<br>
     * 只针对于饼图有效
     * @param mode 图例排序模式，不能为null
     */
    public void setLegendOrgerMode(LegendOrderMode mode){
        // AUTO, the default, leaves the choice to isLegendOrderByCategory.
        _legendOrderMode = mode;
    }


    // ── 饼图颜色维度「成员值自定义排序」（与 CommonComparator / 坐标轴成员序一致，不按图例下方金额） ──
    private boolean _pieDimensionSortActive;
    private AnalyticalField _pieColorDimField;
    private CategoryAxisMemberCompareContext _pieDimSortCtx;
    /** 若指定维度排序键为度量，由统计结果注入（与 cuboid 中某度量列一致） */
    private SortableByMeasure _pieMeasureSortInjected;
    /** cuboid 中行维度个数，用于 extractMeasureValues 的维度成员切片 */
    private int _pieCuboidRowDimCount = 1;

    /**
     * 不再使用饼图颜色维度成员排序（回退为系列主度量数值排序）。
     */
    public void clearPieDimensionSortMode() {
        _pieDimensionSortActive = false;
        _pieColorDimField = null;
        _pieDimSortCtx = null;
        _pieMeasureSortInjected = null;
        _pieCuboidRowDimCount = 1;
    }

    /**
     * 启用饼图颜色维度成员排序（与柱线坐标轴一致：按成员全路径比较，不按图例下方金额）。
     *
     * @param active              是否启用
     * @param colorDimField       色系所属维度字段
     * @param memberCompareCtx    比较上下文（含 Locale 等）
     * @param measureSortFromCuboid 可选：按度量排序时，与 cuboid 行一致的「排序键数值」列
     * @param cuboidRowDimCount   cuboid 行 Key 的维度成员个数
     */
    public void setPieDimensionSortMode(
            boolean active,
            AnalyticalField colorDimField,
            CategoryAxisMemberCompareContext memberCompareCtx,
            SortableByMeasure measureSortFromCuboid,
            int cuboidRowDimCount) {
        // Sorting becomes active only when requested and both the field and the compare context
        // are given. The other fields are stored whenever active is true, and a row dimension
        // count of 0 or less falls back to 1, e.g. 0 becomes 1.
        _pieDimensionSortActive = active && colorDimField != null && memberCompareCtx != null;
        _pieColorDimField = active ? colorDimField : null;
        _pieDimSortCtx = active ? memberCompareCtx : null;
        _pieMeasureSortInjected = active ? measureSortFromCuboid : null;
        _pieCuboidRowDimCount = cuboidRowDimCount > 0 ? cuboidRowDimCount : 1;
    }

    @Override
    protected void sortSortableItems(SortableItem[] allItems) {
        // Without dimension sorting, the inherited sort by slice value applies.
        if (!_pieDimensionSortActive) {
            super.sortSortableItems(allItems);
            return;
        }
        // Dimension sorting orders slices by member first, and collectCategory then records that
        // sorted position as the ordering value.
        Arrays.sort(allItems, this::compareSortableItemsForPieDimension);
    }

    private int compareSortableItemsForPieDimension(SortableItem a, SortableItem b) {
        Object m1 = a.getCategoryValue();
        Object m2 = b.getCategoryValue();
        // Members are compared together with single-member keys built by pieMemberKey and with the
        // injected measure column, when one was given.
        int c = MemberSortComparisonService.compareMembersLikeChartCategoryAxis(
                _pieDimSortCtx,
                0,
                _pieCuboidRowDimCount,
                true,
                _pieColorDimField,
                m1,
                m2,
                pieMemberKey(m1),
                pieMemberKey(m2),
                _pieMeasureSortInjected);
        if (c != 0) {
            return c;
        }
        // Members that compare equal fall back to SortableItem.compareTo: slice value, then
        // member.
        return a.compareTo(b);
    }

    private static CompositeKey pieMemberKey(Object categoryMember) {
        // A null member gives a null key rather than a key holding null.
        if (categoryMember == null) {
            return null;
        }
        CompositeKey k = new CompositeKey();
        k.addMember(categoryMember);
        return k;
    }

    /**
     * 获取图例是否是需要按分类名称排序
     * @return true则是按分类名称排序，否则按照分类的顺序来排序(Ordering)
     */
    private boolean isLegendOrderByCategory(){
        // The explicit VALUE and NAME modes override the derived rule below.
        if(_legendOrderMode == LegendOrderMode.VALUE){
            return false;
        }
        if(_legendOrderMode == LegendOrderMode.NAME){
            return true;
        }

        // 多饼图，或未做TopN处理的日期类型分类，按照图例名称（分类名称）排序
        return _isMultiPie || !super.isNeedToDealWithTopN() && _isDateCategory;
    }

    /**
     * 获取分类数量
     * @return 分类数量，可能为0
     */
    public int getCategoryCount(){
        return _categoriesCollection.size();
    }

    /**
     * 根据给定的维度成员Key，获取其分类
     * @param compositeKey 维度成员，可以为null
     * @return 分类，如果无对应的分类，则为null
     */
    public AbstractNormalChartModel.Category getCategory(CompositeKey compositeKey){
        Object categoryValue = getCategoryValue(compositeKey);
        return _categoriesCollection.get(categoryValue);
    }

    /**
     * 从维度成员Key获取分类的分类值
     * @param compositeKey 维度成员，可以为null
     * @return 分类的分类值，可能为null
     */
    private Object getCategoryValue(CompositeKey compositeKey){  // 所有情况下，维度下（应该）至多只有一个成员
        Object categoryValue;
        // A null or empty key maps to the null category value, which the HashMap stores like any
        // other key, so all such rows share one category.
        if(compositeKey ==null || compositeKey.getMemberCount() ==0) {
            categoryValue = null;
        }else{
            // Only the first member is read; further members of the key do not affect the
            // category.
            categoryValue = compositeKey.getMember(0);
        }
        return categoryValue;
    }

    /**
     * 提取（待排序）条目<br>
     * 负责将立方体中的数据转化为可被排序的条目，并同时移除一些不需要的数据信息(如可被父类处理的小计等)到指定的立方体上。<br>
     * <br>
     *
     * @param cuboid        要将要进行排序进行反推的立方体
     * @param insteadCuboid 替代立方体，用来接收处理其中可能的被去除的数据
     */
    @Override
    protected List<SortableItem> preSort(Cuboid cuboid, ICuboidShell insteadCuboid) {
        List<SortableItem> list = new ArrayList<SortableItem>();
        Iterator<CompositeKey> itDimKey = cuboid.createDimensionKeyIterator();
        while (itDimKey.hasNext()) {
            CompositeKey dimKey = itDimKey.next();
            Aggregator[] aggregators = cuboid.getCellAggregators(dimKey);
            // Subtotal rows skip sorting entirely and keep their original key in the substitute
            // cuboid.
            if (_dependance.isSubtotal(dimKey)) {
                insteadCuboid.retract(dimKey, aggregators);    // 移除到被替代的立方体中
            } else {  // 准备好生成排序所需的因数据
                // Only the angle measure sets the slice's sort value; the other measures travel in
                // the stored cell unchanged.
                Aggregator aggregator = aggregators[_angleMeasureIndex];
                BigDecimal measureValue = aggregator.getNumberValue();
                // A negative value such as -12 becomes 12 when negatives are absolute; otherwise
                // the row is dropped and reaches neither the sorted list nor the substitute. Zero
                // and null values are kept, and a null value sorts as having no value.
                if(measureValue != null && measureValue.compareTo(BigDecimal.ZERO)< 0) {
                    if(_isNegativeAsAbsolute){
                        measureValue = measureValue.abs();
                    }else{
                        continue; // 不按绝对值处理时，剔除负值
                    }
                }
                SortableItem piece = new SortableItem(); // 被排序因数据的条目
                // Each item copies the processor's direction and locale because
                // SortableItem.compareTo reads them from the item.
                piece.setAscendent(isAscendent());
                piece.setLocale(_dependance.getI18nContext());
                piece.setCategoryValue(getCategoryValue(dimKey));
                // There is one cell per item, so the item's sort value equals this angle value.
                piece.addCuboidCell(dimKey,aggregators,measureValue);

                list.add(piece);
            }
        }
        return list;
    }

    /**
     * 收集维度分类<br>
     * <br>
     *
     * @param categoryValue 维度成员值，可能为null
     * @param idxForSort    用于排序(或者恢复原顺序)的索引值，一般为Integer
     */
    @Override
    protected void collectCategory(Object categoryValue, int idxForSort) throws AnalysisException {
        // Only the first call for a category value creates a category; later calls with the same
        // value keep the earlier ordering value.
        if (!_categoriesCollection.containsKey(categoryValue)) {
            AbstractNormalChartModel.Category category = _dependance.createCategory(categoryValue);
            // The others marker is its own ordering value, so LegendSorter can recognize it and
            // place it last.
            if (categoryValue instanceof OthersMember) { // “其它”项目置于最后位
                category.setOrderingValue(categoryValue);
            } else if (_pieDimensionSortActive) {
                // With dimension sorting active, the position in the member-sorted array becomes
                // the ordering value, e.g. the third slice gets 2.
                category.setOrderingValue(idxForSort);
            } else if(isLegendOrderByCategory()){    // 图例排序
                // Ordering by name stores the member itself, which LegendSorter compares through
                // CommonComparator.
                category.setOrderingValue(categoryValue);
            } else{
                // Otherwise the position in the value-sorted array is kept, so legend order
                // follows slice value.
                category.setOrderingValue(idxForSort);
            }

            // 放入分类的容器
            _categoriesCollection.put(categoryValue, category);
        }
    }

    /**
     * “其它”合并需要的替换操作<br>
     *
     * @param dimKey 原始的维度成员Key，不能为null
     * @param others 存放真实成员的“其它”代表，不能为null
     * @return 被“其它”替换的成员Key
     */
    @Override
    protected CompositeKey replaceMemberForOthers(CompositeKey dimKey, OthersMember others) {
        // The real first member is recorded in others, and the returned key holds only the others
        // object, so members beyond the first are not carried over.
        Object realMember = dimKey.getMember(0);
        others.addRealMember(realMember);

        CompositeKey newInstance = new CompositeKey();
        newInstance.addMember(others);
        return newInstance;
    }

    /**
     * 根据替换后的维度成员Key将度量值合并到指定的立方体单元上来<br>
     * <br>
     * @param insteadCuboid 被替换的立方体存放实际数据的“其它”部分，不能为null
     * @param insteadDimKey 指定
     * @param aggs          度量值
     */
    @Override
    protected void mergeMeasureForOthers(Cuboid insteadCuboid, CompositeKey insteadDimKey, Aggregator[] aggs) {
        // The others cell is fetched from the substitute through getCellAggregators; with a
        // CuboidShell, its key is also listed for iteration on first access.
        Aggregator[] insteadAggs = insteadCuboid.getCellAggregators(insteadDimKey);
        for(int j = 0 ; j < aggs.length ; j++){
            // Each BigDecimal measure is appended as its absolute value, e.g. -4 and 6 from two
            // overflow slices append 4 and 6; values of other types are not merged.
            Object value = aggs[j].getValue();
            if(value instanceof BigDecimal){
                value = ((BigDecimal)value).abs();    // 以绝对值合并到“其它”上
                insteadAggs[j].append(value);
            }
        }
    }

    /**
     * 生成分类的颜色
     */
    public void makeUnifiedColor(){
        // Call this after sortAndTopN, since colors are given only to categories collected during
        // it.
        AbstractNormalChartModel.Category[] categories = _categoriesCollection.values().toArray(new AbstractNormalChartModel.Category[0]);
        Arrays.sort(categories,new LegendSorter(_dependance.getI18nContext()));
        // 按图例顺序生成颜色
        String colorForOthers = null;
        for(int i = 0 ; i < categories.length ; i++){
            AbstractNormalChartModel.Category category = categories[i];
            String color;
            if(category.getOrderingValue() instanceof OthersMember){  // 所有的“其它”均为1个颜色
                // The others color is made once, from the first others category met, and reused
                // for any further others category.
                if(colorForOthers == null){
                    colorForOthers = _dependance.makeDiscreteColor(category,category.getLabel());
                }
                color = colorForOthers;
            }else{
                color = _dependance.makeDiscreteColor(category,category.getLabel());
            }
            category.setColor(color);
        }
    }

    // 用于分类统一排序
    private static class LegendSorter implements Comparator<AbstractNormalChartModel.Category> {
        private CommonComparator _comparator;

        public LegendSorter(Locale locale) {
            this._comparator = new CommonComparator(locale);
        }

        @Override
        public int compare(AbstractNormalChartModel.Category o1, AbstractNormalChartModel.Category o2) {
            // Others sorts after every other ordering value, and two others compare equal; all
            // remaining values go to CommonComparator as Comparable.
            Object v1 = o1.getOrderingValue();
            Object v2 = o2.getOrderingValue();
            if(v1 instanceof OthersMember && v2 instanceof OthersMember){ // 两个均为“其它”，视为相等
                return 0;
            }
            if(v1 instanceof OthersMember){    // “其它”判定
                return 1;    // "其它"排在最后
            }
            if(v2 instanceof OthersMember){    // “其它”判定
                return -1;
            }
            return this._comparator.compare((Comparable) v1,(Comparable) v2);
        }
    }

    /**
     * 依据指定的立方体，生成一个钳壳<br>
     * <br>
     * @param cuboid 相关的立方体
     * @return 新的钳壳
     */
    public static CuboidShell copyCuboidShellFrom(Cuboid cuboid){
        CuboidShell shell =CuboidShell.copyShellFrom(cuboid);
        // One SUM aggregation is set per measure of the source cuboid, so the shell has as many
        // aggregations as the source has measures.
        int measureCount = cuboid.getMeasureFields().size();
        List<Aggregation> aggregations = new ArrayList<Aggregation>(measureCount);
        for(int i = 0 ; i< measureCount ; i++){
            aggregations.add(Aggregation.SUM);
        }
        shell.setAppointedAggregations(aggregations);
        return shell;
    }
}
