/*
 * Renders a list-style grid. makeColumns creates an optional row-number column, then one column
 * per field in the column set, right-aligning measures. makeOneRow fills the cells in the same
 * order, so cell i matches column i. Dimension fields take successive members of the row's key and
 * measure fields take successive aggregators, so the two counters advance independently of the
 * field index. Header, footer and post steps add nothing here.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.Grid;
import com.dornemex.abi.core.model.analysis.square.chart.property.GridChartProperty;
import com.dornemex.abi.core.model.exhibition.common.Style;
import com.dornemex.abi.core.model.exhibition.square.GridChartModel;

import java.math.BigDecimal;
import java.util.List;

class MakerForGrid extends AbstractSimilarListMaker {
	/**
	 * Created on first request and cached for the rest of this maker's life.
	 */
	private IDataProperty _dataProperty;

	private Grid getDesignModel() {
		return (Grid) getModel().getChartModel();
	}

	private GridChartProperty getDesignProperty() {
		return (GridChartProperty) getDesignModel().getChartProperty();
	}

	@Override
	protected FieldSet getFieldSet() {
		return getDesignModel().getColumnSet();
	}

	@Override
	protected IDataProperty getDataProperty() {
		if (_dataProperty == null) {
			_dataProperty = new ListChartDataProperty(getDesignProperty());
		}
		return _dataProperty;
	}

	@Override
	protected List<IExpr> getStyleExprs() {
		return this.getDesignProperty().getStyleExprs();
	}

	@Override
	protected int getColumnNumberOffset() {
		// Shifts column numbering by one when the extra row-number column comes first.
		return this.getDesignProperty().isShowRowNum() ? -1 : 0;
	}

	@Override
	protected void makeColumns(GridChartModel chart) {
		if (this.getDesignProperty().isShowRowNum()) {
			GridChartModel.Column column = this.addOneColumn(chart, "right");
			column.setTitle(this.getDesignProperty().getTitleOfRowNum());
		}
		String align, title;
		AnalyticalField field;
		int c = getFieldSet().getFieldCount();
		for (int i = 0; i < c; ++i) {
			field = getFieldSet().getField(i);
			// A null align makes addOneColumn skip storing a style, leaving the column unstyled.
			align = field.isMeasure() ? "right" : null;
			title = field.getTitle(this.getI18nContext());
			GridChartModel.Column column = this.addOneColumn(chart, align);
			column.setTitle(title);
		}
	}

	private GridChartModel.Column addOneColumn(GridChartModel chart, String align) {
		GridChartModel.Column column = chart.addOneColumn();
		if (align != null) {
			Style style = new Style();
			style.setAlign(align);
			// The style is kept in shared storage and the column holds only its index.
			column.setStyleIndex(this.getStyleStorage().store(style));
		}
		return column;
	}

	@Override
	protected void makeOneRow(int rowNum, GridChartModel.Row row, CompositeKey dimKey) {
		Object value;
		String text;
		if (this.getDesignProperty().isShowRowNum()) {
			// The row number is kept both as a BigDecimal value and as plain text.
			value = new BigDecimal(rowNum);
			text = Integer.toString(rowNum);
			this.addOneCell(row, value, text);
		}
		// Either linkage targets or detail examining require the dimension keyword values on the
		// row.
		boolean hasLinkageTarget = this.getDesignProperty().hasLinkageTarget() || this.getDesignProperty().hasDataDetailExamining();
		AnalyticalField affectionSrcField = this.getDesignProperty().getAffectionSrcField();
		Aggregator[] aggs = this.getCuboid().getCellAggregators(dimKey);
		AnalyticalField field;
		int c = getFieldSet().getFieldCount(), dimCount = 0, msuCount = 0;
		for (int i = 0; i < c; ++i) {
			field = getFieldSet().getField(i);
			if (field.isDimension()) {
				// For fields [dim, measure, dim] this reads member 0, then aggregator 0, then
				// member 1.
				value = dimKey.getMember(dimCount++);
				text = this.formatValue(value, field);
				if (hasLinkageTarget) {
					this.addLinkageKeywordValueToRow(row, value, text);
				}
				// Reference equality: only this exact field object marks the affection source.
				if (field == affectionSrcField) {
					this.setAffectionSrcToRow(row, value, text);
				}
			} else {
				value = aggs[msuCount++].getNumberValue();
				text = this.formatNumber((BigDecimal) value, field);
			}

			this.addOneCell(row, value, text);
		}
	}

	private void addOneCell(GridChartModel.Row row, Object value, String text) {
		GridChartModel.Cell cell = row.addOneCell(text);
		cell.setValue(value);
	}

	@Override
	protected void makeHeaderFooter(GridChartModel chart) {
	}

	@Override
	protected void postMake(GridChartModel chart) {
	}
}
