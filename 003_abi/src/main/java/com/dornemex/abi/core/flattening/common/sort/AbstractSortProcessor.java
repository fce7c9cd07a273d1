/*
 * Turns a cuboid's cells into sortable items, orders them, and replays them in that order into a
 * substitute cuboid, optionally keeping only the first N. A subclass supplies the items through
 * preSort and receives each kept category through collectCategory. It also decides, through
 * replaceMemberForOthers and mergeMeasureForOthers, how cells past N are folded into one shared
 * "others" entry. sortAndTopN drives the whole sequence, so the ascending, Top N and others
 * settings must be set before it is called. SortableItem carries one category with its cells and a
 * summed sort value, and OthersMember gathers the real members merged into the others entry.
 */
package com.dornemex.abi.core.flattening.common.sort;

import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.exception.AnalysisException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 排序处理器<br>
 * 用于对数据进行排序和Top N处理<br>
 * 功能：<br>
 * 1、对数据进行排序；<br>
 * 2、TopN处理；<br>
 * 3、合并其它项<br>
 */
public abstract class AbstractSortProcessor {

    /**
     * 可被排序的条目<br>
     */
    public static class SortableItem implements Comparable<SortableItem> {
        // 是否是升序排，默认降序
        private boolean _isAsc = false;
        // 条目对应的维度(分类)的全部成员值，绝大多数情况下只有一个成员
        private Object _categoryValue;
        // 条目对应的立方体的单元
        private Map<CompositeKey, Aggregator[]> _cells = new HashMap<CompositeKey, Aggregator[]>();
        // 排序依据(仅为本条目的一部分)
        private BigDecimal _sortAccording;

        // 本地语言环境
        private Locale _locale;

        /**
         * 设置是否按升序排列
         *
         * @param isAsc
         */
        public void setAscendent(boolean isAsc) {
            _isAsc = isAsc;
        }

        public void setLocale(Locale locale) {
            _locale = locale;
        }

        /**
         * 设置所归属的维度(分类)的成员值
         *
         * @param dimensionMember 所归属的维度(分类)的成员值
         */
        public void setCategoryValue(Object dimensionMember) {
            _categoryValue = dimensionMember;
        }

        /**
         * 获取所归属的维度(分类)的(成员)值
         *
         * @return 成员值
         */
        public Object getCategoryValue() {
            return _categoryValue;
        }

        /**
         * 添加整个条目所对应前景立方体的单元
         *
         * @param compositeKey     维度成员，不能为null
         * @param aggregators      聚合器数组，不能为null
         * @param partOfSortAccording 部分的实际的排序依据
         */
        public void addCuboidCell(CompositeKey compositeKey, Aggregator[] aggregators,
                                  BigDecimal partOfSortAccording) {
            // Cells are keyed by composite key, so adding the same key again replaces its
            // aggregators, while its sort part is still added to the total below.
            _cells.put(compositeKey, aggregators);
            // The sort value is the sum of all parts and a null part is skipped, e.g. parts 3,
            // null, 4 give 7; a null first part leaves the value null until a non-null part
            // arrives.
            if (_sortAccording == null) {
                _sortAccording = partOfSortAccording;
            } else if (partOfSortAccording != null) {
                _sortAccording = _sortAccording.add(partOfSortAccording);
            }
        }

        /**
         * 设置实际的或者改变后的排序依据
         *
         * @param sortAccording 实际的排序依据
         */
        public void setSortAccording(BigDecimal sortAccording) {
            _sortAccording = sortAccording;
        }

        /**
         * 获取专用的维度成员Key迭代器
         *
         * @return 维度成员Key迭代器，如果没有任何单元，则返回0长度迭代器
         */
        public Iterator<CompositeKey> cellsKeyIterator() {
            // Iteration follows the HashMap's order, not the order in which cells were added.
            return _cells.keySet().iterator();
        }

        /**
         * 获取维度成员Key所对应的单元
         *
         * @param dimKey 维度成员Key
         * @return 单元
         * @see Cuboid#getCellAggregators(CompositeKey)
         */
        public Aggregator[] getCuboidCell(CompositeKey dimKey) {
            return _cells.get(dimKey);
        }

        /**
         * 比较这两个对象的顺序。
         * <p>
         * 如果该对象小于、等于或大于指定的对象，则该方法返回负整数、零或正整数。
         *
         * @param o 要从中比较对象的对象
         * @return 如果该对象小于、等于或大于指定的对象，则为负整数、零或正整数。
         * @throws NullPointerException 如果指定的对象为null
         */
        public int compareTo(SortableItem o) {
            int compared;
            // Items without a sort value go after those with one. Non-null values compare other
            // against this, so the default order is descending: this 5 against other 9 gives a
            // positive result, placing 5 after 9.
            if (_sortAccording == null) {
                compared = o._sortAccording == null ? 0 : 1;
            } else {
                if (o._sortAccording == null) {
                    compared = -1;
                } else {
                    compared = o._sortAccording.compareTo(_sortAccording);
                }
            }
            // Ascending negates the whole result, the null rule included, so under ascending order
            // items with a null sort value come first.
            if (_isAsc) {
                compared = -compared;
            }
            // Equal sort values, or two nulls, are settled by comparing the category member values
            // with this item's locale.
            if (compared == 0) {
                compared = com.dornemex.abi.core.flattening.square.sort.MemberSortComparisonService
                    .compareCategoryMemberValues(_locale, _categoryValue, o._categoryValue);
            }
            return compared;
        }

    }

    /**
     * 立方体钳壳<br>
     * 本钳壳可以有替代物<br>
     */
    public interface ICuboidShell {
        /**
         * 取回维度成员Key下的度量数据(注意：这不同于聚合这些数据)<br>
         * <br>
         *
         * @param dimKey      维度成员Key，不能为null
         * @param aggregators 聚合器数组，不能为null
         */
        void retract(CompositeKey dimKey, Aggregator[] aggregators);
    }

    /**
     * 立方体钳壳实现<br>
     * 本钳壳可以有替代物<br>
     */
    public static class CuboidShell extends Cuboid implements ICuboidShell {
        // 维度成员Key的集合
        private List<CompositeKey> _keys = new ArrayList<CompositeKey>();

        /**
         * 取回维度成员Key下的度量数据(注意：这不同于聚合这些数据)<br>
         * <br>
         *
         * @param dimKey      维度成员Key，不能为null
         * @param aggregators 聚合器数组，不能为null
         */
        public void retract(CompositeKey dimKey, Aggregator[] aggregators) {
            // Each retracted key is appended to the key list as well as stored in the cells, so
            // createDimensionKeyIterator replays keys in retraction order; retracting the same key
            // twice lists it twice.
            _keys.add(dimKey);
            _cells.put(dimKey, aggregators);
        }

        /**
         * 创建维度成员Key的迭代器<br>
         *
         * @return 维度成员Key的迭代器
         */
        public Iterator<CompositeKey> createDimensionKeyIterator() {
            // Iterates the key list rather than the cell map, so the order matches the calls to
            // retract and getCellAggregators.
            return _keys.iterator();
        }

        /**
         * 获取度量数据，没有立方体的单元创建
         *
         * @param dimKey 维度成员Key
         * @return 度量数据
         */
        public Aggregator[] getCellAggregators(CompositeKey dimKey) {
            // 仅仅为了满足createDimensionKeyIterator需要
            if (!_cells.containsKey(dimKey)) {
                // A key first reached through getCellAggregators is listed here before the parent
                // call, so it still shows up in createDimensionKeyIterator.
                _keys.add(dimKey);
            }
            return super.getCellAggregators(dimKey);
        }

        /**
         * 从指定的立方体中拷贝立方体所需的信息(如维度、度量等)，得到一个新的壳
         *
         * @param cuboid 指定的立方体
         * @return 新的壳
         */
        public static CuboidShell copyShellFrom(Cuboid cuboid) {
            // Only dimension and measure fields are set on the new shell; no cells or keys are
            // taken from the source cuboid.
            CuboidShell shell = new CuboidShell();
            shell.setDimensionFields(cuboid.getDimensionFields());
            shell.setMeasureFields(cuboid.getMeasureFields());
            return shell;
        }

    }

    // 所有成员合并情况下其它项使用的标志符，同时也是所有合并成员的全部集合
    public static class OthersMember {
        // 所有已经合并的真实成员
        private Set<Object> _members = new HashSet<Object>();

        /**
         * 添加一个真实的成员，用于合并到本“其它项”
         *
         * @param member 成员
         */
        public void addRealMember(Object member) {
            // The HashSet drops duplicates, so a member merged from several cells is held once.
            _members.add(member);
        }

        /**
         * 获取所有已经合并的成员
         *
         * @return 所有成员
         */
        public Set<Object> getAllRealMembers() {
            return _members;
        }
    }

    ////////////////////////////////////// 属性及函数 ////////////////////////////////////////////////

    // 是否是升序排，默认降序
    private boolean _isAscendent = false;
    // 需要TopN处理，如果 > 0（待大于0时）表示需要Top N
    private int _topN = -1;
    // 是否将多余的结果作为“其他”条目的一部分来处理
    private boolean _isOthersAsAnItem = false;

    /**
     * 设置是否按升序排列
     *
     * @param isAsc
     */
    public final void setAscendent(boolean isAsc) {
        _isAscendent = isAsc;
    }

    /**
     * 设置需要进行TopN处理所需要处理的数量，必需 > 0
     *
     * @param topN Top N的N，> 0
     */
    public final void setTopN(int topN) {
        // Any value of 0 or less turns Top N off, the same as the default -1.
        _topN = topN;
    }

    /**
     * 设置是否将多余的结果作为“其他”条目的一部分来处理<br>
     * 注意：<br>
     * 将要求TopN时，一定要提供"其他"成员对象，{@link #replaceMemberForOthers(CompositeKey, OthersMember)}和{@link #mergeMeasureForOthers(Cuboid, CompositeKey, Aggregator[])}<br>
     *
     * @param isOthersAsAnItem 将多余的结果作为“其他”条目的一部分来处理
     */
    public final void setOthersAsAnItem(boolean isOthersAsAnItem) {
        _isOthersAsAnItem = isOthersAsAnItem;
    }

    /**
     * 获取是否需要升序排列
     *
     * @return 是升序排列，则为true，否则为false
     */
    protected final boolean isAscendent() {
        return _isAscendent;
    }

    /**
     * 获取是否需要进行TopN处理
     *
     * @return 如果需要处理，则为true，否则为false
     */
    protected final boolean isNeedToDealWithTopN() {
        return _topN > 0;
    }

    /**
     * 获取是否将多余的结果作为“其他”条目的一部分来处理
     *
     * @return 是将多余的结果作为“其他”条目的一部分来处理
     */
    protected final boolean isOthersAsAnItem() {
        return _isOthersAsAnItem;
    }

    /**
     * 对排序用数组进行排序。子类可覆写。
     * @param allItems 排序用数组
     */
    protected void sortSortableItems(SortableItem[] allItems) {
        // Relies on SortableItem.compareTo: sort value first, then category member.
        Arrays.sort(allItems);
    }

    /**
     * 对指定的立方体的值进行排序，并按照立即给定的顺序<br>
     * 如果有Top N处理，则并浓缩其中的“其他”等项，此时将取回其它的数据(通过{@link ICuboidShell}接口)<br>
     * <br>
     * @param cuboid       要将要进行排序进行反推的立方体
     * @param insteadCuboid 替代立方体，用来接收“其它”等项处理后返回的数据
     * @throws AnalysisException 分析异常
     */
    public final void sortAndTopN(Cuboid cuboid, ICuboidShell insteadCuboid) throws AnalysisException {
        // preSort may already move cells, such as subtotals, into the substitute cuboid before any
        // sorting happens.
        List<SortableItem> list = preSort(cuboid, insteadCuboid);
        SortableItem[] allItems = list.toArray(new SortableItem[0]);
        sortSortableItems(allItems);

        // 准备好 N
        boolean hasItemForOthers;  // 是否有针对“其它”需要处理的数据
        int topN;
        if (isNeedToDealWithTopN()) {
            // 我们必需真的要需要需要合并“其它”项目
            if (isOthersAsAnItem()) {
                // Others is needed only when there are more items than N: N = 3 with 5 items gives
                // true, while N = 5 with 5 items gives false and every item is kept as is.
                hasItemForOthers = _topN < allItems.length;
            } else {
                hasItemForOthers = false;
            }
            topN = _topN;
        } else { // 我们不需要Top N处理
            hasItemForOthers = false;
            // MAX_VALUE lets every index pass the i < topN test, so all items are kept.
            topN = Integer.MAX_VALUE;
        }

        // “其它”的收集用
        OthersMember categoryValueForOthers = hasItemForOthers ? new OthersMember() : null;

        // One OthersMember instance, created only when others is needed, serves every overflow
        // item of this call, so all overflow cells map to the same others member.
        for (int i = 0; i < allItems.length; i++) {
            SortableItem item = allItems[i];

            // The index passed is the item's position in the sorted array, which a subclass can
            // keep as the category order.
            if (i < topN) {    // 进行正常的收集
                Object categoryValue = item.getCategoryValue();
                collectCategory(categoryValue, i);
            } else if (!hasItemForOthers) {    // 不处理“其它”成员，此情况快速结束
                // Without others, the first item past N ends the loop, so later items are neither
                // collected nor retracted into the substitute; whenAbandoning runs at most once,
                // and only when there are more items than N.
                whenAbandoning();
                break;
            }

            // 下面做数据的处理洗牌
            Iterator<CompositeKey> it = item.cellsKeyIterator();
            // Items that reach here are either kept (i < topN) or overflow items while others is
            // on.
            while (it.hasNext()) {
                CompositeKey dimKey = it.next();
                Aggregator[] aggs = item.getCuboidCell(dimKey);

                if (i < topN) {    // 我们只需简单取回数据
                    // Kept cells go to the substitute unchanged under their original key.
                    insteadCuboid.retract(dimKey, aggs);
                } else if (hasItemForOthers) { // 我们需要进行“其它”处理
                    // The cast needs the substitute given to sortAndTopN to also be a Cuboid
                    // whenever others is active.
                    CompositeKey insteadDimKey = replaceMemberForOthers(dimKey, categoryValueForOthers); // 替换掉真实成员到“其它”上
                    mergeMeasureForOthers((Cuboid) insteadCuboid, insteadDimKey, aggs); // 将该点的度量合并到指定的“其它”上
                }
            }

        }
        // 最后收集“其它”类型
        if (hasItemForOthers) {
            // The others category is collected after all kept ones, with MAX_VALUE as its index,
            // and only when some item overflowed.
            collectCategory(categoryValueForOthers, Integer.MAX_VALUE);
        }
    }

    /**
     * 提取（待排序）条目<br>
     * 负责将立方体中的数据转化为可被排序的条目，并同时移除一些不需要的数据信息(如可被父类处理的小计等)到指定的立方体上。<br>
     * <br>
     *
     * @param cuboid       要将要进行排序进行反推的立方体
     * @param insteadCuboid 替代立方体，用来接收处理其中可能的被去除的数据
     */
    protected abstract List<SortableItem> preSort(Cuboid cuboid, ICuboidShell insteadCuboid);

    /**
     * 收集维度分类<br>
     * <br>
     *
     * @param categoryValue 维度成员值
     * @param idxForSort    用于排序(或者恢复原顺序)的索引值，一般为Integer
     * @throws AnalysisException 分析异常
     */
    protected abstract void collectCategory(Object categoryValue, int idxForSort)
            throws AnalysisException;

    /**
     * “其它”合并需要的替换操作<br>
     *
     * 如不支持，则返回null
     *
     * @param dimKey 原始的维度成员Key，不能为null
     * @param others 存放真实成员的“其它”代表，不能为null
     * @return 被“其它”替换的成员Key，如果不被支持，则返回null
     */
    protected abstract CompositeKey replaceMemberForOthers(CompositeKey dimKey, OthersMember others);

    /**
     * 根据替换后的维度成员Key将度量值合并到指定的立方体单元上来<br>
     * <br>
     *
     * @param insteadCuboid 被替换的立方体存放实际数据的“其它”部分，不能为null
     * @param insteadDimKey 指定
     * @param aggs          度量值
     */
    protected abstract void mergeMeasureForOthers(Cuboid insteadCuboid, CompositeKey insteadDimKey, Aggregator[] aggs);

    /**
     * 当放弃排序处理时
     */
    protected void whenAbandoning() {
        // 空实现
    }

}
