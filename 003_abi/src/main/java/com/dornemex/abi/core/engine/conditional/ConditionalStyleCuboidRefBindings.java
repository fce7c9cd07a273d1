/*
 * Builds the name-to-value map that conditional style expressions read for one cuboid cell, and
 * uses it to colour chart nodes. Dimension members from the composite key are written first under
 * each field's id, name, meta full name and pure name. Measure values from the aggregators come
 * next, and they keep away from keys owned by dimensions that share a meta full name. Then every
 * valid card's basis reference gets its value plus lowercased wildcard, empty-text flag and
 * optional rounded numeric-compare entries, which read the entries written earlier. The map is
 * finally placed in a ConditionalStyleExecuteContext, whose first chain hit supplies the node
 * colour.
 */
package com.dornemex.abi.core.engine.conditional;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.core.condition.ConditionalStyleCard;
import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.SortableCompositeMember;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.IQingModel;
import com.dornemex.abi.core.model.analysis.common.Aggregation;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.PartValue;
import com.dornemex.abi.core.model.analysis.common.SortConfigMeasureFieldAppender;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.analysis.square.chart.AbstractProgress;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.datasource.meta.DSMeta;
import com.dornemex.abi.util.LogUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 构建表格/图表条件样式执行期 {@code $字段} 绑定表（方阵字段 id/名 + 度量公式展示名）。
 */
public final class ConditionalStyleCuboidRefBindings {
    private ConditionalStyleCuboidRefBindings() {
    }

    /**
     * A SortableCompositeMember is replaced by its getValue(), so bindings hold the inner member
     * value. Any other object, including null, is returned unchanged.
     */
    public static Object unwrapMember(Object member) {
        if (member instanceof SortableCompositeMember) {
            return ((SortableCompositeMember) member).getValue();
        }
        return member;
    }

    /**
     * Passes no beyond-marks source, so augmentBasisMeasureRefs falls back to the searching-map
     * meta field searcher built from meta alone.
     */
    public static Map<String, Object> build(AbstractChart chart,
                                            Cuboid cuboid, CompositeKey dimKey,
                                            Aggregator[] aggs, Meta meta) {
        return build(chart, cuboid, dimKey, aggs, meta, null, null);
    }

    /**
     * @param beyondMarksNameSource 可为 null；与 {@code dataSourceMeta} 同时非 null 时用于创建超限标签元字段搜索器
     */
    public static Map<String, Object> build(AbstractChart chart,
                                            Cuboid cuboid, CompositeKey dimKey,
                                            Aggregator[] aggs, Meta meta,
                                            SquareModel beyondMarksNameSource,
                                            DSMeta dataSourceMeta) {
        // Order matters here. augmentBasisMeasureRefs reads m.get(basisRef) for its first pass, so
        // dimension and measure aliases must already be in the map when it runs.
        Map<String, Object> m = new LinkedHashMap<>();
        putCuboidDimensionsAndMeasures(cuboid, dimKey, aggs, m);
        augmentBasisMeasureRefs(chart, cuboid, aggs, m, meta, beyondMarksNameSource, dataSourceMeta);
        return m;
    }

    /**
     * 将 cuboid 维度与度量混入 refBindings
     */
    public static void putCuboidDimensionsAndMeasures(Cuboid cuboid, CompositeKey dimKey,
                                                      Aggregator[] aggs, Map<String, Object> m) {
        // With a null cuboid or map nothing is written. With a null dimKey only the dimension
        // entries are skipped, and measures are still bound.
        if (cuboid == null || m == null) {
            return;
        }

        // 先建立维度元字段全名集合，供度量注册时跳过与维度共用的 Meta 别名键（避免覆盖维度格值）
        Set<String> dimensionMetaFullNames = new HashSet<>();
        List<AnalyticalField> dims = cuboid.getDimensionFields();
        // Dimension i is bound to member i of the composite key. Its meta full name is recorded
        // before any measure is written, so the measure pass can protect that key.
        if (dims != null && dimKey != null) {
            for (int i = 0; i < dims.size(); i++) {
                AnalyticalField df = dims.get(i);
                if (df != null) {
                    addDimensionMetaFullName(df, dimensionMetaFullNames);
                    putFieldRefAliases(df, unwrapMember(dimKey.getMember(i)), m);
                }
            }
        }
        List<AnalyticalField> measures = cuboid.getMeasureFields();
        if (measures != null && aggs != null) {
            // The loop stops at the shorter of the measure list and the aggregator array, so a
            // measure without a matching aggregator gets no entry.
            for (int i = 0; i < measures.size() && i < aggs.length; i++) {
                AnalyticalField mf = measures.get(i);
                if (mf != null) {
                    putMeasureFieldRefAliases(mf, aggs[i].getValue(), m, dimensionMetaFullNames);
                }
            }
        }
    }

    /**
     * 与 {@link #putCuboidDimensionsAndMeasures} 同一套维度别名（{@code id} / {@code name} / 元字段全名 / 纯名）。
     */
    public static void putAnalyticalFieldRefAliases(AnalyticalField field, Object value, Map<String, Object> m) {
        putFieldRefAliases(field, value, m);
    }

    /**
     * 度量格 {@code $name} / {@code $fullName} 绑定。
     * {@code dimensionMetaFullNames} 非空且度量与维度共用同一 Meta 全名时，不覆盖已存在的别名键（字段 id 除外）。
     */
    public static void putAnalyticalFieldRefAliasesForMeasure(AnalyticalField field, Object value,
                                                              Map<String, Object> m,
                                                              Set<String> dimensionMetaFullNames) {
        if (field == null || m == null) {
            return;
        }
        // With no dimension names to protect, the measure overwrites freely. This branch also
        // keeps a null set away from the contains check in putMeasureFieldRefAliases.
        if (dimensionMetaFullNames == null || dimensionMetaFullNames.isEmpty()) {
            putFieldRefAliases(field, value, m);
            return;
        }
        putMeasureFieldRefAliases(field, value, m, dimensionMetaFullNames);
    }

    /**
     * Only valid meta fields with a non-null full name are recorded. An invalid dimension meta
     * therefore protects no key.
     */
    private static void addDimensionMetaFullName(AnalyticalField dimensionField, Set<String> sink) {
        if (dimensionField == null || sink == null) {
            return;
        }
        MetaField mf = dimensionField.getMetaField();
        if (mf != null && !mf.isInvalid()) {
            String fn = mf.getFullName();
            if (fn != null) {
                sink.add(fn);
            }
        }
    }

    /**
     * 从行/列字段集合收集维度元字段全名，供后续度量格 {@link #putAnalyticalFieldRefAliasesForMeasure} 防覆盖。
     */
    public static Set<String> newDimensionMetaFullNameSetFromTableAxes(FieldSet rowFieldSet, FieldSet columnFieldSet,
                                                                       int nRow, int nCol) {
        // The caller bounds the loops with nRow and nCol. A null field at any position is ignored
        // by addDimensionMetaFullName.
        Set<String> sink = new HashSet<>();
        if (rowFieldSet != null) {
            for (int r = 0; r < nRow; r++) {
                addDimensionMetaFullName(rowFieldSet.getField(r), sink);
            }
        }
        if (columnFieldSet != null) {
            for (int c = 0; c < nCol; c++) {
                addDimensionMetaFullName(columnFieldSet.getField(c), sink);
            }
        }
        return sink;
    }

    /**
     * Writes one value under up to four keys (id, name, meta full name, pure name) and skips a
     * later key that equals an earlier one. Example: id f1, name Amount, full name Sales.Amount
     * and pure name Amount give the keys f1, Amount and Sales.Amount; the pure name is skipped
     * because it equals the name. Existing entries under these keys are overwritten.
     */
    private static void putFieldRefAliases(AnalyticalField field, Object value, Map<String, Object> m) {
        if (field == null || m == null) {
            return;
        }
        // Conversion happens once, so every alias of the field carries the same converted value.
        Object runtimeValue = convertDateMemberIfNeeded(field, value);
        String id = field.getId();
        if (id != null) {
            m.put(id, runtimeValue);
        }
        if (field.getName() != null && (id == null || !field.getName().equals(id))) {
            m.put(field.getName(), runtimeValue);
        }
        MetaField meta = field.getMetaField();
        if (meta != null && !meta.isInvalid()) {
            String fn = meta.getFullName();
            if (fn != null && (id == null || !fn.equals(id)) && !fn.equals(field.getName())) {
                m.put(fn, runtimeValue);
            }
            String pn = meta.getPureName();
            if (pn != null && (id == null || !pn.equals(id)) && !pn.equals(fn) && !pn.equals(field.getName())) {
                m.put(pn, runtimeValue);
            }
        }
    }

    /**
     * 在 {@link #putFieldRefAliases} 基础上，避免度量用元字段全名等覆盖已写入的维度格值。
     * {@link #putAnalyticalFieldRefAliases} / {@link #putCuboidDimensionsAndMeasures} 仍使用 {@link #putFieldRefAliases} 先写维度。
     */
    private static void putMeasureFieldRefAliases(AnalyticalField field, Object value,
                                                  Map<String, Object> m, Set<String> dimensionMetaFullNames) {
        if (field == null || m == null) {
            return;
        }
        Object runtimeValue = convertDateMemberIfNeeded(field, value);
        MetaField meta = field.getMetaField();
        // This is true only when the measure's meta full name is also a dimension's. In that case
        // the name, full-name and pure-name keys that already exist keep the dimension value. For
        // example, a count measure over the same column as a row dimension leaves that column's
        // name bound to the member, and the measure stays reachable by its id.
        boolean skipOverwriteSharedMetaAliases = meta != null && !meta.isInvalid()
                && meta.getFullName() != null
                && dimensionMetaFullNames.contains(meta.getFullName());
        String id = field.getId();
        if (id != null) {
            m.put(id, runtimeValue);
        }
        // Unlike putFieldRefAliases, the name is passed even when it equals the id.
        // putMeasureAliasKey then simply rewrites the same value under that key.
        putMeasureAliasKey(m, field.getName(), id, runtimeValue, skipOverwriteSharedMetaAliases);
        if (meta != null && !meta.isInvalid()) {
            String fn = meta.getFullName();
            if (fn != null && (id == null || !fn.equals(id)) && !fn.equals(field.getName())) {
                putMeasureAliasKey(m, fn, id, runtimeValue, skipOverwriteSharedMetaAliases);
            }
            String pn = meta.getPureName();
            if (pn != null && (id == null || !pn.equals(id)) && !pn.equals(fn) && !pn.equals(field.getName())) {
                putMeasureAliasKey(m, pn, id, runtimeValue, skipOverwriteSharedMetaAliases);
            }
        }
    }

    /**
     * A null key is ignored. A key equal to the field id is always written, even when protection
     * is on; any other protected key is written only if it is absent.
     */
    private static void putMeasureAliasKey(Map<String, Object> m, String key, String fieldId, Object runtimeValue,
                                           boolean skipOverwriteSharedMetaAliases) {
        if (key == null) {
            return;
        }
        if (skipOverwriteSharedMetaAliases && !key.equals(fieldId) && m.containsKey(key)) {
            return;
        }
        m.put(key, runtimeValue);
    }

    /**
     * Only a Calendar value on a valid DATE meta field that has a part value is converted.
     * Everything else, including non-Calendar members of date fields, is returned as is.
     */
    private static Object convertDateMemberIfNeeded(AnalyticalField field, Object value) {
        if (!(value instanceof Calendar)) {
            return value;
        }
        MetaField mf = field.getMetaField();
        if (mf == null || mf.isInvalid() || mf.getDataType() != DataType.DATE) {
            return value;
        }
        PartValue pv = field.getPartValue();
        if (pv == null) {
            return value;
        }
        Calendar c = (Calendar) value;
        int y = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1. The quarter divides the zero-based month by
        // 3, so month index 7 gives month 8 and quarter 7/3+1 = 3.
        int mo = c.get(Calendar.MONTH) + 1;
        int d = c.get(Calendar.DATE);
        int q = c.get(Calendar.MONTH) / 3 + 1;
        long result;
        // Each part value becomes a numeric code. For year 2010, month index 7 and day 5: year
        // gives 2010, quarter 3, YQ 2010*10+3 = 20103, month 8, YM 201008, day 5. Any other part
        // value gives y*10000+mo*100+d = 20100805.
        switch (pv) {
            case DATE_YEAR:
                result = y;
                break;
            case DATE_QUARTER:
                result = q;
                break;
            case DATE_YQ:
                result = y * 10L + q;
                break;
            case DATE_MONTH:
                result = mo;
                break;
            case DATE_YM:
                result = y * 100L + mo;
                break;
            case DATE_DAY:
                result = d;
                break;
            default:
                result = y * 10000L + mo * 100 + d;
                break;
        }
        // Every converted result is wrapped as a BigDecimal.
        return BigDecimal.valueOf(result);
    }

    /**
     * 对<strong>非隐式基础字段</strong>的条件样式卡片绑定执行期取值（含文本通配、空文本标记与数值比较辅助引用）。
     * <ul>
     *   <li>按 {@link ConditionalStyleCard#getBasisField()} 与卡片聚合方式在 cuboid 度量中查找下标，从 {@code aggs} 对应下标取值；找不到时写入 null。</li>
     *   <li>{@link AbstractProgress}：基础字段为目标完成字段时写入完成百分比，否则写入 null。</li>
     * </ul>
     */
    public static void augmentBasisMeasureRefs(AbstractChart chart, Cuboid cuboid,
                                               Aggregator[] aggs, Map<String, Object> m, Meta meta) {
        augmentBasisMeasureRefs(chart, cuboid, aggs, m, meta, null, null);
    }

    public static void augmentBasisMeasureRefs(AbstractChart chart, Cuboid cuboid,
                                               Aggregator[] aggs, Map<String, Object> m, Meta meta,
                                               SquareModel beyondMarksNameSource,
                                               DSMeta dataSourceMeta) {
        // A null chart, map or cuboid, no cards, or no cuboid measures leave the map unchanged.
        // This includes progress charts.
        if (chart == null || m == null || cuboid == null) {
            return;
        }
        List<ConditionalStyleCard> cards = chart.getConditionalStyleCards();
        if (cards == null || cards.isEmpty()) {
            return;
        }
        List<AnalyticalField> cuboidMs = cuboid.getMeasureFields();
        if (cuboidMs == null || cuboidMs.isEmpty()) {
            return;
        }
        // One searcher is built per call and shared by all cards. The beyond-marks searcher is
        // used only when both the square model and the data source meta are given.
        final AbstractChartProperty.IAdditionalMeasureProvider.IMetaFieldSearcher searcher;
        if (beyondMarksNameSource != null && dataSourceMeta != null) {
            searcher = SortConfigMeasureFieldAppender.createBeyondMarksSquareMetaFieldSearcher(
                    beyondMarksNameSource, meta, dataSourceMeta, null, null);
        } else {
            searcher = SortConfigMeasureFieldAppender.createSearchingMapMetaFieldSearcher(meta, null, null);
        }

        for (ConditionalStyleCard card : cards) {
            // Cards that fail validation or have a null or blank basis are skipped. The basis is
            // trimmed, so the key written is the trimmed reference.
            if (!ConditionalStyleCompiler.validate(card)) {
                continue;
            }
            String basisRef = card.getBasisField();
            if (basisRef == null) {
                continue;
            }
            basisRef = basisRef.trim();
            if (basisRef.isEmpty()) {
                continue;
            }
            // Implicit basis fields get no entries from this method at all.
            if (ConditionalStyleCompiler.isImplicitBasisField(chart, basisRef)) {
                continue;
            }
            String wildcardBasisRef = ConditionalStyleCompiler.buildTextWildcardRef(basisRef);
            String textEmptyFlagRef = ConditionalStyleCompiler.buildTextEmptyFlagRef(basisRef);
            String numericCompareRef = ConditionalStyleCompiler.buildNumericCompareRef(basisRef);
            // A null scale means no numeric-compare entry is written for this card, in any branch
            // below.
            Integer numericCompareScale = ConditionalStyleCompiler.resolveNumericCompareScale(chart, card);
            // First pass: auxiliary entries are derived from whatever the earlier alias binding
            // stored under basisRef. An absent key yields a null basis, a null wildcard and an
            // empty flag of ZERO, and it adds basisRef with a null value. Later branches may
            // overwrite these entries.
            putTextConditionalAuxRefs(m, basisRef, wildcardBasisRef, textEmptyFlagRef, m.get(basisRef));
            putNumericConditionalCompareRef(m, numericCompareRef, numericCompareScale, m.get(basisRef));

            // For progress charts the basis value becomes the completion percentage, or null, and
            // the numeric-compare entry is recomputed from it. The wildcard and empty-flag entries
            // keep their first-pass values.
            if (chart instanceof AbstractProgress) {
                BigDecimal progressPercent = resolveProgressBasisValue((AbstractProgress) chart,
                        cuboid, aggs, basisRef);
                m.put(basisRef, progressPercent);
                putNumericConditionalCompareRef(m, numericCompareRef, numericCompareScale, progressPercent);
                continue;
            }

            // With no aggregation, a blank one or NONE, the first-pass entries stay, so the basis
            // keeps its cell-level alias value.
            String aggStr = card.getAggregation();
            if (aggStr == null || aggStr.trim().isEmpty() || "NONE".equalsIgnoreCase(aggStr.trim())) {
                continue;
            }
            MetaField metaField = SortConfigMeasureFieldAppender.resolveMetaFieldForConditionalBasis(
                    chart, card, searcher);
            // Without a usable meta field the card keeps its first-pass entries.
            if (metaField == null || metaField.isInvalid()) {
                continue;
            }
            Aggregation agg;
            try {
                agg = SortConfigMeasureFieldAppender.parseAggregationForConditionalStyle(aggStr, metaField);
            } catch (PersistentModelParseException ignore) {
                continue;
            }
            // 先按基础字段全名 + 聚合方式匹配，再按解析出的元字段 + 聚合方式匹配
            int idx = indexOfCuboidMeasureByBasisRefAndAgg(cuboidMs, basisRef, agg);
            if (idx < 0) {
                idx = indexOfCuboidMeasureByMetaAndAgg(cuboidMs, metaField, agg);
            }
            // No matching cuboid measure: the basis and wildcard become null, the empty flag ZERO,
            // and the compare entry null when a scale is set.
            if (idx < 0) {
                m.put(basisRef, null);
                m.put(wildcardBasisRef, null);
                m.put(textEmptyFlagRef, BigDecimal.ZERO);
                putNumericConditionalCompareRef(m, numericCompareRef, numericCompareScale, null);
                continue;
            }
            // A matching measure without a corresponding aggregator is treated the same as no
            // match.
            if (aggs == null || idx >= aggs.length) {
                m.put(basisRef, null);
                m.put(wildcardBasisRef, null);
                m.put(textEmptyFlagRef, BigDecimal.ZERO);
                putNumericConditionalCompareRef(m, numericCompareRef, numericCompareScale, null);
                continue;
            }
            // The aggregated value overwrites all first-pass entries for this basis.
            Object v = aggs[idx].getValue();
            putTextConditionalAuxRefs(m, basisRef, wildcardBasisRef, textEmptyFlagRef, v);
            putNumericConditionalCompareRef(m, numericCompareRef, numericCompareScale, v);
        }
    }

    /**
     * The basis gets the raw value and the wildcard gets its lowercased string form. The flag is
     * ONE only for an empty String: "ABC" gives "abc" with flag 0, "" gives "" with flag 1, and
     * null gives null with flag 0.
     */
    private static void putTextConditionalAuxRefs(Map<String, Object> m, String basisRef,
            String wildcardBasisRef, String textEmptyFlagRef, Object value) {
        m.put(basisRef, value);
        m.put(wildcardBasisRef, lowerCaseConditionalTextValue(value));
        m.put(textEmptyFlagRef, isConditionalTextEmpty(value) ? BigDecimal.ONE : BigDecimal.ZERO);
    }

    private static void putNumericConditionalCompareRef(Map<String, Object> m, String numericCompareRef,
            Integer numericCompareScale, Object value) {
        if (numericCompareScale == null) {
            return;
        }
        m.put(numericCompareRef, roundConditionalNumericCompareValue(value, numericCompareScale));
    }

    /**
     * Null values and types other than the listed numbers are returned unchanged. Integral types
     * convert exactly through long. Float goes through toString, so 0.1f becomes 0.1 rather than
     * its binary expansion. Rounding is HALF_UP: at scale 2, 2.345 becomes 2.35 and integer 7
     * becomes 7.00.
     */
    private static Object roundConditionalNumericCompareValue(Object value, Integer numericCompareScale) {
        if (value == null || numericCompareScale == null) {
            return value;
        }
        BigDecimal decimal = null;
        if (value instanceof BigDecimal) {
            decimal = (BigDecimal) value;
        } else if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long) {
            decimal = BigDecimal.valueOf(((Number) value).longValue());
        } else if (value instanceof BigInteger) {
            decimal = new BigDecimal((BigInteger) value);
        } else if (value instanceof Float) {
            decimal = new BigDecimal(value.toString());
        } else if (value instanceof Double) {
            decimal = BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (decimal == null) {
            return value;
        }
        return decimal.setScale(numericCompareScale.intValue(), RoundingMode.HALF_UP);
    }

    private static String lowerCaseConditionalTextValue(Object value) {
        if (value == null) {
            return null;
        }
        // Locale.ROOT keeps the lowercasing independent of the JVM default locale.
        return String.valueOf(value).toLowerCase(Locale.ROOT);
    }

    private static boolean isConditionalTextEmpty(Object value) {
        return value instanceof String && ((String) value).isEmpty();
    }

    /**
     * Matches a cuboid measure whose aggregation equals agg and whose valid meta full name equals
     * basisRef. The lowest index wins.
     */
    private static int indexOfCuboidMeasureByBasisRefAndAgg(List<AnalyticalField> cuboidMeasureFields,
                                                            String basisRef, Aggregation agg) {
        if (basisRef == null || basisRef.isEmpty() || cuboidMeasureFields == null || cuboidMeasureFields.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < cuboidMeasureFields.size(); i++) {
            AnalyticalField field = cuboidMeasureFields.get(i);
            if (field == null || field.getAggregation() != agg) {
                continue;
            }
            if (matchesBasisFieldRef(basisRef, field)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * This fallback compares the resolved meta field's full name with each cuboid measure's full
     * name under the same aggregation. The first match wins.
     */
    private static int indexOfCuboidMeasureByMetaAndAgg(List<AnalyticalField> cuboidMeasureFields,
                                                        MetaField metaField, Aggregation agg) {
        if (metaField == null || cuboidMeasureFields == null || cuboidMeasureFields.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < cuboidMeasureFields.size(); i++) {
            AnalyticalField cm = cuboidMeasureFields.get(i);
            if (cm == null || cm.getAggregation() != agg) {
                continue;
            }
            MetaField mf = cm.getMetaField();
            if (mf == null || mf.isInvalid()) {
                continue;
            }
            if (metaField.getFullName().equals(mf.getFullName())) {
                return i;
            }
        }
        return -1;
    }

    private static boolean matchesBasisFieldRef(String basisRef, AnalyticalField field) {
        if (basisRef == null || field == null) {
            return false;
        }
        MetaField metaField = field.getMetaField();
        return metaField != null && !metaField.isInvalid()
                && basisRef.equals(metaField.getFullName());
    }

    /**
     * 命中图表条件样式时写入节点颜色（取 payload 的 pointColor、fontColor 或 backgroundColor）。
     *
     * @param node             图表节点
     * @param measureField     度量字段，先按 id 查找目标，找不到时由 {@link ConditionalStyleCompiler} 解析
     * @param targets          已编译的目标映射
     * @param refBindings      执行期引用绑定
     * @param paramSourceModel 参数来源模型，可为 null
     */
    public static void applyPointColorIfHit(AbstractNormalChartModel.Node node,
                                            AnalyticalField measureField,
                                            Map<String, CompiledTarget> targets,
                                            Map<String, Object> refBindings,
                                            IQingModel paramSourceModel) {
        if (node == null || measureField == null || targets == null || refBindings == null) {
            return;
        }
        // The measure id is tried as a direct key first. The compiler resolves the target only
        // when that lookup misses.
        CompiledTarget ct = targets.get(measureField.getId());
        if (ct == null) {
            ct = ConditionalStyleCompiler.resolveCompiledTargetForMeasure(measureField, targets);
        }
        applyPointColorIfHitWithTarget(node, ct, refBindings, paramSourceModel);
    }

    /**
     * 与 {@link #applyPointColorIfHit(AbstractNormalChartModel.Node, AnalyticalField, Map, Map, IQingModel)} 相同，但目标键由调用方解析。
     *
     * @param applyTargetFieldId {@code targets} 中的目标键
     */
    public static void applyPointColorIfHit(AbstractNormalChartModel.Node node,
                                            String applyTargetFieldId,
                                            Map<String, CompiledTarget> targets,
                                            Map<String, Object> refBindings,
                                            IQingModel paramSourceModel) {
        // No fallback resolution here. A key absent from targets gives a null target, and the node
        // is left unchanged.
        if (node == null || applyTargetFieldId == null || targets == null || refBindings == null) {
            return;
        }
        CompiledTarget ct = targets.get(applyTargetFieldId);
        applyPointColorIfHitWithTarget(node, ct, refBindings, paramSourceModel);
    }

    /**
     * A blank colour becomes null, so resolveChartConditionalPointColor moves on to the next
     * payload key.
     */
    private static String trimStyleColor(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    /**
     * 数据点条件样式颜色：优先 pointColor，否则 fontColor，否则 backgroundColor。
     */
    private static String resolveChartConditionalPointColor(Map<String, String> payload) {
        if (payload == null || payload.isEmpty()) {
            return null;
        }
        // For example, a pointColor of spaces with a fontColor of #f00 yields #f00. If all three
        // keys are blank, null is returned and no colour is set.
        String c = trimStyleColor(payload.get("pointColor"));
        if (c != null) {
            return c;
        }
        c = trimStyleColor(payload.get("fontColor"));
        if (c != null) {
            return c;
        }
        return trimStyleColor(payload.get("backgroundColor"));
    }

    private static void applyPointColorIfHitWithTarget(AbstractNormalChartModel.Node node,
                                                       CompiledTarget ct,
                                                       Map<String, Object> refBindings,
                                                       IQingModel paramSourceModel) {
        if (node == null || refBindings == null) {
            return;
        }
        if (ct == null) {
            return;
        }
        CompiledStyleChain chain = ct.getChartChain();
        if (chain == null) {
            return;
        }
        // A fresh context is built on every call around the same bindings map. Only the first
        // matching rule's payload is used.
        ConditionalStyleExecuteContext ctx = new ConditionalStyleExecuteContext();
        ctx.setRefBindings(refBindings);
        ctx.setParamSourceModel(paramSourceModel);
        try {
            CompiledHit hit = chain.firstMatch(ctx);
            if (hit != null && hit.getStylePayload() != null) {
                String c = resolveChartConditionalPointColor(hit.getStylePayload());
                if (c != null && !c.isEmpty()) {
                    node.setColor(c);
                }
            }
        } catch (ExecuteException ex) {
            // An ExecuteException is logged and the node keeps its colour. Other exceptions are
            // not caught here.
            LogUtil.error("conditional style chart firstMatch failed", ex);
        }
    }

    private static BigDecimal resolveProgressBasisValue(AbstractProgress progressChart, Cuboid cuboid,
                                                        Aggregator[] aggs, String basisRef) {
        // Both the completed and desired fields need valid meta. A percentage is produced only
        // when basisRef equals the completed field's meta full name.
        AnalyticalField completedField = getFirstField(progressChart.getCompleted());
        AnalyticalField desiredField = getFirstField(progressChart.getDesired());
        if (completedField == null || desiredField == null) {
            return null;
        }
        MetaField completedMeta = completedField.getMetaField();
        MetaField desiredMeta = desiredField.getMetaField();
        if (completedMeta == null || completedMeta.isInvalid() || desiredMeta == null || desiredMeta.isInvalid()) {
            return null;
        }
        String completedFn = completedMeta.getFullName();
        if (completedFn == null || !completedFn.equals(basisRef)) {
            return null;
        }
        BigDecimal completedValue = findMeasureValue(cuboid, aggs, completedField);
        BigDecimal desiredValue = findMeasureValue(cuboid, aggs, desiredField);
        // A missing or zero desired value gives null, while a missing completed value counts as 0.
        // The quotient uses 10 decimal places HALF_UP, is multiplied by 100 and has trailing zeros
        // stripped: 3 over 8 gives 0.3750000000, then 37.5000000000, then 37.5.
        if (desiredValue == null || desiredValue.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        if (completedValue == null) {
            completedValue = BigDecimal.ZERO;
        }
        return completedValue.divide(desiredValue, 10, RoundingMode.HALF_UP)
                .multiply(BigDecimal.valueOf(100))
                .stripTrailingZeros();
    }

    /**
     * Only the first field of the set is used. A null or empty set yields null.
     */
    private static AnalyticalField getFirstField(FieldSet fieldSet) {
        if (fieldSet == null || fieldSet.getFieldCount() == 0) {
            return null;
        }
        return fieldSet.getField(0);
    }

    /**
     * Matches on meta full name only, ignoring aggregation, and the first index within the
     * aggregator array's length wins.
     */
    private static BigDecimal findMeasureValue(Cuboid cuboid, Aggregator[] aggs, AnalyticalField field) {
        if (cuboid == null || aggs == null || field == null) {
            return null;
        }
        List<AnalyticalField> measures = cuboid.getMeasureFields();
        if (measures == null) {
            return null;
        }
        MetaField targetMeta = field.getMetaField();
        if (targetMeta == null || targetMeta.isInvalid() || targetMeta.getFullName() == null) {
            return null;
        }
        String targetFn = targetMeta.getFullName();
        for (int i = 0; i < measures.size() && i < aggs.length; i++) {
            AnalyticalField m = measures.get(i);
            if (m == null) {
                continue;
            }
            MetaField mf = m.getMetaField();
            if (mf == null || mf.isInvalid() || mf.getFullName() == null) {
                continue;
            }
            if (mf.getFullName().equals(targetFn)) {
                return (BigDecimal) aggs[i].getValue();
            }
        }
        return null;
    }
}
