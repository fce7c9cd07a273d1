/*
 * Splits a model's row, column and mark field sets into dimensions and measures and builds a
 * ModelAssistantStructure from them. Subclasses steer the result through three hooks: whether the
 * innermost dimension of one side moves into the cell as a category, whether mark dimensions go
 * into the cell, and how many measures the cell draws. Measures are gathered row first, then
 * column, then mark, with duplicates dropped, so axis measures always precede mark measures.
 */
package com.dornemex.abi.core.charttype.longer;

import com.dornemex.abi.core.flattening.longer.AbstractFlatBuilder;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.longer.AbstractFieldSet;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.core.model.analysis.longer.ModelAssistantStructure;

import java.util.ArrayList;
import java.util.List;

/**
 * 交叉分析图表类型的耦合器：从模型解析出行、列、单元格内维度与度量的辅助结构，并提供该类型的铺平器。
 * <p>
 * 行、列上的维度构成表头，行、列上的度量是坐标轴度量(行上为Y轴，列上为X轴)，标记上的度量随后追加。
 * </p>
 */
public abstract class AbstractChartTypeCoupler {

	public abstract AbstractFlatBuilder createFlatBuilder();

	/**
	 * 单元格内是否以对侧最内层维度作分类轴(折线、面积类)
	 */
	protected boolean isInnermostDimensionAsCategory() {
		return false;
	}

	/**
	 * 标记上的维度是否进入单元格内
	 */
	protected boolean isMarkDimensionInCell() {
		return true;
	}

	/**
	 * 单元格内绘制的度量数，缺省为全部度量
	 */
	protected int getMeasureFieldCountForCell(int axisMeasureCount, int allMeasureCount) {
		return allMeasureCount;
	}

	public ModelAssistantStructure parseAssistantStructure(AnalyticalModel model) {
		List<AnalyticalField> rowDims = new ArrayList<AnalyticalField>();
		List<AnalyticalField> rowMeasures = new ArrayList<AnalyticalField>();
		split(model.getRow(), rowDims, rowMeasures);
		List<AnalyticalField> colDims = new ArrayList<AnalyticalField>();
		List<AnalyticalField> colMeasures = new ArrayList<AnalyticalField>();
		split(model.getColumn(), colDims, colMeasures);
		List<AnalyticalField> markDims = new ArrayList<AnalyticalField>();
		List<AnalyticalField> markMeasures = new ArrayList<AnalyticalField>();
		split(model.getMarkFieldSet(), markDims, markMeasures);

		List<AnalyticalField> cellDims = new ArrayList<AnalyticalField>();
		if (isInnermostDimensionAsCategory()) {
			// 度量在行上时分类取列上最内层维度，否则取行上最内层维度
			List<AnalyticalField> categorySide = rowMeasures.isEmpty() && !colMeasures.isEmpty() ? rowDims : colDims;
			if (!categorySide.isEmpty()) {
				cellDims.add(categorySide.remove(categorySide.size() - 1));
			}
		}
		if (isMarkDimensionInCell()) {
			cellDims.addAll(markDims);
		}

		List<AnalyticalField> measures = new ArrayList<AnalyticalField>();
		addMeasures(measures, rowMeasures);
		addMeasures(measures, colMeasures);
		// axisCount is read before mark measures are added, so it counts only distinct row and
		// column measures; a mark measure already on an axis adds nothing.
		int axisCount = measures.size();
		addMeasures(measures, markMeasures);

		ModelAssistantStructure mas = new ModelAssistantStructure();
		mas.setRowDimensionFields(rowDims);
		mas.setColumnDimensionFields(colDims);
		mas.setCellDimensionFields(cellDims);
		mas.setMeasureFields(measures);
		// The X count comes from the column measures and the Y count from the row measures. These
		// are raw counts, taken before duplicates are dropped.
		mas.setMeasureFieldCountForXYAxis(colMeasures.size(), rowMeasures.size());
		mas.setMeasureFieldCountForCell(getMeasureFieldCountForCell(axisCount, measures.size()));
		mas.setAxisMeasureAtRowAndColumn(!rowMeasures.isEmpty(), !colMeasures.isEmpty());
		return mas;
	}

	private static void split(AbstractFieldSet fieldSet, List<AnalyticalField> dims, List<AnalyticalField> measures) {
		if (fieldSet == null) {
			return;
		}
		for (AnalyticalField field : fieldSet.getFields()) {
			if (field.isDimension()) {
				dims.add(field);
			} else if (field.isMeasure()) {
				measures.add(field);
			}
		}
	}

	/**
	 * Keeps the first occurrence by isSame in its original position, so the order of calls decides
	 * which side a shared measure is listed under.
	 */
	private static void addMeasures(List<AnalyticalField> measures, List<AnalyticalField> fields) {
		for (AnalyticalField field : fields) {
			boolean isExisting = false;
			for (AnalyticalField existing : measures) {
				if (existing.isSame(field)) {
					isExisting = true;
					break;
				}
			}
			if (!isExisting) {
				measures.add(field);
			}
		}
	}
}
