/*
 * Builds a composite chart that pairs left-axis columns with right-axis lines by running the
 * column maker and the line maker over one cuboid, then merging their categories, series and
 * paintable lines. makeChart requires fields on both y-axes, then either draws a two-axis
 * placeholder for empty data or takes the composite path. That path swaps the board model's chart
 * model to a derived Column, then to a derived Line, before each inner maker runs, and restores
 * the composite model before style scripts and conditional styles. When the left side has a series
 * field, right-axis values are first re-aggregated into a cuboid keyed only by the x-axis
 * dimensions. Line nodes are then realigned to column categories, or every series is reordered by
 * one line series, depending on the category sort.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.conditional.ConditionalStyleColumnLikeApplicator;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.Order;
import com.dornemex.abi.core.model.analysis.common.SortConfig;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.Column;
import com.dornemex.abi.core.model.analysis.square.chart.CompositeChart;
import com.dornemex.abi.core.model.analysis.square.chart.Line;
import com.dornemex.abi.core.model.analysis.square.chart.property.CompositeChartProperty;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.MultiSeriesChartModel;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.datasource.meta.DSMeta;
import com.dornemex.abi.util.LogUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MakerForComposite extends AbstractSquareViewMaker {

    /**
     * If either y-axis has no fields, the chart is returned with no categories or series at all;
     * the zero-data placeholder is drawn only when both axes have fields but the cuboid holds zero
     * cells.
     */
    @Override
    protected AbstractChartModel makeChart() throws AnalysisException {
        // 生成一个最空的图表
        MultiSeriesChartModel chart = new MultiSeriesChartModel();

        // 因为最少都要有一个左轴和一个右轴
        if (getDesignChartModel().getLeftYAxis().getFieldCount() > 0 && getDesignChartModel().getRightYAxis().getFieldCount() > 0) {
            if (getCuboid().getCellCount() == 0) {
                makeChartWhenDataEmpty(chart);
            } else {
                // 生成组合图表的数据结构：先找出能组合的数据，再借助两个看板的图表渲染功能生成出数据树
                makeChartComposite(chart);
            }
        }
        return chart;
    }

    /**
     * 当看板计算结果没有数据的时候
     */
    @Override
    protected AbstractChartModel makeEmptyChart() {

        // 生成一个最空的图表
        MultiSeriesChartModel chart = new MultiSeriesChartModel();

        // Unlike makeChart, no axis field check happens here; makeChartWhenDataEmpty tolerates an
        // axis with no fields by giving its series an empty name.
        makeChartWhenDataEmpty(chart);

        return chart;
    }

    @Override
    protected int getCategoryMemberLimitedCount() {
        // Category member limit for this chart type, compared with 20 for series members below.
        return 512;
    }

    @Override
    protected int getSeriesMemberLimitedCount() {
        return 20;
    }

    private CompositeChart getDesignChartModel() {
        // The cast holds only while the model carries the composite design; during
        // makeChartComposite the model is temporarily a Column or Line, so the composite is read
        // once at its start and passed along as a parameter.
        return (CompositeChart) getModel().getChartModel();
    }

    /**
     * 当看板计算结果没有数据的时候，画一个只有右轴和左轴的图形
     */
    private void makeChartWhenDataEmpty(MultiSeriesChartModel chart) {
        AbstractNormalChartModel.Node node;
        AbstractNormalChartModel.Series leftSeries;
        AbstractNormalChartModel.Series rightSeries;

        // 先构造左轴
        node = createNode(BigDecimal.ZERO, null);
        // Each axis gets one zero-valued node with blank text, so both axes are laid out without
        // showing a value.
        node.setText(""); // 这里显式地设置不显示文本
        leftSeries = new AbstractNormalChartModel.Series();
        if (getDesignChartModel().getLeftYAxis().getFieldCount() > 0) {
            leftSeries.setName(getMeasureTitle(getDesignChartModel().getLeftYAxis().getField(0)));
        } else {
            leftSeries.setName("");
        }
        // set(0) relies on the list returned for a count of 1 having a slot at index 0, matching
        // the single category added at the end.
        leftSeries.getCategoryFitnessNodeList(1).set(0, node); // 唯一的类目上放一个节点
        // 再构造右轴
        node = createNode(BigDecimal.ZERO, null);
        node.setText(""); // 这里显式地设置不显示文本
        rightSeries = new AbstractNormalChartModel.Series();
        if (getDesignChartModel().getRightYAxis().getFieldCount() > 0) {
            rightSeries.setName(getMeasureTitle(getDesignChartModel().getRightYAxis().getField(0)));
        } else {
            rightSeries.setName("");
        }
        rightSeries.getCategoryFitnessNodeList(1).set(0, node); // 唯一的类目上放一个节点
        // 完成
        chart.addCategory(new AbstractNormalChartModel.Category()); // 设定一个类目（相当于x轴）
        chart.setSeries(new ArrayList<>()); // 分别设定左右两轴的序列
        chart.getSeries().add(leftSeries);
        chart.getSeries().add(rightSeries);
        // One value scope per axis, in the same order as the series: the first call is for the
        // left axis (index 0), the second for the right.
        chart.addValueScope("0", "1"); // 设定左右轴坐标
        chart.addValueScope("0", "1");
    }

    private void makeChartComposite(MultiSeriesChartModel chart) throws AnalysisException {
        CompositeChart designtimeCompositeChart = getDesignChartModel();

        // 1、准备好条柱和折线图的模型
        Column designtimeColumnChart = createColumnChartModel(designtimeCompositeChart);
        Line designtimeLineChart = createLineChartModel(designtimeCompositeChart);

        // 2、准备好条柱图和折线图需要的数据容器
        Cuboid cuboid = getCuboid();
        // Keeps the original cuboid for the column's conditional styles, because cuboid may be
        // replaced below with the re-aggregated one used by the line.
        Cuboid cuboidForColumnConditional = cuboid;
        boolean isSortByColumn = false;
        AnalyticalField categoryField = designtimeCompositeChart.getXAxis().getFieldCount() > 0
                ? designtimeCompositeChart.getXAxis().getField(0) : null;
        // Decided before either maker runs; when true, the column maker's category order is the
        // reference and line nodes are rearranged to it after the line is built.
        if (CategoryAxisSortSupport.isCompositeMeasureSortByLeftColumn(categoryField, designtimeColumnChart.getYAxis())) {
            isSortByColumn = true;
        }

        // 2.1 数据直接传递给条柱图，让条柱图的maker去处理数据聚合
        getModel().setChartModel(designtimeColumnChart); // 让看板模型的图表模型和条柱保持一致，因为此后的渲染方法会根据图表模型
        // The column maker receives the full cuboid, including series dimensions; the board model
        // must already hold the derived Column at this point.
        MakerForColumn columnMaker = createColumnChartMaker(cuboid);
        MultiSeriesChartModel column = (MultiSeriesChartModel) columnMaker.makeChart();

        // 调整右轴Cuboid，当条柱图有序列的时候才调整
        int cuboidMesaureIndexOffset = designtimeCompositeChart.getLeftYAxis().getFieldCount();
        if (designtimeColumnChart.getSeries().getFieldCount() > 0) {
            // The ordering value of the last rendered column series is the only series member
            // whose values interline measures keep when the cuboid is collapsed.
            Object maxSeriesMember = column.getSeries(column.getSeries().size() - 1).getOrderingValue();
            cuboid = aggreateFurtherCuboid(designtimeCompositeChart, cuboid, cuboidMesaureIndexOffset, maxSeriesMember);
        }
        // The line's conditional styles use the re-aggregated cuboid when one was built, otherwise
        // the same cuboid as the column.
        Cuboid cuboidForLineConditional = cuboid;

        // 2.2 数据也传递给折线图，让所需的折线图的maker去处理数据聚合
        getModel().setChartModel(designtimeLineChart);
        // The line maker reads right-axis measures starting at the offset, so its field positions
        // match the shared measure list.
        MultiSeriesChartModel line = makeLineChart(cuboid, cuboidMesaureIndexOffset);

        if (isSortByColumn) {
            sortLineAsSameAsColumn(columnMaker, column, line);
        }

        // 3、生成组合图表的类目轴
        chart.setCategories(column.getCategories()); // 毫无疑问的，类目还是条柱图
        chart.setCategoryTitle(column.getCategoryTitle()); // 把条柱图的类目轴信息拷贝过来

        // 4、生成组合图表的序列
        chart.setSeriesFieldTitle(column.getSeriesFieldTitle());
        List<AbstractNormalChartModel.Series> series = new ArrayList<>();
        // Column series come first with axis index 0, line series after with axis index 1; the
        // conditional-style split and sortByLine depend on these indexes.
        moveSeries(column.getSeries(), series, 0); // 条柱用左轴也即0
        moveSeries(line.getSeries(), series, 1); // 折线用右轴也即1
        chart.setSeries(series);

        // 5、当X轴(类目轴)按右轴折线的度量字段排序时，找出该度量字段在折线中的序列索引，
        // 按该序列的节点对类目和所有序列重新排序
        if (!isSortByColumn && CategoryAxisSortSupport.isCompositeMeasureSortByRightLine(categoryField, designtimeColumnChart.getYAxis(), designtimeLineChart.getYAxis())) {
            SortConfig sc = categoryField != null ? categoryField.getSortConfig() : null;
            if (sc != null && sc.isMeasureSort()) {
                int targetSeriesIdxAtLine = CategoryAxisSortSupport.findMeasureFieldIndexInFieldSet(sc, designtimeLineChart.getYAxis());
                if (targetSeriesIdxAtLine >= 0) {
                    // The series taken here is the same object that was moved into the composite
                    // list, so it is reordered together with all other series.
                    AbstractNormalChartModel.Series sortingSeries = line.getSeries(targetSeriesIdxAtLine); // 从渲染后的折线结果中取排序依据的序列
                    boolean isAscendent = sc.getDirectionOrDefaultAsc() == Order.ASC;
                    sortByLine(chart, sortingSeries, isAscendent);
                }
            }
        }

        // 6、各种线
        chart.setPaintableLines(mergePaintableLines(column.getPaintableLines(), line.getPaintableLines()));

        // 7. 把组合图表的配置设置回看板模型
        getModel().setChartModel(designtimeCompositeChart); // 现在可以把组合图表的配置设置回去了，因为设计时需要走样式了

        // 8. 执行样式脚本
        executeStyleScriptsToAddGuideline(chart);

        // 9、应用条件样式
        applyConditionalStylesToCompositeChart(chart, designtimeCompositeChart, cuboidForColumnConditional, cuboidForLineConditional, cuboidMesaureIndexOffset);
    }

    /**
     * 组合图左轴与折线轴分别使用各自 Cuboid 评估条件样式
     */
    private void applyConditionalStylesToCompositeChart(MultiSeriesChartModel chart, CompositeChart composite, Cuboid columnCuboid, Cuboid lineCuboid, int lineMeasureIndexOffset) {
        // dsm stays null when either the addendum visitor or its data source visitor is missing,
        // and is passed on as null.
        DSMeta dsm = null;
        if (getAddendumDataVisitor() != null && getAddendumDataVisitor().getDataSourceVisitor() != null) {
            dsm = getAddendumDataVisitor().getDataSourceVisitor().getMeta();
        }
        List<AbstractNormalChartModel.Series> columnSeries = new ArrayList<>();
        List<AbstractNormalChartModel.Series> lineSeries = new ArrayList<>();
        // Split by the axis index set in moveSeries: 0 marks column series, any other value marks
        // line series.
        for (AbstractNormalChartModel.Series s : chart.getSeries()) {
            if (s.getAxisIndex() == 0) {
                columnSeries.add(s);
            } else {
                lineSeries.add(s);
            }
        }
        // Left side is evaluated against the original cuboid with the left series fields and
        // measure offset 0; the right side uses the line cuboid, an empty series set and the left
        // field count as offset.
        ConditionalStyleColumnLikeApplicator.applyPointColors(chart, composite, getModel(), columnCuboid, composite.getXAxis(), composite.getLeftYAxis(), composite.getLeftSeries(), 0, columnSeries,
                dsm);
        ConditionalStyleColumnLikeApplicator.applyPointColors(chart, composite, getModel(), lineCuboid, composite.getXAxis(), composite.getRightYAxis(), FieldSet.createEmptyInstance(),
                lineMeasureIndexOffset, lineSeries, dsm);
    }

    private void executeStyleScriptsToAddGuideline(MultiSeriesChartModel chart) {
        List<IExpr> exprsForGuideline = new ArrayList<>();
        // divideStyleScripts fills the list with the guideline expressions; when there are none
        // the chart is left unchanged.
        AbstractSimilarColumnMaker.divideStyleScripts(getModel(), exprsForGuideline);
        if (exprsForGuideline.size() == 0) {
            return;
        }

        AbstractSimilarColumnMaker.ScriptExecuteContext ctx = new AbstractSimilarColumnMaker.ScriptExecuteContext();
        // Categories are treated as non-continuous here, consistent with the line maker being told
        // to ignore date continuity.
        ctx.setCategoryContinuous(false);
        ctx.setChart(chart);

        for (int i = 0; i < exprsForGuideline.size(); i++) {
            IExpr expr = exprsForGuideline.get(i);
            try {
                expr.execute(ctx);
            } catch (ExecuteException ex) {
                // A failing expression is only logged at debug level, and the remaining
                // expressions still run.
                LogUtil.debug("Execute style-script error.", ex);
            }
        }
    }

    /**
     * 设置序列所在轴的索引，并把序列移动到目标列表中
     */
    private void moveSeries(List<AbstractNormalChartModel.Series> srcSeries, List<AbstractNormalChartModel.Series> destSeries, int axisIdx) {
        // The series objects themselves are appended, and their axis index is changed in place.
        for (AbstractNormalChartModel.Series series : srcSeries) {
            // 移动到目标序列
            series.setAxisIndex(axisIdx);
            destSeries.add(series);
        }
    }

    /**
     * 将折线的辅助线合并进去
     */
    private List<List<AbstractNormalChartModel.PaintableLine>> mergePaintableLines(List<List<AbstractNormalChartModel.PaintableLine>> pls1, List<List<AbstractNormalChartModel.PaintableLine>> pls2) {
        // Returns null only when both inputs are null; otherwise index 0 holds the column's first
        // line group and index 1 the line's, with a null side replaced by an empty list so the
        // positions stay fixed.
        List<List<AbstractNormalChartModel.PaintableLine>> pls = null;
        if (pls1 != null || pls2 != null) {
            pls = new ArrayList<>();
            pls.add(pls1 == null ? new ArrayList<>() : pls1.get(0));
            pls.add(pls2 == null ? new ArrayList<>() : pls2.get(0));
        }
        return pls;
    }

    /**
     * 创建条柱图的maker，并传入数据容器和当前上下文
     */
    private MakerForColumn createColumnChartMaker(Cuboid cuboid) throws AnalysisException {
        // 创建条柱图maker
        MakerForColumn maker = new MakerForColumn();
        // 传入数据容器
        maker.updateCuboid(cuboid);
        // Hands this maker's context and color value maker to the column maker.
        maker.transferContextFrom(this);
        maker.setColorValueMaker(getColorValueMaker());
        return maker;
    }

    /**
     * 用折线图的maker生成折线图表
     */
    private MultiSeriesChartModel makeLineChart(Cuboid cuboid, int cuboidMesaureIndexOffset) throws AnalysisException {

        // 创建折线图maker
        MakerForLine maker = new MakerForLine();

        // 传入数据容器、度量索引偏移
        maker.ignoreDateContinuous();
        maker.updateCuboid(cuboid);
        maker.setCuboidMeasureIndexOffset(cuboidMesaureIndexOffset);
        maker.transferContextFrom(this);
        maker.setColorValueMaker(getColorValueMaker());

        return (MultiSeriesChartModel) maker.makeChart();
    }

    /**
     * 由组合图的X轴、左轴和左序列构造条柱图模型
     */
    private Column createColumnChartModel(CompositeChart composite) {

        Column column = new Column();
        column.setXAxis(composite.getXAxis());
        column.setYAxis(composite.getLeftYAxis());
        column.setSeries(composite.getLeftSeries());
        // Only the left half of the composite chart property applies to the column.
        column.setChartProperty(((CompositeChartProperty) composite.getChartProperty()).extractLeft());

        return column;
    }

    /**
     * 由组合图的X轴和右轴构造没有序列的折线图模型
     */
    private Line createLineChartModel(CompositeChart composite) {
        Line line = new Line();

        line.setXAxis(composite.getXAxis());
        line.setYAxis(composite.getRightYAxis());
        // The line gets no series field, which is why aggreateFurtherCuboid first collapses the
        // series dimensions whenever the column has them.
        line.setSeries(FieldSet.createEmptyInstance());
        line.setChartProperty(((CompositeChartProperty) composite.getChartProperty()).extractRight());

        return line;
    }

    /**
     * 条柱图有序列时，为右轴折线构造一个只按X轴维度汇总的结果容器
     */
    private Cuboid aggreateFurtherCuboid(CompositeChart designtimeCompositeChart, Cuboid cuboid, int cuboidMesaureIndexOffset, Object maxSeriesMember) {

        // 这几个变量用于判断交错计算字段是否存在、是否是全部来自于交错计算
        int measureCount = designtimeCompositeChart.getRightYAxis().getFieldCount();
        // Flags are indexed by right-axis position, not by cuboid measure index; add the offset to
        // reach the cuboid slot.
        boolean[] isInterlineCalculation = new boolean[measureCount];
        checkMeasureInterlineCalculation(designtimeCompositeChart, isInterlineCalculation);
        boolean isAllInterlineCalculation = isAllInterlineCalculation(isInterlineCalculation);
        boolean isAnyInterlineCalculation = isAnyInterlineCalculation(isInterlineCalculation);

        // 准备容器和右轴对应的字段索引
        int xAxisFieldCount = designtimeCompositeChart.getXAxis().getFieldCount();
        Cuboid furtherCuboid = new Cuboid();
        // The first xAxisFieldCount dimensions are the x-axis; the rest are series dimensions and
        // are dropped here.
        furtherCuboid.setDimensionFields(cuboid.getDimensionFields().subList(0, xAxisFieldCount)); // 和X轴的维度保持一致
        furtherCuboid.setMeasureFields(cuboid.getMeasureFields()); // 同一份度量字段集合

        // 遍历Cuboid的所有Cell，读出数据
        Iterator<CompositeKey> it = cuboid.createDimensionKeyIterator();
        while (it.hasNext()) {
            CompositeKey dimKey = it.next();

            // Splits the key after the x-axis part: with one x-axis field, [East, S3] gives [East]
            // and [S3].
            CompositeKey[] twoKeys = dimKey.split(xAxisFieldCount);
            CompositeKey furtherDimKey = twoKeys[0]; // X轴维度对应的key
            CompositeKey seriesDimKey = twoKeys[1]; // 序列维度对应的key

            // This lookup runs for every source key, before any interline check, and the second
            // pass below iterates furtherCuboid's own keys to fill the remaining measures.
            Aggregator[] furtherAggs = furtherCuboid.getCellAggregators(furtherDimKey);

            if (isAnyInterlineCalculation) {
                Aggregator[] aggs = cuboid.getCellAggregators(dimKey);

                for (int i = 0; i < measureCount; i++) {
                    int measureIdx = i + cuboidMesaureIndexOffset;// 右轴字段所在位置
                    Aggregator furtherAgg = furtherAggs[measureIdx];

                    if (isInterlineCalculation[i]) {// 交错计算：只取最后一个序列成员的值
                        Aggregator agg = aggs[measureIdx];
                        // Only the first series member is compared, so with several series fields
                        // just the first one is matched.
                        Object seriesMember = seriesDimKey.getMember(0);

                        // With series members S1, S2 and S3 and maxSeriesMember S3, only each
                        // x-axis key's S3 cell is appended; the S1 and S2 values are ignored.
                        if (maxSeriesMember != null && maxSeriesMember.equals(seriesMember)) {
                            furtherAgg.append(agg.getValue());
                        }
                    }
                }
            }
        }

        // Non-interline measures are not summed from the series cells; they take the precomputed
        // total across series from a subtotal container.
        if (!isAllInterlineCalculation) {// 存在非交错计算的度量时，从合计容器中取汇总结果

            // X轴有维度时取按第一个维度的小计容器，否则取总计容器
            Cuboid subCuboid = null;
            // With x-axis fields, the subtotal over dimension 0 is used; with none, the grand
            // total holds the single total row.
            if (xAxisFieldCount > 0) {
                Set<Integer> targetDimIdx = new HashSet<>();
                targetDimIdx.add(0);
                subCuboid = getSubTotalCuboid(targetDimIdx);
            } else {
                subCuboid = getGrandTotalCuboid();
            }

            // 按X轴维度填入非交错计算度量的汇总结果
            it = furtherCuboid.createDimensionKeyIterator();
            while (it.hasNext()) {
                CompositeKey furtherDimKey = it.next();
                // A copy, so the key stored in furtherCuboid is not changed when the marker is
                // added.
                CompositeKey subTotalDimKey = furtherDimKey.copy();
                // The subtotal key is the X-axis key plus the all-members marker. For example,
                // [East] becomes [East, com.dornemex.abi.All].
                subTotalDimKey.addMember("com.dornemex.abi.All");

                Aggregator[] furtherAggs = furtherCuboid.getCellAggregators(furtherDimKey);
                Aggregator[] subTotalAggs = subCuboid.getCellAggregators(subTotalDimKey);

                for (int i = 0; i < measureCount; i++) {
                    int measureIdx = i + cuboidMesaureIndexOffset;// 右轴字段所在位置
                    Aggregator furtherAgg = furtherAggs[measureIdx];

                    if (!isInterlineCalculation[i]) {// 非交错计算：取序列维度上的汇总结果
                        Aggregator subTotalAgg = subTotalAggs[measureIdx];
                        // The right-axis cell takes over the subtotal aggregator through carry;
                        // interline measures keep the value appended in the first pass.
                        furtherAgg.carry(subTotalAgg);
                    }
                }
            }
        }
        return furtherCuboid;
    }

    // 序列字段是日期时，右轴中公式汇总状态为Interline的度量标记为交错计算
    private void checkMeasureInterlineCalculation(CompositeChart designtimeCompositeChart, boolean[] isInterlineCalculation) {
        // 这里判断一下序列维度是否是日期，不是日期就可以全部都不用判断是否是Interline
        AnalyticalField seriesField = designtimeCompositeChart.getLeftSeries().getField(0);
        // When the first series field is not a date, every flag stays false and all right-axis
        // measures take the subtotal path.
        if (seriesField.getDataType() == DataType.DATE) {
            FieldSet fieldSet = designtimeCompositeChart.getRightYAxis();
            for (int i = 0; i < fieldSet.getFieldCount(); i++) {
                if (fieldSet.getField(i).getMetaField().getFormulaAggStatus() == MetaField.FormulaAggStatus.Interline) {
                    isInterlineCalculation[i] = true;
                }
            }
        }
    }

    /**
     * An empty array returns true, so with no right-axis measures the subtotal pass is skipped.
     */
    private boolean isAllInterlineCalculation(boolean[] isInterlineCalculation) {

        for (int i = 0; i < isInterlineCalculation.length; i++) {
            if (!isInterlineCalculation[i])
                return false;
        }
        return true;
    }

    /**
     * An empty array returns false, so with no right-axis measures the first pass reads no cells.
     */
    private boolean isAnyInterlineCalculation(boolean[] isInterlineCalculation) {

        for (int i = 0; i < isInterlineCalculation.length; i++) {
            if (isInterlineCalculation[i])
                return true;
        }
        return false;
    }

    /**
     * Two indexes are built, one by category object and one by stable key; each line category is
     * found through columnMaker.searchCategory by its ordering value, and the key index is the
     * fallback when that lookup gives no indexed category.
     */
    private static void sortLineAsSameAsColumn(MakerForColumn columnMaker, MultiSeriesChartModel column, MultiSeriesChartModel line) {
        // 1、构造条柱图类目的索引
        Map<AbstractNormalChartModel.Category, Integer> columnCategoriesIndex = new HashMap<>();
        Map<String, Integer> columnCategoryValueIndex = new HashMap<>();
        List<AbstractNormalChartModel.Category> columnCategories = column.getCategories();
        for (int i = 0; i < columnCategories.size(); i++) {
            AbstractNormalChartModel.Category category = columnCategories.get(i);
            columnCategoriesIndex.put(category, i);
            String categoryKey = getCategoryStableKey(category);
            if (categoryKey != null) {
                columnCategoryValueIndex.put(categoryKey, i);
            }
        }
        // 2、构造折线图中index的映射表：
        //    注意，折线中类目的顺序有可能和条柱里的不同。
        //    本映射表的key是折线的index，value是条柱图的index，
        //    这样就可以通过遍历折线的Series里的数据，将其赋值到新的位置上去
        Map<Integer, Integer> indexMapping = new HashMap<>();
        List<AbstractNormalChartModel.Category> lineCategories = line.getCategories();
        for (int i = 0; i < lineCategories.size(); i++) {
            AbstractNormalChartModel.Category lineCategory = lineCategories.get(i);

            AbstractNormalChartModel.Category columnCategory = columnMaker.searchCategory(lineCategory.getOrderingValue());
            Integer sortedIdx = columnCategoriesIndex.get(columnCategory);
            // Lookup by ordering value failed or returned a category not in the column list, so
            // value or label is matched instead.
            if (sortedIdx == null) {
                sortedIdx = columnCategoryValueIndex.get(getCategoryStableKey(lineCategory));
            }
            if (sortedIdx != null) {
                indexMapping.put(i, sortedIdx);
            }
        }
        // 3、根据上面的映射表，对折线图的节点进行重新排序
        List<AbstractNormalChartModel.Series> lineSeries = line.getSeries();
        for (AbstractNormalChartModel.Series series : lineSeries) {
            List<AbstractNormalChartModel.INode> nodes = series.getNodes();
            AbstractNormalChartModel.Series tempSeries = new AbstractNormalChartModel.Series();
            // The new list has the length of the line's node list; line nodes with no mapped
            // category, or whose mapped index falls outside that length, are not placed, and their
            // slots keep whatever the new list starts with.
            List<AbstractNormalChartModel.INode> tempNodes = tempSeries.getCategoryFitnessNodeList(nodes.size());
            // 遍历折线的原节点，将其按映射表的位置赋值
            for (int i = 0; i < nodes.size(); i++) {
                AbstractNormalChartModel.INode node = nodes.get(i);
                Integer sortedIdx = indexMapping.get(i);
                if (sortedIdx != null && sortedIdx >= 0 && sortedIdx < tempNodes.size()) { // 没有映射或越界的节点不放置
                    tempNodes.set(sortedIdx, node);
                }
            }
            series.setNodes(tempNodes);
        }
    }

    /**
     * Value is preferred and label is the fallback; a null category yields null, and null keys are
     * never put into the key index.
     */
    private static String getCategoryStableKey(AbstractNormalChartModel.Category category) {
        if (category == null) {
            return null;
        }
        String value = category.getValue();
        return value != null ? value : category.getLabel();
    }

    private static void sortByLine(MultiSeriesChartModel compositeChart, AbstractNormalChartModel.Series sortingSeries, boolean isAscendent) {
        List<AbstractNormalChartModel.INode> nodes = sortingSeries.getNodes();

        // 1、将所有的节点按顺序放入sortingNodes
        List<AbstractNormalChartModel.Node> sortingNodes = new ArrayList<>();
        // toOrderedNodes fills sortingNodes with the nodes in the requested direction.
        AbstractNormalChartModel.toOrderedNodes(nodes, sortingNodes, isAscendent);

        // 2、记录每个节点在排序结果中的位置
        Map<AbstractNormalChartModel.INode, Integer> nodeToIndex = new HashMap<>();
        for (int i = 0; i < sortingNodes.size(); i++) {
            // 排序后的节点
            AbstractNormalChartModel.INode node = sortingNodes.get(i);
            nodeToIndex.put(node, i);
        }
        // 将原node顺序对应排序后node顺序
        Map<Integer, Integer> indexMapping = new HashMap<>();
        for (int i = 0; i < nodes.size(); i++) {
            AbstractNormalChartModel.INode node = nodes.get(i);
            // Maps original position to sorted position: values [5, 2, 9] ascending sort to [2, 5,
            // 9], so 0 maps to 1, 1 to 0 and 2 to 2.
            int sortedIndex = nodeToIndex.get(node);
            indexMapping.put(i, sortedIndex);
        }

        // 3、将所有类目也根据映射表进行重新排序
        List<AbstractNormalChartModel.Category> categories = compositeChart.getCategories();
        AbstractNormalChartModel.Category[] sortedCategories = new AbstractNormalChartModel.Category[categories.size()];
        for (int i = 0; i < categories.size(); i++) {
            AbstractNormalChartModel.Category category = categories.get(i);
            // Categories use the same mapping as the nodes, so [A, B, C] becomes [B, A, C] in the
            // example above.
            int sortedIdx = indexMapping.get(i);
            sortedCategories[sortedIdx] = category;
        }
        // Arrays.asList returns a fixed-size list backed by the array, so later code cannot add or
        // remove categories from it.
        compositeChart.setCategories(Arrays.asList(sortedCategories));

        // 4、将所有序列的节点跟着一起重排
        List<AbstractNormalChartModel.Series> allSeries = compositeChart.getSeries();
        // Every series, including the sorting one and all column series, is moved with the same
        // mapping so nodes stay under their categories.
        for (AbstractNormalChartModel.Series oneSeries : allSeries) {
            List<AbstractNormalChartModel.INode> theNodes = oneSeries.getNodes();
            AbstractNormalChartModel.Series tempSeries = new AbstractNormalChartModel.Series();
            List<AbstractNormalChartModel.INode> tempNodes = tempSeries.getCategoryFitnessNodeList(theNodes.size()); // 只负责提供一个标准长度的List
            for (int i = 0; i < theNodes.size(); i++) {
                AbstractNormalChartModel.INode node = theNodes.get(i);
                int sortedIdx = indexMapping.get(i);
                tempNodes.set(sortedIdx, node);
            }
            oneSeries.setNodes(tempNodes);
        }
    }
}
