/*
 * Base class for reference-line calculators. The static create method picks a subclass from the
 * line's type. The caller feeds measure values through collect, and getResult turns the computed
 * line value into a PaintableLine with a title and formatted tip text. setMeasureField must be
 * called before getResult or format, because both read the measure field. isNeedCollect tells the
 * caller whether values need to be fed at all.
 */
package com.dornemex.abi.core.flattening.square.refline;

import com.dornemex.abi.common.format.NumberFormater;
import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.Refline;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;

import java.math.BigDecimal;

public abstract class AbstractReflineCalculator {
	private Refline _designModel;
	private AnalyticalField _measureField;

	public AbstractReflineCalculator(Refline model) {
		_designModel = model;
	}

	final protected Refline getDesignModel() {
		return _designModel;
	}

	public boolean isNeedCollect() {
		return true;
	}

	/**
	 * True only for the measure whose index the design model names; subclasses may override this.
	 */
	public boolean isOnDuty(int measureIndex) {
		return _designModel.getMeasureIndex() == measureIndex;
	}

	public abstract void collect(BigDecimal value);

	public abstract BigDecimal getLineValue();

	public abstract AbstractNormalChartModel.PaintableLine getResult(II18nContext i18nCtx);

	public final void setMeasureField(AnalyticalField field) {
		this._measureField = field;
	}

	final protected String getMeasreTitle(II18nContext i18nCtx) {
		return _measureField.getTitle(i18nCtx);
	}

	/**
	 * A new formatter is built on each call from the measure field's usable number format.
	 */
	final protected String format(BigDecimal value) {
		NumberFormater formater = new NumberFormater();
		formater.setFormatString(_measureField.getUsableNumberFormat());
		return formater.format(value);
	}

	/**
	 * Returns null for any type other than AVG, MEDIAN or CONST, so callers must check the result.
	 */
	public static AbstractReflineCalculator create(Refline model) {
		switch (model.getType()) {
		case AVG:
			return new AvgCalculator(model);
		case MEDIAN:
			return new MedCalculator(model);
		case CONST:
			return new ConstCalculator(model);
		default:
			break;
		}
		return null;
	}
}
