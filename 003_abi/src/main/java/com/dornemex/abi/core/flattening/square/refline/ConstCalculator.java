/*
 * Fixed reference line taken from the design model's value string. It needs no collected data and
 * claims no measure, so isNeedCollect and isOnDuty both return false and collect ignores its
 * input.
 */
package com.dornemex.abi.core.flattening.square.refline;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.i18n.Messages;
import com.dornemex.abi.core.model.analysis.common.Refline;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;

import java.math.BigDecimal;

class ConstCalculator extends AbstractReflineCalculator {
	public ConstCalculator(Refline model) {
		super(model);
	}

	@Override
	public boolean isNeedCollect() {
		return false;
	}

	@Override
	public boolean isOnDuty(int measureIndex) {
		return false;
	}

	@Override
	public void collect(BigDecimal value) {
		// 不处理
	}

	public BigDecimal getLineValue() {
		String value = getDesignModel().getValue();
		if (null == value)
			return null;
		// The string is parsed as a decimal; a non-numeric value makes the BigDecimal constructor
		// throw NumberFormatException.
		return new BigDecimal(value);
	}

	@Override
	public AbstractNormalChartModel.PaintableLine getResult(II18nContext i18nCtx) {
		AbstractNormalChartModel.PaintableLine pl = null;
		final BigDecimal value = getLineValue();
		if (null != value) {
			pl = new AbstractNormalChartModel.PaintableLine();
			String label = this.getDesignModel().getLabel();
			// A non-empty label also serves as the tip title; without one, a localized default
			// title is used instead.
			if (label != null && !label.isEmpty()) {
				pl.setLabel(label);
				pl.setTipsTitle(label);
			} else {
				pl.setLabel(null);
				pl.setTipsTitle(Messages.getLangMessage(i18nCtx, "reflineConstTipsTitle", "值"));
			}
			pl.setLineValue(value.toString());
			pl.setTipsText(format(value));
		}
		return pl;
	}
}
