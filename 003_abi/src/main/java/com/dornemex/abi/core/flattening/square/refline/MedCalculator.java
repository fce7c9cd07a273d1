/*
 * Reference line at the median of a measure. collect keeps every non-null value in a list,
 * getLineValue sorts a copy and takes the middle element or the mean of the two middle elements,
 * and getResult pairs it with a localized tip title naming the measure.
 */
package com.dornemex.abi.core.flattening.square.refline;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.i18n.Messages;
import com.dornemex.abi.core.model.analysis.common.Refline;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class MedCalculator extends AbstractReflineCalculator {
	/**
	 * Holds all collected values in arrival order, so memory grows with the number of values
	 * collected.
	 */
	private List<BigDecimal> _collector = new ArrayList<>();

	public MedCalculator(Refline model) {
		super(model);
	}

	@Override
	public void collect(BigDecimal value) {
		if (value != null) {
			_collector.add(value);
		}
	}

	@Override
	public BigDecimal getLineValue() {
		int size = _collector.size();
		if (size == 0)
			return null;

		// Sorting a copied array leaves the list in arrival order, so more values can still be
		// collected and the median computed again.
		final BigDecimal[] ary = _collector.toArray(new BigDecimal[0]);
		Arrays.sort(ary);

		BigDecimal mid;
		// For size 5, half is 2 and ary[2] is the median; for size 4, the median is the mean of
		// ary[1] and ary[2].
		final int half = size >> 1;
		if (size % 2 == 0) {
			BigDecimal mid1 = ary[half - 1];
			BigDecimal mid2 = ary[half];
			// Uses the larger scale of the two middle values, held within 8..15; for example, 3
			// and 4 give 3.50000000.
			int scale = Math.max(mid1.scale(), mid2.scale());
			scale = Math.min(15, Math.max(8, scale));
			mid = mid1.add(mid2).divide(new BigDecimal(2), scale, BigDecimal.ROUND_HALF_UP);
		} else {
			mid = ary[half];
		}
		return mid;
	}

	@Override
	public AbstractNormalChartModel.PaintableLine getResult(II18nContext i18nCtx) {
		AbstractNormalChartModel.PaintableLine pl = null;
		final BigDecimal mid = getLineValue();
		if (null != mid) {
			pl = new AbstractNormalChartModel.PaintableLine();
			String tipsTitle = Messages.getLangMessage(i18nCtx, "reflineMedTipsTitle", "%s的中位数");
			tipsTitle = String.format(tipsTitle, getMeasreTitle(i18nCtx));
			String label = this.getDesignModel().getLabel();
			if (label != null && !label.isEmpty()) {
				pl.setLabel(label);
			} else {
				pl.setLabel(null);
			}
			pl.setLineValue(mid.toString());
			pl.setTipsTitle(tipsTitle);
			pl.setTipsText(format(mid));
		}
		return pl;
	}
}
