/*
 * Defines an analysis as row, column, mark and filter field sets, plus a chart type and
 * grand-total flags, layered on the shared model state of AbstractQingModel. The field sets are
 * the source for meta-field binding, for collecting which meta fields a query needs and for
 * visiting filters. toXml and fromXml handle the shared part first, then the chart attributes,
 * then one child node per field set. copy duplicates the field sets and shares everything else.
 * Chart config and tree expand states come only from bindPreferences and are never persisted.
 */
package com.dornemex.abi.core.model.analysis.longer;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.AbstractQingModel;
import com.dornemex.abi.core.model.analysis.IPreferences;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.common.filter.TopNFilter;
import com.dornemex.abi.core.model.analysis.longer.preferences.AnalyticalPreferences;
import com.dornemex.abi.core.model.analysis.longer.preferences.ChartConfig;
import com.dornemex.abi.core.model.analysis.longer.preferences.ExhibitionStatus;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.core.model.meta.MetaField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 分析（行、列、标记、筛选）的模型定义
 */
public class AnalyticalModel extends AbstractQingModel {
	private ChartType chartType;
	private AnalyticalFieldSet row = new AnalyticalFieldSet();
	private AnalyticalFieldSet column = new AnalyticalFieldSet();
	private MarkFieldSet markFieldSet = new MarkFieldSet();
	private FilterFieldSet filterFieldSet = new FilterFieldSet();
	private boolean rowGrandTotal;
	private boolean columnGrandTotal;

	/**
	 * 来自偏好设置（bindPreferences），不随模型保存。
	 */
	private transient ChartConfig chartConfig;
	/**
	 * Null when the bound preferences carry no exhibition status, or when bindPreferences was
	 * never called.
	 */
	private transient List<ExhibitionStatus.TreeExpandState> treeExpandStates;

	public ChartType getChartType() {
		return chartType;
	}

	public void setChartType(ChartType chartType) {
		this.chartType = chartType;
	}

	public AnalyticalFieldSet getRow() {
		return row;
	}

	public AnalyticalFieldSet getColumn() {
		return column;
	}

	public MarkFieldSet getMarkFieldSet() {
		return markFieldSet;
	}

	public FilterFieldSet getFilterFieldSet() {
		return filterFieldSet;
	}

	public void setFilterFieldSet(FilterFieldSet filterFieldSet) {
		this.filterFieldSet = filterFieldSet;
	}

	public boolean isRowGrandTotal() {
		return rowGrandTotal;
	}

	public boolean isColumnGrandTotal() {
		return columnGrandTotal;
	}

	public ChartConfig getChartConfig() {
		return chartConfig;
	}

	public List<ExhibitionStatus.TreeExpandState> getTreeExpandStates() {
		return treeExpandStates;
	}

	@Override
	public void bindPreferences(IPreferences preferences) {
		// Preferences of any other type are ignored, so the earlier chart config and expand states
		// stay in place.
		if (preferences instanceof AnalyticalPreferences) {
			AnalyticalPreferences ap = (AnalyticalPreferences) preferences;
			chartConfig = ap.getChartConfig();
			ExhibitionStatus exhibitionStatus = ap.getExhibitionStatus();
			treeExpandStates = exhibitionStatus == null ? null : exhibitionStatus.getTreeExpandStates();
		}
	}

	@Override
	public void safetyTemplate() {
		if (filterFieldSet != null) {
			filterFieldSet.safety();
		}
	}

	/**
	 * 分析模型的字段中没有外部引用。
	 */
	@Override
	public void fixReferences(List<OutsideReference> refs) {
	}

	@Override
	public List<OutsideReference> pickReferences() {
		return new ArrayList<OutsideReference>();
	}

	/**
	 * Order is row, column, mark, then filter fields; the filter set is skipped when null, which
	 * setFilterFieldSet and copy both allow.
	 */
	private List<AnalyticalField> getAllFields() {
		List<AnalyticalField> fields = new ArrayList<AnalyticalField>();
		fields.addAll(row.getFields());
		fields.addAll(column.getFields());
		fields.addAll(markFieldSet.getFields());
		if (filterFieldSet != null) {
			fields.addAll(filterFieldSet.getFields());
		}
		return fields;
	}

	@Override
	protected void fixMetaFieldBinding(Meta meta) {
		// The lookup map is built once per call and reused for every field; it is keyed by full
		// name, as Meta.createSearchingMap builds it.
		Map<String, MetaField> metaFields = meta.createSearchingMap();
		for (AnalyticalField field : getAllFields()) {
			field.fixMetaFieldBinding(metaFields);
		}
	}

	public void fixMetaFieldBinding(AnalyticalField field) {
		// Rebuilds the whole lookup map from getMeta on every call, so binding many fields one at
		// a time costs one map per field.
		Map<String, MetaField> metaFields = getMeta().createSearchingMap();
		field.fixMetaFieldBinding(metaFields);
	}

	@Override
	public Set<String> lookupUsedMetaFields() {
		Set<String> fields = new HashSet<String>();
		for (AnalyticalField field : getAllFields()) {
			// Every field must have a non-null meta field here, because getMetaField is
			// dereferenced directly.
			MetaField mf = field.getMetaField();
			// 计算字段取其依赖的字段
			if (mf.isCalculation()) {
				Set<String> dependence = mf.getAllDependence();
				// A calculation whose dependencies were never resolved contributes nothing.
				if (dependence != null)
					fields.addAll(dependence);
			} else {
				fields.add(mf.getFullName());
			}
			// A field sorted by another field also needs that other field's full name in the
			// query.
			if (mf.getSortAccordingFieldFullName() != null) {
				fields.add(mf.getSortAccordingFieldFullName());
			}
		}
		if (filterFieldSet != null) {
			for (AbstractAnalyticalFilter filter : filterFieldSet.getFilters()) {
				// A top-N filter can rank by a measure that is not placed anywhere, so its id is
				// added too; empty ids are skipped.
				if (filter instanceof TopNFilter) {
					String topNSortMeasureId = ((TopNFilter) filter).getSortMeasureId();
					if (topNSortMeasureId != null && !topNSortMeasureId.isEmpty()) {
						fields.add(topNSortMeasureId);
					}
				}
			}
		}
		return fields;
	}

	@Override
	public void visitFilters(IFilterVisitor visitor) {
		if (filterFieldSet != null) {
			// Fields and filters are paired by index, so the filter set must keep both in the same
			// order and size.
			for (int i = 0; i < filterFieldSet.getFieldCount(); i++) {
				visitor.visit(filterFieldSet.getField(i), filterFieldSet.getFilter(i));
			}
		}
	}

	/**
	 * 是否含有数据集级计算
	 */
	public boolean isContainsCubeInterlineCalculation() {
		for (AnalyticalField field : getAllFields()) {
			if (field.getMetaField().isCubeInterlineCalculation()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取与过滤字段对应的维度字段（日期同部分或自定义期间）
	 */
	public Set<AnalyticalField> getCubeInterlineDimensions(AnalyticalField filterField) {
		Set<AnalyticalField> collector = new HashSet<AnalyticalField>();
		// Filter fields are left out, so only placed dimensions can match.
		List<AnalyticalField> fields = new ArrayList<AnalyticalField>(row.getFields());
		fields.addAll(column.getFields());
		fields.addAll(markFieldSet.getFields());
		for (AnalyticalField field : fields) {
			// Meta fields are compared by identity, so both fields must be bound to the same
			// MetaField instance.
			if (field.isDimension() && field.getMetaField() == filterField.getMetaField()) {
				// A date dimension qualifies only when its date part equals the filter field's; a
				// field whose meta field has a custom period qualifies for any part.
				if ((field.getDataType() == DataType.DATE && field.getPartValue() == filterField.getPartValue()) || field.getMetaField().getCustomPeriod() != null) {
					collector.add(field);
				}
			}
		}
		return collector;
	}

	@Override
	public void toXml(IXmlElement node) {
		sharedToXml(node);
		// chartType must be set before saving; it is written by its constant name.
		XmlUtil.writeAttrNotNull(node, "chartType", chartType.toPersistance());
		XmlUtil.writeAttrDefaultFalse(node, "rowGrandTotal", rowGrandTotal);
		XmlUtil.writeAttrDefaultFalse(node, "columnGrandTotal", columnGrandTotal);

		IXmlElement nodeRow = XmlUtil.createNode("Row");
		row.toXml(nodeRow);
		node.addChild(nodeRow);

		IXmlElement nodeColumn = XmlUtil.createNode("Column");
		column.toXml(nodeColumn);
		node.addChild(nodeColumn);

		IXmlElement nodeMark = XmlUtil.createNode("Mark");
		markFieldSet.toXml(nodeMark);
		node.addChild(nodeMark);

		if (filterFieldSet != null) {
			IXmlElement nodeFilter = XmlUtil.createNode("Filter");
			filterFieldSet.toXml(nodeFilter);
			node.addChild(nodeFilter);
		}
	}

	@Override
	public void fromXml(IXmlElement node) throws PersistentModelParseException {
		sharedFromXml(node);
		try {
			// A missing chartType attribute becomes a PersistentModelParseException; an unknown
			// name still throws from valueOf.
			chartType = ChartType.fromPersistance(XmlUtil.readAttrNotNull(node, "chartType"));
		} catch (XmlUtil.NullException ex) {
			throw new PersistentModelParseException(ex);
		}
		rowGrandTotal = XmlUtil.readAttrDefaultFalse(node, "rowGrandTotal");
		columnGrandTotal = XmlUtil.readAttrDefaultFalse(node, "columnGrandTotal");

		// Each field set is replaced by a fresh one, so an absent Row, Column, Mark or Filter node
		// loads as an empty set, never as null.
		row = new AnalyticalFieldSet();
		IXmlElement nodeRow = XmlUtil.getChild(node, "Row");
		if (nodeRow != null) {
			row.fromXml(nodeRow);
		}
		column = new AnalyticalFieldSet();
		IXmlElement nodeColumn = XmlUtil.getChild(node, "Column");
		if (nodeColumn != null) {
			column.fromXml(nodeColumn);
		}
		markFieldSet = new MarkFieldSet();
		IXmlElement nodeMark = XmlUtil.getChild(node, "Mark");
		if (nodeMark != null) {
			markFieldSet.fromXml(nodeMark);
		}
		filterFieldSet = new FilterFieldSet();
		IXmlElement nodeFilter = XmlUtil.getChild(node, "Filter");
		if (nodeFilter != null) {
			filterFieldSet.fromXml(nodeFilter);
		}
	}

	/**
	 * 字段集逐个复制，元数据、参数与简报定义同原模型共用。
	 */
	public AnalyticalModel copy() {
		AnalyticalModel inst = new AnalyticalModel();
		sharedCopy(inst);
		inst.chartType = chartType;
		inst.row = row.copy();
		inst.column = column.copy();
		inst.markFieldSet = markFieldSet.copy();
		// A null filter set stays null; chart config and expand states are shared by reference,
		// not copied.
		inst.filterFieldSet = filterFieldSet == null ? null : filterFieldSet.copy();
		inst.rowGrandTotal = rowGrandTotal;
		inst.columnGrandTotal = columnGrandTotal;
		inst.chartConfig = chartConfig;
		inst.treeExpandStates = treeExpandStates;
		return inst;
	}
}
