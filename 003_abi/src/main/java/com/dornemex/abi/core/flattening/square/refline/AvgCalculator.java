/*
 * Reference line at the running mean of a measure. collect adds up non-null values and counts
 * them, getLineValue divides the sum by the count, and getResult pairs the mean with a localized
 * tip title naming the measure.
 */
package com.dornemex.abi.core.flattening.square.refline;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.i18n.Messages;
import com.dornemex.abi.core.model.analysis.common.Refline;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;

import java.math.BigDecimal;

class AvgCalculator extends AbstractReflineCalculator {
	/**
	 * Stays null until the first non-null value is collected; null values are skipped and do not
	 * raise the count.
	 */
	private BigDecimal _total;
	private int _count;

	public AvgCalculator(Refline model) {
		super(model);
	}

	@Override
	public void collect(BigDecimal value) {
		if (value != null) {
			_total = (_total == null) ? value : _total.add(value);
			++_count;
		}
	}

	public BigDecimal getLineValue() {
		if (_total != null && _count != 0) {
			// The scale follows the sum's own scale, held within 8..15. For example, a total of
			// 10.5 (scale 1) over 4 values gives 2.62500000, rounded half up.
			int scale = Math.min(15, Math.max(8, _total.scale()));
			BigDecimal avg = _total.divide(new BigDecimal(_count), scale, BigDecimal.ROUND_HALF_UP);
			return avg;
		}
		return null;
	}

	@Override
	public AbstractNormalChartModel.PaintableLine getResult(II18nContext i18nCtx) {
		AbstractNormalChartModel.PaintableLine pl = null;
		final BigDecimal avg = getLineValue();
		if (null != avg) {
			pl = new AbstractNormalChartModel.PaintableLine();
			String tipsTitle = Messages.getLangMessage(i18nCtx, "reflineAvgTipsTitle", "%s的平均值");
			tipsTitle = String.format(tipsTitle, getMeasreTitle(i18nCtx));
			String label = this.getDesignModel().getLabel();
			// An empty label is stored as null, the same as a missing one.
			if (label != null && !label.isEmpty()) {
				pl.setLabel(label);
			} else {
				pl.setLabel(null);
			}
			pl.setLineValue(avg.toString());
			pl.setTipsTitle(tipsTitle);
			pl.setTipsText(format(avg));
		}
		return pl;
	}
}
