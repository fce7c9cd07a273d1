/*
 * Supports Agg and Interline calculated fields through the shared base: replaceAggregation
 * registers targets, struggle pretreats interline functions against the main cuboid's dimensions,
 * and calculateAfterAggregated runs a target's formula on one cell. setContext has to be called
 * before replaceAggregation, because the assistants are appended to the measure list it stores.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.exception.FormulaExecutingException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.core.model.meta.MetaField;

import java.util.List;

/**
 * 聚合计算字段（如 SUM([a])/SUM([b])）与跨行计算字段（如 LastPeriod(SUM([a]))）的支撑器：
 * 字段本身以AGG方式聚合，其值在普通度量聚合完成后，逐单元格按公式算出。
 */
public class CalculatingFieldAggregationSupporter extends AbstractCalculatingFieldSupporter {

	public static boolean isMyTarget(MetaField mf) {
		return isValidTarget(mf, MetaField.FormulaAggStatus.Agg, MetaField.FormulaAggStatus.Interline);
	}

	public void setContext(II18nContext i18nCtx, Meta meta, List<AnalyticalField> measureFields,
			List<AnalyticalField> dimensionFields) {
		// 跨行函数按Cuboid的维度识别时间维度，见struggle
		setContext(i18nCtx, meta, measureFields);
	}

	/**
	 * 将字段公式中的聚合函数替换为辅助度量（追加到度量列表末尾）
	 */
	public void replaceAggregation(AnalyticalField field, int idx) {
		addTarget(field, idx);
	}

	/**
	 * 主Cuboid聚合完成、计算之前，让公式中的跨行函数按Cuboid的维度找出时间维度
	 */
	public void struggle(Cuboid cuboid) {
		pretreatInterlineFunctions(cuboid.getDimensionFields());
	}

	/**
	 * 主Cuboid与小计Cuboid中都要逐单元格重新计算
	 */
	public Integer[] getTargetMeasureFieldsIndex(boolean isSubtotal) {
		return getTargetIndexes();
	}

	public Object calculateAfterAggregated(int idx, CompositeKey key, Cuboid cuboid)
			throws FormulaExecutingException {
		try {
			// An ExecuteException is wrapped in FormulaExecutingException; a cell missing from the
			// cuboid gives null from aggregation functions rather than an error.
			return executeOnCell(idx, key, cuboid);
		} catch (ExecuteException ex) {
			throw new FormulaExecutingException(ex);
		}
	}
}
