/*
 * Builds a treemap-style TreeChartModel from a Cuboid. Each kept dimension key becomes a path of
 * RtNode children, one level per dimension, and the size measure sits on the leaf. Callers must
 * first set the cuboid, the relative, the i18n context, the size definition and at most one color
 * definition, then call makeChartModel. makeChartModel runs buildTree and turns the sorted RtNode
 * tree into TreeChartNode objects recursively. While rows are read, buildTree widens the shared
 * continuous Scope, and it fills _memberToColor, which makeNode and makeLeafNode later read to
 * color nodes.
 */
package com.dornemex.abi.core.flattening.common;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.sort.CommonComparator;
import com.dornemex.abi.core.flattening.common.sort.PieDimensionSortGate;
import com.dornemex.abi.core.flattening.square.CategoryAxisSortSupport;
import com.dornemex.abi.core.flattening.square.sort.CategoryAxisMemberCompareContext;
import com.dornemex.abi.core.flattening.square.sort.MemberSortComparisonService;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.Order;
import com.dornemex.abi.core.model.analysis.common.SortConfig;
import com.dornemex.abi.core.model.analysis.common.pie.LegendOrderMode;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.TreeChartModel;
import com.dornemex.abi.core.model.meta.DataType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TreeChartHandler {
	private II18nContext _i18nContext;

	private boolean _isHideNegative;
	private LegendOrderMode _legendOrderMode = LegendOrderMode.AUTO;

	private AnalyticalField _sizeField;
	/**
	 * -1 means no size measure; makeChartModel then returns a chart holding only an empty root.
	 */
	private int _sizeMeasureIndex = -1;

	private AnalyticalField _continuousColorField;
	private Scope _continuousColorScope;

	private AnalyticalField _discreteColorField;
	/**
	 * Level whose member drives discrete colors; -1 means discrete colors come from a measure's
	 * property value instead.
	 */
	private int _colorDimensionIndex = -1;
	/**
	 * Maps a color member to {caption, color}; it is null unless setDiscreteColorDefine ran last,
	 * and makeNode and makeLeafNode skip discrete coloring when it is null.
	 */
	private Map<Object, String[]> _memberToColor;

	private Cuboid _cuboid;
	/**
	 * Dimension level to the index of the measure that orders that level's siblings; cleared and
	 * refilled at each buildTree.
	 */
	private Map<Integer, Integer> _sortMeasureIndexByDim = new HashMap<Integer, Integer>();
	private AbstractRelative _relative;
	/**
	 * Set to true when buildTree stops reading rows at the relative's item limit.
	 */
	private boolean _isCutTooLarge;

	/**
	 * Caller-supplied strategy for value formatting, category encoding, color strings, subtotal
	 * detection and the leaf cap.
	 */
	public static abstract class AbstractRelative {
		public abstract String formatValue(Object value, AnalyticalField field);

		public abstract String formatNumber(BigDecimal num, AnalyticalField field);

		public abstract String encodeCategoryValue(Object value, String caption);

		public abstract String getDefaultColor();

		public abstract String makeDiscreteColorValue(AbstractChartModel.IOrderingSupported orderingSupported,
				String caption, AnalyticalField colorField);

		public abstract String makeContinuousColorValue(BigDecimal colorValue, Scope scope, AnalyticalField colorField);

		/**
		 * By default no key counts as a subtotal, so every row is charted.
		 */
		public boolean isSubtotal(CompositeKey key) {
			return false;
		}
		
		/**
		 * buildTree compares its running row count against this cap.
		 */
		public int getItemLimited() {
			return 10000;
		}
	}

	public boolean isCutTooLarge() {
		return _isCutTooLarge;
	}

	public void setI18nContext(II18nContext i18nCtx) {
		_i18nContext = i18nCtx;
	}
	
	public void setHandlerRelative(AbstractRelative relative) {
		_relative = relative;
	}

	public void setChartProperty(boolean isHideNegative, LegendOrderMode legendOrderMode) {
		_isHideNegative = isHideNegative;
		_legendOrderMode = legendOrderMode;
	}

	public void setCuboid(Cuboid cuboid) {
		_cuboid = cuboid;
	}

	public void setSizeDefine(AnalyticalField field, int measuzeIdx) {
		_sizeField = field;
		_sizeMeasureIndex = measuzeIdx;
	}

	/**
	 * Continuous and discrete color exclude each other: this clears the discrete field and sets
	 * _memberToColor to null.
	 */
	public void setContinueColorDefine(AnalyticalField field, Scope scope) {
		intContinueColorDefine(field, scope);
		initDiscreteColorDefine(null, -1, null);
	}

	private void intContinueColorDefine(AnalyticalField field, Scope scope) {
		_continuousColorField = field;
		_continuousColorScope = scope;
	}

	/**
	 * A fresh map is created here, and the continuous field and scope are cleared.
	 */
	public void setDiscreteColorDefine(AnalyticalField field, int dimensionIdx) {
		initDiscreteColorDefine(field, dimensionIdx, new HashMap<Object, String[]>());
		intContinueColorDefine(null, null);
	}

	private void initDiscreteColorDefine(AnalyticalField field, int dimensionIdx, Map<Object, String[]> memberToColor) {
		_discreteColorField = field;
		_colorDimensionIndex = dimensionIdx;
		_memberToColor = memberToColor;
	}

	public AnalyticalField getContinuousColorField() {
		return _continuousColorField;
	}

	/**
	 * Requires _continuousColorField to be non-null. True when the color measure differs from the
	 * size measure, so its value adds information as detail text.
	 */
	private boolean isColorMeasureImportant() {
		return !_continuousColorField.isSame(_sizeField);
	}

	/**
	 * Only a measure-based discrete color is worth a detail text; a colored dimension level
	 * already shows its member as the node caption.
	 */
	private boolean isColorDimensionImportant() {
		return _colorDimensionIndex < 0;
	}

	/**
	 * The sort index map must be filled before rows are walked, because
	 * appendDimensionSortMeasureValue reads it. Sorting must finish before allocateColorBySize,
	 * because that method reads the root's sorted children.
	 */
	private RtNode buildTree() {
		initSortMeasureIndexByDimension();
		int colorMeasureIdx = searchColorMeasureIndex();
		PropertyValueCollecter colorValues = new PropertyValueCollecter();

		RtNode root = new RtNode(null);
		int dimensions = _cuboid.getDimensionFields().size();

		int count = 0;
		for (Iterator<CompositeKey> itKeys = _cuboid.createDimensionKeyIterator(); itKeys.hasNext();) {
			CompositeKey dimKey = itKeys.next();

			// 跳过小计, 汇总等行
			if (_relative.isSubtotal(dimKey))
				continue;

			Aggregator[] aggs = _cuboid.getCellAggregators(dimKey);
			Aggregator aggSize = aggs[_sizeMeasureIndex];
			BigDecimal sizeValue = aggSize.getNumberValue();
			// && binds tighter than ||: rows without a size are always dropped, and negative sizes
			// are dropped only when hide-negative is on.
			if (sizeValue == null || _isHideNegative && sizeValue.signum() == -1)
				continue;

			// 限制最大点数
			if (count > _relative.getItemLimited()) {
				_isCutTooLarge = true;
				break;
			}
			++count;

			RtNode node = root;
			// Rows that share a member prefix share nodes, so rows that differ only at a deeper
			// level merge under the same parent.
			for (int i = 0; i < dimensions; ++i) {
				Object member = dimKey.getMember(i);
				node = node.searchChild(member);

				// Each row adds its sort-measure value to every node on its path. For example,
				// rows (A,x)=3 and (A,y)=4 give node A a level-0 sort value of 7.
				appendDimensionSortMeasureValue(node, i, aggs);

				// Nodes at the color level carry their own member as their color value, and the
				// member is collected for allocateColor.
				if (_colorDimensionIndex == i) {
					colorValues.addValue(member);
					node.setColorValue(member);
				}
			}

			// Only leaves get a size here; sortSubTree derives the sizes of parent nodes.
			node.setSizeValue(sizeValue);
			// colorMeasureIdx is non-negative only when a measure matches one of the color fields.
			if (colorMeasureIdx >= 0) {
				Aggregator aggColor = aggs[colorMeasureIdx];
				if (_continuousColorField != null) {
					BigDecimal colorValue = aggColor.getNumberValue();
					node.setColorValue(colorValue);
					// Each leaf value widens the scope, so the scope covers every kept leaf before
					// makeLeafNode asks for colors.
					_continuousColorScope.join(colorValue);
				} else if (_discreteColorField != null && _colorDimensionIndex < 0) {
					// Yields the single property value, or the collector's marker when the
					// aggregator holds more or fewer than one value.
					Object colorValue = PropertyValueCollecter.getPropertyValue(aggColor);
					colorValues.addValue(colorValue);
					node.setColorValue(colorValue);
				}
			}
		}

		sortSubTree(root, 0);
		if (isLegendOrderBySize())
			allocateColorBySize(root);
		else
			allocateColor(colorValues);

		return root;
	}

	/**
	 * Levels whose sort config is not a measure sort, or whose measure is not found, get no entry
	 * and so never collect sort values.
	 */
	private void initSortMeasureIndexByDimension() {
		_sortMeasureIndexByDim.clear();
		if (_cuboid == null || _cuboid.getDimensionFields() == null || _cuboid.getMeasureFields() == null)
			return;

		List<AnalyticalField> dimensions = _cuboid.getDimensionFields();
		for (int i = 0; i < dimensions.size(); i++) {
			AnalyticalField dimField = dimensions.get(i);
			SortConfig sortConfig = (dimField == null) ? null : dimField.getSortConfig();
			if (sortConfig == null || !sortConfig.isMeasureSort())
				continue;

			int idx = CategoryAxisSortSupport.findMeasureFieldIndexInMeasureList(sortConfig, _cuboid.getMeasureFields());
			if (idx >= 0)
				_sortMeasureIndexByDim.put(Integer.valueOf(i), Integer.valueOf(idx));
		}
	}

	/**
	 * Out-of-range indexes and missing aggregators are skipped silently; null number values are
	 * dropped in addSortMeasureValue.
	 */
	private void appendDimensionSortMeasureValue(RtNode node, int dimensionLevel, Aggregator[] aggs) {
		if (node == null || aggs == null)
			return;

		Integer measureIdx = _sortMeasureIndexByDim.get(Integer.valueOf(dimensionLevel));
		if (measureIdx == null || measureIdx.intValue() < 0 || measureIdx.intValue() >= aggs.length)
			return;

		Aggregator agg = aggs[measureIdx.intValue()];
		if (agg == null)
			return;

		node.addSortMeasureValue(dimensionLevel, agg.getNumberValue());
	}

	/**
	 * Returns the first measure that matches either color field, or -1 when none does.
	 */
	private int searchColorMeasureIndex() {
		List<AnalyticalField> measureFields = _cuboid.getMeasureFields();
		for (int i = 0; i < measureFields.size(); ++i) {
			AnalyticalField field = measureFields.get(i);
			if (field.isSame(_discreteColorField) || field.isSame(_continuousColorField))
				return i;
		}
		return -1;
	}

	/**
	 * 图例是否按数值大小倒序
	 */
	private boolean isLegendOrderBySize() {
		// Ordering by size applies only when level 0 supplies the discrete color, because
		// allocateColorBySize colors only the root's direct children. VALUE gives true and NAME
		// gives false; AUTO gives true unless the color field is a DATE.
		if (_discreteColorField == null || _colorDimensionIndex != 0)
			return false;

		if (_legendOrderMode == LegendOrderMode.VALUE)
			return true;
		if (_legendOrderMode == LegendOrderMode.NAME)
			return false;

		return _discreteColorField.getDataType() != DataType.DATE;
	}

	/**
	 * Members are ordered by locale through toOrderedWrapList, and captions and colors are
	 * requested in that order.
	 */
	private void allocateColor(PropertyValueCollecter pvc) {
		Set<Object> colorValues = pvc.getSingleValues();
		Object multiValue = pvc.getMultiValue();

		if (!colorValues.isEmpty()) {
			List<AbstractChartModel.IOrderingSupported> colorValueWraps = AbstractChartModel.toOrderedWrapList(
					colorValues, _i18nContext.getLanManager().getLocale());
			for (Iterator<AbstractChartModel.IOrderingSupported> it = colorValueWraps.iterator(); it.hasNext();) {
				AbstractChartModel.IOrderingSupported item = it.next();
				Object member = item.getOrderingValue();
				String text = _relative.formatValue(member, _discreteColorField);
				String color = _relative.makeDiscreteColorValue(item, text, _discreteColorField);
				_memberToColor.put(member, new String[] { text, color });
			}
		}

		// Every aggregator that held several values shares this one entry, captioned "*".
		if (multiValue != null) {
			AbstractChartModel.IOrderingSupported item = new AbstractChartModel.OrderingObject(multiValue);
			String text = "*";
			String color = _relative.makeDiscreteColorValue(item, text, _discreteColorField);
			_memberToColor.put(multiValue, new String[] { text, color });
		}
	}

	/**
	 * Colors are requested in sibling order. buildTree set each level-0 node's color value to its
	 * own member, and that member is used as the key.
	 */
	private void allocateColorBySize(RtNode root) {
		List<RtNode> topLevelNodes = root.getSortedChildren();
		if (topLevelNodes != null) {
			for (RtNode node : topLevelNodes) {
				Object member = node.getColorValue();
				AbstractChartModel.IOrderingSupported
				 item = new AbstractChartModel.OrderingObject(member);
				String text = _relative.formatValue(member, _discreteColorField);

				String color = _relative.makeDiscreteColorValue(item, text, _discreteColorField);
				_memberToColor.put(member, new String[] { text, color });
			}
		}
	}

	/**
	 * Children are sorted first, then the parent's size becomes the sum of the absolute sizes of
	 * its children. Children of 5, -3 and null give 8; if no child has a size, the sum is null.
	 */
	private void sortSubTree(RtNode node, int dimensionLevel) {
		if (!node.hasChildren())
			return;

		BigDecimal subTotal = null;
		List<RtNode> toSort = new ArrayList<RtNode>();
		for (Iterator<RtNode> itNodes = node.getPreSortChildren(); itNodes.hasNext();) {
			RtNode child = itNodes.next();

			sortSubTree(child, dimensionLevel + 1);
			toSort.add(child);

			BigDecimal value = child.getSizeValue();

			if (value != null) {
				if (subTotal == null)
					subTotal = value.abs();
				else
					subTotal = subTotal.add(value.abs());
			}
		}
		node.setSizeValue(subTotal);

		RtNode[] nodes = toSort.toArray(new RtNode[0]);
		// The comparator is built per level so that an explicit sort config reads that level's
		// dimension field.
		Arrays.sort(nodes, new MyComparator(dimensionLevel));

		List<RtNode> sorted = Arrays.asList(nodes);
		node.setSortedChildren(sorted);
	}

	public TreeChartModel makeChartModel() {
		
		
		TreeChartModel chart = new TreeChartModel();

        TreeChartModel.TreeChartNode treeChartRoot=new TreeChartModel.TreeChartNode();
        chart.setRoot(treeChartRoot);

		if (_sizeField == null || _sizeMeasureIndex < 0)
			return chart;

		RtNode root = buildTree();
		
		List<TreeChartModel.TreeChartNode> tcns;
		// When no row survived, the root has no children and no size, so one leaf with a null
		// measure stands in for the tree.
		if (root.hasChildren()) {
			tcns = makeNode(root.getSortedChildren(), 0);
			List<String> dimensionTitles = new ArrayList<String>();
			for (AnalyticalField dimensionField : _cuboid.getDimensionFields()) {
				dimensionTitles.add(dimensionField.getTitle(_i18nContext));
			}
			chart.setDimensionTitle(dimensionTitles);
		} else {
			TreeChartModel.TreeChartNode tcn = new TreeChartModel.TreeChartNode();
			makeLeafNode(root, tcn);

			tcns = new ArrayList<TreeChartModel.TreeChartNode>(1);
			tcns.add(tcn);
		}
		treeChartRoot.setChildren(tcns);
		// The default color is used only when no color definition is set.
		if (_continuousColorField == null && _discreteColorField == null)
			treeChartRoot.setColor(_relative.getDefaultColor());

		
		chart.setMeasureTitle(_sizeField.getTitle(_i18nContext));
		chart.setMeasureFormat(_sizeField.getUsableNumberFormat());

		if (_continuousColorField != null && isColorMeasureImportant())
			chart.addDetailCaption(_continuousColorField.getTitle(_i18nContext), false);
		if (_discreteColorField != null && isColorDimensionImportant())
			chart.addDetailCaption(_discreteColorField.getTitle(_i18nContext), true);

		return chart;
	}

	/**
	 * The depth equals the dimension count, so dimensionLevel always indexes a valid dimension
	 * field, and every leaf is reached at the last level.
	 */
	private List<TreeChartModel.TreeChartNode> makeNode(List<RtNode> sorted, int dimensionLevel) {
		AnalyticalField dimensionField = _cuboid.getDimensionFields().get(dimensionLevel);
		List<TreeChartModel.TreeChartNode> tcns = new ArrayList<TreeChartModel.TreeChartNode>();

		for (int i = 0; i < sorted.size(); ++i) {
			RtNode node = sorted.get(i);
			TreeChartModel.TreeChartNode tcn = new TreeChartModel.TreeChartNode();

			// 创建节点维度值
			String text = _relative.formatValue(node.getMember(), dimensionField);
			String value = _relative.encodeCategoryValue(node.getMember(), text);
			tcn.setDimension(text, value);

			// 创建离散颜色值
			if (_memberToColor != null && _colorDimensionIndex == dimensionLevel)
				makeNodeDiscreteColor(node, tcn);

			// Only leaves carry a measure; the summed sizes of inner nodes are not written to the
			// chart.
			if (node.hasChildren()) {
				List<TreeChartModel.TreeChartNode> subTcns = makeNode(node.getSortedChildren(), dimensionLevel + 1);
				tcn.setChildren(subTcns);
			} else {
				makeLeafNode(node, tcn);
			}

			tcns.add(tcn);
		}

		return tcns;
	}

	/**
	 * Continuous color takes precedence; _continuousColorScope is non-null only after
	 * setContinueColorDefine. At a leaf, discrete color applies only when colors come from a
	 * measure, because dimension-level coloring happens in makeNode.
	 */
	private void makeLeafNode(RtNode node, TreeChartModel.TreeChartNode tcn) {
		// 创建矩形尺寸值
		BigDecimal measure = node.getSizeValue();
		tcn.setMeasure(measure == null ? null : measure.toString());

		// 创建连续颜色值
		if (_continuousColorScope != null) {
			// The cast holds because buildTree stored a BigDecimal here for continuous color. It
			// is null for the stand-alone root leaf.
			BigDecimal colorValue = (BigDecimal) node.getColorValue();
			String continuousColor = _relative
					.makeContinuousColorValue(colorValue, _continuousColorScope, _continuousColorField);
			tcn.setColor(continuousColor);

			if (isColorMeasureImportant()) {
				String colorText = _relative.formatNumber(colorValue, _continuousColorField);
				tcn.addDetailTexts(colorText);
			}
		}
		// 创建离散颜色值
		else if (_memberToColor != null && _colorDimensionIndex < 0) {
			String text = makeNodeDiscreteColor(node, tcn);
			if (isColorDimensionImportant()) {
				tcn.addDetailTexts(text);
			}
		}
	}

	/**
	 * Returns the caption, or null when the member has no entry; in that case the node's color is
	 * left unset.
	 */
	private String makeNodeDiscreteColor(RtNode node, TreeChartModel.TreeChartNode tcn) {
		Object member = node.getColorValue();
		String[] wrap = _memberToColor.get(member);
		String text = null;
		if (wrap != null) {
			text = wrap[0];
			String color = wrap[1];
			tcn.setColor(color);
		}
		return text;
	}

	/**
	 * Collects distinct discrete color members, and records a single marker when any aggregator
	 * held several values.
	 */
	private static class PropertyValueCollecter {

		public void addValue(Object value) {
			// The marker is matched by reference.
			if (value == MULTIVALUE)
				_multiValue = MULTIVALUE;
			else
				_singleValues.add(value);
		}

		public Set<Object> getSingleValues() {
			return _singleValues;
		}

		public Object getMultiValue() {
			return _multiValue;
		}

		@SuppressWarnings("unchecked")
		public static Object getPropertyValue(Aggregator agg) {
			Aggregator.Properties<Object> properties = (Aggregator.Properties<Object>) agg;
			if (properties.getValueCount() == 1)
				return properties.getSingleValue();
			return MULTIVALUE;
		}

		private static final String MULTIVALUE = "";
		private Set<Object> _singleValues = new HashSet<Object>();
		private Object _multiValue;
	}

	/**
	 * Children are held in a hash map, so their visiting order is arbitrary; only the list set by
	 * sortSubTree defines the display order.
	 */
	private static class RtNode {
		public RtNode(Object member) {
			_member = member;
		}

		public Object getMember() {
			return _member;
		}

		public void setSizeValue(BigDecimal value) {
			_sizeValue = value;
		}

		public BigDecimal getSizeValue() {
			return _sizeValue;
		}

		public void setColorValue(Object value) {
			_colorValue = value;
		}

		public Object getColorValue() {
			return _colorValue;
		}

		/**
		 * Sums values per level; for example, 3 then 4 at level 1 stores 7.
		 */
		public void addSortMeasureValue(int dimensionLevel, BigDecimal value) {
			if (value == null)
				return;

			if (_sortMeasureValueByDim == null)
				_sortMeasureValueByDim = new HashMap<Integer, BigDecimal>();

			Integer level = Integer.valueOf(dimensionLevel);
			BigDecimal old = _sortMeasureValueByDim.get(level);
			_sortMeasureValueByDim.put(level, (old == null) ? value : old.add(value));
		}

		public BigDecimal getSortMeasureValue(int dimensionLevel) {
			return (_sortMeasureValueByDim == null) ? null : _sortMeasureValueByDim.get(Integer.valueOf(dimensionLevel));
		}

		/**
		 * Gets or creates the child, with keys matched by the member's equals and hashCode.
		 */
		public RtNode searchChild(Object member) {
			if (_children == null)
				_children = new HashMap<Object, RtNode>();

			RtNode child = _children.get(member);
			if (child == null) {
				child = new RtNode(member);
				_children.put(member, child);
			}
			return child;
		}

		public boolean hasChildren() {
			return _children != null && !_children.isEmpty();
		}

		/**
		 * Requires children to exist; sortSubTree checks hasChildren first.
		 */
		public Iterator<RtNode> getPreSortChildren() {
			return _children.values().iterator();
		}

		public void setSortedChildren(List<RtNode> sorted) {
			_sortedChildren = sorted;
		}

		/**
		 * Null until sortSubTree has run on this node; leaves keep null.
		 */
		public List<RtNode> getSortedChildren() {
			return _sortedChildren;
		}

		private Object _member;
		private BigDecimal _sizeValue;
		private Object _colorValue;
		private Map<Integer, BigDecimal> _sortMeasureValueByDim;
		private Map<Object, RtNode> _children;
		private List<RtNode> _sortedChildren;
	}

	/**
	 * An explicit dimension sort wins. Otherwise nodes order by descending absolute size, with
	 * null sizes last, and ties fall back to locale order of the member. Sizes -9 and 4 compare as
	 * 9 against 4, giving 1, which is negated so the -9 node comes first.
	 */
	private class MyComparator implements Comparator<RtNode> {

		private MyComparator(int dimensionLevel) {
			_dimensionLevel = dimensionLevel;
		}

		@Override
		public int compare(TreeChartHandler.RtNode o1, TreeChartHandler.RtNode o2) {
			Integer bySortConfig = compareByDimensionSortConfig(o1, o2, _dimensionLevel);
			if (bySortConfig != null)
				return bySortConfig.intValue();

			BigDecimal v1 = o1.getSizeValue();
			BigDecimal v2 = o2.getSizeValue();

			int c;
			if (v1 == null)
				c = (v2 == null) ? 0 : -1;
			else {
				v1 = v1.abs();
				if (v2 == null)
					c = 1;
				else {
					v2 = v2.abs();
					c = v1.compareTo(v2);
				}
			}
			if (c == 0) {
				// Created lazily once per comparator and reused for later ties.
				if (_comparer == null)
					_comparer = new CommonComparator(_i18nContext.getLanManager().getLocale());
				c = _comparer.compare((Comparable<Object>) o1.getMember(), (Comparable<Object>) o2.getMember());
			} else {
				c = -c;
			}
			return c;
		}

		private final int _dimensionLevel;
		private CommonComparator _comparer;
	}

	/**
	 * Returns null to let MyComparator fall back to size order. That happens when the level is out
	 * of range or has no explicit sort.
	 */
	private Integer compareByDimensionSortConfig(RtNode n1, RtNode n2, int dimensionLevel) {
		if (_cuboid == null || dimensionLevel < 0 || _cuboid.getDimensionFields() == null
				|| dimensionLevel >= _cuboid.getDimensionFields().size()) {
			return null;
		}

		AnalyticalField sortField = _cuboid.getDimensionFields().get(dimensionLevel);
		if (sortField == null || !PieDimensionSortGate.hasExplicitDimensionSort(sortField)) {
			return null;
		}

		if (sortField.getSortConfig() != null && sortField.getSortConfig().isMeasureSort()) {
			Order direction = sortField.getSortConfig().getDirectionOrDefaultAsc();
			BigDecimal v1 = n1.getSortMeasureValue(dimensionLevel);
			BigDecimal v2 = n2.getSortMeasureValue(dimensionLevel);
			// Nodes without a sort value come after the others under ascending order, and negation
			// puts them first under DESC. Ties are broken by member and are not reversed by
			// direction.
			int c = compareNullableMeasure(v1, v2);
			if (c == 0) {
				return MemberSortComparisonService.compareCategoryMemberValues(
						_i18nContext.getLanManager().getLocale(), n1.getMember(), n2.getMember());
			}
			return (direction == Order.DESC) ? -c : c;
		}

		// Other explicit sorts order members the way the chart category axis does, with captions
		// coming from the relative.
		CategoryAxisMemberCompareContext compareContext = new CategoryAxisMemberCompareContext(
				_i18nContext.getLanManager().getLocale(), 1,
				(member, field) -> _relative.formatValue(member, field), categoryFieldIndex -> null);
		return MemberSortComparisonService.compareMembersLikeChartCategoryAxis(compareContext, 0, 1, true, sortField,
				n1.getMember(), n2.getMember(), null, null, null);
	}

	private static int compareNullableAbsolute(BigDecimal v1, BigDecimal v2) {
		if (v1 == null && v2 == null)
			return 0;
		if (v1 == null)
			return 1;
		if (v2 == null)
			return -1;
		return v1.abs().compareTo(v2.abs());
	}

	/**
	 * A null value orders after a non-null one; two values are compared as signed numbers.
	 */
	private static int compareNullableMeasure(BigDecimal v1, BigDecimal v2) {
		if (v1 == null && v2 == null)
			return 0;
		if (v1 == null)
			return 1;
		if (v2 == null)
			return -1;
		return v1.compareTo(v2);
	}
}
