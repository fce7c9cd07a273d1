/*
 * Builds a single-series pie chart from the cuboid. parseDesignModel takes the first color field
 * as the category dimension and the first angle field, then finds the angle field's position among
 * the cuboid's measures. makeChart configures the shared PieCommonProcessor, which sorts, applies
 * top N and colors into a copied cuboid shell. output turns each remaining key into a category and
 * node, and scanInfo adds text-only info series. The processor calls back into this maker through
 * ProcessorDependance to build categories, labels and colors.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.ParentChildDimensionMember;
import com.dornemex.abi.core.engine.SortableByMeasure;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.flattening.common.sort.AbstractSortProcessor;
import com.dornemex.abi.core.flattening.common.sort.PieCommonProcessor;
import com.dornemex.abi.core.flattening.common.sort.PieDimensionSortGate;
import com.dornemex.abi.core.flattening.square.sort.CategoryAxisMemberCompareContext;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.pie.LegendOrderMode;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.AbstractPieChart;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractPieChartProperty;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.SingleSeriesChartModel;
import com.dornemex.abi.core.model.meta.DataType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 饼图扁平化转换器.
 * 
 */
class MakerForPie extends AbstractSquareViewMaker {
  /**
   * First field of the color field set, used as the category dimension, or null when that set is
   * empty; the processor callbacks read it at call time.
   */
  private AnalyticalField _colorField;
  private AnalyticalField _angleField;

  /**
   * Position of the angle field in the cuboid's measure list, or -1 when there is no angle field
   * or it matches no measure.
   */
  private int _angleMeasureIndex;

  /**
   * The processor is reconfigured on each makeChart call and reaches back into this maker through
   * the inner ProcessorDependance.
   */
  private PieCommonProcessor _processor = new PieCommonProcessor(new ProcessorDependance());

  public MakerForPie() {
    super();
  }

  private AbstractPieChart getDesignChartModel() {
    return (AbstractPieChart) getModel().getChartModel();
  }

  @Override
  protected AbstractChartModel makeChart() throws AnalysisException {
    parseDesignModel();
    SingleSeriesChartModel chart = new SingleSeriesChartModel();

    // Without a matching angle measure nothing is sorted or output, so the returned chart holds no
    // categories or nodes.
    if (this._angleMeasureIndex >= 0) {
      AbstractPieChartProperty property = (AbstractPieChartProperty) getDesignChartModel().getChartProperty();
      int topN = property.getTopN();
      boolean isHideNegative = property.isHideNegative();
      LegendOrderMode legendOrderMode = property.getLegendOrderMode();

      // Sorting writes into this copy while getCuboid() stays the source; output and scanInfo read
      // only from the copy.
      AbstractSortProcessor.CuboidShell insteadCuboid = PieCommonProcessor.copyCuboidShellFrom(getCuboid());

      this._processor.setLegendOrgerMode(legendOrderMode);
      // Negative values are treated as absolute unless the property asks to hide them.
      this._processor.setNegativeAsAbsolute(!isHideNegative);
      // The processor is set to descending order with a top-N limit and an others item;
      // createCategory below handles the OthersMember values this can produce.
      this._processor.setAscendent(false);
      this._processor.setTopN(topN);
      this._processor.setOthersAsAnItem(true);
      this._processor.setAngleMeasureIndex(this._angleMeasureIndex);
      // Clears any dimension-sort mode left from an earlier run before deciding whether to set it
      // again; the finally block clears it once more so it does not carry into the next call.
      this._processor.clearPieDimensionSortMode();
      try {
        // Dimension sort mode is used only when a color field exists and carries its own explicit
        // sort; the measure sort is then built from the angle field set against the cuboid.
        if (this._colorField != null && PieDimensionSortGate.hasExplicitDimensionSort(this._colorField)) {
          SortableByMeasure pieMeasureSort = PieDimensionSortGate.buildMeasureSortForPie(this._colorField,
              getDesignChartModel().getAngleFieldSet(), getCuboid());
          // The compare context gets the locale, a count of 1, the value formatter, and a lookup
          // that returns the pie measure sort for field index 0 and null for any other index.
          CategoryAxisMemberCompareContext memberCtx = new CategoryAxisMemberCompareContext(
              getI18nContext().getLanManager().getLocale(), 1, this::formatValue,
              fieldIndex -> fieldIndex == 0 ? pieMeasureSort : null);
          // The row dimension count falls back to 1 when the cuboid has no dimension field list.
          int rowDimCount = getCuboid().getDimensionFields() != null ? getCuboid().getDimensionFields().size() : 1;
          this._processor.setPieDimensionSortMode(true, this._colorField, memberCtx, pieMeasureSort, rowDimCount);
        }
        // Order matters: sort and trim first, then unify colors over the kept members, then output
        // and scanInfo read the trimmed copy.
        this._processor.sortAndTopN(getCuboid(), insteadCuboid);
        this._processor.makeUnifiedColor();
        output(chart, insteadCuboid);
        scanInfo(chart, insteadCuboid);
      } finally {
        this._processor.clearPieDimensionSortMode();
      }
    }

    return chart;
  }

  @Override
  protected AbstractChartModel makeEmptyChart() {
    SingleSeriesChartModel chart = new SingleSeriesChartModel();

    return chart;
  }

  /**
   * Only the first field of each set is used. A date-typed color field switches the processor to
   * date categories.
   */
  private void parseDesignModel() {
    AbstractPieChart chartPie = getDesignChartModel();

    FieldSet colorFieldSet = chartPie.getColorFieldSet();
    if (colorFieldSet.getFieldCount() > 0) {
      this._colorField = colorFieldSet.getField(0);
      this._processor.setDateCategory(this._colorField.getDataType() == DataType.DATE);
    } else {
      this._colorField = null;
    }

    FieldSet angleFieldSet = chartPie.getAngleFieldSet();
    if (angleFieldSet.getFieldCount() > 0) {
      this._angleField = angleFieldSet.getField(0);
      this._angleMeasureIndex = resolveAngleMeasureIndex(this._angleField);
    } else {
      this._angleField = null;
      this._angleMeasureIndex = -1;
    }
  }

  /**
   * Linear isSame scan over the cuboid's measures; the first match wins, so a duplicated measure
   * resolves to its lowest index.
   */
  private int resolveAngleMeasureIndex(AnalyticalField angleField) {
    if (angleField == null) {
      return -1;
    }
    List<AnalyticalField> measureFields = getCuboid().getMeasureFields();
    for (int i = 0; i < measureFields.size(); i++) {
      if (angleField.isSame(measureFields.get(i))) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Emits one category and node per dimension key of the shell, taking the angle measure's
   * aggregator from each cell.
   */
  private void output(SingleSeriesChartModel chart, AbstractSortProcessor.CuboidShell cuboid) {
    Iterator<CompositeKey> itKeys = cuboid.createDimensionKeyIterator();
    // An empty shell still gets one placeholder slice with value zero, a blank label and the
    // default color.
    if (itKeys.hasNext() == false) {
      AbstractNormalChartModel.Node node = createNode(BigDecimal.ZERO, null);
      node.setText("");

      AbstractNormalChartModel.Category category = new AbstractNormalChartModel.Category();
      category.setLabel("");
      category.setColor(getDefaultColor());

      chart.addData(category, node);
    } else {
      while (itKeys.hasNext()) {
        CompositeKey dimKey = itKeys.next();

        Aggregator[] aggs = cuboid.getCellAggregators(dimKey);
        Aggregator agg = aggs[this._angleMeasureIndex];
        BigDecimal measureValue = agg.getNumberValue();
        AbstractNormalChartModel.Category category = this._processor.getCategory(dimKey);
        AbstractNormalChartModel.Node node = createNode(measureValue, this._angleField);
        chart.addData(category, node);
      }
    }

    // The category title is null without a color field. The angle field is always set here, since
    // makeChart calls this only when the angle index is non-negative.
    chart.setCategoryTitle(this._colorField == null ? null : this._colorField.getTitle(getI18nContext()));
    chart.getOnlyOneSeries().setName(this._angleField.getTitle(getI18nContext()));
    chart.getOnlyOneSeries().setFormatString(this._angleField.getUsableNumberFormat());
  }

  /**
   * Callbacks that give the processor the locale, discrete coloring and category creation; they
   * read _colorField, so parseDesignModel must run before the processor uses them.
   */
  private class ProcessorDependance implements PieCommonProcessor.IDependance {
    public ProcessorDependance() {
    }

    @Override
    public Locale getI18nContext() {
      return MakerForPie.this.getI18nContext().getLanManager().getLocale();
    }

    @Override
    public boolean isSubtotal(CompositeKey dimKey) {
      return false; // 饼图无汇总行
    }

    @Override
    public String makeDiscreteColor(AbstractChartModel.IOrderingSupported object, String text) {
      return makeDiscreteColorValue(object, text, _colorField, false);
    }

    @Override
    public AbstractNormalChartModel.Category createCategory(Object categoryValue) throws AnalysisException {
      AbstractNormalChartModel.Category category;

      // The others bucket gets its own category; a real member gets a formatted label, a value
      // encoded from that label, and a parent link when it is a parent-child member.
      if (categoryValue instanceof AbstractSortProcessor.OthersMember) {
        category = createCategoryForOthers((AbstractSortProcessor.OthersMember) categoryValue, _colorField);
      } else {
        category = new AbstractNormalChartModel.Category();

        String label = parseCategoryLabel(categoryValue);
        String value = AbstractSquareViewMaker.encodeCategoryValue(categoryValue, label);
        category.setLabel(label);
        category.setValue(value);
        makePcdCategoryAsParent(categoryValue, _colorField, category);
      }

      return category;
    }

    /**
     * Null becomes a blank label. Other values are formatted by the color field, or with toString
     * when there is no color field.
     */
    private String parseCategoryLabel(Object categoryValue) {
      String label;

      if (categoryValue instanceof ParentChildDimensionMember) {
        ParentChildDimensionMember pcdm = (ParentChildDimensionMember) categoryValue;
        // 父子维成员以显示值作为标签
        label = pcdm.getDisplayValue() == null ? "" : pcdm.getDisplayValue().toString();
      } else if (categoryValue == null) {
        label = "";
      } else {
        if (_colorField == null) {
          label = categoryValue.toString();
        } else {
          label = formatValue(categoryValue, _colorField);
        }
      }

      return label;
    }
  }

  /**
   * Adds one info series per info field that is also a cuboid measure; fields not found among the
   * measures are skipped, and nothing is added when none match.
   */
  private void scanInfo(SingleSeriesChartModel chart, AbstractSortProcessor.CuboidShell cuboid) {
    FieldSet infoFieldSet = getDesignChartModel().getInfomationSet();
    if (infoFieldSet == null || infoFieldSet.getFieldCount() == 0)
      return;

    int infoFieldCount = infoFieldSet.getFieldCount();
    List<AnalyticalField> infoFields = new ArrayList<>(infoFieldCount);
    List<Integer> infoIdxs = new ArrayList<>(infoFieldCount);
    List<String> fieldNames = new ArrayList<>(infoFieldCount);
    for (int i = 0; i < infoFieldCount; i++) {
      AnalyticalField infoField = infoFieldSet.getField(i);
      int idxAtMeasure = searchInfoIndexAtMeasure(infoField);

      if (idxAtMeasure >= 0) {
        infoFields.add(infoField);
        infoIdxs.add(idxAtMeasure);
        String infoText = getMeasureTitle(infoField);
        fieldNames.add(infoText);
      }
    }

    if (infoFields.isEmpty())
      return;

    // Names, series and index lists stay aligned by position f, and nodes are appended while
    // walking the same shell's keys as output does.
    chart.setInfoFieldNames(fieldNames);

    List<AbstractNormalChartModel.Series> infoSeriesList = new ArrayList<>(infoFields.size());
    for (int f = 0; f < infoFields.size(); f++)
      infoSeriesList.add(chart.addInfoSeries(getMeasureTitle(infoFields.get(f))));

    Iterator<CompositeKey> itKeys = cuboid.createDimensionKeyIterator();
    while (itKeys.hasNext()) {
      CompositeKey dimKey = itKeys.next();
      Aggregator[] aggs = cuboid.getCellAggregators(dimKey);

      for (int f = 0; f < infoFields.size(); f++) {
        int measureIdx = infoIdxs.get(f);
        AnalyticalField field = infoFields.get(f);
        Aggregator agg = aggs[measureIdx];

        String label;
        // A property aggregator shows its single value formatted, or * when it holds any other
        // count of values; a property holding A and B yields *. Numeric aggregators are formatted
        // as numbers.
        if (agg instanceof Aggregator.Properties) {
          @SuppressWarnings("unchecked")
          Aggregator.Properties<Object> p = (Aggregator.Properties<Object>) agg;
          if (p.getValueCount() == 1) {
            label = formatValue(p.getSingleValue(), field);
          } else {
            label = "*";
          }
        } else {
          label = formatNumber(agg.getNumberValue(), field);
        }

        // Info nodes carry only text; their value is an empty string.
        AbstractNormalChartModel.Node node = new AbstractNormalChartModel.Node();
        node.setValue("");
        node.setText(label);
        infoSeriesList.get(f).getNodes().add(node);
      }

    }
  }

  /**
   * Same isSame scan as resolveAngleMeasureIndex: returns the first matching measure index, or -1
   * when none matches.
   */
  private int searchInfoIndexAtMeasure(AnalyticalField targetField) {
    List<AnalyticalField> fields = getCuboid().getMeasureFields();
    for (int i = 0; i < fields.size(); i++) {
      AnalyticalField field = fields.get(i);
      if (targetField.isSame(field))
        return i;
    }

    return -1;
  }

}
