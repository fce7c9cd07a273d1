/*
 * Builds a square chart view from an engine output and a square analysis model. Callers first
 * inject the i18n context and skin, the model, the engine output, the correspondent and the
 * addendum data visitor, then call make() or makeEmpty(); subclasses supply the chart itself
 * through makeChart and makeEmptyChart. make() wraps that chart in a SquareView, adds legends from
 * whichever color value maker the chart creation used, trims oversized charts and sets a warning.
 * Shared helpers cover sub-cuboid lookup by dimension tag, single-dimension measure sorting,
 * formatting with cached formatters, lazily built discrete and continuous color makers, and
 * parent-child child detection backed by cached distinct values.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.common.format.Formater;
import com.dornemex.abi.common.format.NumberFormater;
import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.DataSourceGreenChannel;
import com.dornemex.abi.core.engine.IEngineOutput;
import com.dornemex.abi.core.engine.ParentChildDimensionMember;
import com.dornemex.abi.core.engine.SortableByMeasure;
import com.dornemex.abi.core.engine.SubCuboidKey;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.exception.DataTraversalException;
import com.dornemex.abi.core.exception.UserStoppedException;
import com.dornemex.abi.core.flattening.common.ContinuousColorConfirmer;
import com.dornemex.abi.core.flattening.common.DiscreteColorConfirmer;
import com.dornemex.abi.core.flattening.common.ExecutableValueCoder;
import com.dornemex.abi.core.flattening.common.Palette;
import com.dornemex.abi.core.flattening.common.Scope;
import com.dornemex.abi.core.flattening.common.sort.AbstractSortProcessor;
import com.dornemex.abi.core.i18n.Messages;
import com.dornemex.abi.core.model.analysis.common.Aggregation;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.ContinuousColor;
import com.dornemex.abi.core.model.analysis.common.CustomPalette;
import com.dornemex.abi.core.model.analysis.common.DiscreteColor;
import com.dornemex.abi.core.model.analysis.common.Order;
import com.dornemex.abi.core.model.analysis.common.PartValue;
import com.dornemex.abi.core.model.analysis.common.SortConfig;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.exhibition.common.Legends;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;
import com.dornemex.abi.core.model.exhibition.square.SquareView;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.monitor.ICorrespondent;
import com.dornemex.abi.util.LogUtil;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 抽象填格产品视图创建操作者
 * 
 */
public abstract class AbstractSquareViewMaker {

	/**
	 * 从另外一个AbstractSquareViewMaker复制上下文、模型和引擎输出
	 * @param another
	 *            做为参照的另外一个AbstractSquareViewMaker
	 */
	public final void transferContextFrom(AbstractSquareViewMaker another) {
		// The other maker's values are read through its getters. The cached cuboid, correspondent,
		// color maker and formatter cache are not copied. If no cuboid is cached here yet,
		// getCuboid later fetches it from the transferred engine output.
		setContext(another.getI18nContext(), another.getSkinName());
		setAddendumDataVisitor(another.getAddendumDataVisitor());
		setModel(another.getModel());
		setEngineOutputer(another.getEngineOutputer());
	}

	/**
	 * 填充当前用户国际化上下文<br>
	 * 填充换肤信息
	 * 
	 * @param i18nCtx
	 *            当前用户国际化上下文
	 * @param skinName
	 *            当前用户换肤信息
	 */
	public final void setContext(II18nContext i18nCtx, String skinName) {
		// Formatters already cached in _mapFormater keep the context they were created with, so a
		// later setContext call does not reach them.
		_i18nContext = i18nCtx;
		_skinName = skinName;
	}

	/**
	 * @return 当前用户国际化上下文
	 */
	protected final II18nContext getI18nContext() {
		return _i18nContext;
	}

	/**
	 * @return 当前用户换肤信息
	 */
	public final String getSkinName() {
		return _skinName;
	}

	private String _skinName;

	private II18nContext _i18nContext;

	/**
	 * 填充用户分析模型
	 * 
	 * @param model
	 *            用户分析模型
	 */
	public final void setModel(SquareModel model) {
		_squareModel = model;
	}

	/**
	 * @return 用户分析模型
	 */
	protected final SquareModel getModel() {
		return _squareModel;
	}

	private SquareModel _squareModel;

	/**
	 * 填充引擎输出
	 * 
	 * @param eo
	 *            引擎输出
	 */
	public final void setEngineOutputer(IEngineOutput eo) {
		// Replacing the engine output does not clear _cuboid. Once getCuboid has cached a cuboid,
		// it keeps returning that cuboid until updateCuboid is called.
		_engine = eo;
	}

	/**
	 * @return 引擎输出者
	 */
	protected IEngineOutput getEngineOutputer() {
		return _engine;
	}

	private IEngineOutput _engine;

	/**
	 * 获取当前立方体
	 * @return 当前立方体
	 */
	protected final Cuboid getCuboid() {
		// The engine output must be set before the first call, or this dereferences null. A null
		// cuboid from the engine is not cached, so the engine is asked again on the next call.
		if (_cuboid == null) {
			_cuboid = _engine.getCuboid();
		}
		return _cuboid;
	}

	/**
	 * 更新当前立方体。
	 * 
	 * @param cuboid
	 *            立方体
	 */
	protected final void updateCuboid(Cuboid cuboid) {
		// make() and the measure sort both read the cuboid through getCuboid, so a cuboid set here
		// replaces the engine's cuboid for everything that follows.
		_cuboid = cuboid;
	}

	private Cuboid _cuboid;

	/**
	 * 获取合计立方体
	 * 
	 * @return 合计立方体
	 */
	protected final Cuboid getGrandTotalCuboid() {
		// A null index set matches only a tag whose flags are all false, meaning the sub-cuboid
		// that keeps no dimension.
		return getSubTotalCuboid(null);
	}

	/**
	 * 根据目标维度索引组，获取统计维度立方体
	 * 
	 * @param targetDimIdx
	 *            目标维度索引组
	 * @return 统计维度立方体
	 */
	protected final Cuboid getSubTotalCuboid(Set<Integer> targetDimIdx) {
		Cuboid subCuboid = null;
		// Tags are scanned in the engine's iteration order, and the first one whose flags exactly
		// equal the requested set wins. For example, a request of {1} matches [false, true, false]
		// but fails [true, true, false] at index 0. The method returns null when no tag matches.
		Iterator<SubCuboidKey> itSubCuboids = getEngineOutputer().getSubCuboidTags().iterator();
		while (itSubCuboids.hasNext()) {
			SubCuboidKey subCuboidKey = itSubCuboids.next();
			boolean[] dimTag = subCuboidKey.getDimTag();
			// The exact comparison below only walks positions inside dimTag. A requested index
			// past its end would therefore go unchecked, and this coverage test rejects such tags
			// first.
			if (!coversTargetDimIdx(dimTag, targetDimIdx)) {
				continue;
			}
			boolean matched = true;
			for (int i = 0; i < dimTag.length; i++) {
				// With no requested set, every position is expected to be false.
				boolean request = targetDimIdx == null ? false : targetDimIdx.contains(i);
				boolean real = dimTag[i];
				if (request != real) {
					matched = false;
					break;
				}
			}

			if (matched) {
				subCuboid = getEngineOutputer().getSubCuboid(subCuboidKey);
				break;
			}
		}
		return subCuboid;
	}

	/**
	 * 判定targetDimidx中的维度索引是否都在dimTag的范围内
	 * 
	 * @param dimTag
	 *            源维度标记组
	 * @param targetDimIdx
	 *            目标维度组
	 * @return true, 全部在范围内, false，有一个在不在范围内
	 */
	private boolean coversTargetDimIdx(boolean[] dimTag, Set<Integer> targetDimIdx) {
		if (dimTag == null) {
			return false;
		}
		if (targetDimIdx == null || targetDimIdx.isEmpty()) {
			return true;
		}
		// A null, negative or too-large index makes the whole set uncovered.
		for (Integer idx : targetDimIdx) {
			if (idx == null || idx < 0 || idx >= dimTag.length) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 构建单维度群组的指标排序条件
	 * 
	 * @param field
	 *            排序字段
	 * @param dimIdxInCuboid
	 *            维度在立方体中的索引位置
	 * @return 指标排序条件
	 */
	protected final SortableByMeasure buildSingleDimensionMeasureSort(AnalyticalField field, int dimIdxInCuboid) {
		// The method returns null when there is no field, the index is negative, no measure sort
		// is configured, there is no cuboid, or the sort measure is not among the cuboid's
		// measures. Otherwise it tries a subclass-supplied sub-cuboid first and falls back to
		// re-aggregating the main cuboid.
		if (field == null || dimIdxInCuboid < 0) {
			return null;
		}
		SortConfig sortConfig = field.getSortConfig();
		if (sortConfig == null || !sortConfig.isMeasureSort()) {
			return null;
		}
		Cuboid cuboid = getCuboid();
		if (cuboid == null) {
			return null;
		}
		int measureIdx = resolveSortMeasureIndex(cuboid, sortConfig);
		if (measureIdx < 0) {
			return null;
		}
		// The direction defaults to ascending when the sort config has none.
		Order dir = sortConfig.getDirectionOrDefaultAsc();
		Cuboid subCuboid = findSortSubcuboid(dimIdxInCuboid);
		if (subCuboid != null) {
			SortableByMeasure result = SortableByMeasure.extractMeasureValues(subCuboid, measureIdx, dir, 0, 0, true,
					measureIdx);
			// A null extraction from the sub-cuboid is not final. The main-cuboid re-aggregation
			// below still gets a chance.
			if (result != null) {
				return result;
			}
		}
		return buildSingleDimensionMeasureSortFromMainCuboid(cuboid, dimIdxInCuboid, measureIdx, dir);
	}

	/**
	 * 根据维度索引查找可用于排序的次级立方体
	 * 
	 * @param dimIdxInCuboid
	 *            维度在主立方体中的索引
	 * @return 与维度匹配的次级立方体；无匹配时返回null
	 */
	protected Cuboid findSortSubcuboid(int dimIdxInCuboid) {
		// The base class finds no sub-cuboid, so unless a subclass overrides this, measure sorts
		// come from buildSingleDimensionMeasureSortFromMainCuboid.
		return null;
	}

	/**
	 * Returns -1 for missing inputs or a missing measure list; callers treat any negative value as
	 * "no measure sort".
	 */
	private int resolveSortMeasureIndex(Cuboid cuboid, SortConfig sortConfig) {
		if (cuboid == null || sortConfig == null) {
			return -1;
		}
		List<AnalyticalField> measureFields = cuboid.getMeasureFields();
		if (measureFields == null) {
			return -1;
		}
		return CategoryAxisSortSupport.findMeasureFieldIndexInMeasureList(sortConfig, measureFields);
	}

	/**
	 * Merges the chosen measure's cell aggregators of every cell sharing the same member at
	 * dimIdxInCuboid. With a sum aggregation and cells (A,X)=3, (A,Y)=4 and (B,X)=5 on dimension
	 * 0, the result holds A→7 and B→5.
	 */
	private SortableByMeasure buildSingleDimensionMeasureSortFromMainCuboid(Cuboid cuboid, int dimIdxInCuboid,
			int measureIdx, Order direction) {
		if (cuboid == null || dimIdxInCuboid < 0 || measureIdx < 0) {
			return null;
		}
		Aggregation aggType = null;
		// An appointed aggregation for this measure position takes precedence over the measure
		// field's own aggregation. With neither available, no sort can be built.
		List<Aggregation> appointed = cuboid.getAppointedAggregations();
		if (appointed != null && measureIdx < appointed.size()) {
			aggType = appointed.get(measureIdx);
		}
		if (aggType == null) {
			AnalyticalField mf = cuboid.getMeasureField(measureIdx);
			aggType = mf == null ? null : mf.getAggregation();
		}
		if (aggType == null) {
			return null;
		}
		Map<String, Aggregator> grouped = new HashMap<>();
		Iterator<CompositeKey> it = cuboid.createDimensionKeyIterator();
		while (it.hasNext()) {
			CompositeKey key = it.next();
			// Keys too short to hold the dimension and cells lacking this measure's aggregator add
			// nothing to any group.
			if (key == null || key.getMemberCount() <= dimIdxInCuboid) {
				continue;
			}
			Aggregator[] aggs = cuboid.getNullableCellAggregators(key);
			if (aggs == null || aggs.length <= measureIdx || aggs[measureIdx] == null) {
				continue;
			}
			Object member = key.getMember(dimIdxInCuboid);
			// Keys are built as a one-member CompositeKey passed through
			// SortableByMeasure.buildCuboidMapKey with the same arguments each time, so equal
			// members land in the same group.
			String mapKey = toSingleMemberMeasureMapKey(member);
			Aggregator merged = grouped.get(mapKey);
			if (merged == null) {
				merged = Aggregator.create(aggType);
				grouped.put(mapKey, merged);
			}
			merged.add(aggs[measureIdx]);
		}
		// No contributing cell means no sort.
		if (grouped.isEmpty()) {
			return null;
		}
		Map<String, BigDecimal> values = new HashMap<>(grouped.size());
		for (Map.Entry<String, Aggregator> e : grouped.entrySet()) {
			// Groups whose merged aggregator yields a null number are left out. If every group is
			// left out, the method returns null.
			BigDecimal value = e.getValue().getNumberValue();
			if (value != null) {
				values.put(e.getKey(), value);
			}
		}
		if (values.isEmpty()) {
			return null;
		}
		// A null direction falls back to ascending here as well.
		Order dir = direction != null ? direction : Order.ASC;
		return new SortableByMeasure(values, dir);
	}

	private String toSingleMemberMeasureMapKey(Object member) {
		CompositeKey key = new CompositeKey();
		key.addMember(member);
		return SortableByMeasure.buildCuboidMapKey(key, 0, 0, true);
	}

	/**
	 * 检查客户端是否终止任务执行
	 * 
	 * @throws UserStoppedException
	 *             客户端终止任务执行
	 */
	protected final void checkUserStop() throws UserStoppedException {
		// Without a correspondent this does nothing; with one, the correspondent's check may throw
		// UserStoppedException.
		if (_correspondent != null) {
			_correspondent.checkStoppedByUser();
		}
	}

	/**
	 * 填充客户端通信对象
	 * 
	 * @param correspondent
	 *            客户端通信对象
	 */
	public final void setCorrespondent(ICorrespondent correspondent) {
		_correspondent = correspondent;
	}

	/**
	 * @return 客户端通信对象
	 */
	protected final ICorrespondent getCorrespondent() {
		return _correspondent;
	}

	private ICorrespondent _correspondent;

	/*
	 * 创建仪表盘视图
	 * 
	 * @throws AnalysisException 分析异常
	 */
	public final void make() throws AnalysisException {
		// makeChart runs first because subclasses create or set the color value maker while
		// building the chart, and the legend step below depends on it.
		long startTime = System.currentTimeMillis();
		AbstractChartModel chart = makeChart();

		_squareView = new SquareView();
		// A cuboid must be available at this point. The view is flagged empty when the cuboid has
		// zero cells.
		_squareView.setDataEmpty(getCuboid().getCellCount() == 0);
		_squareView.setChartType(getModel().getChartModel().getChartType());
		_squareView.setChart(chart);
		// Legends are added only if the chart creation produced a color value maker and the model
		// does not set the legend to NON.
		if (_colorValueMaker != null
				&& getModel().getChartModel().getChartProperty().getShowLegend() != AbstractChartProperty.ShowLegend.NON) {
			Legends legends = new Legends();
			_colorValueMaker.createLegends(legends);
			_squareView.setLegends(legends);
		}

		// The cut warning takes precedence. The empty-data tip is shown only when nothing was cut
		// and the model enables it, so at most one warning is set.
		boolean isCutTooLarge = cutTooLargeChart(chart);
		if (isCutTooLarge) {
			String warning = Messages.getLangMessage(getI18nContext(), "cutTooLargeChart",
					"维度成员数量超出视图展现能力，已做裁剪。");
			_squareView.setWarning(warning);
		} else {
			if (_squareView.isDataEmpty() && getModel().getChartModel().getChartProperty().isShowDataEmptyTips()) {
				String warning = Messages.getLangMessage(getI18nContext(), "squareNothingToDisplay", "没有可展现的数据");
				_squareView.setWarning(warning);
			}
		}
		// Logs the elapsed milliseconds of the whole make() call.
		LogUtil.info("SquareViewMaker make cost: " + (System.currentTimeMillis() - startTime));
	}

	/**
	 * Needs only the model. It touches neither the cuboid nor legends nor warnings, so it can run
	 * without an engine output.
	 */
	public final void makeEmpty() {
		_squareView = new SquareView();
		_squareView.setChartType(getModel().getChartModel().getChartType());
		_squareView.setChart(makeEmptyChart());
	}

	/*
	 * 获得仪表盘视图
	 */
	public final SquareView getSquareView() {
		return _squareView;
	}

	private SquareView _squareView;

	/**
	 * 执行创建
	 * 
	 * @return 仪表盘模型
	 * @throws AnalysisException
	 *             可视化异常
	 */
	protected abstract AbstractChartModel makeChart() throws AnalysisException;

	/**
	 * 执行创建空数据视图
	 * 
	 * @return 空数据图表模型
	 */
	protected abstract AbstractChartModel makeEmptyChart();

	/**
	 * 获取标准化指标标题
	 * 
	 * @param field
	 *            指标字段
	 * @return 标准化指标标题
	 */
	protected final String getMeasureTitle(AnalyticalField field) {
		return field.getTitle(_i18nContext);
	}

	/**
	 * 创建节点
	 * 
	 * @param measureValue
	 *            指标值
	 * @param measureField
	 *            指标字段
	 * @return 节点
	 */
	protected final AbstractNormalChartModel.Node createNode(BigDecimal measureValue, AnalyticalField measureField) {
		// A null measure yields no node at all, rather than a node with empty text.
		if (measureValue == null) {
			return null;
		} else {
			return createNodeNotNull(measureValue, measureField);
		}
	}

	/**
	 * 创建节点，对于被外部确保dMeasureValue一定不为空时的情况，采用本方法。
	 * 
	 * @param measureValue
	 *            指标值
	 * @param measureField
	 *            指标字段
	 * @return 节点
	 */
	protected final AbstractNormalChartModel.Node createNodeNotNull(BigDecimal measureValue,
			AnalyticalField measureField) {
		// The node keeps the BigDecimal as its origin and the plain toString form as its value.
		// Its text is the field-formatted number, or that same value string when there is no
		// field.
		AbstractNormalChartModel.Node node = new AbstractNormalChartModel.Node();
		node.setOrigin(measureValue);
		// A null value gets an empty string here, and formatNumber likewise returns "" for it.
		node.setValue(measureValue == null ? "" : measureValue.toString());
		if (measureField == null) {
			node.setText(node.getValue());
		} else {
			node.setText(formatNumber(measureValue, measureField));
		}
		return node;
	}

	/**
	 * 格式化数字
	 * 
	 * @param value
	 *            数字
	 * @param analyticalField
	 *            分析字段，引用其格式化函数
	 * @return 格式话后的文本表现形式
	 */
	protected final String formatNumber(BigDecimal value, AnalyticalField analyticalField) {
		if (value == null) {
			return "";
		}
		// For date-formatted fields the number is converted to a Calendar and the format string is
		// used as given, even if empty.
		String formatString = analyticalField.getUsableFormat(_i18nContext);
		Object formatTarget;
		if (analyticalField.isFormatingAsDate()) {
			formatTarget = Aggregator.bigDecimalToCalendar(value);
		} else {
			formatTarget = value;
			// Without a format, a grouping pattern is picked from the scale. Scale 0 gives
			// "#,##0", scale 1 gives "#,##0.0", and any other scale, including 3 or a negative
			// one, gives "#,##0.00".
			if (formatString == null || formatString.length() == 0) {
				int scale = value.scale();
				formatString = "#,##0" + (0 == scale ? "" : (scale == 1 ? ".0" : ".00"));
			}
		}
		Formater formater = getFormater(formatString);
		return formater.format(formatTarget);
	}

	/**
	 * 格式数字
	 *
	 * @param value        数字
	 * @param formatString 格式
	 * @return 格式化后的文本表现形式
	 */
	protected final String formatNumber(BigDecimal value, String formatString) {
		// The format string is used as given, with no date handling and no default pattern.
		if (value == null) {
			return "";
		}
		Formater formater = getFormater(formatString);
		return formater.format(value);
	}

	/**
	 * 格式化取值
	 * 
	 * @param value
	 *            取值
	 * @param analyticalField
	 *            分析字段，引用其格式化函数
	 * @return 格式话后的文本表现形式
	 */
	protected final String formatValue(Object value, AnalyticalField analyticalField) {
		if (value == null) {
			return "";
		}
		// String fields, and fields without a usable format, are shown with plain toString.
		if (DataType.STRING == analyticalField.getDataType()) {
			return value.toString();
		}
		String formatString = analyticalField.getUsableFormat(getI18nContext());
		if (formatString == null || formatString.length() == 0) {
			return value.toString();
		}
		Formater formater = getFormater(formatString);
		// Calendar values are formatted only to the part the field's part value allows, for
		// example only the year or month.
		if (value instanceof Calendar) {
			int formatingPart = PartValue.constraintFormating(analyticalField.getPartValue());
			return formater.format((Calendar) value, formatingPart);
		} else {
			return formater.format(value);
		}
	}

	private Map<String, Formater> _mapFormater;

	/**
	 * Holds one Formater per distinct format string, created on first use. A null format string is
	 * an ordinary HashMap key, so all null formats share one formatter.
	 */
	private Formater getFormater(String formatString) {
		if (_mapFormater == null) {
			_mapFormater = new HashMap<String, Formater>();
		}
		Formater formater = _mapFormater.get(formatString);
		if (formater == null) {
			formater = new Formater();
			formater.setFormatString(formatString);
			formater.setI18nContext(_i18nContext);
			_mapFormater.put(formatString, formater);
		}
		return formater;
	}

	/**
	 * 获取默认色彩
	 * 
	 * @return 默认色彩
	 */
	protected final String getDefaultColor() {
		// The first custom palette color is used when the palette has any colors; otherwise the
		// skin's default color.
		CustomPalette customPalette = getModel().getChartModel().getChartProperty().getCustomPalette();
		List<String> colors = customPalette == null ? null : customPalette.getColors();
		if (colors != null && !colors.isEmpty()) {
			return customPalette.getColors().get(0);
		} else {
			return Palette.getDefaultColor(getSkinName());
		}
	}

	/**
	 * 色彩转换器
	 */
	private AbstractColorValueMaker _colorValueMaker;

	protected final void setColorValueMaker(AbstractColorValueMaker colorValueMaker) {
		_colorValueMaker = colorValueMaker;
	}

	/**
	 * Created lazily through the overridable factory. make() reads the field directly, so legends
	 * appear only if this getter or setColorValueMaker ran during chart creation.
	 */
	protected final AbstractColorValueMaker getColorValueMaker() {
		if (_colorValueMaker == null) {
			_colorValueMaker = createColorValueMaker();
		}
		return _colorValueMaker;
	}

	protected AbstractColorValueMaker createColorValueMaker() {
		return new CommonDiscreateColorValueMaker();
	}

	protected final ContinuousColorValueMaker createContinuousColorValueMaker(AnalyticalField colorField,
			ContinuousColor colorDefine, String legendFormat) {
		return new ContinuousColorValueMaker(colorDefine, colorField, legendFormat);
	}

	protected final String makeDiscreteColorValue(AbstractChartModel.IOrderingSupported object, String text,
			AnalyticalField colorField, boolean isLegendLonelyIgnored) {
		// Works only while the current color maker is a CommonDiscreateColorValueMaker; any other
		// kind makes the cast throw ClassCastException.
		return ((CommonDiscreateColorValueMaker) getColorValueMaker()).makeDiscreteColorValue(object, text, colorField,
				isLegendLonelyIgnored);
	}

	protected final String[] getAllColorValue() {
		// The discrete confirmer is created by the first makeDiscreteColorValue call, so that call
		// must come before this one.
		return ((CommonDiscreateColorValueMaker) getColorValueMaker()).getAllColorValue();
	}

	/**
	 * 获取色板类型
	 * 
	 * @return 色板类型
	 */
	protected Palette.PaletteType getPaletteType() {
		// Used by the discrete color maker only when no custom palette colors are configured.
		return Palette.PaletteType.BASE;
	}

	/**
	 * 获取色板匹配透明度<br>
	 * 采用[0, 1.0]的透明度标识体系
	 * 
	 * @return 透明度，1.0为完全不透明，0.0为完全透明
	 */
	protected float getPaletteTranslucenceAlpha() {
		// Applied to the discrete confirmer when it is first created.
		return 1.0f;
	}

	/**
	 * 裁剪过大图表，按分类和系列成员的限制数量裁剪。
	 * @param chart
	 *            图表
	 * @return true, 做了裁剪; false, 未做裁剪
	 */
	protected boolean cutTooLargeChart(AbstractChartModel chart) {
		// Only normal chart models are trimmed; any other chart reports no cut.
		boolean isHappened = false;
		if (chart instanceof AbstractNormalChartModel) {
			int categoryLimitedCount = getCategoryMemberLimitedCount();
			int seriesLimitedCount = getSeriesMemberLimitedCount();
			AbstractNormalChartModel nc = (AbstractNormalChartModel) chart;
			isHappened = nc.cutTooLarge(categoryLimitedCount, seriesLimitedCount);
		}
		return isHappened;
	}

	protected int getCategoryMemberLimitedCount() {
		// Default limits are 512 category members and 32 series members; subclasses may override
		// either one.
		return 512;
	}

	protected int getSeriesMemberLimitedCount() {
		return 32;
	}

	/**
	 * 创建类别其它成员
	 * 
	 * @param others
	 *            其它折叠数据
	 * @param categoryField
	 *            分类字段，该维度可提供层次化本地化操作定义
	 * @return 其它类别
	 * @throws AnalysisException
	 *             可视化分析异常
	 */
	protected final AbstractNormalChartModel.Category createCategoryForOthers(AbstractSortProcessor.OthersMember others,
			AnalyticalField categoryField) throws AnalysisException {
		AbstractNormalChartModel.Category category = new AbstractNormalChartModel.Category();
		// The label is the localized "others" text, and the value encodes all real members folded
		// into the group. This keeps the group expandable to its members.
		String text = Messages.getLangMessage(getI18nContext(), "others", "其它");
		Set<Object> members = others.getAllRealMembers();
		String value = encodeCategoryValue(members);
		category.setLabel(text);
		category.setValue(value);

		for (final Object member : members) {
			// The loop stops at the first member found with children. Each check may load the
			// parent-id field's distinct values once, and later checks reuse that cache.
			if (searchPcdChildrenExist(member, categoryField)) {
				category.setAsParent(true);
				break;
			}
		}
		return category;
	}

	/**
	 * 生产父子维度父节点
	 * 
	 * @param member
	 *            成员
	 * @param categoryField
	 *            分类字段
	 * @param category
	 *            类别
	 * @throws AnalysisException
	 *             可视化分析异常
	 */
	protected final void makePcdCategoryAsParent(Object member, AnalyticalField categoryField,
			AbstractNormalChartModel.Category category) throws AnalysisException {
		if (searchPcdChildrenExist(member, categoryField)) {
			category.setAsParent(true);
		}
	}

	/**
	 * 搜索父子维度是否有子节点
	 * 
	 * @param member
	 *            成员
	 * @param categoryField
	 *            分类字段，该维度可提供层次化本地化操作定义
	 * @return true，存在子节点;false，无子节点
	 * @throws AnalysisException
	 *             可视化分析异常
	 */
	private boolean searchPcdChildrenExist(Object member, AnalyticalField categoryField) throws AnalysisException {
		// Only parent-child members of a parent-child field are checked. A member has children
		// when its id appears among the distinct values of the parent-id field. This requires the
		// addendum data visitor to be set.
		if ((member instanceof ParentChildDimensionMember) && categoryField.isParentChildDimension()) {
			String parentIdFieldName = categoryField.getParentChildDimensionParentIdField().getFullName();
			Object idValue = ((ParentChildDimensionMember) member).getIdValue();
			return getAddendumDataVisitor().isDataExist(parentIdFieldName, idValue);
		}
		return false;
	}

	/**
	 * 对于特定操作，可视化操作者可能需要到数据源中侦测判定某些数据值的存在性。
	 * 
	 * @param addendumDataVisitor
	 *            明细数据侦测器
	 */
	public final void setAddendumDataVisitor(AddendumDataVisitor addendumDataVisitor) {
		_addendumDataVisitor = addendumDataVisitor;
	}

	/**
	 * 获取明细数据侦测器
	 * 
	 * @return 明细数据侦测器
	 */
	protected final AddendumDataVisitor getAddendumDataVisitor() {
		return _addendumDataVisitor;
	}

	private AddendumDataVisitor _addendumDataVisitor;

	/**
	 * 组合类别值
	 * 
	 * @param values
	 *            集合成员
	 * @return 类别值
	 */
	protected static final String encodeCategoryValue(Set<Object> values) {
		// Encodes the whole member set into one JSON string, which serves as the category value.
		return ExecutableValueCoder.dimemsionMembersToJsonString(values);
	}

	/**
	 * 组合类别值
	 * 
	 * @param categoryValue
	 *            单个维度成员
	 * @param label
	 *            类别标签
	 * @return 类别值
	 */
	protected static final String encodeCategoryValue(Object categoryValue, String label) {
		return ExecutableValueCoder.dimemsionMemberToJsonString(categoryValue, label);
	}

	/**
	 * 具有数据侦测功能的数据访问者。<br>
	 * 用于在数据源中验证个别维度成员的存在性，各字段的离散取值在首次使用时读取并缓存。<br>
	 */
	public static class AddendumDataVisitor {

		private IDataSourceVisitor _dataSourceVisitor;

		public AddendumDataVisitor(IDataSourceVisitor dataSourceVisitor) {
			_dataSourceVisitor = dataSourceVisitor;
		}

		/**
		 * @return 普通数据源，访问者
		 */
		public final IDataSourceVisitor getDataSourceVisitor() {
			return _dataSourceVisitor;
		}

		// 按字段全名缓存的离散取值，懒加载
		private Map<String, Set<Object>> _distinctValuePool;

		/**
		 * 获取维度字段名称的所有离散取值
		 * 
		 * @param metaFieldFullName
		 *            字段名称
		 * @return 离散取值集合
		 * @throws DataTraversalException
		 *             数据遍历异常
		 * @throws UserStoppedException
		 *             用户终止异常
		 */
		private Set<Object> getDistinctValueSet(String metaFieldFullName) throws DataTraversalException, UserStoppedException {
			// On the first request for a field, the data source is traversed once to collect every
			// value of that field, null included, into a HashSet cached under the field name.
			// Later calls reuse that set.
			if (_distinctValuePool == null) {
				_distinctValuePool = new HashMap<String, Set<Object>>();
			}
			Set<Object> dictinctValueSet = _distinctValuePool.get(metaFieldFullName);
			if (dictinctValueSet == null) {
				final HashSet<Object> dvs = new HashSet<Object>();
				DataSourceGreenChannel greenChannel = new DataSourceGreenChannel(_dataSourceVisitor);
				try {
					greenChannel.getDistinctValue(metaFieldFullName, new DataSourceGreenChannel.AbstractValueCollecter() {
						public void accept(Map<String, Object> values) {
							Object value = values.get(metaFieldFullName);
							dvs.add(value);
						}
					});
				} catch (AbstractDataSourceException e) {
					throw new DataTraversalException(e);
				}
				_distinctValuePool.put(metaFieldFullName, dvs);
				dictinctValueSet = dvs;
			}
			return dictinctValueSet;
		}

		/**
		 * 判定特定离散取值的存在性
		 * 
		 * @param metaFieldFullName
		 *            字段元数据全名称
		 * @param value
		 *            取值
		 * @return true，存在；false，不存在
		 * @throws AnalysisException
		 *             可视化分析异常
		 */
		public boolean isDataExist(String metaFieldFullName, Object value) throws AnalysisException {
			// The first call for a field pays for a full distinct-value traversal; after that,
			// each lookup is a hash set check.
			return getDistinctValueSet(metaFieldFullName).contains(value);
		}
	}

	/**
	 * Lets make() ask for legends without knowing whether colors were discrete or continuous.
	 */
	public static abstract class AbstractColorValueMaker {
		public abstract void createLegends(Legends legends);
	}

	/**
	 * An inner class that reads the enclosing maker's model, skin, i18n context, palette type and
	 * alpha, so it can exist only alongside a maker instance.
	 */
	public class CommonDiscreateColorValueMaker extends AbstractColorValueMaker {
		private boolean _isColorValueLogical;

		public CommonDiscreateColorValueMaker() {
			_isColorValueLogical = false;
		}

		/**
		 * 生产离散型因子
		 *
		 * @param object
		 *            仪表盘维度
		 * @param sColByText
		 *            维度或指标本地化后的文本取值
		 * @param colorField   用户定义的色彩维度或指标
		 * @param isLegendLonelyIgnored 是否忽略单一图例
		 * @return 颜色
		 */
		public String makeDiscreteColorValue(AbstractChartModel.IOrderingSupported object, String sColByText,
				AnalyticalField colorField, boolean isLegendLonelyIgnored) {
			// The confirmer is built on the first call. The palette source, the alpha, the logical
			// flag and the first call's color field mapping are fixed from then on. Later color
			// fields, and setColorValueLogical calls made afterwards, do not change it.
			if (_discreteColorConfirmer == null) {
				List<String> colors = null;
				CustomPalette customPalette = getModel().getChartModel().getChartProperty().getCustomPalette();
				if (customPalette != null) {
					colors = customPalette.getColors();
				}
				if (colors != null && !colors.isEmpty()) { // 定制色彩色带色集合
					String[] paletteColors = colors.toArray(new String[0]);
					_discreteColorConfirmer = new DiscreteColorConfirmer(paletteColors, _i18nContext);
				} else {
					_discreteColorConfirmer = new DiscreteColorConfirmer(_skinName, _i18nContext, getPaletteType());
				}
				_discreteColorConfirmer.setTranslucence(getPaletteTranslucenceAlpha());
				_discreteColorConfirmer.setColorValueLogical(_isColorValueLogical);
				if (colorField != null) {
					DiscreteColor dc = colorField.getDiscreteColor();
					List<String> paletteMapping = dc == null ? null : dc.getPaletteMapping();
					_discreteColorConfirmer.registMapping(paletteMapping);
				}
			}
			// The lonely-legend flag is applied on every call, so the last call decides it.
			_discreteColorConfirmer.setLegendLonelyIgnored(isLegendLonelyIgnored);
			return _discreteColorConfirmer.getColor(object, sColByText);
		}

		public void createLegends(Legends legends) {
			// A legend exists only once at least one color has been made and the confirmer has not
			// marked the legend as ignored.
			if (_discreteColorConfirmer != null && !_discreteColorConfirmer.isLegendIgnored()) {
				Legends.DiscreteColorLegend dcl = _discreteColorConfirmer.createLegend();
				legends.setDiscreteColorLegend(dcl);
			}
		}

		/**
		 * 色彩维度值是否是逻辑型数据
		 *
		 * @param isLogical
		 *            true, 逻辑型 false,离散型,默认
		 */
		public void setColorValueLogical(boolean isLogical) {
			_isColorValueLogical = isLogical;
		}

		public String[] getAllColorValue() {
			// Depends on the confirmer created by the first makeDiscreteColorValue call.
			return _discreteColorConfirmer.getAllColorValue();
		}

		/**
		 * 离散色彩驱动，首次生产色彩时创建
		 */
		private DiscreteColorConfirmer _discreteColorConfirmer;

	}

	/**
	 * Static, so it depends only on its constructor arguments and not on the enclosing maker.
	 */
	protected static class ContinuousColorValueMaker extends AbstractColorValueMaker {

		/** 连续型色彩驱动属性 */
		private ContinuousColor _model;
		/** 用户自定义指标和色彩 */
		private AnalyticalField _colorField;
		/** 连续型图例格式化函数 */
		private String _legendFormat;

		/**
		 * 构造函数
		 *
		 * @param model
		 *            连续型色彩驱动属性
		 * @param colorField
		 *            用户自定义色彩指标
		 * @param legendFormat
		 *            连续型图例格式化函数
		 */
		public ContinuousColorValueMaker(ContinuousColor model, AnalyticalField colorField, String legendFormat) {
			_model = model;
			_colorField = colorField;
			_legendFormat = legendFormat;
		}

		public String makeContinuousColorValue(BigDecimal measureValue, Scope scope) {
			// The first call's scope fixes the color range, and later scopes are ignored. A null
			// measure is colored as the scope minimum.
			if (_continuousColorConfirmer == null) {
				_continuousColorConfirmer = new ContinuousColorConfirmer(scope.getMin(), scope.getMax());
				_continuousColorConfirmer.setDefinition(_model);
			}
			if (measureValue == null) {
				measureValue = scope.getMin();
			}
			return _continuousColorConfirmer.getColor(measureValue);
		}

		public void createLegends(Legends legends) {
			if (_continuousColorConfirmer != null) {
				// Without an explicit legend format, the color field's number format is used, so a
				// color field is needed in that case. The legend's end texts come from the
				// confirmer's scope ends.
				String format = _legendFormat == null ? _colorField.getUsableNumberFormat() : _legendFormat;
				NumberFormater formater = new NumberFormater();
				formater.setFormatString(format);
				String minText = formater.format(_continuousColorConfirmer.getScopeLeft());
				String maxText = formater.format(_continuousColorConfirmer.getScopeRight());
				Legends.ContinuousColorLegend ccl = _continuousColorConfirmer.createLegend(minText, maxText);
				legends.setContinuousColorLegend(ccl);
			}
		}

		/**
		 * 连续型色彩驱动，首次生产色彩时创建
		 */
		private ContinuousColorConfirmer _continuousColorConfirmer;
	}
}
