/*
 * Small helpers shared by several analyses. One lists a dimension field's distinct members,
 * placing a kept custom order first. The other builds a continuous-color legend preview over a
 * number range taken from the color definition, with defaults. The member lookup builds a
 * dimension field bound to its meta field and collects values through a data-source green channel.
 */
package com.dornemex.abi.domain;

import com.dornemex.abi.core.engine.DataSourceGreenChannel;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.exception.DataTraversalException;
import com.dornemex.abi.core.flattening.common.ContinuousColorConfirmer;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.ContinuousColor;
import com.dornemex.abi.core.model.exhibition.common.Legends;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.DataSourceNoDataException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * 各类分析共用的小业务：维度成员的手动排序、连续色的预览
 */
public class SharedDomain extends AbstractDomain {

    /**
     * Default preview range: 0 when no minimum is given, 100 when no maximum is given.
     */
    private static final BigDecimal PREVIEW_MIN = BigDecimal.ZERO;
    private static final BigDecimal PREVIEW_MAX = BigDecimal.valueOf(100);

    public SharedDomain(IDataSourceCreator dataSourceCreator) {
        super(dataSourceCreator);
    }

    /**
     * 手动排序的维度成员：原排序中仍存在的成员保持原顺序在前，新出现的成员按自然顺序追加在后
     *
     * @param meta 为null时从数据源读取
     */
    public List<String> getCustomizedOrderDimensionMembers(String fieldFullName, List<String> oriCustomOrder,
            Meta meta) throws AnalysisException {
        // A null meta is read from the data source, which is an extra round trip.
        if (meta == null) {
            meta = new MetaDomain(getDataSourceCreator()).getMeta();
        }
        MetaField mf = MetaField.getNotNullInstance(meta.createSearchingMap(), fieldFullName);

        AnalyticalField field = new AnalyticalField();
        field.setName(fieldFullName);
        field.setRole(AnalyticalField.ROLE_DIMENSION);
        field.bindMetaField(mf);

        // TreeSet drops duplicates and sorts by string text. Example: "10" sorts before "9".
        final Set<String> members = new TreeSet<String>();
        DataSourceGreenChannel greenChannel = new DataSourceGreenChannel(createDataSourceVisitor());
        try {
            greenChannel.getDistinctValue(field, new DataSourceGreenChannel.AbstractValueCollecter() {
                @Override
                public void accept(Map<String, Object> values) {
                    // Null values are ignored, so a null member never appears in the result.
                    Object value = values.get(fieldFullName);
                    if (value != null) {
                        members.add(value.toString());
                    }
                }
            });
        } catch (DataSourceNoDataException e) {
            // 没有数据，则没有成员
        } catch (AbstractDataSourceException ex) {
            throw DataTraversalException.createGetDistinctError(ex);
        }

        Set<String> result = new LinkedHashSet<String>();
        // Example: earlier order [c, x, a] with members {a, b, c} gives [c, a, b]. x is dropped
        // because it no longer exists.
        if (oriCustomOrder != null) {
            for (Object member : oriCustomOrder) {
                if (member != null && members.contains(member.toString())) {
                    result.add(member.toString());
                }
            }
        }
        result.addAll(members);
        return new ArrayList<String>(result);
    }

    /**
     * 预览连续色：数值区间取定义的最小、最大值，未定义时取0~100（定义了中点且中点不大于0时，最小值取其对称值）
     */
    public Legends.ContinuousColorLegend previewContinuousColor(ContinuousColor model) {
        BigDecimal max = parseNumber(model.getMax(), PREVIEW_MAX);
        BigDecimal middle = parseNumber(model.getMiddle(), null);
        // Example: middle -20 and max 100 give a default minimum of -140, so the middle sits
        // halfway. A middle above 0 leaves the default minimum at 0.
        BigDecimal defaultMin = (middle != null && middle.compareTo(PREVIEW_MIN) <= 0) ? middle.multiply(BigDecimal.valueOf(2))
                .subtract(max) : PREVIEW_MIN;
        BigDecimal min = parseNumber(model.getMin(), defaultMin);
        // A minimum above the maximum is swapped, so the confirmer always gets min ≤ max.
        if (min.compareTo(max) > 0) {
            BigDecimal temp = min;
            min = max;
            max = temp;
        }

        ContinuousColorConfirmer confirmer = new ContinuousColorConfirmer(min, max);
        confirmer.setDefinition(model);
        // getColor计算色域，创建图例前必须调用
        confirmer.getColor(min);
        // Bounds are shown as plain text without trailing zeros, for example 100.00 as "100".
        return confirmer.createLegend(min.stripTrailingZeros().toPlainString(), max.stripTrailingZeros().toPlainString());
    }

    private static BigDecimal parseNumber(String text, BigDecimal defaultValue) {
        // Blank or unparseable text falls back to the default, which may be null when no default
        // is passed.
        if (text == null || text.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
