/*
 * Compiles the conditional style cards of a chart into parsed predicate formulas, grouped by the
 * chart field each card styles. compile filters cards against the chart, then picks one comparison
 * mode per card: date grain, rounded number or text. buildFormula renders each rule as formula
 * text for that mode, and compileRule parses it with a shared function registry and reference
 * confirmer. The parsed rules are gathered into highlight, icon and chart chains for each target
 * field. collectBasisFields uses the same card filters to report each usable card's basis field
 * and aggregation, flagging basis fields that are absent from the chart.
 */
package com.dornemex.abi.core.engine.conditional;

import com.dornemex.abi.common.grammar.Parser;
import com.dornemex.abi.common.i18n.util.CalendarUtil;
import com.dornemex.abi.core.condition.ConditionalRule;
import com.dornemex.abi.core.condition.ConditionalStyleCard;
import com.dornemex.abi.core.condition.OperatorEnum;
import com.dornemex.abi.core.model.analysis.common.Aggregation;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.PartValue;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.CompositeChart;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.util.LogUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 条件样式规则编译器。
 * <p>把卡片列表编译为 {@link CompiledStyleChain}，按 applyTarget 分组，
 * 供渲染期直接求值。数值字面量原样写入公式；文本字面量用双引号包裹并转义。</p>
 */
public final class ConditionalStyleCompiler {

    /**
     * 每个图表最多编译的条件样式卡片数，超出部分被忽略。
     */
    public static final int MAX_CONDITIONAL_STYLE_CARDS = 20;

    /**
     * 表格与常规图表分别使用的函数注册表。
     */
    private static final com.dornemex.abi.common.grammar.FunctionProvider FP_TABLE = createProvider(true);
    /**
     * Both registries are built once when the class loads and are shared by every compile call;
     * compile picks FP_TABLE only when the chart type is exactly SquareChartType.Table.
     */
    private static final com.dornemex.abi.common.grammar.FunctionProvider FP_CHART = createProvider(false);

    /**
     * 解析公式时用于确认上下文相关引用的确认器。
     */
    private static final ConditionalStyleRefConfirmer REF_CONFIRM =
            new ConditionalStyleRefConfirmer();

    /**
     * Every provider gets the common function set plus exactly one of the table set or the
     * normal-chart set; the two are never registered together.
     */
    private static com.dornemex.abi.common.grammar.FunctionProvider createProvider(boolean table) {
        com.dornemex.abi.common.grammar.FunctionProvider fp =
                new com.dornemex.abi.common.grammar.FunctionProvider();
        com.dornemex.abi.core.flattening.common.func.FunctionRegister.registCommon(fp);
        if (table) {
            com.dornemex.abi.core.flattening.common.func.FunctionRegister.registAboutTableChart(fp);
        } else {
            com.dornemex.abi.core.flattening.common.func.FunctionRegister.registAboutNormalChart(fp);
        }
        return fp;
    }

    private ConditionalStyleCompiler() {
    }

    // ==================== 收集基础字段 ====================

    /**
     * @param chart 图表
     * @return 图表条件样式卡片的基础字段描述符；chart 为 null 时返回空列表
     */
    public static List<BasisFieldDescriptor> collectBasisFields(AbstractChart chart) {
        // A null chart stops here before any card list is read, so the caller always gets a list
        // and never null.
        if (chart == null) {
            return Collections.emptyList();
        }
        // Passing the chart keeps both chart-dependent checks active: right-axis targets of
        // composite charts are dropped and the implicit flag is computed.
        return collectBasisFields(chart, chart.getConditionalStyleCards());
    }

    /**
     * 按给定卡片列表收集基础字段描述符（无图表上下文，implicit 均为 false）。
     * <p>跳过空卡片、未通过校验的卡片以及缺少 applyTarget / basisField 的卡片。</p>
     */
    public static List<BasisFieldDescriptor> collectBasisFields(List<ConditionalStyleCard> cards) {
        // With no chart, right-axis targets are kept and every descriptor has implicit set to
        // false.
        return collectBasisFields(null, cards);
    }

    private static List<BasisFieldDescriptor> collectBasisFields(AbstractChart chart, List<ConditionalStyleCard> cards) {
        // The empty result is the shared immutable list, so callers must not add to it.
        if (cards == null || cards.isEmpty()) {
            return Collections.emptyList();
        }
        List<BasisFieldDescriptor> out = new ArrayList<BasisFieldDescriptor>();
        // Descriptors follow card order and are not merged, so two cards on the same basis field
        // yield two descriptors.
        for (ConditionalStyleCard card : cards) {
            // validate rejects cards holding more than 50 rules or more than 50 icon rules.
            if (card == null || !validate(card)) {
                continue;
            }
            // isEmpty treats whitespace-only text as missing, so such cards are skipped like null
            // ones.
            if (isEmpty(card.getApplyTarget()) || isEmpty(card.getBasisField())) {
                continue;
            }
            // 复合图右轴系列不参与条件样式，不产出基础字段。
            if (chart != null && isCompositeLineMeasureApplyTarget(chart, card.getApplyTarget())) {
                continue;
            }
            BasisFieldDescriptor d = new BasisFieldDescriptor();
            d.setFieldRef(card.getBasisField());
            d.setAggregation(card.getAggregation());
            // True only when a chart is known and no valid field's meta full name equals the
            // trimmed basis field.
            boolean implicitLiteral = (chart != null) && isImplicitBasisField(chart, card.getBasisField());
            d.setImplicit(implicitLiteral);
            out.add(d);
        }
        return out;
    }

    /**
     * 判断基础字段是否未出现在图表中：遍历图表所有字段，比较有效 MetaField 的 fullName 与引用字符串。
     *
     * @param chart 图表上下文
     * @param basisField 基础字段引用标识
     * @return true 表示图表中没有该基础字段；chart 为 null 或引用为空时返回 false
     */
    public static boolean isImplicitBasisField(AbstractChart chart, final String basisField) {
        // Null chart or blank reference reports the field as present, so callers cannot tell these
        // cases from a real match.
        if (chart == null || isEmpty(basisField)) {
            return false;
        }
        final String ref = basisField.trim();
        // A one-element array lets the anonymous visitor record the result, because locals it
        // captures must be effectively final.
        final boolean[] found = new boolean[1];
        chart.visitAllFields(new AbstractChart.AbstractFieldVisitor() {
            @Override
            public boolean visit(AnalyticalField field) {
                if (field == null) {
                    return false;
                }
                com.dornemex.abi.core.model.meta.MetaField mf = field.getMetaField();
                // Invalid meta fields are ignored, so a basis field whose only chart field is
                // invalid counts as implicit.
                if (mf != null && !mf.isInvalid() && ref.equals(mf.getFullName())) {
                    // The flag is only ever set and never cleared, so the result holds even if the
                    // visitor keeps visiting after a match.
                    found[0] = true;
                    return true;
                }
                return false;
            }
        });
        // Negated because the method reports absence.
        return !found[0];
    }

    /**
     * 判断条件样式基础字段是否作为维度绑定在图表上。
     */
    private static boolean isBasisFieldBoundAsDimension(AbstractChart chart, final String basisField) {
        // Same lookup as isImplicitBasisField but restricted to dimensions; the result is not
        // negated.
        if (chart == null || isEmpty(basisField)) {
            return false;
        }
        final String ref = basisField.trim();
        final boolean[] found = new boolean[1];
        chart.visitAllFields(new AbstractChart.AbstractFieldVisitor() {
            @Override
            public boolean visit(AnalyticalField field) {
                // Measures are skipped, so a field bound only as a measure returns false and
                // compile drops a NONE-aggregation card on it.
                if (field == null || !field.isDimension()) {
                    return false;
                }
                com.dornemex.abi.core.model.meta.MetaField mf = field.getMetaField();
                if (mf != null && !mf.isInvalid() && ref.equals(mf.getFullName())) {
                    found[0] = true;
                    return true;
                }
                return false;
            }
        });
        return found[0];
    }

    /**
     * 判断在无聚合（空或 NONE）时，基础字段是否为图表上绑定的日期维，此时按数值语义比较。
     */
    private static boolean isDateDimensionBasisWithImplicitNumericCells(
            AbstractChart chartMeta,
            ConditionalStyleCard card
    ) {
        // Null input means no implicit numeric handling, leaving the card on the text path.
        if (chartMeta == null || card == null) {
            return false;
        }
        String agg = card.getAggregation();
        // Any non-blank aggregation other than NONE, compared case-insensitively, rules this path
        // out.
        if (agg != null && !agg.trim().isEmpty() && !"NONE".equalsIgnoreCase(agg.trim())) {
            return false;
        }
        final String ref = card.getBasisField();
        if (isEmpty(ref)) {
            return false;
        }
        final boolean[] found = new boolean[1];
        chartMeta.visitAllFields(new AbstractChart.AbstractFieldVisitor() {
            @Override
            public boolean visit(AnalyticalField field) {
                if (field == null || !field.isDimension()) {
                    return false;
                }
                com.dornemex.abi.core.model.meta.MetaField mf = field.getMetaField();
                if (mf == null || mf.isInvalid() || !ref.equals(mf.getFullName())) {
                    return false;
                }
                // Only a DATE-typed dimension qualifies; a same-named dimension of any other type
                // leaves the flag false.
                if (mf.getDataType() == DataType.DATE) {
                    found[0] = true;
                    return true;
                }
                return false;
            }
        });
        return found[0];
    }

    /**
     * 日期基础字段的比较粒度。
     * <p>非日期字段返回 null；MAX/MIN 聚合按整日（{@link PartValue#DATE_YMD}）比较；
     * CNT/CNTD 返回 null（按普通数值比较）；其它情况取图表日期维中最细的粒度，
     * 未配置 partValue 的日期维视为 {@link PartValue#DATE_YMD}。</p>
     */
    private static PartValue resolveDateComparisonPartValue(AbstractChart chartMeta, ConditionalStyleCard card) {
        // Null here tells buildFormula to use the plain numeric or text branch instead of a date
        // branch.
        if (chartMeta == null || card == null) {
            return null;
        }
        // The basis may be a dimension or a measure; any valid DATE field with that full name
        // counts.
        if (!isDateBasisField(chartMeta, card.getBasisField())) {
            return null;
        }
        // Blank, NONE and unrecognised aggregation names all become null and fall through to the
        // grain search.
        Aggregation agg = parseAggregation(card.getAggregation());
        // MAX and MIN are compared by whole day regardless of the chart's date grain.
        if (agg == Aggregation.MAX || agg == Aggregation.MIN) {
            return PartValue.DATE_YMD;
        }
        // Counts of a date field are plain numbers, so null sends them to the rounded numeric
        // path.
        if (agg == Aggregation.CNT || agg == Aggregation.CNTD) {
            return null;
        }
        // Scans every valid DATE dimension in the chart, not only the basis field, and keeps the
        // one with the highest grainOrdinal.
        final PartValue[] finest = new PartValue[1];
        chartMeta.visitAllFields(new AbstractChart.AbstractFieldVisitor() {
            @Override
            public boolean visit(AnalyticalField field) {
                if (field == null || !field.isDimension()) {
                    return false;
                }
                com.dornemex.abi.core.model.meta.MetaField mf = field.getMetaField();
                if (mf == null || mf.isInvalid() || mf.getDataType() != DataType.DATE) {
                    return false;
                }
                PartValue pv = (field.getPartValue() == null) ? PartValue.DATE_YMD : field.getPartValue();
                // Only a strictly finer grain replaces the current one, so on ties the first
                // dimension visited wins.
                if (finest[0] == null || isFinerGrain(pv, finest[0])) {
                    finest[0] = pv;
                }
                return false;
            }
        });
        // Null when the chart has no valid DATE dimension, for example a date basis bound only as
        // a measure with SUM.
        return finest[0];
    }

    /**
     * 时间粒度序数，越大越细：null 最粗，未识别的粒度视为最细。
     */
    private static int grainOrdinal(PartValue pv) {
        if (pv == null) {
            return 0;
        }
        // For example a chart with DATE_YEAR and DATE_YM dimensions resolves to DATE_YM, since 5
        // is greater than 1.
        switch (pv) {
            case DATE_YEAR:
                return 1;
            case DATE_QUARTER:
                return 2;
            case DATE_YQ:
                return 3;
            case DATE_MONTH:
                return 4;
            case DATE_YM:
                return 5;
            case DATE_DAY:
                return 6;
            case DATE_YMD:
                return 7;
            default:
                return 8;
        }
    }

    /**
     * Strict comparison, so equal grains never count as finer.
     */
    private static boolean isFinerGrain(PartValue candidate, PartValue current) {
        return grainOrdinal(candidate) > grainOrdinal(current);
    }

    /**
     * Unlike isDateDimensionBasisWithImplicitNumericCells, this matches any valid DATE field,
     * dimension or measure.
     */
    private static boolean isDateBasisField(AbstractChart chartMeta, final String basisField) {
        if (chartMeta == null || isEmpty(basisField)) {
            return false;
        }
        final String ref = basisField.trim();
        final boolean[] found = new boolean[1];
        chartMeta.visitAllFields(new AbstractChart.AbstractFieldVisitor() {
            @Override
            public boolean visit(AnalyticalField field) {
                if (field == null) {
                    return false;
                }
                com.dornemex.abi.core.model.meta.MetaField mf = field.getMetaField();
                if (mf == null || mf.isInvalid() || mf.getDataType() != DataType.DATE) {
                    return false;
                }
                if (ref.equals(mf.getFullName())) {
                    found[0] = true;
                    return true;
                }
                return false;
            }
        });
        return found[0];
    }

    /**
     * fromPersistance receives the trimmed, upper-cased name; any exception it throws is swallowed
     * and reported as null, the same as NONE.
     */
    private static Aggregation parseAggregation(String aggregation) {
        if (isEmpty(aggregation) || "NONE".equalsIgnoreCase(aggregation.trim())) {
            return null;
        }
        try {
            return Aggregation.fromPersistance(aggregation.trim().toUpperCase());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * 日期阈值展开后的闭开区间 [startInclusive, nextStartExclusive)。
     */
    private static final class DateWindow {
        /**
         * Start of the grain period that contains the threshold, at midnight.
         */
        private final Calendar startInclusive;
        /**
         * Start of the following period; formulas compare against it with a strict less-than.
         */
        private final Calendar nextStartExclusive;

        private DateWindow(Calendar startInclusive, Calendar nextStartExclusive) {
            this.startInclusive = startInclusive;
            this.nextStartExclusive = nextStartExclusive;
        }
    }

    /** 绝对值不小于该值的纯数字阈值按毫秒时间戳解析。 */
    private static final long COND_STYLE_DATE_RAW_MS_THRESHOLD = 100_000_000_000L;

    /**
     * 解析日期阈值字符串：8 位 yyyyMMdd（19000101..29991231），或毫秒时间戳（截到当天零点）。
     *
     * @return false：解析失败，start 不可用
     */
    private static boolean tryFillCalendarFromCondStyleDateRaw(String raw, Calendar start) {
        if (isEmpty(raw) || start == null) {
            return false;
        }
        String s = raw.trim();
        final long num;
        try {
            // Non-integer text, including any decimal value, fails here.
            num = Long.parseLong(s);
        } catch (NumberFormatException ignore) {
            return false;
        }
        // Only exactly eight characters take this branch, so a leading sign or extra padding
        // digits send the value to the timestamp test instead.
        if (s.length() == 8 && num >= 19000101L && num <= 29991231L) {
            // The digits split as num / 10000 for the year, (num / 100) % 100 for the month and
            // num % 100 for the day.
            int y = (int) (num / 10000);
            int mo = (int) ((num / 100) % 100);
            int d = (int) (num % 100);
            // Only the month and day ranges are checked; month length is not consulted.
            if (mo < 1 || mo > 12 || d < 1 || d > 31) {
                return false;
            }
            // Calendar months are zero-based, hence mo - 1; hour, minute and second are zeroed so
            // the start is midnight.
            start.set(y, mo - 1, d, 0, 0, 0);
            // The six-argument set leaves milliseconds untouched, so they are cleared separately.
            start.set(Calendar.MILLISECOND, 0);
            return true;
        }
        // Eight-digit values outside the date range are far below the threshold, so they fail like
        // every other small integer and are never read as timestamps.
        if (Math.abs(num) >= COND_STYLE_DATE_RAW_MS_THRESHOLD) {
            // The timestamp is truncated to midnight in the calendar's own time zone.
            start.setTimeInMillis(num);
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            return true;
        }
        return false;
    }

    /**
     * 把单个日期阈值按对应粒度展开为 [开始, 下一粒度开始) 闭开区间。
     *
     * @param raw 日期原值（yyyyMMdd 或毫秒时间戳）
     * @param pv 比较粒度
     * @return 区间；解析失败返回 null
     */
    private static DateWindow toDateWindow(String raw, PartValue pv) {
        if (isEmpty(raw) || pv == null) {
            return null;
        }
        Calendar start = CalendarUtil.create();
        // A failed parse leaves no usable start, so the whole window is rejected.
        if (!tryFillCalendarFromCondStyleDateRaw(raw, start)) {
            return null;
        }
        // Every branch below reassigns nextStart after adjusting start, so this first clone is
        // only a placeholder.
        Calendar nextStart = (Calendar) start.clone();
        switch (pv) {
            case DATE_YEAR:
                // Year grain snaps to the first day of the year and spans exactly one year.
                start.set(start.get(Calendar.YEAR), 0, 1, 0, 0, 0);
                start.set(Calendar.MILLISECOND, 0);
                nextStart = (Calendar) start.clone();
                nextStart.add(Calendar.YEAR, 1);
                break;
            case DATE_QUARTER:
            case DATE_YQ:
                // Integer division snaps the zero-based month to its quarter's first month, for
                // example month index 7 gives 7 / 3 * 3 = 6.
                int month = start.get(Calendar.MONTH) / 3 * 3;
                start.set(start.get(Calendar.YEAR), month, 1, 0, 0, 0);
                start.set(Calendar.MILLISECOND, 0);
                nextStart = (Calendar) start.clone();
                nextStart.add(Calendar.MONTH, 3);
                break;
            // Month grains snap to the first day of the month and span one month.
            case DATE_MONTH:
            case DATE_YM:
                start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), 1, 0, 0, 0);
                start.set(Calendar.MILLISECOND, 0);
                nextStart = (Calendar) start.clone();
                nextStart.add(Calendar.MONTH, 1);
                break;
            // Day grains and any other grain leave start at midnight of the parsed day and span
            // one day.
            case DATE_DAY:
            case DATE_YMD:
            default:
                nextStart = (Calendar) start.clone();
                nextStart.add(Calendar.DAY_OF_MONTH, 1);
                break;
        }
        return new DateWindow(start, nextStart);
    }

    /**
     * 构造语法层的 {@code DATE(yyyy,M,d)} 字面量。
     */
    private static String dateLiteral(Calendar calendar) {
        // The month is converted from zero-based to one-based; components are not zero-padded.
        return "DATE("
                + calendar.get(Calendar.YEAR)
                + ","
                + (calendar.get(Calendar.MONTH) + 1)
                + ","
                + calendar.get(Calendar.DAY_OF_MONTH)
                + ")";
    }

    private static String serialLiteral(Calendar calendar) {
        // The calendar is converted by Aggregator.calendarToBigDecimal, so the literal is on the
        // same scale as that converter's output.
        BigDecimal number = com.dornemex.abi.core.engine.Aggregator.calendarToBigDecimal(calendar);
        // toPlainString keeps exponent notation out of the formula, since stripTrailingZeros alone
        // would print 45000.000 as 4.5E+4.
        return number.stripTrailingZeros().toPlainString();
    }

    /**
     * @return 该图表类型是否支持条件样式；null 返回 false
     */
    public static boolean isConditionalStyleSupported(SquareChartType chartType) {
        if (chartType == null) {
            return false;
        }
        // Eleven chart types are enabled; every other value returns false.
        switch (chartType) {
            case Table:
            case Column:
            case StackedColumn:
            case PercentStackedColumn:
            case Bar:
            case StackedBar:
            case PercentStackedBar:
            case Composite:
            case ProgressBar:
            case ProgressColumn:
            case ProgressCircle:
                return true;
            default:
                return false;
        }
    }

    // ==================== 编译主入口 ====================

    /**
     * 编译条件样式卡片：
     * <ol>
     *   <li>图表类型不支持时返回空；卡片超过上限时只编译前 {@link #MAX_CONDITIONAL_STYLE_CARDS} 张；</li>
     *   <li>逐条规则拼装公式并用 {@link Parser#parse(String)} 预解析；</li>
     *   <li>按 applyTarget 分组成链。</li>
     * </ol>
     *
     * @param cards 卡片列表（可为 null/空 → 返回空）
     * @param chartMeta 图表元数据（可为 null → 返回空）
     * @return applyTarget → CompiledTarget 映射（可能为空，从不返回 null）
     */
    public static Map<String, CompiledTarget> compile(
            List<ConditionalStyleCard> cards,
            AbstractChart chartMeta
    ) {
        // The empty result is the shared immutable map.
        if (cards == null || cards.isEmpty() || chartMeta == null) {
            return Collections.emptyMap();
        }
        // 类型判定：不支持的类型直接整体禁用
        if (!isConditionalStyleSupported(chartMeta.getChartType())) {
            return Collections.emptyMap();
        }
        List<ConditionalStyleCard> work = cards;
        // Cards beyond the limit are dropped by list position, not by validity, so invalid cards
        // among the first twenty still use up slots.
        if (cards.size() > MAX_CONDITIONAL_STYLE_CARDS) {
            LogUtil.warn("conditional style: compiling only first "
                    + MAX_CONDITIONAL_STYLE_CARDS + " of " + cards.size() + " cards");
            // Copying the sublist detaches iteration from the caller's list.
            work = new ArrayList<ConditionalStyleCard>(cards.subList(0, MAX_CONDITIONAL_STYLE_CARDS));
        }
        // 表格用表格函数集，其余图表用常规函数集
        boolean isTable = chartMeta.getChartType() == SquareChartType.Table;
        com.dornemex.abi.common.grammar.FunctionProvider fp = isTable ? FP_TABLE : FP_CHART;

        // Each group keeps the order in which targets first appear, and each target's rules keep
        // card order then rule order.
        Map<String, List<CompiledRule>> highlight = new LinkedHashMap<String, List<CompiledRule>>();
        Map<String, List<CompiledRule>> icon = new LinkedHashMap<String, List<CompiledRule>>();
        Map<String, List<CompiledRule>> chart = new LinkedHashMap<String, List<CompiledRule>>();
        // Icon extras are kept per target and keyed by card id, so a later card with the same id
        // replaces an earlier one.
        Map<String, Map<String, com.dornemex.abi.core.condition.IconMore>> iconMoreByTarget
                = new LinkedHashMap<String, Map<String, com.dornemex.abi.core.condition.IconMore>>();

        for (ConditionalStyleCard card : work) {
            // Null cards reach validate, which returns false for them.
            if (!validate(card) || isEmpty(card.getApplyTarget()) || isEmpty(card.getBasisField())) {
                continue;
            }
            // 基础字段不在图表中：跳过
            if (isImplicitBasisField(chartMeta, card.getBasisField())) {
                LogUtil.warn("conditional style: skipping card '" + card.getId()
                        + "', basis field '" + card.getBasisField() + "' not found in chart");
                continue;
            }
            // 无聚合时基础字段必须作为维度绑定
            String agg = card.getAggregation();
            // The condition reads: the aggregation is blank or NONE, and the basis field is not
            // bound as a dimension.
            if (!(agg != null && !agg.trim().isEmpty() && !"NONE".equalsIgnoreCase(agg.trim()))
                    && !isBasisFieldBoundAsDimension(chartMeta, card.getBasisField())) {
                LogUtil.warn("conditional style: skipping card '" + card.getId()
                        + "', basis field '" + card.getBasisField() + "' is not bound as dimension for NONE aggregation");
                continue;
            }
            // 归一化为字段 ID
            String at = canonicalizeApplyTarget(chartMeta, card.getApplyTarget());
            // 复合图右轴系列不参与条件样式
            if (isCompositeLineMeasureApplyTarget(chartMeta, at)) {
                continue;
            }
            // Any real aggregation makes the comparison numeric; without one, only a DATE
            // dimension basis does, and the outer blank/NONE test repeats the one inside that
            // helper.
            boolean numericBasis = isNumericAggregation(card.getAggregation())
                    || (isDateDimensionBasisWithImplicitNumericCells(chartMeta, card)
                    && (card.getAggregation() == null
                    || card.getAggregation().trim().isEmpty()
                    || "NONE".equalsIgnoreCase(card.getAggregation().trim())));
            // 日期基础字段的比较粒度；非日期比较为 null
            PartValue datePartValue = numericBasis ? resolveDateComparisonPartValue(chartMeta, card) : null;
            // 非日期数值比较：按度量格式的小数位对字面量修约；日期/文本比较为 null
            Integer numericCompareScale = (numericBasis && datePartValue == null)
                    ? resolveNumericCompareScale(chartMeta, card) : null;

            if (isTable) {
                // 表格：highlight / icon / iconMore 三键分流
                if (card.isHighlightEnabled() && card.getRules() != null) {
                    for (ConditionalRule r : card.getRules()) {
                        // Each rule compiles independently; a rule that fails is dropped without
                        // affecting its siblings.
                        CompiledRule cr = compileRule(fp, card, r, numericBasis, datePartValue, numericCompareScale);
                        if (cr != null) {
                            addRule(highlight, at, cr);
                        }
                    }
                }
                if (card.isIconEnabled() && card.getIconRules() != null) {
                    for (ConditionalRule r : card.getIconRules()) {
                        CompiledRule cr = compileRule(fp, card, r, numericBasis, datePartValue, numericCompareScale);
                        if (cr != null) {
                            addRule(icon, at, cr);
                        }
                    }
                    // Extras are recorded only when icons are enabled and the icon rule list is
                    // non-null, even if none of the icon rules compiled.
                    if (card.getIconMore() != null) {
                        Map<String, com.dornemex.abi.core.condition.IconMore> m
                                = iconMoreByTarget.get(at);
                        if (m == null) {
                            m = new LinkedHashMap<String, com.dornemex.abi.core.condition.IconMore>();
                            iconMoreByTarget.put(at, m);
                        }
                        m.put(card.getId(), card.getIconMore());
                    }
                }
            } else {
                // 常规/组合图：统一收集到 chart 键
                if (card.getRules() != null) {
                    for (ConditionalRule r : card.getRules()) {
                        CompiledRule cr = compileRule(fp, card, r, numericBasis, datePartValue, numericCompareScale);
                        if (cr != null) {
                            addRule(chart, at, cr);
                        }
                    }
                }
            }
        }

        // 按 applyTarget 汇总成链
        Map<String, CompiledTarget> out = new LinkedHashMap<String, CompiledTarget>();
        // The HashSet merges targets from the three groups, so the output map follows hash order
        // rather than card order.
        java.util.HashSet<String> keys = new java.util.HashSet<String>();
        keys.addAll(highlight.keySet());
        keys.addAll(icon.keySet());
        keys.addAll(chart.keySet());
        for (String at : keys) {
            // A group with no rules for this target yields a null chain; since every key came from
            // at least one group, at least one of the three chains is non-null.
            CompiledStyleChain hlChain = toChain(highlight.get(at));
            CompiledStyleChain icChain = toChain(icon.get(at));
            CompiledStyleChain chChain = toChain(chart.get(at));
            Map<String, com.dornemex.abi.core.condition.IconMore> im
                    = iconMoreByTarget.get(at);
            // Targets without icon extras get an immutable empty map rather than null.
            if (im == null) {
                im = Collections.emptyMap();
            }
            CompiledTarget target = new CompiledTarget(
                    at, hlChain, icChain, chChain, im);
            out.put(at, target);
        }
        return out;
    }

    /**
     * 判定 applyTarget 是否命中复合图右轴上的字段。
     *
     * @param chartMeta 图表（非复合图或无右轴返回 false）
     * @param applyTarget 适用目标
     * @return true 表示该目标应跳过条件样式
     */
    private static boolean isCompositeLineMeasureApplyTarget(AbstractChart chartMeta, String applyTarget) {
        // Only CompositeChart instances have a right Y axis; every other chart type returns false.
        if (chartMeta == null || isEmpty(applyTarget) || !(chartMeta instanceof CompositeChart)) {
            return false;
        }
        com.dornemex.abi.core.model.analysis.square.FieldSet rightY
                = ((CompositeChart) chartMeta).getRightYAxis();
        if (rightY == null) {
            return false;
        }
        String at = applyTarget.trim();
        // The right-axis fields are scanned in axis order, and the first match decides.
        for (int i = 0; i < rightY.getFieldCount(); i++) {
            if (fieldMatchesApplyTarget(rightY.getField(i), at)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 把 applyTarget（可能是字段 id、name、displayName 或 MetaField 的 fullName/pureName）
     * 归一化为首个匹配字段的 id；未匹配时返回去除首尾空白的原值。
     */
    public static String canonicalizeApplyTarget(AbstractChart chartMeta, final String applyTarget) {
        if (chartMeta == null || isEmpty(applyTarget)) {
            return applyTarget == null ? null : applyTarget.trim();
        }
        final String raw = applyTarget.trim();
        final String[] resolved = new String[1];
        // The first matching field in visit order wins, so when two fields share a name or display
        // name the earlier one's id is used.
        chartMeta.visitAllFields(new AbstractChart.AbstractFieldVisitor() {
            @Override
            public boolean visit(AnalyticalField field) {
                if (field == null) {
                    return false;
                }
                if (fieldMatchesApplyTarget(field, raw)) {
                    String fid = field.getId();
                    // A matching field without an id falls back to the trimmed input.
                    resolved[0] = (fid != null) ? fid.trim() : raw;
                    return true;
                }
                return false;
            }
        });
        // An unmatched target stays as given, so its chain is stored under a key that
        // resolveCompiledTargetForMeasure will only find if it equals a field id.
        return isEmpty(resolved[0]) ? raw : resolved[0];
    }

    /**
     * Comparisons are exact and case-sensitive; the caller must pass a non-null, already trimmed
     * target.
     */
    private static boolean fieldMatchesApplyTarget(AnalyticalField field, String applyTarget) {
        if (field == null) {
            return false;
        }
        if (applyTarget.equals(field.getId())) {
            return true;
        }
        if (field.getName() != null && applyTarget.equals(field.getName())) {
            return true;
        }
        if (field.getDisplayName() != null && applyTarget.equals(field.getDisplayName())) {
            return true;
        }
        com.dornemex.abi.core.model.meta.MetaField mf = field.getMetaField();
        if (mf != null) {
            if (mf.getFullName() != null && applyTarget.equals(mf.getFullName())) {
                return true;
            }
            if (mf.getPureName() != null && applyTarget.equals(mf.getPureName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 按字段 id 取编译结果；字段为 null 或映射为空时返回 null。
     */
    public static CompiledTarget resolveCompiledTargetForMeasure(AnalyticalField field,
            Map<String, CompiledTarget> targets) {
        if (field == null || targets == null || targets.isEmpty()) {
            return null;
        }
        // Lookup is by id only, which works because compile stores canonicalized field ids as keys
        // whenever the applyTarget matched a field.
        return targets.get(field.getId());
    }

    /** 把某 applyTarget 的规则纳入对应分组 */
    private static void addRule(Map<String, List<CompiledRule>> map, String at, CompiledRule cr) {
        // Creates the target's list on first use so later rules append in order.
        List<CompiledRule> list = map.get(at);
        if (list == null) {
            list = new ArrayList<CompiledRule>();
            map.put(at, list);
        }
        list.add(cr);
    }

    /** 转为 CompiledStyleChain；入参空即返回 null */
    private static CompiledStyleChain toChain(List<CompiledRule> rules) {
        // Null tells CompiledTarget that this group has no rules for the target.
        if (rules == null || rules.isEmpty()) {
            return null;
        }
        return new CompiledStyleChain(rules);
    }

    /**
     * 编译单条规则：拼装条件公式 → Parser.parse → IExpr predicate。
     * <p>解析期间临时设置引用确认器，结束后在 finally 中复位。公式无法构造或解析失败时返回 null。</p>
     */
    private static CompiledRule compileRule(
            com.dornemex.abi.common.grammar.FunctionProvider fp,
            ConditionalStyleCard card, ConditionalRule rule, boolean numericBasis,
            PartValue datePartValue, Integer numericCompareScale
    ) {
        // Rules without an id or operator are dropped before any formula is built.
        if (rule == null || rule.getOperator() == null || isEmpty(rule.getId())) {
            return null;
        }
        String formula;
        try {
            // buildFormula reports a BETWEEN without two values or an unsupported operator by
            // throwing; a null result means the value could not become a literal.
            formula = buildFormula(card, rule, numericBasis, datePartValue, numericCompareScale);
        } catch (IllegalArgumentException ex) {
            LogUtil.error("conditional style rule skipped: " + ex.getMessage());
            return null;
        }
        if (formula == null) {
            return null;
        }
        try {
            // A new Parser per rule, with the shared provider and the shared static confirmer
            // attached for this parse only.
            Parser parser = new Parser();
            parser.setFunctionProvider(fp);
            parser.setContextRelativedExprConfirmer(REF_CONFIRM);
            try {
                com.dornemex.abi.common.grammar.expr.IExpr pred = parser.parse(formula);
                // The rule's style map is passed on as returned by the rule, not copied here.
                Map<String, String> style = rule.getStyle();
                return new CompiledRule(card.getId(), rule.getId(), pred, style);
            } finally {
                // Clearing in finally detaches the shared confirmer from this parser even when
                // parse throws.
                parser.setContextRelativedExprConfirmer(null);
            }
        } catch (com.dornemex.abi.common.grammar.exception.ParserException ex) {
            // Parse errors are logged together with the formula text, and the rule is dropped.
            LogUtil.error("conditional style parse failed: " + formula, ex);
            return null;
        }
    }

    /**
     * NOT(x = NULL) is the non-null test used in every formula this class builds.
     */
    private static String textBasisDefined(String textBasis) {
        return "NOT(" + textBasis + " = NULL)";
    }

    /**
     * Appends a fixed suffix to the basis field name; buildFormula wraps the result in brackets to
     * form a companion reference for case-insensitive text matching.
     */
    static String buildTextWildcardRef(String basisField) {
        return basisField + "__cs_wildcard_lower";
    }

    /**
     * Companion reference whose value is compared with 1 to decide text emptiness.
     */
    static String buildTextEmptyFlagRef(String basisField) {
        return basisField + "__cs_text_empty";
    }

    /**
     * Companion reference used instead of the basis whenever a numeric comparison has a rounding
     * scale.
     */
    static String buildNumericCompareRef(String basisField) {
        return basisField + "__cs_num_cmp";
    }

    private static String lowerCaseLiteral(String raw) {
        if (raw == null) {
            return null;
        }
        // Locale.ROOT keeps the lowercase form independent of the default locale before the value
        // is quoted as text.
        return literal(raw.toLowerCase(Locale.ROOT), false);
    }

    /**
     * 日期阈值按粒度换算为整数（年、季、年*10+季、月、年*100+月、日、yyyyMMdd）。
     * <p>非整数返回 null；是整数但无法解析为日期时原样返回该整数。</p>
     *
     * @param raw 阈值
     * @param pv 比较粒度；null 返回 null
     * @return 整数；解析失败返回 null
     */
    private static Long toDateInt(String raw, PartValue pv) {
        if (isEmpty(raw) || pv == null) {
            return null;
        }
        String s = raw.trim();
        final long num;
        try {
            // Non-integer thresholds yield null, which drops the rule for single-value operators
            // and skips the item in lists.
            num = Long.parseLong(s);
        } catch (NumberFormatException ex) {
            return null;
        }
        Calendar c = CalendarUtil.create();
        if (!tryFillCalendarFromCondStyleDateRaw(s, c)) {
            // An integer that is not a date passes through unchanged, so a quarter threshold of 3
            // stays 3 and compares directly with quarter values.
            return num;
        }
        int y = c.get(Calendar.YEAR);
        int mo = c.get(Calendar.MONTH) + 1;
        int d = c.get(Calendar.DAY_OF_MONTH);
        // Quarter comes from the zero-based month, for example month index 7 gives 7 / 3 + 1 = 3.
        int q = c.get(Calendar.MONTH) / 3 + 1;
        long result;
        switch (pv) {
            case DATE_YEAR:
                result = y;
                break;
            case DATE_QUARTER:
                result = q;
                break;
            case DATE_YQ:
                // Year-quarter packs as year * 10 + quarter and year-month as year * 100 + month,
                // so packed values sort in time order.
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
            // DATE_YMD and any other grain pack as yyyyMMdd.
            default:
                result = y * 10000L + mo * 100 + d;
                break;
        }
        return result;
    }

    /**
     * 拆分条件样式 IN/NOT_IN 的值列表。
     * <p>值以 {@code [} 开头时先按 JSON 数组解析（数字去掉末尾多余的 0，忽略 null 与空串）；
     * 不是 JSON 数组或解析失败时按逗号切分，去掉首尾空白与空项。</p>
     */
    private static String[] splitCondStyleListValues(String raw) {
        if (isEmpty(raw)) {
            return new String[0];
        }
        String trimmed = raw.trim();
        // A value starting with a bracket is first tried as a JSON array; anything that fails
        // falls through to comma splitting.
        if (trimmed.startsWith("[")) {
            try {
                com.google.gson.JsonElement el = com.google.gson.JsonParser.parseString(trimmed);
                if (el.isJsonArray()) {
                    com.google.gson.JsonArray arr = el.getAsJsonArray();
                    java.util.List<String> out = new java.util.ArrayList<String>();
                    for (int i = 0; i < arr.size(); i++) {
                        com.google.gson.JsonElement item = arr.get(i);
                        if (item == null || item.isJsonNull()) {
                            continue;
                        }
                        String s = null;
                        if (item.isJsonPrimitive()) {
                            com.google.gson.JsonPrimitive jp = item.getAsJsonPrimitive();
                            if (jp.isNumber()) {
                                // stripTrailingZeros with toPlainString turns 1.50 into 1.5 and
                                // keeps 100 as 100.
                                s = jp.getAsBigDecimal().stripTrailingZeros().toPlainString();
                            } else if (jp.isString()) {
                                s = jp.getAsString();
                            }
                        } else {
                            s = item.getAsString();
                        }
                        if (s != null && !s.isEmpty()) {
                            out.add(s);
                        }
                    }
                    return out.toArray(new String[0]);
                }
            } catch (Exception ignore) {
                // 非法 JSON → 回退逗号切分
            }
        }
        // The untrimmed raw value is split; when JSON parsing failed, any brackets stay attached
        // to the first and last parts.
        String[] sp = raw.split(",");
        java.util.List<String> out = new java.util.ArrayList<String>();
        for (String p : sp) {
            if (p == null) {
                continue;
            }
            String t = p.trim();
            // Blank parts such as those from doubled commas are dropped, so "a,,b" gives two
            // values.
            if (!t.isEmpty()) {
                out.add(t);
            }
        }
        return out.toArray(new String[0]);
    }

    /**
     * 日期基础字段（非 MAX/MIN 聚合）的公式：阈值按粒度换算为整数后直接做数值比较。
     */
    private static String buildYmdIntRef(String basis, ConditionalRule rule, PartValue pv) {
        OperatorEnum op = rule.getOperator();
        switch (op) {
            case IS_EMPTY:
                return basis + " = NULL";
            case NOT_EMPTY:
                return "NOT(" + basis + " = NULL)";
            // Bounds given in reverse are swapped by min and max, and both ends are inclusive.
            case BETWEEN: {
                Long a = toDateInt(rule.getValue(), pv);
                Long b = toDateInt(rule.getValueEnd(), pv);
                if (a != null && b != null) {
                    long from = Math.min(a, b);
                    long to = Math.max(a, b);
                    return "AND(" + basis + " >= " + from + ", " + basis + " <= " + to + ")";
                }
                // Thrown so compileRule logs the rule as skipped rather than silently dropping it.
                throw new IllegalArgumentException("BETWEEN needs two date values");
            }
            case EQ: {
                // A null threshold returns null, dropping only this rule.
                Long v = toDateInt(rule.getValue(), pv);
                return v == null ? null : basis + " = " + v;
            }
            case NE: {
                Long v = toDateInt(rule.getValue(), pv);
                return v == null ? null : basis + " <> " + v;
            }
            case GT: {
                Long v = toDateInt(rule.getValue(), pv);
                return v == null ? null : basis + " > " + v;
            }
            case GTE: {
                Long v = toDateInt(rule.getValue(), pv);
                return v == null ? null : basis + " >= " + v;
            }
            case LT: {
                Long v = toDateInt(rule.getValue(), pv);
                return v == null ? null : basis + " < " + v;
            }
            case LTE: {
                Long v = toDateInt(rule.getValue(), pv);
                return v == null ? null : basis + " <= " + v;
            }
            // Unparseable list items are skipped; only a list with no usable item returns null.
            case IN: {
                String[] parts = splitCondStyleListValues(rule.getValue());
                if (parts.length == 0) {
                    return null;
                }
                java.util.List<String> ors = new java.util.ArrayList<String>(parts.length);
                for (String p : parts) {
                    Long v = toDateInt(p, pv);
                    if (v != null) {
                        ors.add(basis + " = " + v);
                    }
                }
                if (ors.isEmpty()) {
                    return null;
                }
                // A single match is returned without an OR wrapper.
                if (ors.size() == 1) {
                    return ors.get(0);
                }
                return "OR(" + String.join(", ", ors) + ")";
            }
            // NOT_IN is an AND of inequalities, so a value must differ from every listed item.
            case NOT_IN: {
                String[] parts = splitCondStyleListValues(rule.getValue());
                if (parts.length == 0) {
                    return null;
                }
                java.util.List<String> nands = new java.util.ArrayList<String>(parts.length);
                for (String p : parts) {
                    Long v = toDateInt(p, pv);
                    if (v != null) {
                        nands.add(basis + " <> " + v);
                    }
                }
                if (nands.isEmpty()) {
                    return null;
                }
                if (nands.size() == 1) {
                    return nands.get(0);
                }
                return "AND(" + String.join(", ", nands) + ")";
            }
            default:
                return null;
        }
    }

    /** 构造单条规则的条件公式（numericBasis 决定字面量是否数值化） */
    static String buildFormula(ConditionalStyleCard card, ConditionalRule rule,
                               boolean numericBasis, PartValue datePartValue, Integer numericCompareScale) {
        // The basis reference is the bracketed field name; every companion reference below uses
        // the same bracket form.
        String basis = "[" + card.getBasisField() + "]";
        // 日期基础字段：非 MAX/MIN 按粒度整数比较，MAX/MIN 按日期序列值区间比较
        if (datePartValue != null) {
            Aggregation dateAgg = parseAggregation(card.getAggregation());
            // Anything other than MAX or MIN, including a missing aggregation on a date dimension,
            // uses packed integer comparison.
            if (dateAgg != Aggregation.MAX && dateAgg != Aggregation.MIN) {
                return buildYmdIntRef(basis, rule, datePartValue);
            }
            return buildNumericDateFormula(basis, rule, datePartValue);
        }
        // 数值基础字段且有修约精度时使用数值比较引用；文本匹配使用小写通配引用与空文本标记引用
        String numericCompareBasis = "[" + buildNumericCompareRef(card.getBasisField()) + "]";
        // The rounded companion reference is used only for numeric comparisons that have a scale;
        // all other cases compare the basis itself.
        String compareBasis = numericBasis && numericCompareScale != null ? numericCompareBasis : basis;
        String textBasis = "TOSTRING(" + basis + ")";
        String wildcardBasis = "[" + buildTextWildcardRef(card.getBasisField()) + "]";
        String textEmptyFlagBasis = "[" + buildTextEmptyFlagRef(card.getBasisField()) + "]";
        OperatorEnum op = rule.getOperator();
        switch (op) {
            case IS_EMPTY:
                // For text, a set empty-text flag also counts as empty, alongside a null value.
                return numericBasis ? basis + " = NULL" : "OR(" + basis + " = NULL, " + textEmptyFlagBasis + " = 1)";
            case NOT_EMPTY:
                return numericBasis ? "NOT(" + basis + " = NULL)" : "AND(NOT(" + basis + " = NULL), " + textEmptyFlagBasis + " <> 1)";
            // Unlike the date paths, the bounds are kept in the given order, so reversed bounds
            // produce a condition no value satisfies.
            case BETWEEN: {
                String a = numericLiteral(rule.getValue(), numericBasis, numericCompareScale);
                String b = numericLiteral(rule.getValueEnd(), numericBasis, numericCompareScale);
                if (a == null || b == null) {
                    throw new IllegalArgumentException("BETWEEN needs two values");
                }
                return "AND(" + compareBasis + " >= " + a + ", " + compareBasis + " <= " + b + ")";
            }
            case IN: {
                // Here any item that cannot become a literal makes the whole rule null, unlike the
                // date paths that skip bad items; text items never fail.
                String[] parts = splitCondStyleListValues(rule.getValue());
                if (parts.length == 0) return null;
                // A single item is written as a plain equality without an OR wrapper.
                if (parts.length == 1) {
                    String l0 = numericLiteral(parts[0], numericBasis, numericCompareScale);
                    return l0 == null ? null : compareBasis + " = " + l0;
                }
                StringBuilder sb = new StringBuilder("OR(");
                for (int i = 0; i < parts.length; i++) {
                    if (i > 0) sb.append(", ");
                    String li = numericLiteral(parts[i], numericBasis, numericCompareScale);
                    if (li == null) return null;
                    sb.append(compareBasis).append(" = ").append(li);
                }
                sb.append(")");
                return sb.toString();
            }
            case NOT_IN: {
                String[] parts = splitCondStyleListValues(rule.getValue());
                if (parts.length == 0) return null;
                // A single item is written as a plain inequality without an AND wrapper.
                if (parts.length == 1) {
                    String l0 = numericLiteral(parts[0], numericBasis, numericCompareScale);
                    return l0 == null ? null : compareBasis + " <> " + l0;
                }
                StringBuilder sb = new StringBuilder("AND(");
                for (int i = 0; i < parts.length; i++) {
                    if (i > 0) sb.append(", ");
                    String li = numericLiteral(parts[i], numericBasis, numericCompareScale);
                    if (li == null) return null;
                    sb.append(compareBasis).append(" <> ").append(li);
                }
                sb.append(")");
                return sb.toString();
            }
            // Text operators quote a lowercased literal and test it against the wildcard companion
            // reference.
            case CONTAINS: {
                String lit = lowerCaseLiteral(rule.getValue());
                if (lit == null) return null;
                // The tests treat FIND's result as a 1-based position where 0 means absent, so
                // greater than 0 means contains and 1 means starts with.
                return "AND(" + textBasisDefined(wildcardBasis) + ", FIND(" + lit + ", " + wildcardBasis + ") > 0)";
            }
            case NOT_CONTAINS: {
                String lit = lowerCaseLiteral(rule.getValue());
                if (lit == null) return null;
                // Negated text operators also match a null reference, while positive ones first
                // require it to be defined.
                return "OR(" + wildcardBasis + " = NULL, FIND(" + lit + ", " + wildcardBasis + ") = 0)";
            }
            case STARTS_WITH: {
                String lit = lowerCaseLiteral(rule.getValue());
                if (lit == null) return null;
                return "AND(" + textBasisDefined(wildcardBasis) + ", FIND(" + lit + ", " + wildcardBasis + ") = 1)";
            }
            case ENDS_WITH: {
                String lit = lowerCaseLiteral(rule.getValue());
                if (lit == null) return null;
                // An empty literal makes any defined value match; otherwise the last LEN(literal)
                // characters must equal the literal.
                return "AND(" + textBasisDefined(wildcardBasis) + ", OR(LEN(" + lit + ") = 0, RIGHT(" + wildcardBasis + ", LEN(" + lit + ")) = " + lit + "))";
            }
            case NOT_STARTS_WITH: {
                String lit = lowerCaseLiteral(rule.getValue());
                if (lit == null) return null;
                return "OR(" + wildcardBasis + " = NULL, FIND(" + lit + ", " + wildcardBasis + ") <> 1)";
            }
            case NOT_ENDS_WITH: {
                String lit = lowerCaseLiteral(rule.getValue());
                if (lit == null) return null;
                // With an empty literal, LEN(literal) > 0 fails, so only a null reference matches.
                return "OR(" + wildcardBasis + " = NULL, AND(LEN(" + lit + ") > 0, RIGHT(" + wildcardBasis + ", LEN(" + lit + ")) <> " + lit + "))";
            }
            default: {
                // The remaining operators share one literal; for a text basis it is never null, so
                // only an invalid number drops the rule.
                String lit = numericLiteral(rule.getValue(), numericBasis, numericCompareScale);
                if (lit == null && op != OperatorEnum.IS_EMPTY && op != OperatorEnum.NOT_EMPTY) {
                    return null;
                }
                switch (op) {
                    case EQ: return compareBasis + " = " + lit;
                    case NE: return compareBasis + " <> " + lit;
                    case GT: return compareBasis + " > " + lit;
                    case GTE: return compareBasis + " >= " + lit;
                    case LT: return compareBasis + " < " + lit;
                    case LTE: return compareBasis + " <= " + lit;
                    // Reaching this throws, and compileRule logs and drops the rule.
                    default: throw new IllegalArgumentException("unsupported operator " + op);
                }
            }
        }
    }

    private static String numericLiteral(String raw, boolean numericBasis, Integer numericCompareScale) {
        String lit = literal(raw, numericBasis);
        // Text literals, invalid numbers and a missing scale pass through unrounded.
        if (!numericBasis || lit == null || numericCompareScale == null) {
            return lit;
        }
        try {
            // 按度量格式小数位对字面量四舍五入到同一精度；scale=0 即取整。
            BigDecimal number = new BigDecimal(lit);
            // For example scale 2 turns 3.14159 into 3.14 and 2.005 into 2.01, and 1.50 becomes
            // 1.5 after stripping trailing zeros.
            String result = number.setScale(numericCompareScale.intValue(), RoundingMode.HALF_UP)
                    .stripTrailingZeros()
                    .toPlainString();
            // 防御性兜底：若仍含 E 则回退修约前字面量，避免语法解析失败。
            return (result.indexOf('E') >= 0 || result.indexOf('e') >= 0) ? lit : result;
        } catch (NumberFormatException ignore) {
            return lit;
        }
    }

    /**
     * 数值比较修约精度：取基础字段 {@link AnalyticalField#getUsableNumberFormat()} 的小数位数；
     * 字段定位失败或无数字格式 → null（不修约）。
     */
    static Integer resolveNumericCompareScale(AbstractChart chart, ConditionalStyleCard card) {
        // Null means no rounding, so the plain basis reference is compared.
        AnalyticalField basisField = resolveConditionalBasisField(chart, card);
        if (basisField == null) {
            return null;
        }
        String formatString = basisField.getUsableNumberFormat();
        if (isEmpty(formatString)) {
            return null;
        }
        // A format with no decimal part gives scale 0, so literals are rounded to whole numbers.
        return extractDecimalScaleFromNumberFormat(formatString);
    }

    private static AnalyticalField resolveConditionalBasisField(AbstractChart chart, ConditionalStyleCard card) {
        if (chart == null || card == null || isEmpty(card.getBasisField())) {
            return null;
        }
        // The first valid chart field whose meta full name equals the trimmed basis is used,
        // whether it is a dimension or a measure.
        final String basisKey = card.getBasisField().trim();
        final AnalyticalField[] found = new AnalyticalField[1];
        chart.visitAllFields(new AbstractChart.AbstractFieldVisitor() {
            @Override
            public boolean visit(AnalyticalField field) {
                if (field == null) {
                    return false;
                }
                if (fieldMatchesConditionalBasis(field, basisKey)) {
                    found[0] = field;
                    return true;
                }
                return false;
            }
        });
        return found[0];
    }

    private static boolean fieldMatchesConditionalBasis(AnalyticalField field, String basisKey) {
        if (field == null || isEmpty(basisKey)) {
            return false;
        }
        com.dornemex.abi.core.model.meta.MetaField metaField = field.getMetaField();
        // Unlike fieldMatchesApplyTarget, only the meta full name is compared, never the id or
        // display names.
        return metaField != null && !metaField.isInvalid() && basisKey.equals(metaField.getFullName());
    }

    /**
     * 从数字格式串提取小数位数。
     * <p>取第一个 {@code ;} 之前的部分，统计小数点后连续的 {@code 0}/{@code #} 个数；
     * 无小数点或含科学计数 E 返回 0。</p>
     */
    private static int extractDecimalScaleFromNumberFormat(String formatString) {
        if (isEmpty(formatString)) {
            return 0;
        }
        // An E in any case and in any section returns 0, before the sections are split.
        if (formatString.toUpperCase(Locale.ROOT).indexOf('E') >= 0) {
            return 0;
        }
        String section = formatString;
        // Only the first section counts, so "#,##0.00;(#,##0.00)" gives 2.
        int semi = section.indexOf(';');
        if (semi >= 0) {
            section = section.substring(0, semi);
        }
        int dot = section.indexOf('.');
        if (dot < 0) {
            return 0;
        }
        int scale = 0;
        // Counting stops at the first other character, so "0.00%" gives 2 and "0." gives 0.
        for (int i = dot + 1; i < section.length(); i++) {
            char ch = section.charAt(i);
            if (ch == '0' || ch == '#') {
                scale++;
            } else {
                break;
            }
        }
        return scale;
    }

    /**
     * 日期基础字段（MAX/MIN 聚合）的公式：阈值按粒度展开为区间后与日期序列值比较。
     */
    private static String buildNumericDateFormula(String basis, ConditionalRule rule, PartValue pv) {
        OperatorEnum op = rule.getOperator();
        switch (op) {
            case IS_EMPTY:
                return basis + " = NULL";
            case NOT_EMPTY:
                return "NOT(" + basis + " = NULL)";
            // Takes the earlier start and the later end of the two windows, so the order of the
            // bounds does not matter and both end periods are fully included.
            case BETWEEN: {
                DateWindow a = toDateWindow(rule.getValue(), pv);
                DateWindow b = toDateWindow(rule.getValueEnd(), pv);
                if (a == null || b == null) {
                    throw new IllegalArgumentException("BETWEEN needs two date values");
                }
                Calendar from = a.startInclusive.before(b.startInclusive) ? a.startInclusive : b.startInclusive;
                Calendar to = a.nextStartExclusive.after(b.nextStartExclusive) ? a.nextStartExclusive : b.nextStartExclusive;
                return "AND(" + basis + " >= " + serialLiteral(from) + ", " + basis + " < " + serialLiteral(to) + ")";
            }
            // EQ becomes a half-open window covering the whole period that contains the threshold.
            case EQ: {
                DateWindow r = toDateWindow(rule.getValue(), pv);
                if (r == null) {
                    return null;
                }
                return "AND(" + basis + " >= " + serialLiteral(r.startInclusive) + ", " + basis + " < " + serialLiteral(r.nextStartExclusive) + ")";
            }
            case NE: {
                DateWindow r = toDateWindow(rule.getValue(), pv);
                if (r == null) {
                    return null;
                }
                // NE matches anything outside that period, including values before its start.
                return "OR(" + basis + " < " + serialLiteral(r.startInclusive) + ", " + basis + " >= " + serialLiteral(r.nextStartExclusive) + ")";
            }
            // GT starts at the next period, so any value inside the threshold's period is
            // excluded.
            case GT: {
                DateWindow r = toDateWindow(rule.getValue(), pv);
                return (r == null) ? null : basis + " >= " + serialLiteral(r.nextStartExclusive);
            }
            case GTE: {
                DateWindow r = toDateWindow(rule.getValue(), pv);
                return (r == null) ? null : basis + " >= " + serialLiteral(r.startInclusive);
            }
            case LT: {
                DateWindow r = toDateWindow(rule.getValue(), pv);
                return (r == null) ? null : basis + " < " + serialLiteral(r.startInclusive);
            }
            case LTE: {
                DateWindow r = toDateWindow(rule.getValue(), pv);
                // LTE ends at the same point GT begins, so the two operators split the timeline
                // with no gap or overlap.
                return (r == null) ? null : basis + " < " + serialLiteral(r.nextStartExclusive);
            }
            // Unparseable list items are skipped; only a list with no usable item returns null.
            case IN: {
                String[] parts = splitCondStyleListValues(rule.getValue());
                if (parts.length == 0) return null;
                java.util.List<String> ors = new java.util.ArrayList<String>(parts.length);
                for (String p : parts) {
                    DateWindow r = toDateWindow(p, pv);
                    if (r != null) {
                        ors.add("AND(" + basis + " >= " + serialLiteral(r.startInclusive) + ", " + basis + " < " + serialLiteral(r.nextStartExclusive) + ")");
                    }
                }
                if (ors.isEmpty()) return null;
                if (ors.size() == 1) return ors.get(0);
                return "OR(" + String.join(", ", ors) + ")";
            }
            // Each item excludes its whole period, and all exclusions must hold together.
            case NOT_IN: {
                String[] parts = splitCondStyleListValues(rule.getValue());
                if (parts.length == 0) return null;
                java.util.List<String> nands = new java.util.ArrayList<String>(parts.length);
                for (String p : parts) {
                    DateWindow r = toDateWindow(p, pv);
                    if (r != null) {
                        nands.add("OR(" + basis + " < " + serialLiteral(r.startInclusive) + ", " + basis + " >= " + serialLiteral(r.nextStartExclusive) + ")");
                    }
                }
                if (nands.isEmpty()) return null;
                if (nands.size() == 1) return nands.get(0);
                return "AND(" + String.join(", ", nands) + ")";
            }
            default:
                return null;
        }
    }

    /**
     * 把用户输入字面量转为公式字面量。
     * <ul>
     *   <li>数值：可解析为数值则原样返回（去首尾空白），否则返回 null；</li>
     *   <li>文本：双引号包裹并转义 {@code "} 与 {@code \}；空串返回 {@code ""}。</li>
     * </ul>
     */
    private static String literal(String raw, boolean numericBasis) {
        if (raw == null) {
            return null;
        }
        String s = raw.trim();
        // A blank text value becomes an empty quoted string, while a blank numeric value fails
        // BigDecimal parsing and returns null.
        if (s.isEmpty() && !numericBasis) {
            return "\"\"";
        }
        if (numericBasis) {
            try {
                // BigDecimal only validates here; the trimmed input is returned as typed, so
                // "1.50" stays "1.50".
                new java.math.BigDecimal(s);
                // 直接用原始字面量，避免 BigDecimal 输出科学计数法破坏文法
                return s;
            } catch (NumberFormatException ignore) {
                return null;
            }
        }
        // Backslashes are escaped first, so the backslashes added before quotes are not doubled
        // again.
        String escaped = s.replace("\\", "\\\\").replace("\"", "\\\"");
        return "\"" + escaped + "\"";
    }

    /**
     * Any non-blank name other than NONE counts, including names that parseAggregation would not
     * recognise.
     */
    private static boolean isNumericAggregation(String aggregation) {
        if (aggregation == null) {
            return false;
        }
        String a = aggregation.trim();
        return !a.isEmpty() && !"NONE".equalsIgnoreCase(a);
    }

    private static boolean isEmpty(String s) {
        // Whitespace-only text counts as empty throughout.
        return s == null || s.trim().isEmpty();
    }

    /**
     * @return true 表示卡片非空且规则数、图标规则数均不超过 50；否则 false
     */
    public static boolean validate(ConditionalStyleCard card) {
        if (card == null) {
            return false;
        }
        // Each list is limited to 50 separately, and a null list passes; compile and
        // collectBasisFields skip a failing card entirely rather than truncate it.
        if (card.getRules() != null && card.getRules().size() > 50) {
            return false;
        }
        if (card.getIconRules() != null && card.getIconRules().size() > 50) {
            return false;
        }
        return true;
    }
}
