/*
 * Turns a chart's mark field set into one draw flag per measure. parse stores the mark set, or an
 * empty one when it is null, and then lets the subclass set the flags in
 * confirmWhichMeasureToDraw. The subclass uses searchMarkAsDimension or searchMarkAsMeasure to
 * find marks by type, and getIndexAtMeasure to map a mark field to its measure position. getModel
 * and the search methods read the stored model, so they are only valid during or after parse.
 */
package com.dornemex.abi.core.flattening.longer;

import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.longer.MarkFieldSet;
import com.dornemex.abi.core.model.exhibition.longer.DrawInfo;

import java.util.List;

/**
 * 解析图表的标记（颜色、大小、角度、标签……），决定哪些度量需要绘制。
 */
public abstract class AbstractMarkParser {

	private MarkFieldSet _model;

	/**
	 * @return 与度量字段一一对应的是否绘制标志
	 */
	final boolean[] parse(MarkFieldSet markFieldSet, List<AnalyticalField> measureFields) {
		_model = markFieldSet == null ? new MarkFieldSet() : markFieldSet;
		// All flags start false and only the subclass sets them; the array length always equals
		// measureFields.size().
		boolean[] whichMeasureToDraw = new boolean[measureFields.size()];
		confirmWhichMeasureToDraw(measureFields, whichMeasureToDraw);
		return whichMeasureToDraw;
	}

	protected final MarkFieldSet getModel() {
		return _model;
	}

	/**
	 * @return 标记类型为markType的维度字段在标记中的索引，没有为-1
	 */
	protected final int searchMarkAsDimension(String markType) {
		return searchMark(markType, true);
	}

	/**
	 * @return 标记类型为markType的度量字段在标记中的索引，没有为-1
	 */
	protected final int searchMarkAsMeasure(String markType) {
		return searchMark(markType, false);
	}

	private int searchMark(String markType, boolean isDimension) {
		List<AnalyticalField> fields = _model.getFields();
		List<String> markTypes = _model.getMarkTypes();
		// Fields and mark types are paired by position. Entries beyond the shorter list are
		// ignored, and the first match wins.
		for (int i = 0; i < fields.size() && i < markTypes.size(); i++) {
			AnalyticalField field = fields.get(i);
			if (markType.equals(markTypes.get(i))
					&& (isDimension ? field.isDimension() : field.isMeasure())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return 字段在度量字段中的索引，没有为-1
	 */
	protected final int getIndexAtMeasure(AnalyticalField field, List<AnalyticalField> measureFields) {
		for (int i = 0; i < measureFields.size(); i++) {
			// Matching uses isSame rather than equals.
			if (measureFields.get(i).isSame(field)) {
				return i;
			}
		}
		return -1;
	}

	protected abstract void confirmWhichMeasureToDraw(List<AnalyticalField> measureFields, boolean[] whichMeasureToDraw);

	/**
	 * @return 图形方向，null表示无方向
	 */
	public DrawInfo.Direction getDirection() {
		// The default has no direction; subclasses override this method.
		return null;
	}

	/**
	 * @return 附加的图形类型，null表示没有
	 */
	public String getSecondaryType() {
		return null;
	}
}
