/*
 * Gives each distinct ordering value a palette color the first time getColor sees it, caches that
 * color and the value's text, and later builds a discrete legend in first-seen order. The palette
 * index comes either from the count of values colored so far or from a text-to-index mapping set
 * by registMapping. The mapping, translucency and logical-color flag should be set before any
 * getColor call, because colors already cached are never recomputed. createLegend shows at most
 * one entry per palette color and folds the rest into an "others" count.
 */
package com.dornemex.abi.core.flattening.common;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.i18n.Messages;
import com.dornemex.abi.core.model.exhibition.common.Legends;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiscreteColorConfirmer {
	//属性，颜色
	private String[] _palette;
	private II18nContext _i18nContext;

	/**
	 * Null means colors cycle by how many values have been colored; otherwise it maps a text to
	 * its palette index.
	 */
	private Map<String,Integer> _textMapToColor;
	/**
	 * Counts unmapped texts given a color since the last registMapping, so each one takes the next
	 * slot after the mapped ones.
	 */
	private int _unmappedUsed;//未映射的个数

	/** 收集出现过的分组顺序 */
	private List<AbstractChartModel.IOrderingSupported> _itemList = new ArrayList<>();
	/** 属性值和颜色 */
	private Map<Object,String> _colorMap = new HashMap<>();
	/** 属性值和显示名 */
	private Map<Object,String> _textMap = new HashMap<>();
	private String _title;
	private boolean _isLegendLonelyIgnored;
	private float _translucence = 1f;
	private boolean _isColorValueLogical = false;

	public DiscreteColorConfirmer(String[] colors, II18nContext i18nContext) {
		_palette = colors;
		_i18nContext = i18nContext;
	}

	public DiscreteColorConfirmer(String skinName,II18nContext i18nContext,Palette.PaletteType chartType) {
		this(Palette.getPalette(skinName,chartType),i18nContext);
	}

	/** 设置图例标题 */
	public void setTitle(String title) {
		_title = title;
	}

	/** 获得图例标题 */
	public String getTitle() {
		return _title;
	}

	public void setColorValueLogical(boolean isLogical) {
		_isColorValueLogical = isLogical;
	}

	/** 返回系列所有的颜色值 */
	public String[] getAllColorValue(){
		return _palette;
	}

	/** 传入颜色映射 */
	public void registMapping(List<String> paletteMapping) {
		if (paletteMapping == null) {
			_textMapToColor = null;
		} else {
			_textMapToColor = new HashMap<>();
			// Walking downward makes the lowest index win when a text repeats, since it is put
			// last. Only the first min(mapping size, palette length) entries are kept, so every
			// stored index is a valid palette position.
			for (int i=Math.min(paletteMapping.size(), _palette.length)-1; i>=0; i--) {
				String text = paletteMapping.get(i);
				_textMapToColor.put(text, i);
			}
			_unmappedUsed = 0;
		}
	}

	/** 计算并返回颜色 */
	public String getColor(AbstractChartModel.IOrderingSupported object,String text) {
		Object value = object.getOrderingValue();
		String color = _colorMap.get(value);
		if (color == null) {
			_itemList.add(object);//为图例做准备

			int paletteIndex;
			if (_textMapToColor == null) {
				// For example, with a 7-color palette and 9 values already colored, the new value
				// gets index 9 % 7 = 2.
				paletteIndex = _colorMap.size() % _palette.length;
			} else {
				Integer index = _textMapToColor.get(text);
				if (index == null) {//无映射时，按(已有映射数量+未映射数量)%备选颜色数取色
					// For example, with 3 mapped texts, 1 unmapped text already used and 7 colors,
					// the index is (3 + 1) % 7 = 4. It wraps, so unmapped values may reuse mapped
					// colors.
					paletteIndex = (_textMapToColor.size() + _unmappedUsed) % _palette.length;
					_unmappedUsed++;
				} else {//有映射颜色
					paletteIndex = index;
				}
			}

			if (_isColorValueLogical) {
				// A logical color keeps only the index, as in "@4", and translucency is not
				// applied to it.
				color = "@"+paletteIndex;
			} else {
				color = _palette[paletteIndex];
				color = makeTranslucence(color);
			}
			_colorMap.put(value, color);//颜色用来画图
			_textMap.put(value, text);
		}
		return color;
	}

	public void setTranslucence(float alpha){
		// The value is clamped to 0..1. At 1 makeTranslucence returns palette colors unchanged.
		_translucence = alpha < 0f ? 0f : (alpha > 1f ? 1f : alpha);
	}

	/**
	 * 如果只有一个系列或一个分组，是否忽略图例。
	 */
	public void setLegendLonelyIgnored(boolean isLonelyIgnored) {
		_isLegendLonelyIgnored = isLonelyIgnored;
	}

	/** 是否不渲染图例 */
	public boolean isLegendIgnored() {
		// Counts distinct values colored, so the legend is skipped only with 0 or 1 of them.
		return _isLegendLonelyIgnored && _itemList.size() < 2;
	}

	public Legends.DiscreteColorLegend createLegend() {
		Legends.DiscreteColorLegend legend = new Legends.DiscreteColorLegend();
		
		int count = _itemList.size();
		// For example, 9 items with 7 colors show 7 and count 2 as others. With 8 items
		// othersCount would be 1, so all 8 are shown instead.
		int displayCount = Math.min(count, _palette.length);
		int othersCount = count - displayCount;
		if (othersCount == 1) {
			//只剩一项时直接显示，不归入其它
			othersCount = 0;
			displayCount = count;
		}
		
		for (int i=0; i<displayCount; i++) {
			AbstractChartModel.IOrderingSupported item = _itemList.get(i);
			Object key = item.getOrderingValue();
			String color = _colorMap.get(key);
			String text = _textMap.get(key);
			legend.add(color, text);
		}
		legend.setOthersCount(othersCount);
		String othersText = null;
		if (othersCount > 0) {
			// The localized text is a format pattern whose %d receives othersCount.
			othersText = Messages.getLangMessage(_i18nContext,"otherItemsInLegend", "其它%d项");
			othersText = String.format(othersText, othersCount);
		}
		legend.setOthersInfo(othersText);
		return legend;
	}

	private String makeTranslucence(String color) {
		return _translucence == 1f ? color : createColorWithAlpha(color, _translucence);
	}

	public static String createColorWithAlpha(String color,float alpha){
		// Only "#rrggbb" input is converted; any other form is returned as is. For example,
		// "#2970FF" with alpha 0.5 gives "rgba(41,112,255,0.5)".
		if( (!color.startsWith("#")) || color.length() != 7){
			return color;
		}
		String hexRed = color.substring(1, 3);
		String hexGreen = color.substring(3, 5);
		String hexBlue = color.substring(5, 7);
		int red = Integer.parseInt(hexRed,16);
		int green = Integer.parseInt(hexGreen,16);
		int blue = Integer.parseInt(hexBlue,16);
		
		StringBuilder sb = new StringBuilder();
		sb.append("rgba(");
		sb.append(red);
		sb.append(",");
		sb.append(green);
		sb.append(",");
		sb.append(blue);
		sb.append(",");
		sb.append(alpha);
		sb.append(")");
		return sb.toString();
	}
}
