/*
 * Base for body cells, with a JSON decoder that picks the concrete cell class from the attributes
 * a JSON object carries and then hands the object to fromJson with that class.
 */
package com.dornemex.abi.core.model.exhibition.longer.cell;

import com.dornemex.abi.core.model.exhibition.common.AbstractComparableObject;
import com.dornemex.abi.core.model.exhibition.longer.ICell;
import com.dornemex.abi.util.JsonUtil;

public abstract class AbstractCell extends AbstractComparableObject implements ICell {
	public static class JsonDecoder extends JsonUtil.AbstractJsonDecoder<ICell> {
		@Override
		protected ICell decode(JsonUtil.AbstractJsonDecoder.Json json) {
			// The checks run in a fixed order and the first match wins; pie and tree cells can
			// also carry size fields, so their keys are tested before the size/color fallback that
			// yields a HeatMapCell.
			if (json.hasAttr("text")) {
				return fromJson(json, TextTableCell.class);
			} else if (json.hasAttr("chart")) {
				return fromJson(json, ChartCell.class);
			} else if (json.hasAttr("pie")) {
				return fromJson(json, PieCell.class);
			} else if (json.hasAttr("tree")) {
				return fromJson(json, RectTreeCell.class);
			} else if (json.hasAttr("size") || json.hasAttr("color")) {
				return fromJson(json, HeatMapCell.class);
			} else {
				// An object carrying none of the tested keys fails here instead of decoding to
				// null.
				throw new RuntimeException("Unknown ICell type.");
			}
		}
	}
}
