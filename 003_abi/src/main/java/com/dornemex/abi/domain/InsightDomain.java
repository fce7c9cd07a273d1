/*
 * Builds data insights for square analyses. Basic insights come from a full square execution.
 * Advanced insights run the engine when the chart has measures and a single date dimension. They
 * sort each measure's member values and describe the first-to-last change and the largest rise and
 * fall between neighbouring periods. The byTheWay overloads add totals, or max, min and average
 * sentences, to an Insights object the caller already holds. All sentences are localized through
 * message keys, with built-in default templates and variates listed in placeholder order.
 */
package com.dornemex.abi.domain;

import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.EngineOfSquare;
import com.dornemex.abi.core.engine.runner.square.EngineRunner;
import com.dornemex.abi.core.engine.runner.square.EngineRunnerFactory;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.i18n.Messages;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.exhibition.square.Insights;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.monitor.ICorrespondent;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 数据洞察：基本洞察为各指标的合计、最大、最小与平均；高级洞察为按时间维度的趋势
 */
public class InsightDomain extends AbstractDomain {

    public InsightDomain(IDataSourceCreator dataSourceCreator) {
        super(dataSourceCreator);
    }

    public Insights makeBasicInsight(SquareModel model, AdditionalFilterDomain.AdditionalFilters additionalFilters)
            throws AnalysisException {
        // Passes on this domain's i18n context and skin name, so the delegated run gives text and
        // styling that match this domain.
        SquareExecuteDomain domain = new SquareExecuteDomain(getDataSourceCreator());
        domain.setI18nContext(getI18nContext());
        domain.setSkinName(getSkinName());
        Insights insights = domain.execute(model, additionalFilters, null).getSquareView().getBasicInsights();
        // Callers always get an Insights object, empty when the run produced none.
        return insights == null ? new Insights() : insights;
    }

    /**
     * 仅有一个日期维度时给出趋势洞察，否则状态为无高级洞察
     */
    public Insights makeAdvancedInsight(Meta meta, SquareModel model,
            AdditionalFilterDomain.AdditionalFilters additionalFilters) throws AnalysisException {
        Insights insights = new Insights();
        List<AnalyticalField> measures = model.getChartModel().searchAllMeasures();
        List<AnalyticalField> dimensions = model.getChartModel().searchAllDimensions();
        // A missing measure is reported before the dimension check, so a model with neither gets
        // STATE_MISSING_MEASURE.
        if (measures.isEmpty()) {
            insights.setState(Insights.STATE_MISSING_MEASURE);
            return insights;
        }
        // Exactly one dimension, and it must be of DATE type. Two dimensions, or one non-date
        // dimension, gives STATE_NO_ADVANCED.
        if (dimensions.size() != 1 || dimensions.get(0).getDataType() != DataType.DATE) {
            insights.setState(Insights.STATE_NO_ADVANCED);
            return insights;
        }
        // Checks that the model's meta fields still exist in the data source before any engine
        // work starts.
        MetaDomain.verifyMetaFieldsExist(model.getMeta(), createDataSourceVisitor().getMeta());
        if (additionalFilters != null) {
            // Filters are merged into the model before the engine runner is built from it, so the
            // run sees them.
            new AdditionalFilterDomain(getDataSourceCreator()).mergeIntoSquare(model, additionalFilters);
        }

        EngineRunner engineRunner = EngineRunnerFactory.createEngineRunner(getDataSourceCreator(), model,
                getI18nContext());
        if (!engineRunner.getMultiInfoWrapper().isAnalyticalFieldEnough()) {
            insights.setState(Insights.STATE_NO_ADVANCED);
            return insights;
        }
        // Starts as null so the finally block still runs if creating the correspondent throws.
        ICorrespondent correspondent = null;
        try {
            correspondent = createExecutingCorrespondent();
            EngineOfSquare engine = engineRunner.run(correspondent);
            Cuboid cuboid = engine.getCuboid();
            // An empty cuboid returns STATE_DATA_EMPTY. The return still passes through the
            // finally block.
            if (cuboid.getCellCount() == 0) {
                insights.setState(Insights.STATE_DATA_EMPTY);
                return insights;
            }
            for (AnalyticalField measure : measures) {
                // Each measure adds at most one insight. Measures missing from the cuboid, or with
                // fewer than two periods, add none.
                trend(insights, cuboid, measure);
            }
        } finally {
            destroyExecutingCorrespondent(correspondent);
        }
        return insights;
    }

    /**
     * 没有维度：各指标的合计值
     */
    public void byTheWay(Insights insights, SquareModel model, Cuboid cuboid) {
        for (AnalyticalField measure : model.getChartModel().searchAllMeasures()) {
            // A measure not found among the cuboid's measure fields gets no insight.
            int idx = indexOf(cuboid, measure);
            if (idx < 0) {
                continue;
            }
            // With no dimension, only the first dimension key is read. Its cell is taken as the
            // measure's total.
            Iterator<CompositeKey> it = cuboid.createDimensionKeyIterator();
            if (!it.hasNext()) {
                continue;
            }
            BigDecimal value = cuboid.getCellAggregators(it.next())[idx].getNumberValue();
            Insights.Insight insight = insights.addInsight(measure);
            insight.setTitle(measure.getTitle(getI18nContext()));
            addSentence(insight, "insightTotal", "合计为{0}", variate(measure, value));
        }
    }

    /**
     * 一个维度：各指标的最大、最小成员与平均值
     */
    public void byTheWay(Insights insights, SquareModel model, EngineOfSquare engine) {
        Cuboid cuboid = engine.getCuboid();
        for (AnalyticalField measure : model.getChartModel().searchAllMeasures()) {
            int idx = indexOf(cuboid, measure);
            if (idx < 0) {
                continue;
            }
            // Values keyed by member text and sorted, with the total member and null values left
            // out.
            Map<String, BigDecimal> values = collect(cuboid, idx);
            if (values.isEmpty()) {
                continue;
            }
            String maxMember = null;
            String minMember = null;
            BigDecimal sum = BigDecimal.ZERO;
            for (Map.Entry<String, BigDecimal> entry : values.entrySet()) {
                // Strict comparisons keep the first member in sorted order when several share the
                // top or bottom value.
                if (maxMember == null || entry.getValue().compareTo(values.get(maxMember)) > 0) {
                    maxMember = entry.getKey();
                }
                if (minMember == null || entry.getValue().compareTo(values.get(minMember)) < 0) {
                    minMember = entry.getKey();
                }
                sum = sum.add(entry.getValue());
            }
            // values is non-empty here, so the divisor is at least 1. Example: sum 10 over 3
            // members gives 3.3333, rounded HALF_UP to 4 places.
            BigDecimal avg = sum.divide(BigDecimal.valueOf(values.size()), 4, RoundingMode.HALF_UP);

            Insights.Insight insight = insights.addInsight(measure);
            insight.setTitle(measure.getTitle(getI18nContext()));
            addSentence(insight, "insightMax", "{0}最高，为{1}", new Insights.Variate("member", maxMember),
                    variate(measure, values.get(maxMember)));
            addSentence(insight, "insightMin", "{0}最低，为{1}", new Insights.Variate("member", minMember),
                    variate(measure, values.get(minMember)));
            addSentence(insight, "insightAvg", "平均值为{0}", variate(measure, avg));
        }
    }

    private void trend(Insights insights, Cuboid cuboid, AnalyticalField measure) {
        int idx = indexOf(cuboid, measure);
        if (idx < 0) {
            return;
        }
        Map<String, BigDecimal> values = collect(cuboid, idx);
        // A trend needs at least two periods. A single value adds no insight.
        if (values.size() < 2) {
            return;
        }
        // Periods follow TreeMap string order. Dates are formatted as year-month-day text, so that
        // order is chronological.
        List<String> periods = new ArrayList<String>(values.keySet());
        String first = periods.get(0);
        String last = periods.get(periods.size() - 1);
        String riseFrom = null;
        String fallFrom = null;
        BigDecimal maxRise = null;
        BigDecimal maxFall = null;
        // Example: periods P1, P2, P3 with values 10, 15, 12. The steps are +5 and -3, so the
        // largest rise is 5 from P1 and the largest fall is -3 from P2. The first-to-last change
        // is 2.
        for (int i = 1; i < periods.size(); i++) {
            BigDecimal diff = values.get(periods.get(i)).subtract(values.get(periods.get(i - 1)));
            // Strict comparison keeps the earliest step when two rises are equal. A flat step of
            // zero counts as neither rise nor fall.
            if (diff.signum() > 0 && (maxRise == null || diff.compareTo(maxRise) > 0)) {
                maxRise = diff;
                riseFrom = periods.get(i - 1);
            }
            if (diff.signum() < 0 && (maxFall == null || diff.compareTo(maxFall) < 0)) {
                maxFall = diff;
                fallFrom = periods.get(i - 1);
            }
        }

        Insights.Insight insight = insights.addInsight(measure);
        insight.setTitle(measure.getTitle(getI18nContext()));
        BigDecimal change = values.get(last).subtract(values.get(first));
        addSentence(insight, "insightTrend", "从{0}到{1}变化了{2}", new Insights.Variate("period", first),
                new Insights.Variate("period", last), variate(measure, change));
        if (maxRise != null) {
            // Period keys are unique, so indexOf(riseFrom) + 1 finds the period right after the
            // rise.
            addSentence(insight, "insightMaxRise", "{0}到{1}增长最多，为{2}", new Insights.Variate("period", riseFrom),
                    new Insights.Variate("period", periods.get(periods.indexOf(riseFrom) + 1)), variate(measure, maxRise));
        }
        if (maxFall != null) {
            addSentence(insight, "insightMaxFall", "{0}到{1}下降最多，为{2}", new Insights.Variate("period", fallFrom),
                    new Insights.Variate("period", periods.get(periods.indexOf(fallFrom) + 1)), variate(measure, maxFall));
        }
    }

    /**
     * 单维度Cuboid中各成员的数值，按成员排序；汇总成员与空值不计
     */
    private static Map<String, BigDecimal> collect(Cuboid cuboid, int idx) {
        Map<String, BigDecimal> values = new TreeMap<String, BigDecimal>();
        Iterator<CompositeKey> it = cuboid.createDimensionKeyIterator();
        while (it.hasNext()) {
            CompositeKey key = it.next();
            // Keys with no members are skipped before member 0 is read.
            if (key.getMemberCount() == 0) {
                continue;
            }
            Object member = key.getMember(0);
            BigDecimal value = cuboid.getCellAggregators(key)[idx].getNumberValue();
            // Also drops the com.dornemex.abi.All member, so totals don't count as ordinary
            // members.
            if (member != null && value != null && !"com.dornemex.abi.All".equals(member)) {
                // Members whose text is the same share one key. The later value replaces the
                // earlier.
                values.put(memberText(member), value);
            }
        }
        return values;
    }

    private static String memberText(Object member) {
        if (member instanceof Calendar) {
            // Formats to day precision, so two Calendar members on the same day give the same
            // text.
            return new SimpleDateFormat("yyyy-MM-dd").format(((Calendar) member).getTime());
        }
        if (member instanceof BigDecimal) {
            // Example: 5.00 becomes "5" and 1.50 becomes "1.5", so equal numbers at different
            // scales give one key.
            return ((BigDecimal) member).stripTrailingZeros().toPlainString();
        }
        return member.toString();
    }

    private static int indexOf(Cuboid cuboid, AnalyticalField measure) {
        List<AnalyticalField> fields = cuboid.getMeasureFields();
        for (int i = 0; i < fields.size(); i++) {
            // Identity match comes first. isSame is only the fallback when no field is the very
            // same object.
            if (fields.get(i) == measure) {
                return i;
            }
        }
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).isSame(measure)) {
                return i;
            }
        }
        // -1 means the measure is absent. Every caller skips the measure in that case.
        return -1;
    }

    private Insights.Variate variate(AnalyticalField measure, BigDecimal value) {
        // A null value gives empty text. Example: 3.3300 gives "3.33" and 100 gives "100", with
        // plain notation and no exponent.
        String text = value == null ? "" : value.stripTrailingZeros().toPlainString();
        return new Insights.Variate(measure.getTitle(getI18nContext()), text);
    }

    private void addSentence(Insights.Insight insight, String key, String defaultText, Insights.Variate... variates) {
        Insights.Sentence sentence = new Insights.Sentence();
        // The message for the key in the current language, with defaultText used as the fallback
        // template.
        sentence.setText(Messages.getLangMessage(getI18nContext(), key, defaultText));
        // Variates are added in argument order, which must match the template's placeholder
        // numbers.
        for (Insights.Variate variate : variates) {
            sentence.addVariate(variate);
        }
        insight.addSentence(sentence);
    }
}
