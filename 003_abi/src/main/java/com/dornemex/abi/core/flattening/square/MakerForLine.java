/*
 * Supplies line-chart settings to the shared line-style maker. The X axis of the design is the
 * category axis and the Y axis gives the primary measures; the series and information field sets
 * and the reference lines from the XSYN chart property are passed on as well. It uses the base
 * palette and a multi-series scope collector whatever the category count, and builds a one-point
 * placeholder chart when there is no data.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.core.flattening.common.Palette;
import com.dornemex.abi.core.model.analysis.common.Refline;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.Line;
import com.dornemex.abi.core.model.analysis.square.chart.property.XSYNChartProperty;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel.Category;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel.Node;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel.Series;
import com.dornemex.abi.core.model.exhibition.common.chart.MultiSeriesChartModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

class MakerForLine extends AbstractSimilarLineMaker {

	private Line getDesignChartModel() {
		return (Line) getModel().getChartModel();
	}

	@Override
	protected FieldSet getCategoryAxis() {
		return getDesignChartModel().getXAxis();
	}

	@Override
	protected FieldSet getPrimaryAxis() {
		return getDesignChartModel().getYAxis();
	}

	@Override
	protected FieldSet getSeriesFieldSet() {
		return getDesignChartModel().getSeries();
	}

	@Override
	protected FieldSet getInfomationFieldSet() {
		return getDesignChartModel().getInfomationSet();
	}

	@Override
	protected List<Refline> getReflines() {
		XSYNChartProperty property = (XSYNChartProperty) getDesignChartModel().getChartProperty();
		return property.getReflines();
	}

	@Override
	protected AbstractScopeCollector createScopeCollector(int categoryCount) {
		// categoryCount is ignored.
		return new MultiSeriesScopeCollector();
	}

	@Override
	protected Palette.PaletteType getPaletteType() {
		return Palette.PaletteType.BASE;
	}

	@Override
	protected void makeChartWhenDataEmpty(MultiSeriesChartModel chart) {
		// Placeholder for empty data: one unnamed category and one series holding a single node of
		// value 10 with blank text, and the value scope fixed to 0..1. The series takes the title
		// of the first primary measure when one is designed, else an empty name.
		Node node = createNode(BigDecimal.TEN, null);
		node.setText("");
		Series series = new Series();
		series.setName(getPrimaryAxis().getFieldCount() > 0 ? getMeasureTitle(getPrimaryAxis().getField(0)) : "");
		series.<Node>getCategoryFitnessNodeList(1).set(0, node);
		chart.addCategory(new Category());
		// Replaces any series already on the chart with just this one.
		chart.setSeries(new ArrayList<Series>());
		chart.getSeries().add(series);
		chart.addValueScope("0", "1");
	}

}
