/*
 * Turns each row/column cell of a flattened pivot layout into a rect-tree chart, sized against the
 * largest size subtotal among drawn cells. beforeFlatCuboid must run first, because it creates the
 * shared CuboidSpliter that every later step reads. prepareIteratorForFlatCuboid splits the cuboid
 * into one sub-cuboid per cell, collecting discrete colour members and widening the continuous
 * colour scope on the way. flatCubeCell records the maximum size and a heap estimate, and
 * afterFlatCuboid registers the sorted discrete colours. createCell then renders each sub-cuboid
 * through one lazily built TreeChartHandler and attaches a size ratio.
 */
package com.dornemex.abi.core.flattening.longer;

import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.SubCuboidKey;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.flattening.common.Scope;
import com.dornemex.abi.core.flattening.common.TreeChartHandler;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.longer.ParallelMeasureLayout;
import com.dornemex.abi.core.model.analysis.longer.preferences.ChartConfig;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.TreeChartModel;
import com.dornemex.abi.core.model.exhibition.longer.ICell;
import com.dornemex.abi.core.model.exhibition.longer.cell.RectTreeCell;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FlatBuilderForRectTree extends AbstractFlatBuilder {

	/**
	 * Created in beforeFlatCuboid; all later steps read the per-cell standardized cuboids from it.
	 */
	private CuboidSpliter _cuboidSpliter;
	/**
	 * Built on the first createCell call and reused; each cell re-points it with setCuboid before
	 * rendering.
	 */
	private TreeChartHandler _treeChartHandler;
	/**
	 * Largest size subtotal over drawn cells; stays null if no cell had a non-null size.
	 */
	private BigDecimal _maxSize;
	/**
	 * Distinct discrete colour members seen while standardizing; created lazily, and the HashSet
	 * drops duplicates.
	 */
	private Set<Object> _colorValuesCollection;
	/**
	 * Running maximum of the per-cell heap estimate, starting at 0.
	 */
	private int _estimatedHeapSizePerCell;
	
	@Override
	protected HeaderForMeasure getTopRowForMeasureName(ParallelMeasureLayout pml) {
		// Without column dimension fields, reserves one blank lane when any measure is drawn, e.g.
		// 2 drawn measures give 1 lane and 0 give 0.
		boolean noFrame = getModelAssistantStructure().getColumnDimensionFieldCount() == 0;
		if (noFrame) {
			int moreLanes = getDrawingMeasureCount() == 0 ? 0 : 1;
			HeaderForMeasure headerForMeasure = new HeaderForMeasure(moreLanes, null);
			headerForMeasure.asBlank();
			return headerForMeasure;
		}
		return new HeaderForMeasure(0, null);
	}
	
	@Override
	protected HeaderForMeasure getLeftColumnForMeasureName(ParallelMeasureLayout pml) {
		
		// Same rule as the top row, applied to row dimension fields.
		boolean noFrame = getModelAssistantStructure().getRowDimensionFieldCount() == 0;
		if (noFrame) {
			int moreLanes = getDrawingMeasureCount() == 0 ? 0 : 1;
			HeaderForMeasure headerForMeasure = new HeaderForMeasure(moreLanes, null);
			headerForMeasure.asBlank();
			return headerForMeasure;
		}
		return new HeaderForMeasure(0, null);
	}

	@Override
	protected AbstractMarkParser createMarkParser() {
		return new MarkParserForRectTree();
	}
	
	private MarkParserForRectTree getMyMarkParser() {
		return (MarkParserForRectTree) getMarkParser();
	}

	@Override
	protected void beforeFlatCuboid() {

		_cuboidSpliter = createCuboidSpliter();
		// Stays -1 when no size mark maps to a measure, so no inside subtotal is opened.
		int sizeIndex = getMyMarkParser().getSizeFieldIndexAtMeasure();
		if (sizeIndex >= 0) {
			_cuboidSpliter.openInsideSubtotal(sizeIndex, sizeIndex);
		}
	}

	@Override
	protected Iterator<CompositeKey> prepareIteratorForFlatCuboid(Cuboid cuboid, SubCuboidKey subCuboidTag) throws AnalysisException {
		
		final boolean isHideNegative = isHideNegative();
		final AnalyticalField discreteColorField = getMyMarkParser().getDiscreteColorField();
		// -1 when there is no discrete colour field or it is not a cell dimension field, which
		// makes forDimension skip collection.
		final int colorIdxAtDimension = discreteColorField == null ? -1 : getModelAssistantStructure().getCellDimensionFields().indexOf(discreteColorField);
		_cuboidSpliter.standardizingCuboid(cuboid, subCuboidTag, new CuboidSpliter.AbstractDoMoreHandler() {
			
			@Override
			public Object measureToSubtotal(Object value) {
				// Negative numbers become their absolute value (-5 gives 5), or null when
				// negatives are hidden; other values pass through unchanged.
				if (value instanceof BigDecimal) {
					BigDecimal v = (BigDecimal) value;
					if (v.signum() < 0) {
						return isHideNegative? null: v.abs();
					}
				}
				return value;
			}
			
			@Override
			public void forDimension(CompositeKey dimKeyInCell) {
				if (colorIdxAtDimension >= 0) {
					Object colorValue = dimKeyInCell.getMember(colorIdxAtDimension);
					if (_colorValuesCollection == null)
						_colorValuesCollection = new HashSet<Object>();
					_colorValuesCollection.add(colorValue);
				}
			}
			
			@Override
			public void forMeasure(int measureIndex, Aggregator aggregator) {
				// Widens the continuous colour scope with every aggregated value, so the colour
				// scale covers all cells; createTreeHandler hands this same scope to the chart
				// handler.
				if (getMyMarkParser().getContinuousColorField() != null) {
					if (measureIndex == getMyMarkParser().getContinuousColorIdxAtMeasure()) {
						BigDecimal colorValue = aggregator.getNumberValue();
						Scope scope = getMeasureScope(measureIndex);
						scope.join(colorValue);
					}
				}
			}
		});

		// One key per row/column cell of the standardized cube for this tag.
		return _cuboidSpliter.getStandardizedCube(subCuboidTag).keySet().iterator();
	}

	@Override
	protected void afterFlatCuboid() {
		AnalyticalField discreteColorField = getMyMarkParser().getDiscreteColorField();
		// A null collection means no dimension key was seen with a colour index, so there is
		// nothing to register.
		if (discreteColorField != null && _colorValuesCollection != null) {
			// Sorts members by the current locale, so colours are registered in a stable order
			// before any chart is built; the returned colour strings are not kept here.
			List<AbstractChartModel.IOrderingSupported> sortedList = AbstractChartModel.toOrderedWrapList(_colorValuesCollection, getI18nCtx().getLanManager().getLocale());
			for (AbstractChartModel.IOrderingSupported colorValue : sortedList) {
				String display = formatValue(colorValue.getOrderingValue(), discreteColorField);
				makeDiscreteColorValue(colorValue, display, discreteColorField);
			}
			confirmDiscreteColorLegendTitleByField(discreteColorField);
		}
	}

	@Override
	protected void flatCubeCell(SubCuboidKey subCuboidTag, boolean[] whichMeasureToDraw, CompositeKey dimKey) {
		
		// Makes one group item per measure index flagged for drawing.
		for (int i = 0; i < whichMeasureToDraw.length; i++) {
			if (whichMeasureToDraw[i] == false)
				continue;
			
			GroupItem groupItem = createGroupItem(dimKey, subCuboidTag, i);
			mapping(dimKey, groupItem, -1);
		
			Cuboid cuboidInCell = _cuboidSpliter.getStandardizedCube(subCuboidTag).get(dimKey);
			// Tracks the maximum across all drawn cells; createCell divides each cell's size by
			// it.
			BigDecimal measureValue = _cuboidSpliter.getInsideSubtotal(cuboidInCell, getMyMarkParser().getSizeFieldIndexAtMeasure());
			if (measureValue != null) {
				_maxSize = _maxSize == null? measureValue: _maxSize.max(measureValue);
			}
			
			// Fixed overheads plus one node overhead per cuboid cell, e.g. a sub-cuboid of 40
			// cells adds 40 node overheads; only the largest estimate is kept.
			int heapSizeCurrentCell = RectTreeCell.HEAPZISE_OVERHEAD + TreeChartModel.HEAPZISE_OVERHEAD + TreeChartModel.TreeChartNode.HEAPZISE_OVERHEAD * cuboidInCell.getCellCount();
			_estimatedHeapSizePerCell = Math.max(_estimatedHeapSizePerCell, heapSizeCurrentCell);
		}
	}
	
	@Override
	protected ICell createCell(GroupItem item) {

		Map<CompositeKey, Cuboid> rowColPartOfCuboid = _cuboidSpliter.getStandardizedCube(item.getSubCuboidTag());
		CompositeKey dimKey = item.getDimensionKey();
		Cuboid cuboidInCell = rowColPartOfCuboid.get(dimKey);
		
		if (_treeChartHandler == null) {
			_treeChartHandler = createTreeHandler();
		}

		_treeChartHandler.setCuboid(cuboidInCell);
		TreeChartModel chart = _treeChartHandler.makeChartModel();
		
		BigDecimal sizeRatio;
		// With no maximum, or a maximum of zero, every cell gets ratio 1, which also avoids
		// dividing by zero.
		if (_maxSize == null || _maxSize.signum() == 0) {
			sizeRatio = BigDecimal.ONE;
		} else {
			int sizeIdx = getMyMarkParser().getSizeFieldIndexAtMeasure();
			BigDecimal size = _cuboidSpliter.getInsideSubtotal(cuboidInCell, sizeIdx);
			// A cell without a size subtotal gets ratio 0.
			if (size == null) {
				sizeRatio = BigDecimal.ZERO;
			} else {
				// Four decimals, rounded half up, e.g. size 30 with maximum 120 gives 0.2500, sent
				// as the string "0.2500".
				sizeRatio = size.divide(_maxSize, 4, BigDecimal.ROUND_HALF_UP);
			}
		}
		
		RectTreeCell cell = new RectTreeCell();
		cell.setChart(chart);
		cell.setSizeRatio(sizeRatio.toString());
		return cell;
	}
	
	@Override
	protected BigDecimal getCellMeasurableValue(SubCuboidKey tag, CompositeKey dimKeyForRowCol, int measureIndex) {
		// Returns the cell's size subtotal, or null when there is no size measure, no standardized
		// cube for the tag, or no cuboid for the key.
		int sizeFieldIndex = getMyMarkParser().getSizeFieldIndexAtMeasure();
		if (sizeFieldIndex >= 0) {
			Map<CompositeKey, Cuboid> cuboid = _cuboidSpliter.getStandardizedCube(tag);
			if (cuboid != null) {
				Cuboid cuboidInCell = cuboid.get(dimKeyForRowCol);
				if (cuboidInCell != null) {
					return _cuboidSpliter.getInsideSubtotal(cuboidInCell, sizeFieldIndex);
				}
			}
		}
		return null;
	}

	@Override
	protected int getCellHeapSize() {
		return _estimatedHeapSizePerCell;
	}
	
	private TreeChartHandler createTreeHandler() {
		TreeChartHandler treeChartHandler = new TreeChartHandler();
		treeChartHandler.setI18nContext(getI18nCtx());
		treeChartHandler.setChartProperty(isHideNegative(), null);
		treeChartHandler.setHandlerRelative(
				new TreeChartHandler.AbstractRelative() {
					@Override
					public String formatValue (Object value, AnalyticalField analyticalField) {
						return FlatBuilderForRectTree.this.formatValue(value, analyticalField);
					}
					
					@Override
					public String formatNumber(BigDecimal value, AnalyticalField analyticalField) {
						return FlatBuilderForRectTree.this.formatNumber(value, analyticalField);
					}
					
					@Override
					public String encodeCategoryValue(Object categoryValue, String label) {
						return FlatBuilderForRectTree.encodeCategoryValue(categoryValue, label);
					}
					
					@Override
					public String getDefaultColor() {
						return FlatBuilderForRectTree.this.getDefaultColorValue();
					}
					
					@Override
					public String makeDiscreteColorValue(AbstractChartModel.IOrderingSupported object, String text, AnalyticalField colorField) {
						return FlatBuilderForRectTree.this.makeDiscreteColorValue(object, text, colorField);
					}
					
					@Override
					public String makeContinuousColorValue(BigDecimal measureValue, Scope scope, AnalyticalField colorField) {
						return FlatBuilderForRectTree.this.makeContinuousColorValue(measureValue, scope, colorField);
					}
					
					@Override
					public boolean isSubtotal(CompositeKey dimKey) {
						// Lets the handler tell subtotal keys produced by the splitter apart from
						// ordinary keys.
						return _cuboidSpliter.isSubtotalKey(dimKey);
					}
				});
		
		MarkParserForRectTree mp = getMyMarkParser();
		// The index may be -1 when the size field is not among the measures.
		treeChartHandler.setSizeDefine(mp.getSizeField(), mp.getSizeFieldIndexAtMeasure());
		
		AnalyticalField colorField = mp.getDiscreteColorField();
		// A discrete colour takes precedence; the parser sets only one of the two colour fields.
		if (colorField != null) {
			int colorIdxAtDimension = getModelAssistantStructure().getCellDimensionFields().indexOf(colorField);
			treeChartHandler.setDiscreteColorDefine(colorField, colorIdxAtDimension);
		} else {
			colorField = mp.getContinuousColorField();
			if (colorField != null) {
				// Shares the Scope object that forMeasure widens, so the handler sees the full
				// value range collected during standardization.
				Scope scope = getMeasureScope(mp.getContinuousColorIdxAtMeasure());
				treeChartHandler.setContinueColorDefine(colorField, scope);
			}
		}
		
		return treeChartHandler;
	}

	private boolean isHideNegative() {
		ChartConfig cc = getChartConfig();
		ChartConfig.RectTreeChartConfig rtcc = cc == null? null : cc.getRectTreeChartConfig();
		// A missing chart config or rect-tree section means negatives are shown.
		boolean isHideNegative = rtcc == null? false: rtcc.isHideNegative();
		return isHideNegative;
	}

	/**
	 * Reads the model's marks to find the size field and colour field, with their measure
	 * positions.
	 */
	private static class MarkParserForRectTree extends AbstractMarkParser {

		private AnalyticalField _sizeField;
		private int _sizeIdxAtMeasure = -1;
		private AnalyticalField _discreteColorField;
		private AnalyticalField _continuousColorField;
		private int _continuousColorIdxAtMeasure = -1;

		public AnalyticalField getSizeField() {
			return _sizeField;
		}

		public int getSizeFieldIndexAtMeasure() {
			return _sizeIdxAtMeasure;
		}

		public AnalyticalField getDiscreteColorField() {
			return _discreteColorField;
		}

		public AnalyticalField getContinuousColorField() {
			return _continuousColorField;
		}

		public int getContinuousColorIdxAtMeasure() {
			return _continuousColorIdxAtMeasure;
		}

		@Override
		protected void confirmWhichMeasureToDraw(List<AnalyticalField> measureFields, boolean[] whichMeasureToDraw) {
			List<AnalyticalField> markFields = getModel().getFields();
			// A size mark found among the measures also forces that measure to be drawn.
			int idx = searchMarkAsMeasure("size");
			if (idx >= 0) {
				_sizeField = markFields.get(idx);
				_sizeIdxAtMeasure =  getIndexAtMeasure(_sizeField, measureFields);
				if (_sizeIdxAtMeasure >= 0) {
					whichMeasureToDraw[_sizeIdxAtMeasure] = true;
				}
			}
			
			// A colour mark on a dimension is checked first; only when it is absent is a colour
			// mark on a measure considered.
			idx = searchMarkAsDimension("color");
			if (idx >= 0) {
				_discreteColorField = markFields.get(idx);
			} else {
				idx = searchMarkAsMeasure("color");
				if (idx >= 0) {
					_continuousColorField = markFields.get(idx);
					_continuousColorIdxAtMeasure =  getIndexAtMeasure(_continuousColorField, measureFields);
				}
			}
		}
	}

}
