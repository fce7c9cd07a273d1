/*
 * Builds up a list of extra measure fields needed at execution, beyond those placed on marks, by
 * running a fixed sequence of steps over one shared ExecutionMeasureContext. Each constant of the
 * nested enum pairs two methods. The first is a read-only collectUsedMetaNames that adds
 * referenced measure names to a caller's set. The second is an append that passes the context's
 * chart, model or sort-scan dimensions, its measure field list and its meta field searcher to a
 * SortConfigMeasureFieldAppender helper. The steps run in declaration order: conditional style
 * cards, then aggregated-value cube filters, then measure sorts on dimension fields, all working
 * on the same measure field list.
 */
package com.dornemex.abi.core.model.analysis.common;

import com.dornemex.abi.core.condition.ConditionalStyleCard;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;

import java.util.List;
import java.util.Set;

/**
 * 除「标记」上轴/色/标签等外，补齐执行期所需的「附加度量」列集合的编排入口。
 * <p>
 * 补列依赖各度量的业务情景（条件样式、连续维筛选、仅维度上持有的排序等），集中在本类中按序执行。
 * </p>
 */
public final class BeyondMarksMeasureOrchestrator {

    private BeyondMarksMeasureOrchestrator() {
    }

    /**
     * 按 {@link ExecutionMeasureContext#forStandardSquare} 构建上下文后执行标准流程（{@link StandardSquareStep} 有序）。
     * <p>
     * 若调用方已持有上下文，可直接使用 {@link #appendStandardSquare(ExecutionMeasureContext)} 避免重复组装。
     * </p>
     */
    public static void appendStandardSquare(SquareModel model, List<AnalyticalField> measureFields,
                                            AbstractChartProperty.IAdditionalMeasureProvider.IMetaFieldSearcher metaFieldSearcher) {
        // Assembles the context from the model, field list and searcher, then delegates, so both
        // overloads run exactly the same steps.
        appendStandardSquare(ExecutionMeasureContext.forStandardSquare(model, measureFields, metaFieldSearcher));
    }

    /**
     * 以规范种类为粒度的有序 append（见 {@link StandardSquareStep}）；{@code ctx} 为 {@code null} 时无操作。
     */
    public static void appendStandardSquare(ExecutionMeasureContext ctx) {
        // A null context ends the call before any step runs.
        if (ctx == null) {
            return;
        }
        // values() yields constants in declaration order, so reordering the enum constants changes
        // the order in which measure fields are appended.
        for (StandardSquareStep step : StandardSquareStep.values()) {
            step.append(ctx);
        }
    }

    /**
     * 为「标准方」流程中依赖 {@link ExecutionMeasureContext} 的各种「情景类型」各声明一种实现。
     * <p>
     * <b>扩展方式</b>：新增一种情景时，在本枚举增加一常量并完整实现 {@link #append(ExecutionMeasureContext)}（及可选
     * {@link #collectUsedMetaNames(SquareModel, java.util.Set)}），即会在 {@link #appendStandardSquare(ExecutionMeasureContext)}
     * 的 {@code values()} 循环中按声明顺序执行。
     * </p>
     * <p>
     * 同一情景请成对实现
     * {@link BeyondMarksStep#collectUsedMetaNames} 与 {@link BeyondMarksStep#append}。
     * </p>
     */
    enum StandardSquareStep implements BeyondMarksStep {

        /**
         * 条件样式卡片上的度量引用。
         */
        CONDITIONAL_STYLE {

            // Adds the basis reference of each card that has both a non-blank basis and an
            // aggregation other than NONE. For example, a card with basis "sales" and aggregation
            // " none " is skipped, while one with aggregation "SUM" adds "sales". The reference is
            // added as stored, untrimmed, and a null or empty card list adds nothing.
            @Override
            public void collectUsedMetaNames(SquareModel model, java.util.Set<String> collector) {
                SquareModel m = model;
                AbstractChart chart = m.getChartModel();
                List<ConditionalStyleCard> cards = chart.getConditionalStyleCards();

                if (cards == null || cards.isEmpty()) {
                    return;
                }

                for (ConditionalStyleCard card : cards) {
                    String basisRef = card.getBasisField();
                    if (basisRef == null || basisRef.trim().isEmpty()) {
                        continue;
                    }
                    String aggStr = card.getAggregation();
                    if (aggStr == null || aggStr.trim().isEmpty() || "NONE".equalsIgnoreCase(aggStr.trim())) {
                        continue;
                    }
                    collector.add(basisRef);
                }
            }

            @Override
            public void append(ExecutionMeasureContext ctx) {
                // The card scan above reads the chart from the model, while this call takes it
                // from the context, so both must refer to the same chart for collection and
                // appending to agree.
                SortConfigMeasureFieldAppender.appendMeasuresForConditionalStyle(ctx.getChart(), ctx.getMeasureFields(),
                        ctx.getMetaFieldSearcher());
            }
        },
        /**
         * Covers measures used by aggregated-value cube filters; both collection and appending are
         * delegated to SortConfigMeasureFieldAppender.
         */
        CONTINUOUS_FILTER_MEASURE {

            @Override
            public void collectUsedMetaNames(SquareModel model, java.util.Set<String> collector) {
                SortConfigMeasureFieldAppender.collectMetaNamesForAggregatedValueCubeFilters(model, collector);
            }

            @Override
            public void append(ExecutionMeasureContext ctx) {
                SortConfigMeasureFieldAppender.appendMeasuresForAggregatedValueCubeFilters(ctx.getModel(),
                        ctx.getMeasureFields(), ctx.getMetaFieldSearcher());
            }
        },
        /**
         * Covers dimension fields sorted by a measure; append scans the context's sort-scan
         * dimensions, whereas collection visits every field of the chart.
         */
        SORT_MEASURE_ON_DIMENSIONS {

            @Override
            public void collectUsedMetaNames(SquareModel model, java.util.Set<String> collector) {
                // 排序所依据的度量引用（如「按某度量排」）
                model.getChartModel().visitEachField(new AbstractChart.AbstractFieldVisitor() {
                    @Override
                    public boolean visit(AnalyticalField field) {
                        SortConfig sc = field.getSortConfig();
                        // Only measure sorts contribute; a field with no sort config or a
                        // non-measure sort is passed over. Unlike the card check, the reference is
                        // tested for emptiness without trimming, so a whitespace-only name is
                        // still collected.
                        if (sc != null && sc.isMeasureSort()) {
                            String measureRef = sc.getMeasureField();
                            if (measureRef != null && !measureRef.isEmpty()) {
                                collector.add(measureRef);
                            }
                        }
                        return false;
                    }
                });
            }

            @Override
            public void append(ExecutionMeasureContext ctx) {
                SortConfigMeasureFieldAppender.appendMissingSortMeasuresForDimensionFields(
                        ctx.getDimensionsForSortScan(), ctx.getMeasureFields(), ctx.getMetaFieldSearcher());
            }
        }
    }
}
