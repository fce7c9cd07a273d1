/*
 * Immutable bundle of the locale, the category-axis dimension count, a member formatter and a
 * measure sort lookup, handed to member comparisons. formatMember and lookupMeasureSort simply
 * forward to the supplied functions, so their behaviour on unknown members or indexes depends on
 * those functions.
 */
package com.dornemex.abi.core.flattening.square.sort;

import com.dornemex.abi.core.engine.SortableByMeasure;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;

import java.util.Locale;

/**
 * 分类轴成员排序比较上下文。
 */
public final class CategoryAxisMemberCompareContext {

	private final Locale locale;
	private final int cAxisDimCount;
	private final CategoryAxisMemberFormatter formatter;
	private final CategoryAxisMeasureSortLookup measureSortLookup;

	public CategoryAxisMemberCompareContext(Locale locale, int cAxisDimCount,
			CategoryAxisMemberFormatter formatter, CategoryAxisMeasureSortLookup measureSortLookup) {
		this.locale = locale;
		this.cAxisDimCount = cAxisDimCount;
		this.formatter = formatter;
		this.measureSortLookup = measureSortLookup;
	}

	public Locale getLocale() {
		return locale;
	}

	public int getCAxisDimCount() {
		return cAxisDimCount;
	}

	public String formatMember(Object member, AnalyticalField field) {
		return formatter.format(member, field);
	}

	public SortableByMeasure lookupMeasureSort(int categoryFieldIndex) {
		// Called with the field's index on the axis. The comparison service treats a null result
		// as no measure sort and falls back to comparing member values.
		return measureSortLookup.getOrCreate(categoryFieldIndex);
	}
}
