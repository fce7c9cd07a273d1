/*
 * Builds a rectangular tree chart by configuring a TreeChartHandler with the cuboid, the
 * hide-negative setting and callbacks into this maker, then letting the handler produce the model.
 * Size comes from the first measure. Colour comes from a designated dimension, or failing that
 * from a measure in the colour set: discrete for property fields and continuous otherwise. The
 * handler is created in makeChart, so cutTooLargeChart and createColorValueMaker, which both read
 * it, need makeChart to run first.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.flattening.common.Scope;
import com.dornemex.abi.core.flattening.common.TreeChartHandler;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.ContinuousColor;
import com.dornemex.abi.core.model.analysis.square.chart.RectTree;
import com.dornemex.abi.core.model.analysis.square.chart.property.RectTreeChartProperty;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.TreeChartModel;

import java.math.BigDecimal;

/**
 * 矩形树图模型制作器
 * 
 */
class MakerForRectTree extends AbstractSquareViewMaker {

	/**
	 * Replaced on each makeChart call and null until the first one.
	 */
	private TreeChartHandler _treeChartHandler;

	private RectTree getDesignChart() {
		return (RectTree) getModel().getChartModel();
	}

	private RectTreeChartProperty getDesignChartProperty() {
		return (RectTreeChartProperty) getModel().getChartModel().getChartProperty();
	}

	@Override
	protected boolean cutTooLargeChart(AbstractChartModel chart) {
		return _treeChartHandler.isCutTooLarge();
	}

	/**
	 * Picks a continuous colour maker, with the property's colour definition and legend format,
	 * when the handler reports a continuous colour field, and the inherited maker otherwise.
	 */
	@Override
	protected AbstractColorValueMaker createColorValueMaker() {
		AnalyticalField continuousColorField = _treeChartHandler.getContinuousColorField();
		if (continuousColorField != null) {
			ContinuousColor colorDefine = getDesignChartProperty().getContinuousColor();
			String legendFormat = getDesignChartProperty().getLegendFormat();
			return super.createContinuousColorValueMaker(continuousColorField, colorDefine, legendFormat);
		} else {
			return super.createColorValueMaker();
		}
	}

	private ContinuousColorValueMaker getContinuousColorValueMaker() {
		return (ContinuousColorValueMaker) getColorValueMaker();
	}

	@Override
	protected AbstractChartModel makeChart() throws AnalysisException {

		_treeChartHandler = new TreeChartHandler();
		_treeChartHandler.setI18nContext(getI18nContext());
		_treeChartHandler.setChartProperty(getDesignChartProperty().isHideNegative(), null);
		_treeChartHandler.setCuboid(getCuboid());
		// The callbacks let the handler format values and pick colours through this maker's own
		// formatting and colour settings.
		_treeChartHandler.setHandlerRelative(new TreeChartHandler.AbstractRelative() {

			@Override
			public String formatValue(Object value, AnalyticalField analyticalField) {
				return MakerForRectTree.this.formatValue(value, analyticalField);
			}

			@Override
			public String formatNumber(BigDecimal value, AnalyticalField analyticalField) {
				return MakerForRectTree.this.formatNumber(value, analyticalField);
			}

			@Override
			public String encodeCategoryValue(Object categoryValue, String label) {
				return MakerForRectTree.encodeCategoryValue(categoryValue, label);
			}

			@Override
			public String getDefaultColor() {
				// The default colour is the discrete colour of an empty-text object with no colour
				// field.
				return MakerForRectTree.this.makeDiscreteColorValue(new AbstractChartModel.OrderingObject(""), "", null,
						true);
			}

			@Override
			public String makeDiscreteColorValue(AbstractChartModel.IOrderingSupported object, String text,
					AnalyticalField colorField) {
				return MakerForRectTree.this.makeDiscreteColorValue(object, text, colorField, false);
			}

			@Override
			public String makeContinuousColorValue(BigDecimal measureValue, Scope scope, AnalyticalField colorField) {
				// Casts the colour maker to the continuous type and ignores colorField. This holds
				// only when createColorValueMaker chose the continuous maker.
				return getContinuousColorValueMaker().makeContinuousColorValue(measureValue, scope);
			}
		});

		// Size and colour must be defined on the handler before makeChartModel builds the tree.
		parseDesignModel();
		TreeChartModel chart = _treeChartHandler.makeChartModel();
		return chart;
	}

	@Override
	protected AbstractChartModel makeEmptyChart() {
		TreeChartModel chart = new TreeChartModel();
		chart.setRoot(new TreeChartModel.TreeChartNode());
		return chart;
	}

	private void parseDesignModel() {

		if (getDesignChart().getMeasureSet().getFieldCount() > 0) {
			final int measureIdx = 0;
			AnalyticalField field = getDesignChart().getMeasureSet().getField(measureIdx);
			_treeChartHandler.setSizeDefine(field, measureIdx);
		}

		int colorDimensionIdx = getDesignChart().getDimensionAsColor();
		// A dimension index of zero or more takes precedence over the colour set. A non-measure
		// field in the colour set leaves no colour definition.
		if (colorDimensionIdx >= 0) {
			AnalyticalField colorField = getDesignChart().getDimensionSet().getField(colorDimensionIdx);
			_treeChartHandler.setDiscreteColorDefine(colorField, colorDimensionIdx);
		} else {
			if (getDesignChart().getColorSet().getFieldCount() > 0) {
				AnalyticalField colorField = getDesignChart().getColorSet().getField(0);
				if (colorField.isMeasure()) {
					if (colorField.isProperty()) {
						// Property measures get discrete colours with index -1; other measures get
						// continuous colours over a fresh scope.
						_treeChartHandler.setDiscreteColorDefine(colorField, -1);
					} else {
						_treeChartHandler.setContinueColorDefine(colorField, new Scope());
					}
				}
			}
		}
	}

}
