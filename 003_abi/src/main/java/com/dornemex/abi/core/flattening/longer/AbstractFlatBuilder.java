/*
 * Turns the engine's main cuboid and its visible subtotal sub-cuboids into a TableView. The caller
 * sets the context, model, engine and limits, then calls flat. The mark parser picks which
 * measures to draw, and each cuboid's keys are passed to the subclass, which calls mapping to file
 * a GroupItem under a row key, a column key and a measure lane. The row and column keys are then
 * sorted and expanded by lane into Groups, and the headers and cell grid are built from them.
 * Merge blocks are computed over the headers, and legends are built from the colour and size state
 * that cell creation accumulated.
 */
package com.dornemex.abi.core.flattening.longer;

import com.dornemex.abi.common.format.Formater;
import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.IEngineOutput;
import com.dornemex.abi.core.engine.SubCuboidCalculater;
import com.dornemex.abi.core.engine.SubCuboidKey;
import com.dornemex.abi.core.engine.sort.CommonComparator;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.flattening.common.ContinuousColorConfirmer;
import com.dornemex.abi.core.flattening.common.DiscreteColorConfirmer;
import com.dornemex.abi.core.flattening.common.ExecutableValueCoder;
import com.dornemex.abi.core.flattening.common.Palette;
import com.dornemex.abi.core.flattening.common.Scope;
import com.dornemex.abi.core.i18n.Messages;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.DiscreteColor;
import com.dornemex.abi.core.model.analysis.common.Order;
import com.dornemex.abi.core.model.analysis.common.PartValue;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.core.model.analysis.longer.ModelAssistantStructure;
import com.dornemex.abi.core.model.analysis.longer.ParallelMeasureLayout;
import com.dornemex.abi.core.model.analysis.longer.preferences.ChartConfig;
import com.dornemex.abi.core.model.exhibition.common.Legends;
import com.dornemex.abi.core.model.exhibition.common.NonstringValue;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;
import com.dornemex.abi.core.model.exhibition.longer.CrossHeader;
import com.dornemex.abi.core.model.exhibition.longer.DrawInfo;
import com.dornemex.abi.core.model.exhibition.longer.ICell;
import com.dornemex.abi.core.model.exhibition.longer.MergeBlock;
import com.dornemex.abi.core.model.exhibition.longer.TableView;
import com.dornemex.abi.core.model.exhibition.longer.headcell.AxisCell;
import com.dornemex.abi.core.model.exhibition.longer.headcell.MeasureTitleCell;
import com.dornemex.abi.core.model.exhibition.longer.headcell.NonstringCell;
import com.dornemex.abi.core.model.exhibition.longer.headcell.SubtotalCell;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.monitor.ICorrespondent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * <pre>
 * 交叉分析（longer）的数据铺平器：把引擎输出的Cuboid及其小计子Cuboid铺成TableView。
 *
 * 1、行维度成员构成左表头，列维度成员构成上表头，小计成员(SubCuboidCalculater.ALL)显示为小计/总计；
 * 2、子类逐个维度Key决定要绘制的单元格(GroupItem)，并通过mapping放到行列交叉处；
 * 3、一个度量占一个单元格时，度量按布局展开为额外的列(或行)，表头上多一行(列)度量名称或坐标轴；
 * 4、最后由子类为每个GroupItem创建单元格，生成公共单元格与图例。
 * </pre>
 */
public abstract class AbstractFlatBuilder {

	/**
	 * 表头上的一条：行(列)维度成员组成的Key，以及度量展开时的度量位置(-1表示未展开)
	 */
	static class Group {
		private final CompositeKey _key;
		/**
		 * The lane is -1 when measures are not expanded along this header direction.
		 */
		private final int _measureLane;

		Group(CompositeKey key, int measureLane) {
			_key = key;
			_measureLane = measureLane;
		}

		CompositeKey getKey() {
			return _key;
		}

		int getMeasureLane() {
			return _measureLane;
		}
	}

	private II18nContext _i18nCtx;
	private String _skinName;
	/**
	 * Left-header merge blocks are produced unless this is switched off.
	 */
	private boolean _isOutputtingLeftHeadMergeBlocks = true;
	private AnalyticalModel _model;
	private ModelAssistantStructure _mas;
	/**
	 * Zero or negative means the number of columns is not limited.
	 */
	private int _tableMaxColumns = -1;
	private IEngineOutput _engine;
	private ICorrespondent _correspondent;

	private AbstractMarkParser _markParser;
	/**
	 * This array is empty until flat parses the marks; each entry is true for a measure that is
	 * drawn.
	 */
	private boolean[] _whichMeasureToDraw = new boolean[0];
	private int _drawingMeasureCount;

	private TableView _tableView;

	/** 行Key -> (列Key -> (度量位置 -> 单元格来源)) */
	private Map<CompositeKey, Map<CompositeKey, Map<Integer, GroupItem>>> _mapped = new LinkedHashMap<>();
	/**
	 * This map serves as an insertion-ordered set of the column keys seen by mapping.
	 */
	private Map<CompositeKey, Boolean> _columnKeys = new LinkedHashMap<>();
	/**
	 * Holds the highest measure lane passed to mapping plus one, and stays 0 when no cell is
	 * expanded by measure.
	 */
	private int _measureLaneCount;

	private Map<Integer, Scope> _measureScopes = new HashMap<>();
	private Map<String, Formater> _formaters = new HashMap<>();
	private DiscreteColorConfirmer _discreteColorConfirmer;
	private boolean _isDiscreteLegendConfirmed;
	private String _discreteLegendTitle;
	/**
	 * One confirmer per colour field, created on first use.
	 */
	private Map<AnalyticalField, ContinuousColorConfirmer> _continuousColorConfirmers = new LinkedHashMap<>();
	/**
	 * One size confirmer per measure index, created on first use.
	 */
	private Map<Integer, RatioConfirmer> _ratioConfirmers = new LinkedHashMap<>();

	// ---------------------------------------------------------------- 设置

	public final void setContext(II18nContext i18nCtx, String skinName) {
		_i18nCtx = i18nCtx;
		_skinName = skinName;
	}

	public final void setOutputtingLeftHeadMergeBlocks(boolean isOutputting) {
		_isOutputtingLeftHeadMergeBlocks = isOutputting;
	}

	public final void setModel(AnalyticalModel model, ModelAssistantStructure mas) {
		_model = model;
		_mas = mas;
	}

	public final void setTableMaxColumns(int maxColumns) {
		_tableMaxColumns = maxColumns;
	}

	public final void setEngineOutputer(IEngineOutput engine) {
		_engine = engine;
	}

	protected final II18nContext getI18nCtx() {
		return _i18nCtx;
	}

	protected final AnalyticalModel getModel() {
		return _model;
	}

	protected final ModelAssistantStructure getModelAssistantStructure() {
		return _mas;
	}

	protected final ChartConfig getChartConfig() {
		// The model must be set before this and most other methods are called.
		return _model.getChartConfig();
	}

	protected final AbstractMarkParser getMarkParser() {
		return _markParser;
	}

	protected final int getDrawingMeasureCount() {
		return _drawingMeasureCount;
	}

	protected final String getMeasureTitle(int measureIndex) {
		return _mas.getMeasureField(measureIndex).getTitle(_i18nCtx);
	}

	/**
	 * 结果表格；未铺平时为只有左上角表头的空表
	 */
	public final TableView getTableView() {
		// Created lazily, so that a caller can get an empty table before, or without, flattening.
		if (_tableView == null) {
			_tableView = new TableView();
			_tableView.setTopHead(new ArrayList<Object[]>());
			_tableView.setLeftHead(new ArrayList<Object[]>());
			_tableView.setCells(new ArrayList<ICell[]>());
			_tableView.setLegends(new Legends());
			CrossHeader leftTop = new CrossHeader();
			// Before flat, the drawing-measure count is 0, so the default implementation gives no
			// measure lane here; flat recomputes the left-top plane later.
			leftTop.setPlane(createCrossPlane(getLeftColumnForMeasureName(getParallelMeasureLayout()).getLanes()));
			_tableView.setLeftTopHead(leftTop);
			DrawInfo draw = new DrawInfo();
			draw.setType(_model.getChartType());
			_tableView.setDraw(draw);
		}
		return _tableView;
	}

	// ---------------------------------------------------------------- 子类定义

	/**
	 * 上表头为度量名称额外占用的行
	 */
	protected HeaderForMeasure getTopRowForMeasureName(ParallelMeasureLayout pml) {
		// One extra header row exists only when measures run across columns and at least one
		// measure is drawn; with none drawn, no row is reserved.
		int lanes = (pml == ParallelMeasureLayout.AtColumn && getDrawingMeasureCount() > 0) ? 1 : 0;
		return new HeaderForMeasure(lanes, null);
	}

	/**
	 * 左表头为度量名称额外占用的列
	 */
	protected HeaderForMeasure getLeftColumnForMeasureName(ParallelMeasureLayout pml) {
		int lanes = (pml == ParallelMeasureLayout.AtRow && getDrawingMeasureCount() > 0) ? 1 : 0;
		return new HeaderForMeasure(lanes, null);
	}

	protected abstract AbstractMarkParser createMarkParser();

	protected void beforeFlatCuboid() {
	}

	protected abstract Iterator<CompositeKey> prepareIteratorForFlatCuboid(Cuboid cuboid, SubCuboidKey subCuboidTag)
			throws AnalysisException;

	protected abstract void flatCubeCell(SubCuboidKey subCuboidTag, boolean[] whichMeasureToDraw, CompositeKey dimKey);

	protected void afterFlatCuboid() {
	}

	/**
	 * 每个单元格大约占用的堆空间
	 */
	protected abstract int getCellHeapSize();

	protected abstract ICell createCell(GroupItem item);

	/**
	 * 生成所有单元格共用的部分(公共单元格)
	 */
	protected void makeRedundance() {
	}

	/**
	 * 单元格是否有一个可度量(可排序)的值
	 */
	protected boolean isCellMeasurable() {
		return false;
	}

	/**
	 * 单元格的可度量值，缺省为该维度Key下的度量值
	 */
	protected BigDecimal getCellMeasurableValue(SubCuboidKey tag, CompositeKey dimKeyForRowCol, int measureIndex) {
		// Falls back to the main cuboid when the tag has no sub-cuboid, and returns null when the
		// key has no cell.
		Aggregator[] aggregators = getCuboid(tag).getNullableCellAggregators(dimKeyForRowCol);
		return aggregators == null ? null : aggregators[measureIndex].getNumberValue();
	}

	/**
	 * 没有列维度、也没有度量名称行时的上表头，缺省不占用行
	 */
	protected List<Object[]> createPlaneTopHeader() {
		// The single row is an empty array, so columns get headers with no levels.
		List<Object[]> head = new ArrayList<Object[]>(1);
		head.add(new Object[0]);
		return head;
	}

	/**
	 * 占一行空白的上表头
	 */
	protected final List<Object[]> createPlaneTopHeaderImpl() {
		List<Object[]> head = new ArrayList<Object[]>(1);
		head.add(new Object[] { "" });
		return head;
	}

	protected Palette.PaletteType getPaletteType() {
		return Palette.PaletteType.BASE;
	}

	protected float getPaletteTranslucenceAlpha() {
		return 1.0f;
	}

	// ---------------------------------------------------------------- 铺平

	public final void flat(ICorrespondent correspondent) throws AnalysisException {
		// The order matters: the marks decide which measures are drawn before any cuboid is
		// flattened, all mapping finishes before the groups are built, and the legends are built
		// after the cells, whose creation fills the colour and size confirmers.
		_correspondent = correspondent;
		TableView tv = getTableView();

		_markParser = createMarkParser();
		_whichMeasureToDraw = _markParser.parse(_model.getMarkFieldSet(), _mas.getMeasureFields());
		_drawingMeasureCount = 0;
		for (boolean isDrawing : _whichMeasureToDraw) {
			if (isDrawing) {
				_drawingMeasureCount++;
			}
		}

		beforeFlatCuboid();
		// The main cuboid is tagged with an all-true key, with one flag per row and column
		// dimension.
		flatCuboid(_engine.getCuboid(), createSearchingKeyOfMain());
		// Hidden subtotal sub-cuboids are skipped, and the user can cancel between sub-cuboids.
		for (SubCuboidKey tag : _engine.getSubCuboidTags()) {
			if (tag.isVisible()) {
				checkUserStop();
				flatCuboid(_engine.getSubCuboid(tag), tag);
			}
		}
		afterFlatCuboid();

		ParallelMeasureLayout pml = getParallelMeasureLayout();
		HeaderForMeasure top = getTopRowForMeasureName(pml);
		HeaderForMeasure left = getLeftColumnForMeasureName(pml);
		boolean isLaneAtRow = isMeasureLaneAtRow(top, left, pml);

		// The keys are copied because makeGroups may add an empty key and sorts the list in place.
		List<Group> rowGroups = makeGroups(new ArrayList<CompositeKey>(_mapped.keySet()), _mas.getRowDimensionFields(),
				isLaneAtRow);
		List<Group> colGroups = makeGroups(new ArrayList<CompositeKey>(_columnKeys.keySet()),
				_mas.getColumnDimensionFields(), !isLaneAtRow);
		// The limit counts expanded groups, so when lanes run across columns the last key may keep
		// only some of its lanes.
		if (_tableMaxColumns > 0 && colGroups.size() > _tableMaxColumns) {
			colGroups = new ArrayList<Group>(colGroups.subList(0, _tableMaxColumns));
		}

		List<Object[]> topHead = makeHead(colGroups, _mas.getColumnDimensionFields(), top, AxisCell.DIRECTION_TOP);
		// With no column dimensions and no measure row, each column's header is a copy of the
		// template row, which by default has no levels.
		if (_mas.getColumnDimensionFieldCount() == 0 && top.getLanes() == 0) {
			Object[] plane = createPlaneTopHeader().get(0);
			topHead = new ArrayList<Object[]>(colGroups.size());
			for (int i = 0; i < colGroups.size(); i++) {
				topHead.add(plane.clone());
			}
		}
		List<Object[]> leftHead = makeHead(rowGroups, _mas.getRowDimensionFields(), left, AxisCell.DIRECTION_LEFT);

		if (_correspondent != null) {
			// The memory request is the cell size times the grid size; for example, 200 × 1000
			// rows × 10 columns asks for 2,000,000. The product is done in long to avoid int
			// overflow.
			_correspondent.applyForMemory(3, (long) getCellHeapSize() * rowGroups.size() * colGroups.size());
		}
		List<ICell[]> cells = new ArrayList<ICell[]>(rowGroups.size());
		for (Group row : rowGroups) {
			checkUserStop();
			Map<CompositeKey, Map<Integer, GroupItem>> rowItems = _mapped.get(row.getKey());
			ICell[] rowCells = new ICell[colGroups.size()];
			for (int c = 0; c < colGroups.size(); c++) {
				Group col = colGroups.get(c);
				Map<Integer, GroupItem> items = rowItems == null ? null : rowItems.get(col.getKey());
				if (items != null) {
					// The lane comes from whichever direction carries the measure expansion; a
					// position with no item for that lane stays a null cell.
					int lane = isLaneAtRow ? row.getMeasureLane() : col.getMeasureLane();
					GroupItem item = items.get(lane);
					if (item != null) {
						rowCells[c] = createCell(item);
					}
				}
			}
			cells.add(rowCells);
		}

		tv.setTopHead(topHead);
		tv.setLeftHead(leftHead);
		tv.setCells(cells);
		// The left-top plane is rebuilt with the real number of measure columns, which is only
		// known now that the drawing count is set.
		tv.getLeftTopHead().setPlane(createCrossPlane(left.getLanes()));
		tv.getDraw().setDirection(_markParser.getDirection());
		tv.getDraw().setSecondaryType(_markParser.getSecondaryType());
		// Merge blocks are derived from the finished header arrays, so they must be built after
		// the headers.
		tv.setMergeBlocks(makeMergeBlocks(topHead, leftHead));

		makeRedundance();
		makeLegends(tv.getLegends());
	}

	private void flatCuboid(Cuboid cuboid, SubCuboidKey tag) throws AnalysisException {
		// A missing cuboid or sub-cuboid contributes no cells.
		if (cuboid == null) {
			return;
		}
		Iterator<CompositeKey> it = prepareIteratorForFlatCuboid(cuboid, tag);
		while (it.hasNext()) {
			flatCubeCell(tag, _whichMeasureToDraw, it.next());
		}
	}

	private SubCuboidKey createSearchingKeyOfMain() {
		boolean[] tag = new boolean[_mas.getRowDimensionFieldCount() + _mas.getColumnDimensionFieldCount()];
		for (int i = 0; i < tag.length; i++) {
			tag[i] = true;
		}
		return new SubCuboidKey(tag, true);
	}

	private void checkUserStop() throws AnalysisException {
		if (_correspondent != null) {
			_correspondent.checkStoppedByUser();
		}
	}

	private ParallelMeasureLayout getParallelMeasureLayout() {
		ChartConfig cc = _model.getChartConfig();
		ChartConfig.TableConfig tc = cc == null ? null : cc.getTableConfig();
		return tc == null ? ParallelMeasureLayout.AtColumn : tc.getParallelMeasureLayout();
	}

	private boolean isMeasureLaneAtRow(HeaderForMeasure top, HeaderForMeasure left, ParallelMeasureLayout pml) {
		// A measure-name row on top forces the lanes into columns, and a measure-name column on
		// the left forces them into rows; axis headers leave the choice to the layout.
		if (top.getLanes() > 0 && !top.isAxis()) {
			return false;
		} else if (left.getLanes() > 0 && !left.isAxis()) {
			return true;
		}
		return pml == ParallelMeasureLayout.AtRow;
	}

	// ---------------------------------------------------------------- 映射

	protected final CuboidSpliter createCuboidSpliter() {
		return new CuboidSpliter(_mas.getRowDimensionFieldCount() + _mas.getColumnDimensionFieldCount());
	}

	protected final GroupItem createGroupItem(CompositeKey dimKey, SubCuboidKey subCuboidTag, int measureIndex) {
		return new GroupItem(dimKey, subCuboidTag, measureIndex);
	}

	/**
	 * 把单元格来源放到行列交叉处
	 * 
	 * @param dimKey 维度Key，前面依次是行维度、列维度成员
	 * @param measureIndexAtTable 度量展开后的位置，-1表示单元格不按度量展开
	 */
	protected final void mapping(CompositeKey dimKey, GroupItem groupItem, int measureIndexAtTable) {
		int rowCount = _mas.getRowDimensionFieldCount();
		int colCount = _mas.getColumnDimensionFieldCount();
		CompositeKey rowKey = new CompositeKey();
		CompositeKey colKey = new CompositeKey();
		// Members beyond the row and column dimensions are ignored, and a shorter key gives a
		// shorter column key.
		for (int i = 0; i < rowCount + colCount && i < dimKey.getMemberCount(); i++) {
			if (i < rowCount) {
				rowKey.addMember(dimKey.getMember(i));
			} else {
				colKey.addMember(dimKey.getMember(i));
			}
		}
		_columnKeys.put(colKey, Boolean.TRUE);
		Map<CompositeKey, Map<Integer, GroupItem>> rowItems = _mapped.get(rowKey);
		if (rowItems == null) {
			rowItems = new HashMap<CompositeKey, Map<Integer, GroupItem>>();
			_mapped.put(rowKey, rowItems);
		}
		Map<Integer, GroupItem> items = rowItems.get(colKey);
		if (items == null) {
			items = new HashMap<Integer, GroupItem>(4);
			rowItems.put(colKey, items);
		}
		// Mapping the same row, column and lane again replaces the earlier item.
		items.put(measureIndexAtTable, groupItem);
		// Lane -1 leaves the count unchanged, because max(count, 0) never lowers it.
		_measureLaneCount = Math.max(_measureLaneCount, measureIndexAtTable + 1);
	}

	protected final Cuboid getCuboid(SubCuboidKey tag) {
		if (tag == null || _engine.getSubCuboid(tag) == null) {
			return _engine.getCuboid();
		}
		return _engine.getSubCuboid(tag);
	}

	protected final Scope getMeasureScope(int measureIndex) {
		Scope scope = _measureScopes.get(measureIndex);
		if (scope == null) {
			scope = new Scope();
			_measureScopes.put(measureIndex, scope);
		}
		return scope;
	}

	// ---------------------------------------------------------------- 表头

	private List<Group> makeGroups(List<CompositeKey> keys, List<AnalyticalField> fields, boolean isLaneHere) {
		// An empty key ensures that there is always one header row or column, even when nothing
		// was mapped.
		if (keys.isEmpty()) {
			keys.add(new CompositeKey());
		}
		Collections.sort(keys, createKeyComparator(fields));
		// Each key repeats once per lane only on the side that carries the lanes; for example, 3
		// keys with 2 lanes give 6 groups.
		int lanes = (isLaneHere && _measureLaneCount > 0) ? _measureLaneCount : 0;
		List<Group> groups = new ArrayList<Group>(keys.size() * Math.max(1, lanes));
		for (CompositeKey key : keys) {
			if (lanes == 0) {
				groups.add(new Group(key, -1));
			} else {
				for (int i = 0; i < lanes; i++) {
					groups.add(new Group(key, i));
				}
			}
		}
		return groups;
	}

	private Comparator<CompositeKey> createKeyComparator(final List<AnalyticalField> fields) {
		// Falls back to the JVM default locale when no i18n context is set.
		Locale locale = _i18nCtx == null ? Locale.getDefault() : _i18nCtx.getLanManager().getLocale();
		final CommonComparator comparator = new CommonComparator(locale);
		ChartConfig cc = _model.getChartConfig();
		final boolean isTotalAhead = cc != null && cc.getTableConfig() != null && cc.getTableConfig().isTotalAhead();
		return new Comparator<CompositeKey>() {
			@Override
			public int compare(CompositeKey k1, CompositeKey k2) {
				int count = Math.min(k1.getMemberCount(), k2.getMemberCount());
				for (int i = 0; i < count; i++) {
					Object m1 = k1.getMember(i);
					Object m2 = k2.getMember(i);
					boolean isAll1 = SubCuboidCalculater.ALL.equals(m1);
					boolean isAll2 = SubCuboidCalculater.ALL.equals(m2);
					int result;
					if (isAll1 || isAll2) {
						// The total member sorts after ordinary members unless totals are placed
						// ahead; for example, with isTotalAhead false, ALL against "A" gives 1.
						result = (isAll1 == isAll2) ? 0 : ((isAll1 == isTotalAhead) ? -1 : 1);
					} else {
						result = compareMember(m1, m2);
						AnalyticalField field = fields == null || i >= fields.size() ? null : fields.get(i);
						// Descending order reverses only the comparison of ordinary members, so
						// totals keep their place.
						if (field != null && field.getSort() == Order.DESC) {
							result = -result;
						}
					}
					if (result != 0) {
						return result;
					}
				}
				// When one key is a prefix of the other, the shorter key comes first.
				return k1.getMemberCount() - k2.getMemberCount();
			}

			@SuppressWarnings("unchecked")
			private int compareMember(Object m1, Object m2) {
				// Comparable members of related classes, or where either is a String, go to the
				// locale comparator; if that throws ClassCastException, the text comparison below
				// is used.
				if (m1 instanceof Comparable && m2 instanceof Comparable
						&& (m1.getClass().isInstance(m2) || m2.getClass().isInstance(m1) || m1 instanceof String
								|| m2 instanceof String)) {
					try {
						return comparator.compare((Comparable<?>) m1, (Comparable<?>) m2);
					} catch (ClassCastException ex) {
						// 不同类型的成员按文本比较
					}
				}
				if (m1 == null || m2 == null) {
					// Null sorts after any non-null member.
					return m1 == m2 ? 0 : (m1 == null ? 1 : -1);
				}
				return comparator.compare(m1.toString(), m2.toString());
			}
		};
	}

	private List<Object[]> makeHead(List<Group> groups, List<AnalyticalField> fields, HeaderForMeasure measureHeader,
			String axisDirection) {
		int dimCount = fields == null ? 0 : fields.size();
		// Each header entry has one level per dimension plus one per measure-name lane.
		int levels = dimCount + measureHeader.getLanes();
		List<Object[]> head = new ArrayList<Object[]>(groups.size());
		for (Group group : groups) {
			Object[] cells = new Object[levels];
			CompositeKey key = group.getKey();
			for (int i = 0; i < dimCount; i++) {
				// A key shorter than the dimension list gives null members, which render as
				// blanks.
				Object member = i < key.getMemberCount() ? key.getMember(i) : null;
				cells[i] = makeHeadCell(member, fields.get(i), key, i);
			}
			for (int i = dimCount; i < levels; i++) {
				if (measureHeader.isAxis()) {
					AxisCell axis = new AxisCell();
					axis.setAxisType(measureHeader.getAxisType());
					// The measure header's own axis direction wins, and the direction of the side
					// is only the fallback.
					axis.setAxisDirection(measureHeader.getAxisDirection() == null ? axisDirection
							: measureHeader.getAxisDirection());
					cells[i] = axis;
				} else if (measureHeader.isBlank() || group.getMeasureLane() < 0) {
					cells[i] = "";
				} else {
					int measureIndex = getMeasureIndexOfLane(group.getMeasureLane());
					MeasureTitleCell title = new MeasureTitleCell();
					title.setMeasureIndex(measureIndex);
					title.setMeasureTitle(getMeasureTitle(measureIndex));
					cells[i] = title;
				}
			}
			head.add(cells);
		}
		return head;
	}

	/**
	 * 度量展开位置对应的度量索引：第n个被绘制的度量
	 */
	private int getMeasureIndexOfLane(int lane) {
		// Maps a lane to the n-th drawn measure; for example, with drawn flags {true, false,
		// true}, lane 1 gives measure index 2. A lane past the drawn measures is returned
		// unchanged.
		int n = 0;
		for (int i = 0; i < _whichMeasureToDraw.length; i++) {
			if (_whichMeasureToDraw[i]) {
				if (n == lane) {
					return i;
				}
				n++;
			}
		}
		return lane;
	}

	private Object makeHeadCell(Object member, AnalyticalField field, CompositeKey key, int level) {
		if (SubCuboidCalculater.ALL.equals(member)) {
			// A total member in the first position means every level is rolled up, so the cell is
			// labelled as the grand total; otherwise it is a subtotal.
			boolean isGrandTotal = SubCuboidCalculater.ALL.equals(key.getMember(0));
			SubtotalCell cell = new SubtotalCell();
			cell.setText(isGrandTotal ? Messages.getLangMessage(_i18nCtx, "total", "总计")
					: Messages.getLangMessage(_i18nCtx, "subTotal", "小计"));
			return cell;
		}
		if (member == null) {
			return "";
		}
		// String members are returned as the header value itself; other types are wrapped with
		// their raw value and formatted text.
		if (member instanceof String) {
			return member;
		}
		NonstringCell cell = new NonstringCell();
		cell.setValue(NonstringValue.create(member));
		cell.setText(formatValue(member, field));
		return cell;
	}

	private String[] createCrossPlane(int measureLanes) {
		List<AnalyticalField> rowFields = _mas.getRowDimensionFields();
		int dimCount = rowFields == null ? 0 : rowFields.size();
		String[] plane = new String[dimCount + measureLanes];
		for (int i = 0; i < plane.length; i++) {
			// The dimension titles come first, and the trailing measure columns have blank titles.
			plane[i] = i < dimCount ? rowFields.get(i).getTitle(_i18nCtx) : "";
		}
		return plane;
	}

	/**
	 * 上表头与(按设置)左表头中相邻且上级相同的成员合并，坐标含表头
	 */
	private List<MergeBlock> makeMergeBlocks(List<Object[]> topHead, List<Object[]> leftHead) {
		// Top header entries are columns, so the array length gives the number of header rows; for
		// left entries it gives the number of header columns.
		int topRows = topHead.isEmpty() ? 0 : topHead.get(0).length;
		int leftCols = leftHead.isEmpty() ? 0 : leftHead.get(0).length;
		List<MergeBlock> blocks = new ArrayList<MergeBlock>();
		for (int level = 0; level < topRows; level++) {
			int from = 0;
			// The loop runs one past the end to close the last run; for example, members A, A, B
			// at level 0 give one block covering the first two columns.
			for (int c = 1; c <= topHead.size(); c++) {
				if (c == topHead.size() || !isSamePrefix(topHead.get(from), topHead.get(c), level)) {
					if (c - 1 > from) {
						// Block coordinates are row range then column range, counted in the whole
						// table, so top blocks are shifted right by the left header width.
						blocks.add(new MergeBlock(level, level, leftCols + from, leftCols + c - 1));
					}
					from = c;
				}
			}
		}
		if (_isOutputtingLeftHeadMergeBlocks) {
			for (int level = 0; level < leftCols; level++) {
				int from = 0;
				for (int r = 1; r <= leftHead.size(); r++) {
					if (r == leftHead.size() || !isSamePrefix(leftHead.get(from), leftHead.get(r), level)) {
						if (r - 1 > from) {
							// Left blocks are shifted down by the number of top header rows.
							blocks.add(new MergeBlock(topRows + from, topRows + r - 1, level, level));
						}
						from = r;
					}
				}
			}
		}
		return blocks;
	}

	private static boolean isSamePrefix(Object[] a, Object[] b, int level) {
		for (int i = 0; i <= level; i++) {
			Object x = a[i];
			Object y = b[i];
			// Measure titles, axis cells and blanks never merge, and all outer levels must match,
			// so a block never crosses a parent boundary.
			if (x instanceof MeasureTitleCell || x instanceof AxisCell || "".equals(x)) {
				return false;
			}
			if (x == null ? y != null : !x.equals(y)) {
				return false;
			}
		}
		return true;
	}

	// ---------------------------------------------------------------- 格式化

	protected final String formatNumber(BigDecimal value, AnalyticalField field) {
		if (value == null) {
			return "";
		}
		String formatString = field.getUsableFormat(_i18nCtx);
		Object target;
		// Date-formatted measures are converted to a Calendar before formatting.
		if (field.isFormatingAsDate()) {
			target = Aggregator.bigDecimalToCalendar(value);
		} else {
			target = value;
			if (formatString == null || formatString.length() == 0) {
				int scale = value.scale();
				// Without a format string, the scale chooses the decimals: scale 0 gives "#,##0",
				// scale 1 gives "#,##0.0", and scale 3 is still shown as "#,##0.00".
				formatString = "#,##0" + (0 == scale ? "" : (scale == 1 ? ".0" : ".00"));
			}
		}
		return getFormater(formatString).format(target);
	}

	protected final String formatValue(Object value, AnalyticalField field) {
		if (value == null) {
			return "";
		}
		// Without a field, or for string fields, values are shown as plain text.
		if (field == null || DataType.STRING == field.getDataType()) {
			return value.toString();
		}
		String formatString = field.getUsableFormat(_i18nCtx);
		if (formatString == null || formatString.length() == 0) {
			return value.toString();
		}
		Formater formater = getFormater(formatString);
		if (value instanceof Calendar) {
			// Calendars are formatted with the field's part-value constraint.
			return formater.format((Calendar) value, PartValue.constraintFormating(field.getPartValue()));
		}
		return formater.format(value);
	}

	private Formater getFormater(String formatString) {
		// Formatters are cached per format string for the builder's lifetime.
		Formater formater = _formaters.get(formatString);
		if (formater == null) {
			formater = new Formater();
			formater.setFormatString(formatString);
			formater.setI18nContext(_i18nCtx);
			_formaters.put(formatString, formater);
		}
		return formater;
	}

	protected static final String encodeCategoryValue(Object categoryValue, String label) {
		return ExecutableValueCoder.dimemsionMemberToJsonString(categoryValue, label);
	}

	protected static final String encodeCategoryValue(Set<Object> values) {
		return ExecutableValueCoder.dimemsionMembersToJsonString(values);
	}

	// ---------------------------------------------------------------- 色彩、大小与图例

	protected final String getDefaultColorValue() {
		return Palette.getDefaultColor(_skinName);
	}

	protected final String makeDiscreteColorValue(AbstractChartModel.IOrderingSupported object, String text,
			AnalyticalField colorField) {
		// The confirmer and its palette mapping come from the first call; the colour field of
		// later calls is ignored.
		if (_discreteColorConfirmer == null) {
			_discreteColorConfirmer = new DiscreteColorConfirmer(_skinName, _i18nCtx, getPaletteType());
			_discreteColorConfirmer.setTranslucence(getPaletteTranslucenceAlpha());
			if (colorField != null) {
				DiscreteColor dc = colorField.getDiscreteColor();
				_discreteColorConfirmer.registMapping(dc == null ? null : dc.getPaletteMapping());
			}
		}
		return _discreteColorConfirmer.getColor(object, text);
	}

	/**
	 * 输出离散色彩图例，标题取字段标题(字段为null时没有标题)
	 */
	protected final void confirmDiscreteColorLegendTitleByField(AnalyticalField field) {
		// The discrete legend is output only if this was called; a null field gives a legend
		// without a title.
		_isDiscreteLegendConfirmed = true;
		_discreteLegendTitle = field == null ? null : field.getTitle(_i18nCtx);
	}

	protected final String makeContinuousColorValue(BigDecimal value, int measureIndex, AnalyticalField colorField) {
		return makeContinuousColorValue(value, getMeasureScope(measureIndex), colorField);
	}

	protected final String makeContinuousColorValue(BigDecimal value, Scope scope, AnalyticalField colorField) {
		// Cached per colour field, so the scope from the first call fixes the colour range.
		ContinuousColorConfirmer confirmer = _continuousColorConfirmers.get(colorField);
		if (confirmer == null) {
			confirmer = new ContinuousColorConfirmer(scope.getMin(), scope.getMax());
			confirmer.setDefinition(colorField.getContinuousColor());
			confirmer.setAnalyticalField(colorField);
			_continuousColorConfirmers.put(colorField, confirmer);
		}
		// A null value gets the colour of the scope minimum.
		return confirmer.getColor(value == null ? scope.getMin() : value);
	}

	/**
	 * @return 值在该度量值域中的大小比率
	 */
	protected final String makeSizeValue(BigDecimal value, int measureIndex, AnalyticalField sizeField) {
		// Cached per measure, so the size field of the first call is kept.
		RatioConfirmer confirmer = _ratioConfirmers.get(measureIndex);
		if (confirmer == null) {
			Scope scope = getMeasureScope(measureIndex);
			confirmer = new RatioConfirmer(scope.getMin(), scope.getMax());
			confirmer.setAnalyticalField(sizeField);
			_ratioConfirmers.put(measureIndex, confirmer);
		}
		if (value == null) {
			return null;
		}
		// Values below the scope minimum are clamped up to it; a null value has no size.
		return confirmer.getRatio(value.max(getMeasureScope(measureIndex).getMin())).toString();
	}

	protected final boolean cutTooLarge(AbstractNormalChartModel chart, int categoryLimitedCount, int seriesLimitedCount) {
		return chart.cutTooLarge(categoryLimitedCount, seriesLimitedCount);
	}

	private void makeLegends(Legends legends) {
		// The discrete legend needs both a confirmed title and at least one discrete colour
		// request, and is omitted when the confirmer ignores legends.
		if (_isDiscreteLegendConfirmed && _discreteColorConfirmer != null && !_discreteColorConfirmer.isLegendIgnored()) {
			Legends.DiscreteColorLegend dcl = _discreteColorConfirmer.createLegend();
			dcl.setTitle(_discreteLegendTitle);
			legends.setDiscreteColorLegend(dcl);
		}
		for (ContinuousColorConfirmer confirmer : _continuousColorConfirmers.values()) {
			AnalyticalField field = confirmer.getAnalyticalField();
			String minText = formatNumber(confirmer.getScopeLeft(), field);
			String maxText = formatNumber(confirmer.getScopeRight(), field);
			Legends.ContinuousColorLegend ccl = confirmer.createLegend(minText, maxText);
			ccl.setTitle(field.getTitle(_i18nCtx));
			legends.setContinuousColorLegend(ccl);
		}
		for (RatioConfirmer confirmer : _ratioConfirmers.values()) {
			Legends.SizeLegend sl = confirmer.createLegend();
			AnalyticalField field = confirmer.getAnalyticalField();
			for (int i = 0; i < confirmer.getSegmentCount(); i++) {
				BigDecimal value = confirmer.getSegmentedValue(i);
				// Segment labels are formatted with the size field when one is set, and otherwise
				// shown as plain numbers.
				sl.add(confirmer.getSegmentedRatio(i).toString(), field == null ? String.valueOf(value)
						: formatNumber(value, field));
			}
			sl.setTitle(field == null ? null : field.getTitle(_i18nCtx));
			legends.setSizeLegend(sl);
		}
	}
}
