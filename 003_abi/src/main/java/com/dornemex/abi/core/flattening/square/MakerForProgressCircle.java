/*
 * Builds a progress ring with two series, desired then completed, each holding one node in a
 * single unnamed category. makeChart reads both values from the first cuboid cell, and addSeries
 * colors each series and records a legend entry. Conditional style cards may then override each
 * node's color. The collected legend is handed to the legends output by MyColorValueMaker.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.conditional.CompiledTarget;
import com.dornemex.abi.core.engine.conditional.ConditionalStyleCompiler;
import com.dornemex.abi.core.engine.conditional.ConditionalStyleCuboidRefBindings;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.flattening.common.Palette;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.AbstractProgress;
import com.dornemex.abi.core.model.analysis.square.chart.property.ProgressCircleProperty;
import com.dornemex.abi.core.model.exhibition.common.Legends;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.MultiSeriesChartModel;
import com.dornemex.abi.datasource.meta.DSMeta;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 进度圆环扁平化转换器.
 * 
 */
class MakerForProgressCircle extends AbstractSquareViewMaker {
  /**
   * Filled by addSeries with one entry per series and exposed through
   * MyColorValueMaker.createLegends.
   */
  private Legends.DiscreteColorLegend _legend;

  private AnalyticalField _desiredField;
  private AnalyticalField _completeField;

  public MakerForProgressCircle() {
    super();

    this._legend = new Legends.DiscreteColorLegend();
  }

  private AbstractProgress getChartModel() {
    return (AbstractProgress) getModel().getChartModel();
  }

  @Override
  protected AbstractChartModel makeChart() throws AnalysisException {
    FieldSet desiredFields = getChartModel().getDesired();
    // Only the first field of each set is used; an empty set gives null.
    this._desiredField = desiredFields.getFieldCount() > 0 ? desiredFields.getField(0) : null;

    FieldSet completedFields = getChartModel().getCompleted();
    this._completeField = completedFields.getFieldCount() > 0 ? completedFields.getField(0) : null;

    BigDecimal desired = null;
    BigDecimal completed = null;

    // Values are read only when the cuboid has cells and both fields exist; otherwise both stay
    // null and the nodes are built from null.
    if (getCuboid().getCellCount() > 0 && this._desiredField != null && this._completeField != null) {
      // Only the first dimension key is used; aggregator 0 is taken as the desired value and
      // aggregator 1 as the completed value, by position.
      CompositeKey dimKey = getCuboid().createDimensionKeyIterator().next();
      Aggregator[] aggs = getCuboid().getCellAggregators(dimKey);
      desired = aggs[0].getNumberValue();
      completed = aggs[1].getNumberValue();
    }

    MultiSeriesChartModel chart = createChartModel(desired, completed);
    return chart;
  }

  @Override
  protected AbstractChartModel makeEmptyChart() {
    MultiSeriesChartModel chart = createChartModel(null, null);
    return chart;
  }

  @Override
  protected Palette.PaletteType getPaletteType() {
    return Palette.PaletteType.PROGRESS;
  }

  @Override
  protected AbstractColorValueMaker createColorValueMaker() {
    MyColorValueMaker maker = new MyColorValueMaker();
    // Color values are logical here, and the subclass replaces legend creation with the discrete
    // legend built by addSeries.
    maker.setColorValueLogical(true);

    return maker;
  }

  /**
   * Series are added in a fixed order, desired then completed, before conditional styles run, so
   * those styles can replace the discrete colors; the palette is gathered last.
   */
  private MultiSeriesChartModel createChartModel(BigDecimal desired, BigDecimal completed) {
    MultiSeriesChartModel chart = new MultiSeriesChartModel();

    {
      AbstractNormalChartModel.Category category = new AbstractNormalChartModel.Category();
      chart.addCategory(category);
    }

    addSeries(chart, this._desiredField, desired);
    addSeries(chart, this._completeField, completed);
    applyConditionalStylesToProgressNodes(chart);

    chart.setPalette(getAllColorValue());

    return chart;
  }

  /**
   * 在 {@link #makeDiscreteColorValue} 之后，按 {@link AbstractChart#getConditionalStyleCards()}
   * 覆盖各系列（单点「环」）填充色。
   */
  private void applyConditionalStylesToProgressNodes(MultiSeriesChartModel chart) {
    // Returns early when there are no cards, when compiling them yields no targets, or when the
    // cuboid has no cells.
    AbstractChart chartMeta = getChartModel();
    if (chartMeta.getConditionalStyleCards() == null || chartMeta.getConditionalStyleCards().isEmpty()) {
      return;
    }
    Map<String, CompiledTarget> targets = ConditionalStyleCompiler.compile(chartMeta.getConditionalStyleCards(), chartMeta);
    if (targets.isEmpty() || getCuboid().getCellCount() <= 0) {
      return;
    }
    CompositeKey dimKey = getCuboid().createDimensionKeyIterator().next();
    Aggregator[] aggs = getCuboid().getCellAggregators(dimKey);
    // Data source metadata is optional and stays null when either visitor is absent.
    DSMeta dsm = null;
    if (getAddendumDataVisitor() != null && getAddendumDataVisitor().getDataSourceVisitor() != null) {
      dsm = getAddendumDataVisitor().getDataSourceVisitor().getMeta();
    }
    // Reference bindings are built once from the first cell and shared by every series.
    Map<String, Object> refBindings = ConditionalStyleCuboidRefBindings.build(
        chartMeta, getCuboid(), dimKey, aggs, getModel().getMeta(), getModel(), dsm);
    List<AbstractNormalChartModel.Series> seriesList = chart.getSeries();
    if (seriesList == null) {
      return;
    }
    for (AbstractNormalChartModel.Series ser : seriesList) {
      // The ordering value is the field set in addSeries, so a series built from a null field is
      // skipped; only the first node of each series is styled.
      Object ord = ser.getOrderingValue();
      if (!(ord instanceof AnalyticalField)) {
        continue;
      }
      AnalyticalField mf = (AnalyticalField) ord;
      List<AbstractNormalChartModel.INode> nodes = ser.getNodes();
      if (nodes == null || nodes.isEmpty()) {
        continue;
      }
      AbstractNormalChartModel.INode inode = nodes.get(0);
      if (inode instanceof AbstractNormalChartModel.Node) {
        ConditionalStyleCuboidRefBindings.applyPointColorIfHit(
            (AbstractNormalChartModel.Node) inode, mf, targets, refBindings, getModel());
      }
    }
  }

  private void addSeries(MultiSeriesChartModel chart, AnalyticalField field, BigDecimal value) {
    // A missing field gives the title ---, an empty fallback legend format and a node built from a
    // null value.
    String title = field == null ? "---" : getMeasureTitle(field);

    AbstractNormalChartModel.Series series = chart.addSeries(title);
    series.setOrderingValue(field);

    AbstractNormalChartModel.Node node = createNodeNotNull(value, field);
    // Sizes the node list to one category and puts the node at index 0.
    series.getCategoryFitnessNodeList(1).set(0, node);

    String color = makeDiscreteColorValue(series, title, null, false);
    series.setColor(color);

    // A legend format on the property wins; otherwise the field's number format is used. The
    // legend text is the value formatted with it.
    String legendFormat = ((ProgressCircleProperty) getChartModel().getChartProperty()).getLegendFormatString();
    if (legendFormat == null) {
      legendFormat = field == null ? "" : field.getUsableNumberFormat();
    }
    String legendText = formatNumber(value, legendFormat);

    this._legend.add(color, legendText, title);
  }

  private class MyColorValueMaker extends CommonDiscreateColorValueMaker {
    private MyColorValueMaker() {
    }

    @Override
    public void createLegends(Legends legends) {
      legends.setDiscreteColorLegend(_legend);
    }
  }

}
