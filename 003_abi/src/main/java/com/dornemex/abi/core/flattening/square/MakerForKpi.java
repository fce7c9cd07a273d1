/*
 * Builds a single-series KPI chart model in which every caption, primary and secondary fragment
 * becomes its own labelled category paired with one node. makeChart reads the aggregators of the
 * first dimension key only and emits the caption. It then expands the primary and secondary
 * template strings through splitCompositeString, whose callbacks add value nodes and literal text
 * nodes in the order they occur. Condition style scripts run afterwards against those categories,
 * finding them by label through ScriptExecuteContext and restyling them through IStyleMaker
 * callbacks. Design styles and script styles share one lazily created StyleStorage, which is
 * attached to the chart last so that script styles are included.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.VariantExpr;
import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.flattening.common.StyleStorage;
import com.dornemex.abi.core.flattening.common.func.AbstractAssistedExecutableFunction;
import com.dornemex.abi.core.flattening.common.func.AbstractConditionStyleExecuteContext;
import com.dornemex.abi.core.model.analysis.square.chart.Kpi;
import com.dornemex.abi.core.model.analysis.square.chart.property.KpiChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.KpiChartProperty.KpiCustomStyles;
import com.dornemex.abi.core.model.analysis.square.chart.property.sub.CommonStyle;
import com.dornemex.abi.core.model.exhibition.common.Style;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel.Category;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel.Node;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel.Series;
import com.dornemex.abi.core.model.exhibition.common.chart.SingleSeriesChartModel;
import com.dornemex.abi.util.LogUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

class MakerForKpi extends AbstractSquareViewMaker {
	/**
	 * Category labels. Scripts find parts by these exact strings, so renaming one changes which
	 * categories the style functions and searchMeasure match.
	 */
	private static final String CAPTION = "caption_text";
	private static final String PRIMARY_VALUE = "primary_value";
	private static final String PRIMARY_TEXT = "primary_text";
	/**
	 * Prefix shared by secondary_value and secondary_text, used to count both kinds of secondary
	 * part together when a part index is given.
	 */
	private static final String SECONDARY_ = "secondary_";
	private static final String SECONDARY_VALUE = "secondary_value";
	private static final String SECONDARY_TEXT = "secondary_text";

	/**
	 * Aggregators of the first dimension key, indexed by measure position, with the primary
	 * measure first when one is designed; null when the cuboid has no keys, which the outputs
	 * treat as no data.
	 */
	private Aggregator[] _aggs;
	/**
	 * Created on the first style write; stays null, and the chart gets no styles, if neither the
	 * design nor any script produced a style.
	 */
	private StyleStorage _styleStorage;

	@Override
	protected AbstractChartModel makeChart() {
		// Must precede the outputs, which read _aggs. Scripts run after the outputs because they
		// search the categories already added, and styles are attached last so that script changes
		// are included.
		input();
		SingleSeriesChartModel chart = new SingleSeriesChartModel();
		ouputCaption(chart);
		outputPrimaryAndSecondary(chart);
		runConditionStyleScript(chart);
		if (_styleStorage != null) {
			chart.setStyles(_styleStorage.access());
		}
		return chart;
	}

	@Override
	protected AbstractChartModel makeEmptyChart() {
		SingleSeriesChartModel chart = new SingleSeriesChartModel();
		return chart;
	}

	private boolean isPrimaryFieldExist() {
		Kpi kpi = (Kpi) getModel().getChartModel();
		return kpi.getPrimaryFieldSet().getFieldCount() > 0;
	}

	private int getSecondaryMeasureCount() {
		Kpi kpi = (Kpi) getModel().getChartModel();
		return kpi.getSecondaryFieldSet().getFieldCount();
	}

	private KpiChartProperty getDesignProperty() {
		return (KpiChartProperty) getModel().getChartModel().getChartProperty();
	}

	private void input() {
		Cuboid cuboid = getCuboid();
		// Only the first key's aggregators are kept and any further keys are ignored; with no keys
		// _aggs is left untouched.
		Iterator<CompositeKey> itKeys = cuboid.createDimensionKeyIterator();
		if (itKeys.hasNext()) {
			CompositeKey dimKey = itKeys.next();
			_aggs = cuboid.getCellAggregators(dimKey);
		}
	}

	/**
	 * Without data, isInstead selects the designed substitute text parsed as a number, falling
	 * back to zero if it isn't numeric ("12.5" gives 12.5, "N/A" gives 0); otherwise null is
	 * returned. With data, measureIdx must lie within _aggs.
	 */
	private BigDecimal getNumber(int measureIdx, boolean isInstead) {
		if (_aggs == null) {
			if (isInstead) {
				try {
					return new BigDecimal(getDesignProperty().getPrimaryDataEmptyInstead());
				} catch (NumberFormatException ex) {
					return BigDecimal.ZERO;
				}
			}
			return null;
		}
		Aggregator agg = _aggs[measureIdx];
		BigDecimal measureValue = agg.getNumberValue();
		return measureValue;
	}

	private Node createTextNode(String text) {
		Node node = new Node();
		//设置了value，则忽略text，所以为文本单元格设置value为空
		node.setValue("");
		node.setText(text);
		return node;
	}

	/**
	 * A null style leaves the category unstyled, with its default style index.
	 */
	private Category createCategory(String key, CommonStyle cs) {
		Category category = new Category();
		category.setLabel(key);
		if (cs != null) {
			makeCategoryStyle(cs, category);
		}
		return category;
	}

	private void ouputCaption(SingleSeriesChartModel chart) {
		String caption = getDesignProperty().getCaption();
		// The caption category is only added when a non-empty caption is designed; otherwise
		// scripts targeting the caption match nothing.
		if (caption != null && !"".equals(caption)) {
			KpiCustomStyles kpiCustomStyles = getDesignProperty().getCustomStyles();
			CommonStyle cs = kpiCustomStyles == null ? null : kpiCustomStyles.getCaptionStyleItem();
			Category category = createCategory(CAPTION, cs);
			Node node = createTextNode(caption);
			chart.addData(category, node);
		}
	}

	private void outputPrimaryAndSecondary(final SingleSeriesChartModel chart) {
		final KpiCustomStyles kpiCustomStyles = getDesignProperty().getCustomStyles();
		final boolean isPrimaryFieldExist = isPrimaryFieldExist();
		//主值
		splitCompositeString(getDesignProperty().getPrimaryString(), 1, new ICompositeStringHandler() {
			@Override
			public void addValue(int idx) {
				CommonStyle cs = kpiCustomStyles == null ? null : kpiCustomStyles.getPrimaryValueStyleItem();
				Category category = createCategory(PRIMARY_VALUE, cs);
				Node node = null;
				if (isPrimaryFieldExist) {
					int measureIdx = 0;
					// true asks for the designed substitute when there is no data.
					BigDecimal measureValue = getNumber(measureIdx, true);
					node = createNode(measureValue, getCuboid().getMeasureField(measureIdx));
				}
				chart.addData(category, node);
			}

			@Override
			public void addPart(String text) {
				CommonStyle cs = kpiCustomStyles == null ? null : kpiCustomStyles.getPrimaryTextStyleItem();
				Category category = createCategory(PRIMARY_TEXT, cs);
				Node node = createTextNode(text);
				chart.addData(category, node);
			}
		});
		//副值
		final int secondaryMeasureCount = getSecondaryMeasureCount();
		// Number of measure slots in _aggs that belong to the design, used to drop placeholders
		// beyond the configured secondary fields.
		int usableMeasureCount = (isPrimaryFieldExist?1:0) + secondaryMeasureCount;
		splitCompositeString(getDesignProperty().getSecondaryString(), secondaryMeasureCount, new ICompositeStringHandler() {
			@Override
			public void addValue(int idx) {
				CommonStyle cs = kpiCustomStyles == null ? null : kpiCustomStyles.getSecondaryValueStyleItem();
				Category category = createCategory(SECONDARY_VALUE, cs);
				Node node = null;
				//如果设计了主值域则需要跳过第1个度量
				int measureIdx = idx + (isPrimaryFieldExist?1:0);
				// With no data, a secondary value shows "--" instead of a number, but only if
				// secondary fields are designed; otherwise the node stays null.
				if (_aggs == null) {
					if (secondaryMeasureCount > 0) {
						node = createNodeNotNull(null, null);
						node.setText("--");
					}
				} else {
					// Example: a primary field plus two secondary fields gives usableMeasureCount
					// 3. ${0}$ and ${1}$ map to measures 1 and 2, while ${2}$ gives measureIdx 3
					// and a null node.
					if (measureIdx < usableMeasureCount) {
						BigDecimal measureValue = getNumber(measureIdx, false);
						node = createNode(measureValue, getCuboid().getMeasureField(measureIdx));
					}
				}
				chart.addData(category, node);
			}

			@Override
			public void addPart(String text) {
				CommonStyle cs = kpiCustomStyles == null ? null : kpiCustomStyles.getSecondaryTextStyleItem();
				Category category = createCategory(SECONDARY_TEXT, cs);
				Node node = createTextNode(text);
				chart.addData(category, node);
			}
		});
	}

	private interface ICompositeStringHandler {
		void addValue(int idx);

		void addPart(String text);
	}

	/**
	 * Placeholders are ${0}$, ${1}$ and so on, and they are consumed in index order from the rest
	 * of the string. For example, "Up ${0}$ vs ${1}$%" yields part "Up ", value 0, part " vs ",
	 * value 1, part "%". Searching stops at the first missing index, so in "${0}$ ${2}$" the ${2}$
	 * stays literal text. A placeholder placed before a lower-numbered one ends up inside a text
	 * part. valueCount matters only for an empty or null template, which yields a single value 0
	 * when valueCount is positive.
	 */
	private void splitCompositeString(String compositeString, int valueCount, ICompositeStringHandler handler) {
		if (compositeString != null && !"".equals(compositeString)) {
			int valueIdx = 0;
			boolean isContinue = true;
			while (isContinue) {
				String replacer = "${" + valueIdx + "}$";
				int replacerLength = replacer.length();
				int replacerIdx = compositeString.indexOf(replacer);
				// A placeholder at the very start has an empty prefix, and no text part is made
				// for it.
				if (replacerIdx > 0) {
					String prefix = compositeString.substring(0, replacerIdx);
					handler.addPart(prefix);
				}
				if (replacerIdx >= 0) {
					handler.addValue(valueIdx);
					String postfix = compositeString.substring(replacerIdx + replacerLength);
					compositeString = postfix;
					valueIdx++;
				} else {
					isContinue = false;
				}
			}
			// Text after the last placeholder found becomes a final part.
			if (compositeString.length() > 0) {
				handler.addPart(compositeString);
			}
		} else {
			if (valueCount > 0) {
				handler.addValue(0);
			}
		}
	}

	private StyleStorage getStyleStorage() {
		if (_styleStorage == null) {
			_styleStorage = new StyleStorage();
		}
		return _styleStorage;
	}

	/**
	 * Merges kv over a copy of the style at styleIndex, or over a fresh style, and stores the
	 * result, returning its new index. The stored original is not modified. Keys in kv overwrite
	 * the same keys, so a script colour replaces the designed one.
	 */
	private Integer mergeStoreStyle(Integer styleIndex, Map<String, Object> kv) {
		Style style = readStyle(styleIndex);
		for (Entry<String, Object> each : kv.entrySet()) {
			style.set(each.getKey(), each.getValue());
		}
		return writeStyle(style);
	}

	private Style readStyle(Integer styleIndex) {
		Style style = getStyleStorage().access(styleIndex);
		style = style == null ? new Style() : style.copy();
		return style;
	}

	private Integer writeStyle(Style style) {
		Integer idx = getStyleStorage().store(style);
		return idx;
	}

	private void makeCategoryStyle(CommonStyle cs, Category category) {
		// When exhibit returns null, the category's style index is left unchanged.
		Map<String, Object> styleMap = StyleStorage.exhibit(cs);
		if (styleMap != null) {
			category.setStyleIndex(mergeStoreStyle(category.getStyleIndex(), styleMap));
		}
	}

	/**
	 * Each expression runs in turn against one shared context. A failing expression is logged at
	 * debug level and the rest still run. Nothing happens when no expressions are designed.
	 */
	private void runConditionStyleScript(SingleSeriesChartModel chart) {
		List<IExpr> exprs = getDesignProperty().getStyleExprs();
		if (exprs != null) {
			ScriptExecuteContext ctx = new ScriptExecuteContext();
			ctx.setI18nContext(getI18nContext());
			ctx.setParamSource(getModel());
			// Style requests from the static context come back here so they use this maker's
			// StyleStorage. Each one builds a one-property CommonStyle and merges it over the
			// category's current style.
			ctx.setContext(chart, new ScriptExecuteContext.IStyleMaker() {
				@Override
				public void setColor(Category category, String color) {
					CommonStyle cs = new CommonStyle();
					cs.setColor(color);
					makeCategoryStyle(cs, category);
				}

				@Override
				public void setFontFamily(Category category, String fontFamily) {
					CommonStyle cs = new CommonStyle();
					cs.setFontFamily(fontFamily);
					makeCategoryStyle(cs, category);
				}
			});
			for (IExpr expr : exprs) {
				try {
					expr.execute(ctx);
				} catch (ExecuteException ex) {
					LogUtil.debug("Execute style-script error.", ex);
				}
			}
		}
	}

	/**
	 * Expression context for the KPI script vocabulary: the variable VALUE, the style functions
	 * and getValue(n), all matched case-insensitively. Any other expression goes to
	 * attemptToGetValue. setContext must be called before any expression runs.
	 */
	private static class ScriptExecuteContext extends AbstractConditionStyleExecuteContext {
		private static final String SUPPORTED_COLOR = "color";
		private static final String SUPPORTED_FONT = "font-family";
		/**
		 * Style names accepted as the first argument of the set functions; the check is
		 * case-sensitive.
		 */
		private static final Set<String> SUPPORTED;
		static {
			SUPPORTED = new HashSet<String>();
			SUPPORTED.add(SUPPORTED_COLOR);
			SUPPORTED.add(SUPPORTED_FONT);
		}

		private SingleSeriesChartModel _chart;
		private IStyleMaker _styleMaker;

		public void setContext(SingleSeriesChartModel chart, IStyleMaker styleMaker) {
			this._chart = chart;
			this._styleMaker = styleMaker;
		}

		@Override
		public Object getValue(IExpr expr) throws ExecuteException {
			if (expr instanceof VariantExpr) {
				String name = ((VariantExpr) expr).getName();
				if ("VALUE".equalsIgnoreCase(name)) {
					return searchMeasure(PRIMARY_VALUE, 1);
				}
			} else if (expr instanceof AbstractAssistedExecutableFunction) {
				AbstractAssistedExecutableFunction func = (AbstractAssistedExecutableFunction) expr;
				String name = func.getName();
				if ("setCaption".equalsIgnoreCase(name)) {
					return setCaption(func);
				} else if ("setPrimary".equalsIgnoreCase(name)) {
					return setPrimary(func, true);
				} else if ("setPrimaryNumber".equalsIgnoreCase(name)) {
					return setPrimary(func, false);
				} else if ("setSecondary".equalsIgnoreCase(name)) {
					return setSecondary(func);
				} else if ("setSecondaryNumber".equalsIgnoreCase(name)) {
					return setSecondaryNumber(func);
				}
			} else if (expr instanceof AbstractFunctionExpr) {
				AbstractFunctionExpr func = (AbstractFunctionExpr) expr;
				String name = func.getName();
				if ("getValue".equalsIgnoreCase(name)) {
					return getValue(func);
				}
			}
			return attemptToGetValue(expr);
		}

		/**
		 * Returns the origin of the node paired with the ranking-th category labelled key,
		 * counting from 1, and relies on the series' nodes being index-aligned with the
		 * categories. Returns null when there are fewer matches or the node is null. A ranking
		 * below 1 never matches, since count starts at 1.
		 */
		private BigDecimal searchMeasure(String key, int ranking) {
			Series series = _chart.getOnlyOneSeries();
			List<Category> categories = _chart.getCategories();
			for (int i = 0, count = 1; i < categories.size(); i++) {
				Category category = categories.get(i);
				if (key.equals(category.getLabel())) {
					if (count == ranking) {
						Node node = (Node) series.getNodes().get(i);
						return node == null ? null : node.getOrigin();
					} else {
						count++;
					}
				}
			}
			return null;
		}

		/**
		 * Returns at most one category: the ranking-th one, counting from 1, whose label starts
		 * with keyPrefix, with text and value parts counted together in display order. Example:
		 * "Up ${0}$ %" gives the secondary parts text, value, text, so ranking 2 picks the value
		 * and ranking 0 yields an empty list.
		 */
		private List<Category> searchCategories(String keyPrefix, int ranking) {
			List<Category> targets = new ArrayList<Category>();
			List<Category> categories = _chart.getCategories();
			for (int i = 0, count = 1; i < categories.size(); i++) {
				Category category = categories.get(i);
				if (category.getLabel().indexOf(keyPrefix) == 0) {
					if (count == ranking) {
						targets.add(category);
						return targets;
					} else {
						count++;
					}
				}
			}
			return targets;
		}

		/**
		 * All categories with exactly this label. There can be several, for example several text
		 * parts or repeated placeholders.
		 */
		private List<Category> searchCategories(String key) {
			List<Category> targets = new ArrayList<Category>();
			List<Category> categories = _chart.getCategories();
			for (int i = 0; i < categories.size(); i++) {
				Category category = categories.get(i);
				if (key.equals(category.getLabel())) {
					targets.add(category);
				}
			}
			return targets;
		}

		/**
		 * An unsupported name returns null, which makes the calling set function answer FALSE
		 * without evaluating its other arguments.
		 */
		private String runSupportedStyleName(AbstractAssistedExecutableFunction func) throws ExecuteException {
			String name = func.<String>getStringParamValue(0, this);
			return SUPPORTED.contains(name) ? name : null;
		}

		private String runStyleValue(AbstractAssistedExecutableFunction func) throws ExecuteException {
			return func.<String>getStringParamValue(1, this);
		}

		/**
		 * Optional third argument that selects one secondary part; -1 when it is absent means all
		 * secondary parts.
		 */
		private int getPartIndex(AbstractAssistedExecutableFunction func) throws ExecuteException {
			if (func.getParams().length > 2) {
				return func.<Integer>getIntParamValue(2, this);
			} else {
				return -1;
			}
		}

		private void setStyleValue(List<Category> targets, String styleName, String styleValue) {
			for (Category category : targets) {
				if (SUPPORTED_COLOR.equals(styleName)) {
					_styleMaker.setColor(category, styleValue);
				} else if (SUPPORTED_FONT.equals(styleName)) {
					_styleMaker.setFontFamily(category, styleValue);
				}
			}
		}

		/**
		 * Each set function returns TRUE once a supported style has been applied, even if no
		 * category matched, and FALSE for an unsupported style name.
		 */
		private Boolean setCaption(AbstractAssistedExecutableFunction func) throws ExecuteException {
			String styleName = runSupportedStyleName(func);
			if (styleName != null) {
				String styleValue = runStyleValue(func);
				setStyleValue(searchCategories(CAPTION), styleName, styleValue);
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		}

		/**
		 * isWholeLine also styles the primary text parts; setPrimaryNumber passes false to style
		 * only the number.
		 */
		private Boolean setPrimary(AbstractAssistedExecutableFunction func, boolean isWholeLine) throws ExecuteException {
			String styleName = runSupportedStyleName(func);
			if (styleName != null) {
				String styleValue = runStyleValue(func);
				setStyleValue(searchCategories(PRIMARY_VALUE), styleName, styleValue);
				if (isWholeLine) {
					setStyleValue(searchCategories(PRIMARY_TEXT), styleName, styleValue);
				}
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		}

		private Boolean setSecondary(AbstractAssistedExecutableFunction func) throws ExecuteException {
			String styleName = runSupportedStyleName(func);
			if (styleName != null) {
				String styleValue = runStyleValue(func);
				int partIdx = getPartIndex(func);
				if (partIdx >= 0) {
					setStyleValue(searchCategories(SECONDARY_, partIdx), styleName, styleValue);
				} else {
					setStyleValue(searchCategories(SECONDARY_VALUE), styleName, styleValue);
					setStyleValue(searchCategories(SECONDARY_TEXT), styleName, styleValue);
				}
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		}

		private Boolean setSecondaryNumber(AbstractAssistedExecutableFunction func) throws ExecuteException {
			String styleName = runSupportedStyleName(func);
			if (styleName != null) {
				String styleValue = runStyleValue(func);
				setStyleValue(searchCategories(SECONDARY_VALUE), styleName, styleValue);
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		}

		/**
		 * With no numeric argument, or with n = 1, this returns the primary value; n ≥ 2 returns
		 * the (n-1)th secondary value, so getValue(3) is the second secondary number. intValue
		 * truncates a fractional n. n ≤ 0 gives a ranking of -1 or less and therefore null.
		 */
		private BigDecimal getValue(AbstractFunctionExpr func) throws ExecuteException {
			int whichOne = 1;
			IExpr[] subs = func.getParams();
			if (subs.length > 0) {
				IExpr param = subs[0];
				Object value = param.execute(this);
				if (value instanceof BigDecimal) {
					whichOne = ((BigDecimal) value).intValue();
				}
			}
			switch (whichOne) {
				case 1:
					return searchMeasure(PRIMARY_VALUE, 1);
				default:
					return searchMeasure(SECONDARY_VALUE, whichOne - 1);
			}
		}

		/**
		 * Callback through which the static context applies a single style property to a category.
		 */
		public static interface IStyleMaker {
			void setColor(Category category, String color);

			void setFontFamily(Category category, String fontFamily);
		}
	}

}
