/*
 * Collects the category values of every cell, sorts them once into a shared order and builds one
 * common multi-series chart, so that every cell places its nodes at the same category index. A
 * subclass calls setCategoryField, then collectCategory with each cell's getCategoryValue,
 * optionally makeSureDateContinuous, and then makeCommonChart. After that, getCategoryIndex maps a
 * value to its axis position. The sorted list and the index map are cached lazily, and each
 * collectCategory call drops the cache.
 */
package com.dornemex.abi.core.flattening.longer;

import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.PartValue;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.MultiSeriesChartModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 折线、面积等以分类轴为横轴的图表的铺平器基类：收集所有单元格的分类，统一排序(日期连续)后
 * 生成公共图表，各单元格按统一的分类索引放置节点。
 */
public abstract class AbstractFlatBuilderForLineSimilar extends AbstractFlatBuilder {

	private AnalyticalField _categoryField;
	/**
	 * The LinkedHashSet drops duplicate values and keeps first-seen order; the real ordering is
	 * applied later in getOrderedCategories.
	 */
	private Set<Object> _categoryCollection = new LinkedHashSet<Object>();
	/**
	 * A null value means the sorted view must be rebuilt; _categoryIndexes is always rebuilt
	 * together with it in setOrderedCategories.
	 */
	private List<Object> _orderedCategories;
	private Map<Object, Integer> _categoryIndexes;
	private MultiSeriesChartModel _commonChart;

	/**
	 * 颜色字段，没有为null
	 */
	protected abstract AnalyticalField getColorField();

	/**
	 * @param categoryField 分类字段，即单元格内第一个维度；null表示只有一个分类
	 */
	protected final void setCategoryField(AnalyticalField categoryField) {
		_categoryField = categoryField;
	}

	/**
	 * @return 单元格内维度Key对应的分类值，没有分类字段时为null
	 */
	protected final Object getCategoryValue(CompositeKey dimKeyInCell) {
		// All cells share a single null category when no category field is set or the in-cell key
		// has no members.
		if (_categoryField == null || dimKeyInCell == null || dimKeyInCell.getMemberCount() == 0) {
			return null;
		}
		return dimKeyInCell.getMember(0);
	}

	protected final void collectCategory(Object categoryValue) {
		_categoryCollection.add(categoryValue);
		// Clearing the cache makes the next lookup sort again with the new value included.
		_orderedCategories = null;
	}

	protected final int getCategorySize() {
		return getOrderedCategories().size();
	}

	protected final int getCategoryIndex(Object categoryValue) {
		// Called only for its side effect of building _categoryIndexes for the current collection.
		getOrderedCategories();
		Integer idx = _categoryIndexes.get(categoryValue);
		// A value that was never collected gives -1.
		return idx == null ? -1 : idx;
	}

	private List<Object> getOrderedCategories() {
		if (_orderedCategories == null) {
			// The sort order follows the locale of the i18n context, or the JVM default locale
			// when there is no context.
			Locale locale = getI18nCtx() == null ? Locale.getDefault() : getI18nCtx().getLanManager().getLocale();
			List<AbstractChartModel.IOrderingSupported> sorted = AbstractChartModel.toOrderedWrapList(_categoryCollection,
					locale);
			List<Object> ordered = new ArrayList<Object>(sorted.size());
			for (AbstractChartModel.IOrderingSupported item : sorted) {
				ordered.add(item.getOrderingValue());
			}
			setOrderedCategories(ordered);
		}
		return _orderedCategories;
	}

	private void setOrderedCategories(List<Object> ordered) {
		_orderedCategories = ordered;
		_categoryIndexes = new HashMap<Object, Integer>();
		for (int i = 0; i < ordered.size(); i++) {
			_categoryIndexes.put(ordered.get(i), i);
		}
	}

	/**
	 * 日期分类按字段的日期粒度补齐中间缺少的日期，使横轴连续
	 */
	protected final void makeSureDateContinuous() {
		List<Object> ordered = getOrderedCategories();
		if (_categoryField == null || ordered.size() < 2) {
			return;
		}
		int step = getCalendarStep(_categoryField.getPartValue());
		// Quarters step the month field by 3, so a DATE_YQ axis from January to October gives
		// January, April, July and October.
		int amount = _categoryField.getPartValue() == PartValue.DATE_YQ ? 3 : 1;
		if (step < 0) {
			return;
		}
		List<Calendar> dates = new ArrayList<Calendar>(ordered.size());
		boolean hasNull = false;
		for (Object value : ordered) {
			if (value == null) {
				hasNull = true;
			} else if (value instanceof Calendar) {
				dates.add((Calendar) value);
			} else {
				// A non-null value that is not a Calendar stops the fill and leaves the sorted
				// order untouched.
				return;
			}
		}
		if (dates.size() < 2) {
			return;
		}
		List<Object> continuous = new ArrayList<Object>();
		Calendar last = dates.get(dates.size() - 1);
		// The walk goes from the first to the last sorted date. Cloning keeps cur.add from
		// changing the collected Calendar objects.
		Calendar cur = (Calendar) dates.get(0).clone();
		while (!cur.after(last)) {
			continuous.add(cur.clone());
			cur.add(step, amount);
		}
		// 原有成员保持原对象，补齐的成员为新对象
		for (Calendar date : dates) {
			// This match uses Calendar.equals. A collected date off the generated grid, such as
			// the 15th on a monthly axis that starts on the 1st, abandons the whole fill and
			// leaves the categories unchanged.
			int idx = continuous.indexOf(date);
			if (idx >= 0) {
				continuous.set(idx, date);
			} else {
				return; // 成员不在统一粒度上，不补齐
			}
		}
		if (hasNull) {
			// The null category is kept and placed after all dates.
			continuous.add(null);
		}
		// The collection is replaced so that a later re-sort, after more collectCategory calls,
		// still contains the filled dates.
		_categoryCollection = new LinkedHashSet<Object>(continuous);
		setOrderedCategories(continuous);
	}

	private static int getCalendarStep(PartValue partValue) {
		if (partValue == null) {
			return -1;
		}
		switch (partValue) {
		case DATE_YMD:
			return Calendar.DAY_OF_MONTH;
		case DATE_YM:
		case DATE_YQ:
			return Calendar.MONTH;
		case DATE_YEAR:
			return Calendar.YEAR;
		default:
			return -1;
		}
	}

	/**
	 * 生成公共图表：统一的分类及分类标题
	 */
	protected final void makeCommonChart() {
		_commonChart = new MultiSeriesChartModel();
		for (Object value : getOrderedCategories()) {
			// Without a category field every label is an empty string.
			String label = _categoryField == null ? "" : formatValue(value, _categoryField);
			AbstractNormalChartModel.Category category = new AbstractNormalChartModel.Category();
			category.setLabel(label);
			category.setValue(encodeCategoryValue(value, label));
			_commonChart.addCategory(category);
		}
		_commonChart.setCategoryTitle(_categoryField == null ? null : _categoryField.getTitle(getI18nCtx()));
	}

	protected final MultiSeriesChartModel getCommonChart() {
		return _commonChart;
	}

	/**
	 * 裁剪过大的单元格图表
	 */
	protected final boolean cutTooLargeChart(MultiSeriesChartModel chart) {
		// Delegates to cutTooLarge with fixed limits and returns its result unchanged.
		return cutTooLarge(chart, 512, 32);
	}
}
