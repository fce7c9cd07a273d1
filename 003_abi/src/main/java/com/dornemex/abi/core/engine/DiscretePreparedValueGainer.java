/*
 * Collects the distinct values a discrete runtime filter can offer and turns them into a
 * selectable list or tree. Callers feed values through doGain, which keeps them in a set, then
 * call getFruit, which takes the tree path when the value field is a parent-child dimension and
 * the list path otherwise. The sort flags set beforehand decide whether and how the values are
 * ordered; without sorting, the set's iteration order is kept. estimateHeapSize prices the set
 * together with the items a fruit will build from it.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.common.format.Formater;
import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.engine.sort.CommonComparator;
import com.dornemex.abi.core.i18n.Messages;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.PartValue;
import com.dornemex.abi.core.model.exhibition.common.filter.AbstractPreparedValue;
import com.dornemex.abi.core.model.exhibition.common.filter.DiscreteSelectableValues;
import com.dornemex.abi.core.model.exhibition.common.filter.TreeSelectableValues;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.monitor.heapsize.OccupyByte;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 处理离散型运行期Filter用的取值器。
 */
class DiscretePreparedValueGainer
		extends FilterPreparedValueGainer.AbstractPreparedValueGainer {

	/**
	 * Supplies the locale for sorting and the text shown for empty values; getFruit reads its
	 * language manager whenever sorting is on, on both the tree and the list path.
	 */
	private II18nContext _i18nCtx;

	private boolean _isToSort = false;
	private boolean _isAsc = true;
	/**
	 * Passed to the list comparator only; the tree sorter always puts empty values first.
	 */
	private boolean _isEmptyAhead = true;
	/**
	 * Holds the distinct gained values; equal values collapse, so getItemsCount reports the number
	 * of distinct values and repeated input adds nothing.
	 */
	private Set<Object> _nonDuplicatedValue = new HashSet<Object>();

	/**
	 * Fixed part of the heap estimate, built from OccupyByte units; estimateHeapSize adds a
	 * per-value cost on top of it.
	 */
	private int HEAPSIZE_OVERHEAD = OccupyByte.align(OccupyByte.OBJECT
			+ OccupyByte.REFERENCE
			* 4
			+ OccupyByte.BOOLEAN)
			+ OccupyByte.OBJECT
			+ OccupyByte.REFERENCE
			+ OccupyByte.HASHMAP;

	/**
	 * 构造一个取值器。
	 * 
	 * @param field
	 *            区域维度。 非空。
	 * @param i18nCtx
	 *            国际化上下文。 不排序时允许为null，为null时空值没有显示文字。
	 */
	public DiscretePreparedValueGainer(AnalyticalField field, II18nContext i18nCtx) {
		super(field);
		_i18nCtx = i18nCtx;
	}

	/**
	 * 设置是否需要对数值排序。 不设置或设置为否时，则不做多余工作，因而效率较高。
	 * 
	 * @param toSort
	 *            true排序，false不排序。
	 */
	public void setToSort(boolean toSort) {
		_isToSort = toSort;
	}

	/**
	 * 设置排序时是否始终将空值放在最前。
	 * 
	 * @param isEmptyAhead
	 *            true是，false否。
	 */
	public void setEmptyAheadAlways(boolean isEmptyAhead) {
		_isEmptyAhead = isEmptyAhead;
	}

	/**
	 * 设置排序方向。
	 * 
	 * @param isAsc
	 *            true表示ASC，false表示DESC。
	 */
	public void setAsc(boolean isAsc) {
		_isAsc = isAsc;
	}

	@Override
	protected void doGain(Object value) {
		// A value equal to one already held is ignored; null is kept like any other value.
		_nonDuplicatedValue.add(value);
	}

	@Override
	public FilterPreparedValueGainer.IPreparedValueFruit getFruit() {
		// Parent-child dimensions yield a TreeFruit, whose sorter orders nodes by each member's
		// sort value and does not read the ascending or empty-first flags.
		if (isTreeStructure()) {
			TreeFruit fruit = new TreeFruit(_nonDuplicatedValue);
			if (_isToSort) {
				fruit.setSorter(new TreeNodeSorter(_i18nCtx.getLanManager().getLocale()));
			}
			return fruit;
		}
		Formater formater = initFormater();
		FilterPreparedValueGainer.IDateReprocessing reprocessing = initReprocessing();
		// Values are treated as Comparable from here on; when sorting is off the array keeps the
		// HashSet's unordered iteration.
		@SuppressWarnings("unchecked")
		Comparable<?>[] valueArray = _nonDuplicatedValue.toArray(new Comparable[0]);
		if (_isToSort) {
			CommonComparator sorter = createComparator(_i18nCtx.getLanManager().getLocale());
			sorter.setEmptyAheadAlways(_isEmptyAhead);
			// Descending order wraps the comparator, and ReversedComparator negates a result only
			// when the wrapped comparator reports reversal as enabled.
			Comparator<Comparable<?>> cpt = _isAsc ? sorter : new ReversedComparator(sorter);
			Arrays.sort(valueArray, cpt);
		}
		return createListFruit(formater, reprocessing, valueArray);
	}

	/**
	 * 获得一个比较器。
	 * 
	 * @param locale
	 *            本地化信息，非空。
	 * @return 比较器，非空。
	 */
	protected CommonComparator createComparator(Locale locale) {
		return new CommonComparator(locale);
	}

	/**
	 * 获得表列数据。
	 * 
	 * @param formater
	 *            格式化器，可空。
	 * @param reprocessing
	 *            日期处理器，可空。
	 * @param valueArray
	 *            值数组，非空。
	 * @return 表列型结果，非空。
	 */
	protected FilterPreparedValueGainer.IPreparedValueFruit createListFruit(Formater formater,
			FilterPreparedValueGainer.IDateReprocessing reprocessing, Comparable<?>[] valueArray) {
		// Items are built later, in ListFruit.getPreparedValue; the display field passed here
		// supplies the date part used when formatting.
		return new ListFruit(valueArray, _i18nCtx, formater, reprocessing, getUsableDisplayField());
	}

	/**
	 * 获得取值区域维度。
	 */
	protected AnalyticalField getValueField() {
		// Both this hook and getUsableDisplayField return the constructor's field here; overriding
		// them separates where values are read from where text is formatted, and isTreeStructure
		// and initReprocessing follow the value field.
		return super.getField();
	}

	/**
	 * 获得显示区域维度。
	 */
	protected AnalyticalField getUsableDisplayField() {
		return super.getField();
	}

	/**
	 * 根据值维度判断是否属于树维度。
	 * 
	 * @return true是树维度，false不是树维度。
	 */
	protected boolean isTreeStructure() {
		return getValueField().isParentChildDimension();
	}

	public int getItemsCount() {
		return _nonDuplicatedValue.size();
	}

	private Formater initFormater() {
		// String display fields get no formatter, nor do fields whose usable format is null or
		// empty; with a null formatter ListFruit gives every non-empty item null text.
		if (DataType.STRING != getUsableDisplayField().getDataType()) {
			String formatString = getUsableDisplayField().getUsableFormat(_i18nCtx);
			if (null != formatString && formatString.length() > 0) {
				Formater formater = new Formater(formatString);
				formater.setI18nContext(_i18nCtx);
				return formater;
			}
		}
		return null;
	}

	private FilterPreparedValueGainer.IDateReprocessing initReprocessing() {
		// 只有日期类型且指定了日期部分时才做统一处理。
		if (DataType.DATE == getValueField().getDataType()
				&& null != getValueField().getPartValue()) {
			return new FilterPreparedValueGainer.DatePartUnifiedReader(getValueField());
		}
		// Date fields with no part also land here, so their item values fall back to toString.
		return null;
	}

	@Override
	public long estimateHeapSize(int reserved) {
		// Example: 10 gathered values and a reserve of 5 give HEAPSIZE_OVERHEAD plus 15 times a
		// map entry plus one item's overhead, that overhead being a tree node's or a list item's
		// depending on the value field.
		return HEAPSIZE_OVERHEAD
				+ (long) (OccupyByte.MAP_ENTRY + (isTreeStructure() ? TreeSelectableValues.Node.HEAPSIZE_OVERHEAD : DiscreteSelectableValues.Item.HEAPSIZE_OVERHEAD))
				* (_nonDuplicatedValue.size() + reserved);
	}

	/**
	 * 反向比较器，只用于ListFruit。
	 * 
	 */
	private static class ReversedComparator
			implements Comparator<Comparable<?>> {

		private CommonComparator _real;

		public ReversedComparator(CommonComparator real) {
			_real = real;
		}

		@Override
		public int compare(Comparable<?> o1, Comparable<?> o2) {
			int result = _real.compare(o1, o2);
			if (_real.isReversedEnabled()) {
				result = -result;
			}
			return result;
		}

	}

	/**
	 * 排序器。
	 * 
	 * @exclude
	 */
	private static class TreeNodeSorter
			implements Comparator<TreeNode> {

		private CommonComparator _comparer;

		public TreeNodeSorter(Locale locale) {
			_comparer = new CommonComparator(locale);
			// Empty sort values always come first in trees, whatever was passed to
			// setEmptyAheadAlways.
			_comparer.setEmptyAheadAlways(true);
		}

		@Override
		public int compare(TreeNode node1, TreeNode node2) {
			Comparable<?> v1 = (Comparable<?>) node1.getMember().getSortAccordingValue();
			Comparable<?> v2 = (Comparable<?>) node2.getMember().getSortAccordingValue();

			return _comparer.compare(v1, v2);
		}

	};

	/**
	 * 表列型结果。
	 * 
	 * @exclude
	 */
	private static class ListFruit
			implements FilterPreparedValueGainer.IPreparedValueFruit {

		/**
		 * Values in their final order, some possibly wrapped in SortableCompositeMember;
		 * getValueFromMember unwraps them before use.
		 */
		private Object[] _members;
		private II18nContext _i18nCtx;
		private Formater _formater;
		private FilterPreparedValueGainer.IDateReprocessing _reprocessing;
		private AnalyticalField _field;

		public ListFruit(Object[] valueArray, II18nContext i18nCtx, Formater formater,
				FilterPreparedValueGainer.IDateReprocessing reprocessing, AnalyticalField field) {
			super();
			_members = valueArray;
			_i18nCtx = i18nCtx;
			_formater = formater;
			_reprocessing = reprocessing;
			_field = field;
		}

		@Override
		public boolean isGainerInvalid() {
			return false;
		}

		@Override
		public AbstractPreparedValue getPreparedValue() {

			List<DiscreteSelectableValues.Item> items = new ArrayList<DiscreteSelectableValues.Item>(_members.length);
			for (int i = 0; i < _members.length; i++) {
				Object value = getValueFromMember(_members[i]);
				DiscreteSelectableValues.Item item = new DiscreteSelectableValues.Item();
				// Null and the empty string both show the localized dataNull text, or null text
				// when no i18n context was given; the empty string still keeps "" as its value
				// below.
				if (null == value || "".equals(value)) {
					item.setText(null == _i18nCtx
							? null
							: Messages.getLangMessage(_i18nCtx, "dataNull", "（空）"));
				} else if (null == _formater) {
					item.setText(null);
				} else {
					String formated;
					// Calendar values under date-part reprocessing are formatted only down to the
					// part that PartValue.constraintFormating allows for the field's part.
					if (value instanceof Calendar && null != _reprocessing) {
						int formatingPart = PartValue.constraintFormating(_field.getPartValue());
						formated = _formater.format((Calendar) value, formatingPart);
					} else {
						formated = _formater.format(value);
					}
					item.setText(formated);
				}
				if (null == value) {
					item.setValue(null);
				} else {
					// With reprocessing the value is cast to Calendar and replaced by its
					// promissory string, the same conversion DiscreteRuntimeFilter applies to date
					// values before matching; otherwise the value's toString is used.
					item.setValue(null == _reprocessing
							? value.toString()
							: _reprocessing.toPromissoryValue((Calendar) value));
				}
				// Every item starts selected.
				item.setSelected(true);
				items.add(item);
			}

			DiscreteSelectableValues dsv = new DiscreteSelectableValues();
			dsv.setValues(items);
			return dsv;
		}

		private Object getValueFromMember(Object member) {
			if (member instanceof SortableCompositeMember) {
				return ((SortableCompositeMember) member).getValue();
			}
			return member;
		}

	}

	/**
	 * 树型结果。
	 * 
	 * @exclude
	 */
	private static class TreeFruit
			implements FilterPreparedValueGainer.IPreparedValueFruit {

		/**
		 * Members in set order; the tree shape is rebuilt from id and parent-id links on each call
		 * of getPreparedValue.
		 */
		private ParentChildDimensionMember[] _members;
		private TreeNodeSorter _sorter;

		public TreeFruit(Set<Object> nonDuplicatedValue) {
			@SuppressWarnings("unchecked")
			ParentChildDimensionMember[] arr = nonDuplicatedValue.toArray(new ParentChildDimensionMember[0]);
			_members = arr;
		}

		public void setSorter(TreeNodeSorter sorter) {
			_sorter = sorter;
		}

		@Override
		public boolean isGainerInvalid() {
			return false;
		}

		@Override
		public AbstractPreparedValue getPreparedValue() {
			// mapNodes maps an id to its node; mapTempParent maps a parent id to the nodes still
			// waiting for that parent. One pass, in any member order, leaves each child under its
			// parent when the parent is present.
			Map<Object, TreeNode> mapNodes = new HashMap<Object, TreeNode>();
			Map<Object, Set<TreeNode>> mapTempParent = new HashMap<Object, Set<TreeNode>>();
			for (int i = 0; i < _members.length; i++) {
				ParentChildDimensionMember member = _members[i];
				makeTreeNode(mapNodes, mapTempParent, member, true);
			}
			AbstractPreparedValue pv = makePreparedValue(mapTempParent);
			return pv;
		}

		private void makeTreeNode(Map<Object, TreeNode> mapNodes, Map<Object, Set<TreeNode>> mapTempParent,
				ParentChildDimensionMember member, boolean isSelected) {
			Object idValue = member.getIdValue();
			Object parentIdValue = member.getParentIdValue();
			TreeNode treeNode = new TreeNode(member, isSelected);
			// When the parent has not been seen yet the node is parked under the parent id; the
			// remove below hands that group over once the parent arrives.
			TreeNode parentTreeNode = mapNodes.get(parentIdValue);
			if (null == parentTreeNode) {
				Set<TreeNode> tempParent = mapTempParent.get(parentIdValue);
				if (null == tempParent) {
					tempParent = new LinkedHashSet<TreeNode>();
					mapTempParent.put(parentIdValue, tempParent);
				}
				tempParent.add(treeNode);
			} else {
				parentTreeNode.addChild(treeNode);
			}
			// Example: B (id 2, parent 1) before A (id 1, parent null): B is parked under key 1,
			// then A is parked under key null and adopts B.
			Set<TreeNode> parentInsteadBefore = mapTempParent.remove(idValue);
			if (null != parentInsteadBefore) {
				treeNode.addChildren(parentInsteadBefore);
			}
			mapNodes.put(idValue, treeNode);
		}

		private AbstractPreparedValue makePreparedValue(Map<Object, Set<TreeNode>> mapTempParent) {
			// Nodes whose parent id is null are the roots; the "" group is used only when there is
			// no null group, and otherwise stays with the orphans below.
			Set<TreeNode> rootSet = mapTempParent.remove(null);
			if (null == rootSet) {
				rootSet = mapTempParent.remove("");
			}
			List<TreeNode> rootList = new ArrayList<TreeNode>();
			if (null != rootSet) {
				TreeNode[] roots = rootSet.toArray(new TreeNode[0]);
				if (null != _sorter) {
					Arrays.sort(roots, _sorter);
				}
				rootList.addAll(Arrays.asList(roots));
			}
			List<TreeNode> temp = new ArrayList<TreeNode>();
			Iterator<Object> keys = mapTempParent.keySet().iterator();
			while (keys.hasNext()) {
				Set<TreeNode> orphanSet = mapTempParent.get(keys.next());
				temp.addAll(orphanSet);
			}
			// Orphans, nodes whose parent id never appeared, go to the top level after the roots
			// and are sorted apart from them, so roots always come first.
			TreeNode[] orphans = temp.toArray(new TreeNode[0]);
			if (null != _sorter) {
				Arrays.sort(orphans, _sorter);
			}
			rootList.addAll(Arrays.asList(orphans));

			List<TreeSelectableValues.Node> pareparedValueNodes = new ArrayList<TreeSelectableValues.Node>();
			for (TreeNode tn : rootList) {
				// Each tree is flattened depth-first, parent before children, with levels starting
				// at 0.
				tn.transform(pareparedValueNodes, 0, _sorter);
			}
			TreeSelectableValues tsv = new TreeSelectableValues();
			tsv.setValues(pareparedValueNodes);
			return tsv;
		}

	}

	/**
	 * 树节点。
	 * 
	 */
	private static class TreeNode implements Comparable<TreeNode> {

		private ParentChildDimensionMember _member;
		private boolean _isSelected;
		/**
		 * Stays null until the first child is added; transform checks for null.
		 */
		private List<TreeNode> _children;

		public TreeNode(ParentChildDimensionMember member, boolean isSelected) {
			_member = member;
			_isSelected = isSelected;
		}

		public ParentChildDimensionMember getMember() {
			return _member;
		}

		public void addChild(TreeNode child) {
			if (null == _children) {
				_children = new ArrayList<TreeNode>();
			}
			_children.add(child);
		}

		public void addChildren(Set<TreeNode> children) {
			for (TreeNode child : children) {
				addChild(child);
			}
		}

		public void transform(List<TreeSelectableValues.Node> list, int level, TreeNodeSorter sorter) {
			TreeSelectableValues.Node node = new TreeSelectableValues.Node();
			// The node value is the id as a string; a missing display value shows as empty text,
			// not null.
			node.setValue(_member.getIdValue() == null ? null : _member.getIdValue().toString());
			node.setText(_member.getDisplayValue() == null ? "" : _member.getDisplayValue().toString());
			node.setLevel(level);
			node.setSelected(_isSelected);
			list.add(node);
			if (null != _children) {
				TreeNode[] childrenArray = _children.toArray(new TreeNode[0]);
				if (null != sorter) {
					// Children are sorted at each level with the same sorter; without one they
					// keep the order in which they were added.
					Arrays.sort(childrenArray, sorter);
				}
				for (TreeNode child : childrenArray) {
					child.transform(list, level + 1, sorter);
				}
			}
		}

		@Override
		public int compareTo(TreeNode o) {
			return 0;
		}

	}

}
