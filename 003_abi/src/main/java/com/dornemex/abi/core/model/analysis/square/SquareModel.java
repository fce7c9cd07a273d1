/*
 * Models a square chart component as one chart definition plus an ordered list of filter items, on
 * top of the shared state handled by AbstractQingModel. Persistence writes the shared part first,
 * then Filters, then a Chart node typed through SquareChartType; reading follows the same order.
 * Several operations walk the chart's fields with an AbstractFieldVisitor and then the filter
 * fields separately: meta binding, missing-field search and used-field lookup. Outside references
 * are exchanged through pickReferences and fixReferences, and an index marker can record where
 * extra filters begin. Most methods dereference chart without a check, so a chart must be set, by
 * fromXml, copy or setChartModel, before they run.
 */
package com.dornemex.abi.core.model.analysis.square;

import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.BriefOutputException;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.AbstractQingModel;
import com.dornemex.abi.core.model.analysis.IPreferences;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.BeyondMarksDependencyOrchestrator;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.core.model.analysis.common.brief.BriefOutputDefinition;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.common.filter.TopNFilter;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.core.model.parser.StyleScriptParser;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 广场组件的模型定义
 * 
 */
public class SquareModel extends AbstractQingModel {
	/**
	 * May be null, meaning no filters; every reader here checks for null, but copy always gives
	 * the new model a non-null list.
	 */
	private List<FilterItem> filters;
	private AbstractChart chart; // 某类图表

	@Override
	public void fixReferences(List<OutsideReference> refItems) {
		// Exits before touching refItems when the chart has none, so refItems is only needed to be
		// non-null when references exist.
		List<OutsideReference> referenceList = chart.getOutsideReferences();
		if (referenceList == null) {
			return;
		}
		// Indexes incoming items by uid; with duplicate uids the later item wins. Chart references
		// with no matching uid are left unchanged.
		Map<String, OutsideReference> searching = new HashMap<String, OutsideReference>(refItems.size());
		int c = refItems.size();
		for (int i = 0; i < c; i++) {
			OutsideReference item = refItems.get(i);
			searching.put(item.getUid(), item);
		}
		for (OutsideReference reference : referenceList) {
			OutsideReference ref = searching.get(reference.getUid());
			if (ref != null)
				reference.accept(ref);
		}
	}

	@Override
	public List<OutsideReference> pickReferences() {
		// Builds a new list, but the reference objects in it are the chart's own, not copies.
		List<OutsideReference> refItems = new ArrayList<OutsideReference>();
		List<OutsideReference> referenceList = chart.getOutsideReferences();
		if (referenceList != null) {
			for (OutsideReference reference : referenceList) {
				// References of type "Map" with this one uid are left out of the picked list; all
				// others are passed through in chart order.
				if("Map".equals(reference.getRefType()) && "map20180808_china".equals(reference.getUid())){
					continue;
				}
				refItems.add(reference);
			}
		}

		return refItems;
	}

	public void setChartModel(AbstractChart chart) {
		this.chart = chart;
	}

	public AbstractChart getChartModel() {
		return chart;
	}

	public void setFilters(List<FilterItem> filters) {
		this.filters = filters;
	}

	public List<FilterItem> getFilters() {
		return filters;
	}

	/**
	 * -1 means no mark. When set, it holds the filter count at the time of marking, 0 if filters
	 * was null. Filters at that index and beyond were appended after the mark; with 3 filters
	 * marked, later additions start at index 3. transient keeps it out of Java serialization.
	 */
	private transient int additionalFilterMergeIndexMarker = -1;
	
	public void markFilterCountBeforeAdditionalMerge() {
		additionalFilterMergeIndexMarker = filters == null ? 0 : filters.size();
	}
	
	public void clearAdditionalFilterMergeMarker() {
		additionalFilterMergeIndexMarker = -1;
	}
	
	public int getAdditionalFilterMergeIndexMarkerForTopN() {
		return additionalFilterMergeIndexMarker;
	}
	
	public void parseConditionStyleExprs() {
		AbstractChartProperty property = chart.getChartProperty();
		if (property == null)
			return;
		List<String> scripts = property.getStyleScripts();
		StyleScriptParser.Type parserType = property.getStyleScriptParserType();
		if (scripts == null || parserType == null)
			return;

		// Stays null unless at least one script parses, so the property gets null rather than an
		// empty list when every script fails.
		List<IExpr> exprs = null;
		for (int i = 0; i < scripts.size(); i++) {
			String formula = scripts.get(i);
			IExpr expr = null;
			try {
				// A script that fails to parse is logged at debug level and dropped, so the
				// resulting list can be shorter than the script list. For scripts [a, bad, c] it
				// holds the expressions for a and c only, and their positions shift.
				expr = StyleScriptParser.parse(parserType, formula);
			} catch (ParserException ex) {
				LogUtil.debug("", ex);
			}
			if (expr != null) { // 放行
				if (exprs == null) {
					exprs = new ArrayList<IExpr>();
				}
				exprs.add(expr);
			}
		}
		// Replaces any earlier expressions on the property, including with null.
		property.setStyleExprs(exprs);
	}

	public void parseBriefOutputExprs(II18nContext i18nCtx) throws BriefOutputException {
		List<BriefOutputDefinition> bods = getBriefOutputDefinitions();
		if (bods != null) {
			for (BriefOutputDefinition bod : bods) {
				parseBriefOutputExprs(bod, i18nCtx);
			}
		}
	}

	@Override
	public void safetyTemplate() {
		if (filters != null) {
			for (FilterItem item : filters) {
				// Assumes each filter item carries a non-null filter.
				item.getFilter().safety();
			}
		}
	}

	@Override
	public void bindPreferences(IPreferences preferences) {

	}

	@Override
	protected void fixMetaFieldBinding(Meta meta) {
		// The lookup map is built once and shared by the chart visitor and the filter loop.
		final Map<String, MetaField> metaFields = meta.createSearchingMap();

		// 图表段
		chart.visitEachField(new AbstractChart.AbstractFieldVisitor() {
			@Override
			public boolean visit(AnalyticalField field) {
				field.fixMetaFieldBinding(metaFields);
				// Returning false from each visit makes the visitor handle every chart field.
				return false;
			}
		});

		// 过滤段
		if (filters != null) {
			for (FilterItem item : filters) {
				item.getField().fixMetaFieldBinding(metaFields);
			}
		}
	}

	public void fixMetaFieldBinding(AnalyticalField field) {
		Map<String, MetaField> metaFields = getMeta().createSearchingMap();
		field.fixMetaFieldBinding(metaFields);
	}

	public void searchMissingMetaFields(final List<String> lostMetaFields, final List<String> invalidMetaFields) {
		AbstractChart.AbstractFieldVisitor visitor = new AbstractChart.AbstractFieldVisitor() {
			@Override
			public boolean visit(AnalyticalField field) {
				MetaField mf = field.getMetaField();
				// Lost is checked first, so a field that is both lost and invalid is reported
				// once, as lost.
				if (mf.isLost()) {
					String displayName = mf.getFullDisplayName(); // 无展示名称时使用全名
					// An empty or null display name falls back to the full name, so the lost list
					// never gets a blank entry from this path.
					displayName = (displayName == null || "".equals(displayName)) ? mf.getFullName() : displayName;
					lostMetaFields.add(displayName);
				} else if (mf.isInvalid()) {
					invalidMetaFields.add(mf.getFullDisplayName());
				}
				return false;
			}
		};
		chart.visitEachField(visitor);
		if (filters != null) {
			for (int i = 0; i < filters.size(); i++) {
				AnalyticalField field = filters.get(i).getField();
				// Filter fields are fed to the same visitor directly, since visitEachField covers
				// only the chart.
				visitor.visit(field);
			}
		}
	}

	@Override
	public Set<String> lookupUsedMetaFields() {
		final Set<String> fields = new HashSet<String>();
		AbstractChart.AbstractFieldVisitor visitor = new AbstractChart.AbstractFieldVisitor() {
			@Override
			public boolean visit(AnalyticalField field) {
				MetaField mf = field.getMetaField();
				// A calculated field adds the fields it depends on instead of its own name; a
				// plain field adds its full name.
				if (mf.isCalculation()) {
					Set<String> dependence = mf.getAllDependence();
					if (dependence != null)
						fields.addAll(dependence);
				} else {
					fields.add(mf.getFullName());
				}
				// A field sorted by another field pulls that field in as well, whether or not it
				// is a calculation.
				if (mf.getSortAccordingFieldFullName() != null) {
					fields.add(mf.getSortAccordingFieldFullName());
				}
				return false;
			}
		};
		chart.visitEachField(visitor);

		if (filters != null) {
			for (int i = 0; i < filters.size(); i++) {
				FilterItem filterItem = filters.get(i);
				AnalyticalField field = filterItem.getField();
				visitor.visit(field);

				AbstractAnalyticalFilter filter = filterItem.getFilter();
				if (filter instanceof TopNFilter) {
					// A TopN filter may rank by a measure not otherwise used in the chart, so its
					// sort measure id is added when non-empty.
					String topNSortMeasureId = ((TopNFilter) filter).getSortMeasureId();
					if (topNSortMeasureId != null && !topNSortMeasureId.isEmpty()) {
						fields.add(topNSortMeasureId);
					}
				}
			}
		}

		// 次生依赖
		BeyondMarksDependencyOrchestrator.collectStandardSquare(this, fields);

		// Runs last and adds fields referenced inside chart property settings. This call requires
		// the chart property to be non-null.
		Set<String> fieldsInsideProperty = chart.getChartProperty().searchUsedMetaFields();
		if (fieldsInsideProperty != null) {
			fields.addAll(fieldsInsideProperty);
		}

		return fields;
	}

	@Override
	public void visitFilters(IFilterVisitor visitor) {
		if (filters != null) {
			for (FilterItem filterItem : filters) {
				AnalyticalField field = filterItem.getField();
				AbstractAnalyticalFilter filter = filterItem.getFilter();
				visitor.visit(field, filter);
			}
		}
	}

	@Override
	public void toXml(IXmlElement node) {
		// The shared part must be written first, because fromXml reads it back in the same order.
		sharedToXml(node);

		// 过滤
		if (filters != null) {
			IXmlElement nodeFilters = XmlUtil.createNode("Filters");
			node.addChild(nodeFilters);
			for (FilterItem item : filters) {
				IXmlElement nodeFilter = XmlUtil.createNode("Item");
				item.toXml(nodeFilter);
				nodeFilters.addChild(nodeFilter);
			}
		}

		// 图表
		IXmlElement nodeChart = XmlUtil.createNode("Chart");
		chart.toXml(nodeChart);
		// The type attribute is added after chart.toXml fills the node, and fromXml needs it to
		// choose the chart class.
		XmlUtil.writeAttrNotNull(nodeChart, "type", chart.getChartType().toPersistance());
		node.addChild(nodeChart);
	}

	@Override
	public void fromXml(IXmlElement node) throws PersistentModelParseException {
		sharedFromXml(node);

		// 过滤
		IXmlElement nodeFilters = XmlUtil.getChild(node, "Filters");
		// With no Filters node, the filters field is not touched and keeps whatever it held before
		// the call.
		if (nodeFilters != null) {
			List<IXmlElement> itemNodes = XmlUtil.getChildren(nodeFilters, "Item");
			filters = new ArrayList<FilterItem>(itemNodes.size());
			for (IXmlElement nodeItem : itemNodes) {
				FilterItem item = new FilterItem();
				item.fromXml(nodeItem);
				filters.add(item);
			}
		}

		// 图表
		IXmlElement nodeChart;
		try {
			nodeChart = XmlUtil.getChildNotNull(node, "Chart");
		} catch (XmlUtil.NullException ex) {
			throw new PersistentModelParseException(ex);
		}
		String type;
		try {
			// A missing Chart node or type attribute fails the parse, but an unrecognized type
			// value falls back to Column through fromPersistance.
			type = XmlUtil.readAttrNotNull(nodeChart, "type");
		} catch (XmlUtil.NullException ex) {
			throw new PersistentModelParseException(ex);
		}
		SquareChartType chartType = SquareChartType.fromPersistance(type);
		Class<? extends AbstractChart> clazz = chartType.getChartClass();
		try {
			// Creates an empty chart of the chosen class through its no-argument constructor, then
			// lets that chart read its own content from the node.
			chart = clazz.newInstance();
		} catch (InstantiationException ex) {
			throw new PersistentModelParseException(ex);
		} catch (IllegalAccessException ex) {
			throw new PersistentModelParseException(ex);
		}
		chart.fromXml(nodeChart);
	}

	public SquareModel copy() {
		SquareModel inst = new SquareModel();
		sharedCopy(inst);
		// The chart and each filter item are copied through their own copy methods, while the
		// shared part is handled by sharedCopy.
		inst.chart = chart.copy();
		inst.filters = new ArrayList<FilterItem>();
		if (filters != null) {
			for (FilterItem item : filters) {
				inst.filters.add(item.copy());
			}
		}
		return inst;
	}

	/**
	 * 是否含有数据集级计算
	 */
	public boolean isContainsCubeInterlineCalculation() {
		// A set serves as a mutable flag because the anonymous visitor can only reach final
		// locals; any entry means a match was found.
		final Set<Boolean> isFound = new HashSet<Boolean>();
		// Uses visitAllFields, unlike the meta-binding paths above, which use visitEachField.
		chart.visitAllFields(new AbstractChart.AbstractFieldVisitor() {
			@Override
			public boolean visit(AnalyticalField field) {
				if (field.getMetaField().isCubeInterlineCalculation()) {
					isFound.add(true);
					// Returns true as soon as a matching field is found; the answer is true if any
					// visited field matched.
					return true;
				}
				return false;
			}
		});
		return !isFound.isEmpty();
	}

	/**
	 * 获取与过滤字段对应的维度字段（日期同部分或自定义期间）
	 */
	public Set<AnalyticalField> getCubeInterlineDimensions(final AnalyticalField filterField) {
		final Set<AnalyticalField> collector = new HashSet<AnalyticalField>();
		chart.visitAllFields(new AbstractChart.AbstractFieldVisitor() {
			@Override
			public boolean visit(AnalyticalField field) {
				// Matches dimension fields bound to the very same MetaField object as the filter
				// field, compared by reference.
				if (field.isDimension() && field.getMetaField() == filterField.getMetaField()) {
					// A date field also needs the same part value as the filter field, while a
					// field whose meta field has a custom period qualifies with no part check. For
					// example, a date dimension using a different part than the filter is skipped
					// unless a custom period is set.
					if ((field.getDataType() == DataType.DATE && field.getPartValue() == filterField.getPartValue()) || field.getMetaField().getCustomPeriod() != null) {
						collector.add(field);
					}
				}
				return false;
			}
		});
		return collector;
	}

}
