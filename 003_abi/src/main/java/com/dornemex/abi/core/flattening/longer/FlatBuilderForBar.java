/*
 * Turns each drawn measure of each cuboid cell into its own single-bar chart. The mark parser
 * flags the axis measures for drawing and sets the bar direction from where the axis measure lies.
 * The header methods place a measure-name row or column and a "number" axis band on opposite
 * sides. Each cell holds one node, with a measure-named colored series when there are several
 * measures. Its value widens a scope shared by all cells that becomes the common chart's value
 * range.
 */
package com.dornemex.abi.core.flattening.longer;

import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.SubCuboidKey;
import com.dornemex.abi.core.exception.EnvCeilingException;
import com.dornemex.abi.core.flattening.common.Scope;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.longer.ModelAssistantStructure;
import com.dornemex.abi.core.model.analysis.longer.ParallelMeasureLayout;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.SingleSeriesChartModel;
import com.dornemex.abi.core.model.exhibition.longer.DrawInfo;
import com.dornemex.abi.core.model.exhibition.longer.ICell;
import com.dornemex.abi.core.model.exhibition.longer.cell.ChartCell;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

public class FlatBuilderForBar extends AbstractFlatBuilder {

	/**
	 * With the axis measure on rows, the top gets a name row only for more than one drawn measure;
	 * otherwise it holds the "number" axis whenever any measure is drawn.
	 * getLeftColumnForMeasureName mirrors this.
	 */
	@Override
	public HeaderForMeasure getTopRowForMeasureName(ParallelMeasureLayout pml) {
		int oneMoreRow = 0;
		String asAxis = null;
		if (getModelAssistantStructure().isAxisMeasureAtRow()) {
			oneMoreRow = getDrawingMeasureCount() > 1 ? 1 : 0;
			asAxis = null;
		} else {
			oneMoreRow = getDrawingMeasureCount() == 0 ? 0 : 1;
			asAxis = "number";
		}
		return new HeaderForMeasure(oneMoreRow, asAxis);
	}

	@Override
	public HeaderForMeasure getLeftColumnForMeasureName(ParallelMeasureLayout pml) {
		int oneMoreRow = 0;
		String asAxis = null;
		if (getModelAssistantStructure().isAxisMeasureAtRow()) {
			oneMoreRow = getDrawingMeasureCount() == 0 ? 0 : 1;
			asAxis = "number";
		} else {
			oneMoreRow = getDrawingMeasureCount() > 1 ? 1 : 0;
			asAxis = null;
		}
		return new HeaderForMeasure(oneMoreRow, asAxis);
	}

    @Override
    protected AbstractMarkParser createMarkParser() {
        return new MarkParserForBar(getModelAssistantStructure());
    }

    private static class MarkParserForBar extends AbstractMarkParser {
    	private ModelAssistantStructure _mas;
    	
    	public MarkParserForBar(ModelAssistantStructure mas) {
    		_mas = mas;
    	}

		@Override
    	public DrawInfo.Direction getDirection() {
    		 // Measures on rows give horizontal bars, otherwise vertical ones.
    		 return _mas.isAxisMeasureAtRow() ? DrawInfo.Direction.LANDSCAPE : DrawInfo.Direction.PORTRAIT;
    	}

		@Override
		protected void confirmWhichMeasureToDraw(
				List<AnalyticalField> measureFields, boolean[] whichMeasureToDraw) {
			// Flags the first getMeasureFieldCountForAxis entries; any beyond that keep their
			// incoming value.
			for (int i = 0; i < whichMeasureToDraw.length; i++) {
				if (i < _mas.getMeasureFieldCountForAxis()) {
					whichMeasureToDraw[i] = true;
				}
			}
		}
    }

    @Override
    protected Iterator<CompositeKey> prepareIteratorForFlatCuboid(
            Cuboid cuboid, SubCuboidKey subCuboidTag)
            throws EnvCeilingException {
        return cuboid.createDimensionKeyIterator();
    }
    
    @Override
    protected void flatCubeCell(SubCuboidKey subCuboidTag,
            boolean[] whichMeasureToDraw, CompositeKey dimKey) {
    	// Counts only drawn measures; e.g. flags true, false, true map measures 0 and 2 to table
    	// positions 0 and 1.
    	int measureindexAtTable = 0;
        for (int i = 0; i < whichMeasureToDraw.length; i++) {
            if (whichMeasureToDraw[i]) {
                GroupItem groupItem = createGroupItem(dimKey, subCuboidTag, i);
                mapping(dimKey, groupItem, measureindexAtTable++);
            }
        }
    }
    
    @Override
    protected void afterFlatCuboid() {
    	if (getModelAssistantStructure().getMeasureFieldCountForAxis() > 1) {
    		confirmDiscreteColorLegendTitleByField((AnalyticalField) null);
    	}
    }

    /**
     * Each bar cell holds exactly one series, category and node, so the estimate is a constant.
     */
    private static final int EstimatedHeapSizePerCell = ChartCell.HEAPZISE_OVERHEAD +
    	SingleSeriesChartModel.HEAPZISE_OVERHEAD + AbstractNormalChartModel.Series.HEAPZISE_OVERHEAD +
    	AbstractNormalChartModel.Category.HEAPZISE_OVERHEAD + AbstractNormalChartModel.Node.HEAPZISE_OVERHEAD;
    /**
     * Joined with every cell's value and read by makeRedundance, so all bars share one value axis.
     */
    private Scope _unifiedAxisScope = new Scope();
    
	@Override
	protected int getCellHeapSize() {
		return EstimatedHeapSizePerCell;
	}

	@Override
	protected ICell createCell(GroupItem item) {
		CompositeKey dimKey = item.getDimensionKey();
		int measureIndex = item.getMeasureIndex();
		Cuboid cuboid = getCuboid(item.getSubCuboidTag());
        Aggregator[] aggregators = cuboid.getCellAggregators(dimKey);
        Aggregator aggregator = aggregators[measureIndex];
        BigDecimal measureValue = aggregator.getNumberValue();
		AbstractNormalChartModel.Node node = new AbstractNormalChartModel.Node();
		node.setValue(measureValue == null ? "" : measureValue.toString());
        node.setText(formatNumber(measureValue,
                getModelAssistantStructure().getMeasureField(measureIndex)));
		// One node under the shared empty category makes the single bar.
		AbstractNormalChartModel.Category category = SingleSeriesChartModel.EmptyCategory;
		SingleSeriesChartModel chart = new SingleSeriesChartModel();
		chart.addData(category, node);

		// With several measures the series is named and colored per measure and ordered by index,
		// matching the legend title set in afterFlatCuboid.
		if (getModelAssistantStructure().getMeasureFieldCountForAxis() > 1) {
            String name = getMeasureTitle(measureIndex);
            AbstractNormalChartModel.Series series = chart.getOnlyOneSeries();
            series.setOrderingValue(measureIndex);
            series.setName(name);
            series.setColor(makeDiscreteColorValue(series, name, null));
        }

		_unifiedAxisScope.join(measureValue);

		ChartCell cell = new ChartCell();
		cell.setChart(chart);
		return cell;
	}

	@Override
	protected void makeRedundance() {
		// Builds the common cell chart. Its one category gets the default color only with at most
		// one measure, and the series is named only with exactly one. It takes measure 0's number
		// format when any measure exists and the value range from the shared scope.
		SingleSeriesChartModel chart = new SingleSeriesChartModel();
		AbstractNormalChartModel.Category category = new AbstractNormalChartModel.Category();
		
		// 如果度量个数大于1，那么方块显示颜色，否则方块显示唯一的颜色
		
		if (getModelAssistantStructure().getMeasureFieldCountForAxis() <= 1) {
			category.setColor(getDefaultColorValue());
		}
		
		chart.addData(category, null);
		if (getModelAssistantStructure().getMeasureFieldCountForAxis() == 1) {
			chart.getOnlyOneSeries().setName(getMeasureTitle(0));
		}
		if (getModelAssistantStructure().getMeasureFieldCountForAxis() > 0) {
			chart.getOnlyOneSeries()
					.setFormatString(
							getModelAssistantStructure().getMeasureField(0)
									.getUsableNumberFormat());
		}
		
		chart.setValueScope(_unifiedAxisScope.getMin().toString(), _unifiedAxisScope.getMax().toString());
		
		ChartCell cell = new ChartCell();
		cell.setChart(chart);
		getTableView().setCommonCell(cell);
	}
}
