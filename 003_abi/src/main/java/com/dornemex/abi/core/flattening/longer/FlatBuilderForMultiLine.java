/*
 * Turns a cuboid into multi-line chart cells, one MultiSeriesChartModel per row/column key.
 * beforeFlatCuboid creates the cuboid splitter and picks the category field, and it must run first
 * because prepareIteratorForFlatCuboid and createCell both use that splitter. While each
 * sub-cuboid is standardized, categories, color-field values and the overall measure range are
 * collected, and a per-cell memory estimate is computed. createCell then draws either one series
 * per color value, using only the first measure, or one series per measure. afterFlatCuboid and
 * makeRedundance build the shared chart, which carries the legend series and the common value
 * axis.
 */
package com.dornemex.abi.core.flattening.longer;

import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.SubCuboidKey;
import com.dornemex.abi.core.exception.EnvCeilingException;
import com.dornemex.abi.core.flattening.common.Palette;
import com.dornemex.abi.core.flattening.common.Scope;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.longer.ModelAssistantStructure;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.MultiSeriesChartModel;
import com.dornemex.abi.core.model.exhibition.longer.ICell;
import com.dornemex.abi.core.model.exhibition.longer.cell.ChartCell;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FlatBuilderForMultiLine extends AbstractFlatBuilderForLineSimilar {
  
  private CuboidSpliter _cuboidSpliter;
  
  /**
   * Grows with every measure value of every sub-cuboid, so makeRedundance can give all cells one
   * vertical axis from its min and max.
   */
  private Scope _unifiedAxisScope = new Scope();
  /**
   * Distinct color-field values across all sub-cuboids; a HashSet has no order, so
   * addAllSeriesColors sorts them before assigning colors.
   */
  private Set<Object> _seriesCollection = new HashSet<Object>();
  
  /**
   * Recomputed on each prepareIteratorForFlatCuboid call and returned unchanged by
   * getCellHeapSize.
   */
  private int _estimatedHeapSizePerCell;
  
  @Override
  protected AbstractMarkParser createMarkParser() {
    return new MarkParserForMultiLine();
  }
  
  /**
   * The cast holds because createMarkParser always returns a MarkParserForMultiLine.
   */
  private MarkParserForMultiLine getMyMarkParser()
  {
    return (MarkParserForMultiLine)getMarkParser();
  }
  
  @Override
  protected Palette.PaletteType getPaletteType() {
    return Palette.PaletteType.CONTRASTING_LINE;
  }

  @Override
  protected void beforeFlatCuboid() {
    
    _cuboidSpliter = createCuboidSpliter();
    
    ModelAssistantStructure structure = getModelAssistantStructure();
    int cellDimensionFieldCount = structure.getCellDimensionFieldCount();

    // With a color field, the series value is read from the last member of each cell key, so the
    // first cell dimension is a category only when there are at least two; with one cell dimension
    // plus color, the category field is null.
    if(getMyMarkParser().hasColorField())
      setCategoryField(cellDimensionFieldCount>1? structure.getCellDimensionFields().get(0) : null);
    else
      setCategoryField(cellDimensionFieldCount>0? structure.getCellDimensionFields().get(0) : null);
  }

  @Override
  protected Iterator<CompositeKey> prepareIteratorForFlatCuboid(Cuboid cuboid, SubCuboidKey subCuboidTag) throws EnvCeilingException {
    
    _cuboidSpliter.standardizingCuboid(cuboid, subCuboidTag, new CuboidSpliter.AbstractDoMoreHandler() {
      
      @Override
      public void forDimension(CompositeKey dimKeyInCell) {
        // Categories gathered here drive getCategorySize and getCategoryIndex when cells are built
        // later.
        Object categoryValue = getCategoryValue(dimKeyInCell); 
        collectCategory(categoryValue); 
        
        // 收集系列值（需要颜色字段），以构成颜色调色板。
        if(getMyMarkParser().hasColorField()) {
          // Same last-member rule that createCell uses to split series.
          Object value = dimKeyInCell.getMember(dimKeyInCell.getMemberCount()-1);
          _seriesCollection.add(value);
        }
        
      }
      
      @Override
      public void forMeasure(int measureIndex, Aggregator aggregator) {
        BigDecimal measureValue = aggregator.getNumberValue();
        _unifiedAxisScope.join(measureValue); 
      }
    });
    

    // 粗略估算一个单元格所使用的内存
    int displayMeasureCount = getModelAssistantStructure().getMeasureFieldCountForCell();
    // Counts categories collected so far, including this sub-cuboid's. For example, 2 measures and
    // 10 categories give the two fixed overheads, plus 2 Series, 10 Category and 20 Node
    // overheads.
    int categoryCount = getCategorySize();
    this._estimatedHeapSizePerCell = 
      (ChartCell.HEAPZISE_OVERHEAD
      +MultiSeriesChartModel.HEAPZISE_OVERHEAD
      +AbstractNormalChartModel.Series.HEAPZISE_OVERHEAD * displayMeasureCount
      +AbstractNormalChartModel.Category.HEAPZISE_OVERHEAD * categoryCount
      +AbstractNormalChartModel.Node.HEAPZISE_OVERHEAD * displayMeasureCount * categoryCount
      );
    
    // Each standardized row/column key becomes one cell through flatCubeCell and later createCell.
    return _cuboidSpliter.getStandardizedCube(subCuboidTag).keySet().iterator();
  }

  @Override
  protected void flatCubeCell(SubCuboidKey subCuboidTag, boolean[] whichMeasureToDraw, CompositeKey dimKey) {
    
    // Index 0 is passed only when exactly one measure is drawn; otherwise -1 is passed.
    int measureIndex = getDrawingMeasureCount()==1 ? 0 : -1;
    GroupItem groupItem = createGroupItem(dimKey, subCuboidTag, measureIndex);
    mapping(dimKey, groupItem , -1);
  }

  @Override
  protected void afterFlatCuboid() {
    
    makeSureDateContinuous();
    makeCommonChart();
    
    // With a color field, the legend lists each series value. Without one, a legend is only set up
    // when more than one measure gives more than one line, and its title field is null.
    if(getMyMarkParser().hasColorField()) {
      addAllSeriesColors(getMyMarkParser().getColorField());
      confirmDiscreteColorLegendTitleByField(getMyMarkParser().getColorField());
    }
    else if(getModelAssistantStructure().getMeasureFieldCountForCell()>1) {
      confirmDiscreteColorLegendTitleByField(null); 
    }
  }
  
  private void addAllSeriesColors(AnalyticalField colorField)
  {
    // Sorting with the current locale gives the legend a fixed order that does not depend on
    // HashSet iteration.
    List<AbstractChartModel.IOrderingSupported> sortedList = AbstractChartModel.toOrderedWrapList(_seriesCollection, getI18nCtx().getLanManager().getLocale());
    for(AbstractChartModel.IOrderingSupported seriesValue : sortedList) {
      String seriesName = formatValue(seriesValue.getOrderingValue(), colorField);
      makeDiscreteColorValue(seriesValue, seriesName, colorField); // 以便确定系列的颜色。
    }
  }

  @Override
  protected int getCellHeapSize() {
    return this._estimatedHeapSizePerCell;
  }

  @Override
  protected ICell createCell(GroupItem item) {
    MultiSeriesChartModel chart = new MultiSeriesChartModel();
    
    int categoryCount = getCategorySize();
    // This map was filled by standardizingCuboid in prepareIteratorForFlatCuboid, so the cell's
    // key is expected to be present.
    Map<CompositeKey, Cuboid> rowColPartOfCuboid = _cuboidSpliter.getStandardizedCube(item.getSubCuboidTag());
    CompositeKey dimKey = item.getDimensionKey(); 
    Cuboid cuboidInCell = rowColPartOfCuboid.get(dimKey);
    
    
    if(getMyMarkParser().hasColorField()) {

      // 按颜色字段的字段值确定系列序号并画点
      Iterator<CompositeKey> it = cuboidInCell.createDimensionKeyIterator(); 
      // Holds series values in first-seen order, so each value's list position equals its series
      // index in the chart. For example, keys with values A, B, A map to series 0, 1, 0.
      List<Object> seriesFieldValueList = new ArrayList<Object>(); 
      boolean hasMeasure = getModelAssistantStructure().getMeasureFieldCountForCell()>0;
      while(it.hasNext()) {
        CompositeKey dimKeyInCell = it.next();
        
        // 找到或计算当前系列值对应的系列索引号
        Object seriesFieldValue = dimKeyInCell.getMember(dimKeyInCell.getMemberCount()-1);
        int seriesIdx = seriesFieldValueList.indexOf(seriesFieldValue);
        if(seriesIdx<0)
        {
          // Read before the add, so it equals the index that chart.addSeries is about to assign.
          seriesIdx = seriesFieldValueList.size();
          seriesFieldValueList.add(seriesFieldValue);
          
          String seriesFieldValueText = formatValue(seriesFieldValue, getMyMarkParser().getColorField());
          String seriesName = hasMeasure? getMeasureTitle(0): null;  // 系列名称使用第一个度量的标题
          AbstractNormalChartModel.Series series = chart.addSeries(seriesName);
          series.setSeriesFieldValueText(encodeCategoryValue(seriesFieldValue, seriesFieldValueText), seriesFieldValueText); 
          series.setOrderingValue(seriesFieldValue); // 使用原始数据值排序
          
          String color = makeDiscreteColorValue(series, seriesFieldValueText, null);
          series.setColor(color);
          
          // 系列下面需要一个和类别数等长的图形节点数组
          for(int j=0; j<categoryCount; ++j)
            series.getNodes().add(j, null);
        }
        
        // 取类别值
        Object categoryValue = getCategoryValue(dimKeyInCell);
        int categoryIndex = getCategoryIndex(categoryValue); 

        // 取图表数值
        Aggregator[] aggregators = cuboidInCell.getCellAggregators(dimKeyInCell);
        // Only measure 0 is drawn here, which is why seriesName also uses the first measure's
        // title.
        Aggregator aggregator = aggregators[0];   // 有颜色字段时只取第一个度量值
        BigDecimal measureValue = aggregator.getNumberValue();

        // 给图表画点
        AbstractNormalChartModel.Node node = new AbstractNormalChartModel.Node();
        // A null measure becomes an empty value string, while formatNumber still produces the node
        // text.
        node.setValue(measureValue==null? "" : measureValue.toString());
        node.setText(formatNumber(measureValue, getModelAssistantStructure().getMeasureField(0)));

        AbstractNormalChartModel.Series series = chart.getSeries(seriesIdx);
        series.getNodes().set(categoryIndex, node);
      }
    }
    else {
      
      // Each measure gets its own series at index i, in measure order, so chart.getSeries(i) below
      // matches aggregators[i].
      int displayMeasureCount = getModelAssistantStructure().getMeasureFieldCountForCell();
      
      // 无颜色字段，每个度量画一条曲线
      for(int i=0; i<displayMeasureCount; ++i)
      {
        String name = getMeasureTitle(i);
        AbstractNormalChartModel.Series series = chart.addSeries(name);
        // Same null padding as the color branch, one slot per category.
        for(int j=0; j<categoryCount; ++j)
          series.getNodes().add(j, null);
      }

      // 实际画点
      Iterator<CompositeKey> it = cuboidInCell.createDimensionKeyIterator(); 
      while(it.hasNext()) {
        CompositeKey dimKeyInCell = it.next();
        
        // 取类别值
        Object categoryValue = getCategoryValue(dimKeyInCell);
        int categoryIndex = getCategoryIndex(categoryValue); 

        // 取图表数值列
        Aggregator[] aggregators = cuboidInCell.getCellAggregators(dimKeyInCell);
        
        // 逐个度量画点
        for(int i=0; i<displayMeasureCount; ++i)
        {
          // Aggregators are assumed to be in measure order, matching series i created above.
          Aggregator aggregator = aggregators[i];
          BigDecimal measureValue = aggregator.getNumberValue();
  
          // 给图表画点
          AbstractNormalChartModel.Node node = new AbstractNormalChartModel.Node();
          node.setValue(measureValue==null? "" : measureValue.toString());
          node.setText(formatNumber(measureValue, getModelAssistantStructure().getMeasureField(i)));

          AbstractNormalChartModel.Series series = chart.getSeries(i);
          series.getNodes().set(categoryIndex, node);
        }
      }
    }

    // 画点完成，截取过大的图表数据
    cutTooLargeChart(chart);

    // 输出图表单元格
    ChartCell cell = new ChartCell();
    // The chart has already been cut by cutTooLargeChart before it is wrapped in the cell.
    cell.setChart(chart);
    return cell;

  }

  @Override
  protected void makeRedundance() {

    // The shared chart holds the axis range and the legend series that apply to every cell.
    MultiSeriesChartModel commonChart = getCommonChart();
    
    // 所有系列所有度量的数值的刻度尺范围，决定了纵轴的范围。
    commonChart.addValueScope(_unifiedAxisScope.getMin().toString(), _unifiedAxisScope.getMax().toString());
      
    // This count is for the axis measures, not getMeasureFieldCountForCell used when building
    // cells.
    int seriesCount = getModelAssistantStructure().getMeasureFieldCountForAxis();
    // With color, one unnamed series only carries the first measure's number format; series colors
    // come from the color-field legend.
    if(getMyMarkParser().hasColorField()) {
      AbstractNormalChartModel.Series series = commonChart.addSeries(null);
      if(seriesCount>0)
        series.setFormatString(getModelAssistantStructure().getMeasureField(0).getUsableNumberFormat());
    }
    else if(seriesCount>1) {
      // One named series per measure, ordered by index and colored by its title, so it lines up
      // with the per-measure series drawn in each cell.
      for(int i=0; i<seriesCount; ++i) {
        String name = getMeasureTitle(i);
        AbstractNormalChartModel.Series series = commonChart.addSeries(name);
        series.setOrderingValue(i);
        series.setColor(makeDiscreteColorValue(series, name, null));
        series.setFormatString(getModelAssistantStructure().getMeasureField(i).getUsableNumberFormat());
      }
    }
    else {
      // With at most one measure, one unnamed series uses the default color; when there are no
      // measures it gets no format or color.
      AbstractNormalChartModel.Series series = commonChart.addSeries(null);
      if(seriesCount>0) {
        series.setFormatString(getModelAssistantStructure().getMeasureField(0).getUsableNumberFormat());
        series.setColor(getDefaultColorValue());
      }
    }
    
    ChartCell cell = new ChartCell();
    cell.setChart(commonChart);
    getTableView().setCommonCell(cell);
  }

  @Override
  protected AnalyticalField getColorField() {
    return getMyMarkParser().getColorField();
  }

  private static class MarkParserForMultiLine extends AbstractMarkParser {
    
    /**
     * Stays null unless a mark named "color" is found, and hasColorField tests exactly that.
     */
    private AnalyticalField _colorDimensionField;
    
    public AnalyticalField getColorField() {
      return _colorDimensionField;
    }
    
    public boolean hasColorField() {
      return _colorDimensionField!=null;
    }
    
    @Override
    protected void confirmWhichMeasureToDraw(List<AnalyticalField> measureFields, boolean[] whichMeasureToDraw) {
      
      // 根据图表标记检查哪个字段应用于颜色维度
      int idx = searchMarkAsDimension("color");
      // A negative index means no field carries the color mark; otherwise the index selects from
      // the model's fields.
      if(idx>=0)
        _colorDimensionField = getModel().getFields().get(idx);

      // 所有度量都参与绘制
      for(int i=0; i<whichMeasureToDraw.length; ++i)
        whichMeasureToDraw[i] = true;
    }

  }
}
