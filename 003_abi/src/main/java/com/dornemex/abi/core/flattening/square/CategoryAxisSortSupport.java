/*
 * Supplies helper calculations for ordering the members of a category axis. For a measure sort, it
 * finds the column of the sort's measure in a FieldSet or list by matching name, id or meta field
 * name. When several columns match, it prefers the one whose aggregation equals the aggregation
 * parsed from the SortConfig. The composite-chart checks use this search to decide whether the
 * left YAxis or the right Y2Axis drives the sort, and the left axis wins. For a custom sort, it
 * returns the configured key list, unwraps composite members and ranks each member by its position
 * in that list; all methods are static and hold no state.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.core.engine.SortableCompositeMember;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.common.Aggregation;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.SortConfig;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 类目轴排序解析支撑类
 *
 * <p>
 * 该类的主要功能是：提供类目轴排序相关的辅助计算。
 * </p>
 *
 * <p>
 * 关键概念：
 * <ul>
 * <li>自定义排序：根据 SortConfig 的自定义顺序计算成员排名</li>
 * <li>指标匹配：根据字段名或唯一标识找到对应的指标位置</li>
 * <li>复合排序判断：判断是否为复合图表的指标排序</li>
 * </ul>
 * </p>
 */
public final class CategoryAxisSortSupport {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private CategoryAxisSortSupport() {
    }

    /**
     * 按 {@link SortConfig#getMeasureField()} 在首个度量轴 {@link FieldSet} 中查找列索引。
     * <p>
     * 若多列同名（不同聚合），优先 {@link AnalyticalField#getAggregation()} 与持久化聚合一致；否则回退到首次名称匹配。
     * </p>
     *
     * @param sortConfig   指标排序配置
     * @param primaryAxis  首个度量轴（如 Column 的 YAxis）
     * @return 列下标，未命中为 -1
     */
    public static int findMeasureFieldIndexInFieldSet(SortConfig sortConfig, FieldSet primaryAxis) {
        if (sortConfig == null || primaryAxis == null) {
            return -1;
        }
        // Copies the columns in index order, so an index found in the list is also a valid index
        // into primaryAxis.
        List<AnalyticalField> fields = new ArrayList<AnalyticalField>(primaryAxis.getFieldCount());
        for (int i = 0; i < primaryAxis.getFieldCount(); i++) {
            fields.add(primaryAxis.getField(i));
        }
        return findMeasureFieldIndexInMeasureList(sortConfig, fields);
    }

    /**
     * 按 {@link SortConfig#getMeasureField()} 与 {@link SortConfig#getAggregation()} 匹配列下标。
     * <p>
     * 若同时根据多列满足名称匹配，优先 {@link AnalyticalField#getAggregation()} 与持久化方言一致；其次为第一个名称命中。
     * 聚合字符串无法映射为 {@link Aggregation} 时回退为按名称取第一个匹配。
     * </p>
     *
     * @param sortConfig       指标排序配置
     * @param measureFields  与持久化 {@code measureField} 语义一致的字段列表（如 YAxis 与 Y2Axis 之并）
     * @return 下标 0～size-1，未命中为 -1
     */
    public static int findMeasureFieldIndexInMeasureList(SortConfig sortConfig, List<AnalyticalField> measureFields) {
        if (sortConfig == null || measureFields == null) {
            return -1;
        }
        // A null aggregation, whether it is absent or cannot be parsed, turns the search into a
        // match on identity alone.
        Aggregation aggregation = resolveMeasureSortAggregation(sortConfig);
        int fallback = -1;
        String measureFieldName = sortConfig.getMeasureField();
        for (int i = 0; i < measureFields.size(); i++) {
            AnalyticalField field = measureFields.get(i);
            if (!matchesMeasureIdentity(measureFieldName, field)) {
                continue;
            }
            // With no aggregation to compare, the first column that matches by identity wins at
            // once.
            if (aggregation == null) {
                return i;
            }
            if (field.getAggregation() == aggregation) {
                return i;
            }
            // Only the first identity match is kept as the fallback. For example, with
            // measureField "sales", aggregation SUM and columns [sales/AVG, sales/SUM], index 0 is
            // remembered and index 1 is returned. With only [sales/AVG], the loop ends and 0 is
            // returned after a warning.
            if (fallback < 0) {
                fallback = i;
            }
        }
        // The warning is logged only when a name matched but no aggregation did; when nothing
        // matches by name, -1 is returned without logging.
        if (fallback >= 0 && aggregation != null) {
            LogUtil.warn("[CategoryAxisSortSupport] Measure field '" + measureFieldName
                    + "' found but aggregation '" + aggregation + "' not matched, falling back to first match.");
        }
        return fallback;
    }

    /**
     * 解析 Measure Sort 在 FieldSet 中的列索引
     *
     * @param categoryField  类目字段
     * @param fieldSet 待搜索的字段集合
     * @return 类目字段为指标排序时返回排序指标在 fieldSet 中的列索引，否则返回 -1
     */
    static int resolveMeasureSortIndex(AnalyticalField categoryField, FieldSet fieldSet) {
        if (categoryField == null || fieldSet == null) {
            return -1;
        }
        SortConfig sortConfig = categoryField.getSortConfig();
        // Only a measure sort yields an index; any other sort returns -1 even if the measure name
        // exists in fieldSet.
        if (sortConfig != null && sortConfig.isMeasureSort()) {
            return CategoryAxisSortSupport.findMeasureFieldIndexInFieldSet(sortConfig, fieldSet);
        }
        return -1;
    }

    /**
     * 类目维度为指标排序且 {@code measureField} 命中 <strong>Y 轴</strong> FieldSet（左侧柱组）。
     *
     * @param categoryField  类目字段
     * @param leftYAxis  左柱组 YAxis
     */
    static boolean isCompositeMeasureSortByLeftColumn(
            AnalyticalField categoryField,
            FieldSet leftYAxis) {
        // Returns true whenever the sort measure is present in leftYAxis, including when it also
        // appears in the right axis.
        return resolveMeasureSortIndex(categoryField, leftYAxis) >= 0;
    }

    /**
     * 类目维度为指标排序，且 {@code measureField} 未命中左侧 YAxis、但命中右侧 Y2Axis（右侧折线）时返回 true。
     *
     * @param categoryField  类目字段
     * @param leftYAxis  左柱组 YAxis
     * @param rightYAxis 右折线 Y2Axis
     */
    static boolean isCompositeMeasureSortByRightLine(
            AnalyticalField categoryField,
            FieldSet leftYAxis,
            FieldSet rightYAxis) {
        if (categoryField == null) {
            return false;
        }
        SortConfig sc = categoryField.getSortConfig();
        // A measure found in both axes counts as a left-column sort, so this method and
        // isCompositeMeasureSortByLeftColumn never both return true. A null leftYAxis gives -1
        // here, so only the right axis is checked.
        if (sc != null && sc.isMeasureSort()) {
            // 左轴已命中，则不按右轴排序
            if (CategoryAxisSortSupport.findMeasureFieldIndexInFieldSet(sc, leftYAxis) >= 0) {
                return false;
            }
            // 如果在右轴找到了，则为右轴参与排序
            return CategoryAxisSortSupport.findMeasureFieldIndexInFieldSet(sc, rightYAxis) >= 0;
        }
        return false;
    }

    /**
     * Hands back the SortConfig's own list rather than a copy, and only when it is non-empty;
     * categoryField is not read. Callers must treat null as "no custom order".
     */
    public static List<String> resolveCustomOrderKeys(SortConfig sortConfig, AnalyticalField categoryField) {
        if (sortConfig != null) {
            if (sortConfig.getCustomOrder() != null && !sortConfig.getCustomOrder().isEmpty()) {
                return sortConfig.getCustomOrder();
            }
        }
        return null;
    }

    /**
     * 自定义顺序参与匹配前，剥离 {@link SortableCompositeMember} 外壳，使比较使用其底层取值。
     */
    public static Object unwrapMemberForCustomRank(Object member) {
        // Ranking then compares the wrapped value instead of the wrapper object.
        if (member instanceof SortableCompositeMember) {
            return ((SortableCompositeMember) member).getValue();
        }
        return member;
    }

    /**
     * @return 命中索引；未命中返回 {@link Integer#MAX_VALUE}
     */
    public static int rankInCustomOrder(List<String> orderKeys, Object member, String formattedLabel) {
        if (orderKeys == null || orderKeys.isEmpty()) {
            return Integer.MAX_VALUE;
        }
        // A non-null member matches a key through either its String.valueOf form or the formatted
        // label. For example, with keys ["B","A"], member "A" ranks 1. A null key matches only a
        // null member.
        String asString = member == null ? null : String.valueOf(member);
        for (int i = 0, c = orderKeys.size(); i < c; i++) {
            String key = orderKeys.get(i);
            if (key == null && member == null) {
                return i;
            }
            if (key != null && (key.equals(asString) || key.equals(formattedLabel))) {
                return i;
            }
        }
        // An unmatched member ranks after every index a listed key can have.
        return Integer.MAX_VALUE;
    }

    /**
     * 指标排序 {@code measureField} 可能填写字段名（{@link AnalyticalField#getName()}）、
     * {@link AnalyticalField#getId()}，或绑定列的全名 / 纯属性名，与列上 {@link MetaField} 语义一致。
     */
    private static boolean matchesMeasureIdentity(String measureFieldName, AnalyticalField field) {
        // A null or empty measure name never matches, so an unset measureField makes every search
        // return -1.
        if (measureFieldName == null || measureFieldName.isEmpty() || field == null) {
            return false;
        }
        if (measureFieldName.equals(field.getName()) || measureFieldName.equals(field.getId())) {
            return true;
        }
        MetaField metaField = field.getMetaField();
        // The meta field's full and pure names are tried only after name and id fail, and only
        // when the meta field is present and valid.
        if (metaField != null && !metaField.isInvalid()) {
            return measureFieldName.equals(metaField.getFullName())
                    || measureFieldName.equals(metaField.getPureName());
        }
        return false;
    }

    private static Aggregation resolveMeasureSortAggregation(SortConfig sortConfig) {
        if (sortConfig == null) {
            return null;
        }
        String persistenceAggregation = sortConfig.getAggregation();
        if (persistenceAggregation == null || persistenceAggregation.isEmpty()) {
            return null;
        }
        // "COUNT" and "COUNT_DISTINCT" are mapped directly to CNT and CNTD, ignoring case, before
        // the general persistence parser is called.
        if ("COUNT".equalsIgnoreCase(persistenceAggregation)) {
            return Aggregation.CNT;
        }
        if ("COUNT_DISTINCT".equalsIgnoreCase(persistenceAggregation)) {
            return Aggregation.CNTD;
        }
        try {
            return Aggregation.fromPersistance(persistenceAggregation);
        } catch (PersistentModelParseException ex) {
            // An unparseable aggregation is logged and treated as absent, so the caller falls back
            // to matching by identity alone.
            LogUtil.warn("[CategoryAxisSortSupport] Unknown measure sort aggregation '"
                    + persistenceAggregation + "', will skip aggregation matching.");
            return null;
        }
    }
}
