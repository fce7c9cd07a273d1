/*
 * Holds a chart book: a Meta plus an ordered list of pages, each pairing an analytical or square
 * model with optional preferences. It converts the book to and from an XML tree rooted at
 * ABIChart. Reading first checks the stored version attribute and rewrites older XML layouts in
 * place. It then parses the meta and every Page, and finally runs model-level upgrades chosen by
 * the stored version, each touching only the first page. The reference and meta-field methods walk
 * every page and delegate to its model.
 */
package com.dornemex.abi.core.model.analysis;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.core.model.analysis.common.PartValue;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.common.filter.ContinuousFilter;
import com.dornemex.abi.core.model.analysis.common.filter.DiscreteFilter;
import com.dornemex.abi.core.model.analysis.longer.AbstractFieldSet;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.core.model.analysis.longer.ChartType;
import com.dornemex.abi.core.model.analysis.longer.FilterFieldSet;
import com.dornemex.abi.core.model.analysis.longer.preferences.AnalyticalPreferences;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.RollFieldSet;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.analysis.square.chart.Area;
import com.dornemex.abi.core.model.analysis.square.chart.Line;
import com.dornemex.abi.core.model.analysis.square.chart.PercentArea;
import com.dornemex.abi.core.model.analysis.square.chart.property.DialChartProperty;
import com.dornemex.abi.core.model.analysis.square.preferences.SquarePreperences;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.core.model.meta.MetaField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModelBook {
	/**
	 * Written on every save and compared as an int with the stored version. A stored value above
	 * it marks the book as too modern, so it must stay parseable by Integer.parseInt.
	 */
	private static final String VERSION = "20250922";
	public static final String XML_ROOT = "ABIChart";
	private Meta meta;
	private List<ModelPage> pages;
	/**
	 * Null until checkVersion meets a newer version. The assignment there autoboxes true to the
	 * cached Boolean.TRUE, so the identity test in fromXml matches.
	 */
	private Boolean isTooModern;

	/**
	 * The same list is passed to every page's model in page order. Requires pages to be set.
	 */
	public void fixReferences(List<OutsideReference> refItems) {
		for (ModelPage page : pages) {
			page.getModel().fixReferences(refItems);
		}
	}

	/**
	 * Null results from a model are skipped, so the returned list may be empty but is never null.
	 */
	public List<OutsideReference> pickReferences() {
		List<OutsideReference> allRefItems = new ArrayList<OutsideReference>();
		for (ModelPage page : pages) {
			List<OutsideReference> refItems = page.getModel().pickReferences();
			if (refItems != null)
				allRefItems.addAll(refItems);
		}
		return allRefItems;
	}

	public Meta getMeta() {
		return meta;
	}

	public void setMeta(Meta meta) {
		this.meta = meta;
	}

	public List<ModelPage> getPages() {
		return pages;
	}

	public void setPages(List<ModelPage> pages) {
		this.pages = pages;
	}

	/**
	 * Throws when pages is null, empty or holds more than one page.
	 */
	public ModelPage getSingleModelPage() {
		if (this.pages == null || this.pages.size() != 1)
			throw new RuntimeException("ModelPage is not single.");

		return this.pages.get(0);
	}

	/**
	 * Meta owners and expressions are fixed before any model is bound, so each model sees the
	 * resolved meta. Binding mutates every model. The set merges names used by several pages into
	 * one entry.
	 */
	public Set<String> lookupUsedMetaFields() {
		meta.fixMetaFieldOwner();
		meta.fixExprAndDependents();
		Set<String> all = new HashSet<String>();
		for (ModelPage page : pages) {
			IQingModel model = page.getModel();
			model.bindMeta(meta);
			all.addAll(model.lookupUsedMetaFields());
		}
		return all;
	}

	/**
	 * Meta is written before the pages, and Page children keep list order. Because the runtime
	 * VERSION is stamped, a book saved here reads back with no upgrade steps.
	 */
	public IXmlElement toXml() {
		IXmlElement root = XmlUtil.createNode(XML_ROOT);
		root.setAttribute("version", VERSION);
		meta.writeXmlToParent(root);
		for (ModelPage page : pages) {
			IXmlElement nodePage = XmlUtil.createNode("Page");
			page.toXml(nodePage);
			root.addChild(nodePage);
		}
		return root;
	}

	/**
	 * checkVersion may rewrite root before anything is parsed. For a too-modern book, parsing is
	 * still attempted; only a parse failure is reported as too modern. A successful parse of such
	 * a book runs no upgrades, because every upgradeModel threshold is below the runtime version.
	 */
	public void fromXml(IXmlElement root) throws PersistentModelParseException, PersistentModelTooModernException {
		int modelVersion = this.checkVersion(root);
		try {
			// Meta and pages are replaced, not merged, so a reused instance loses its previous
			// content.
			meta = new Meta();
			meta.readXmlFromParent(root);
			List<IXmlElement> pageNodes = XmlUtil.getChildren(root, "Page");
			pages = new ArrayList<ModelPage>(pageNodes.size());
			for (IXmlElement nodePage : pageNodes) {
				ModelPage page = new ModelPage();
				page.fromXml(nodePage);
				pages.add(page);
			}
		} catch (PersistentModelParseException ex) {
			if (isTooModern == Boolean.TRUE)
				throw new PersistentModelTooModernException(VERSION, Integer.toString(modelVersion));
			else
				throw ex;
		}
		this.upgradeModel(modelVersion);
	}

	/**
	 * Example: a stored "20200101" is above 20170228 but at most 20220401, so only the Gauge
	 * rewrite runs. A missing or non-numeric attribute becomes a parse exception.
	 */
	private int checkVersion(IXmlElement root) throws PersistentModelParseException {
		String version;
		try {
			version = XmlUtil.readAttrNotNull(root, "version");
		} catch (XmlUtil.NullException e) {
			throw new PersistentModelParseException("The attribute 'version' is missing.");
		}
		int runtimeVersion = Integer.parseInt(VERSION);
		int modelVersion;
		try {
			modelVersion = Integer.parseInt(version);
		} catch (NumberFormatException ex) {
			throw new PersistentModelParseException("Invalid version: " + version);
		}
		if (modelVersion > runtimeVersion) {
			this.isTooModern = true;
			return modelVersion;
		}
		// Order matters: the second rewrite reads root's Page child, which the first rewrite
		// creates for the oldest layouts.
		if (modelVersion <= 20170228) {
			this.upgradeXml20170228(root);
		}
		if (modelVersion <= 20220401) {
			this.upgradeXml20220401(root);
		}
		return modelVersion;
	}

	private void upgradeXml20170228(IXmlElement root) {
		// 版本变化：20170228
		// 变化前：
		// <ABIChart version="VERSION">
		// <AnalyticalModel />
		// <Preferences />
		// </ABIChart>
		//
		// 变化后：
		// <ABIChart version="VERSION">
		// <Page>
		// <AnalyticalModel />
		// <Preferences />
		// </Page>
		// </ABIChart>
		IXmlElement nodeAnalyticalModel = root.getChild("AnalyticalModel");
		IXmlElement nodePreferences = root.getChild("Preferences");
		IXmlElement nodePage = XmlUtil.createNode("Page");
		// AnalyticalModel is expected at the top level. Preferences is optional and moved only
		// when found.
		root.removeChild(nodeAnalyticalModel);
		nodePage.addChild(nodeAnalyticalModel);
		if (nodePreferences != null) {
			root.removeChild(nodePreferences);
			nodePage.addChild(nodePreferences);
		}
		root.addChild(nodePage);
	}

	/**
	 * Only the first Page and its SquareModel's Chart are inspected. For a Gauge chart, the
	 * Property node is removed, converted by DialChartProperty, and the result is appended back to
	 * the chart.
	 */
	private void upgradeXml20220401(IXmlElement root) {
		IXmlElement nodePage = root.getChild("Page");
		IXmlElement nodeSquare = nodePage.getChild("SquareModel");
		if (nodeSquare != null) {
			IXmlElement nodeChart = nodeSquare.getChild("Chart");
			// Gauge 图升级为 Dial 图
			if ("Gauge".equals(nodeChart.getAttribute("type"))) {
				nodeChart.setAttribute("type", SquareChartType.Dial.name());

				IXmlElement nodeProperty = nodeChart.getChild("Property");
				nodeChart.removeChild(nodeProperty);
				nodeProperty = DialChartProperty.upgradeGauge(nodeProperty);
				nodeChart.addChild(nodeProperty);
			}
		}
	}

	/**
	 * Each threshold is tested on its own in ascending order, so an old model passes through every
	 * later step. Example: 20230808 fails the first four tests because 20230808 < 20230808 is
	 * false, and runs only the last two. The two animation steps cover disjoint chart types, so
	 * their order does not change the result.
	 */
	private void upgradeModel(int modelVersion) {
		if (modelVersion <= 20170520) {
			this.upgradeModel20170520();
		}
		if (modelVersion < 20180323) {
			this.upgradeModelTo20180323();
		}
		if (modelVersion <= 20221215) {
			this.upgradeModel20221215();
		}
		if (modelVersion < 20230808) {
			this.upgradeModelTo20230808();
		}
		if (modelVersion < 20241119) {
			this.upgradeModelTo20241119();
		}
		if (modelVersion < 20250903) {
			this.upgradeModelTo20250903();
		}
	}

	private void upgradeModel20221215() {
		IQingModel model = this.getPages().get(0).getModel();
		if (model instanceof SquareModel) {
			SquareModel squareModel = (SquareModel) model;
			SquareChartType chartType = squareModel.getChartModel().getChartType();
			if (chartType == SquareChartType.Dial || chartType == SquareChartType.ProgressCircle) {
				// 动画默认为 ON
				squareModel.getChartModel().getChartProperty().setAnimation(true);
			}
		}
	}

	private void upgradeModel20170520() {
		// 日期筛选字段如果不是按年或按日分段，则初始化为全显示。
		Map<String, MetaField> metaFields = meta.createSearchingMap();

		// The cast is unconditional, so this step expects the first page to hold an
		// AnalyticalModel.
		AnalyticalModel model = (AnalyticalModel) getPages().get(0).getModel();
		FilterFieldSet filterFieldSet = model.getFilterFieldSet();
		int c = filterFieldSet.getFieldCount();
		for (int i = 0; i < c; i++) {
			AnalyticalField field = filterFieldSet.getField(i);
			String fieldName = field.getName();
			MetaField mf = metaFields.get(fieldName);
			if (mf == null)
				continue;
			if (DataType.DATE != mf.getDataType())
				continue;
			if (PartValue.DATE_YEAR == field.getPartValue() || PartValue.DATE_DAY == field.getPartValue())
				continue;
			// Assumes the filter list lines up with the field indexes and holds a DiscreteFilter
			// at each index.
			DiscreteFilter filter = (DiscreteFilter) filterFieldSet.getFilters().get(i);
			filter.setSelecteds(new ArrayList<>());
			filter.setFullValue(true);
		}
	}

	private void upgradeModelTo20180323() {
		AnalyticalModel model = (AnalyticalModel) getPages().get(0).getModel();
		// The row, column, mark and filter field sets each get their date format set from the part
		// value. Part values other than year, quarter and day keep their current format.
		upgragePartValueRelativeFormatString(model.getRow());
		upgragePartValueRelativeFormatString(model.getColumn());
		upgragePartValueRelativeFormatString(model.getMarkFieldSet());
		upgragePartValueRelativeFormatString(model.getFilterFieldSet());
	}

	private void upgragePartValueRelativeFormatString(AbstractFieldSet fieldSet) {
		int c = fieldSet.getFieldCount();
		for (int i = 0; i < c; i++) {
			AnalyticalField field = fieldSet.getField(i);
			PartValue partValue = field.getPartValue();
			if (partValue == null)
				continue;
			switch (partValue) {
				case DATE_YEAR:
					field.setDateFormat("yyyy");
					break;
				case DATE_QUARTER:
					field.setDateFormat("第q季度");
					break;
				case DATE_DAY:
					field.setDateFormat("d");
					break;
				default:
					break;
			}
		}
	}

	/**
	 * For analytical Line, MultiLine and Area charts, only the last column field is converted. For
	 * square Line, Area and PercentArea charts, the first x-axis field and every roll field are
	 * converted.
	 */
	private void upgradeModelTo20230808() {
		IQingModel model = this.getPages().get(0).getModel();
		if (model instanceof AnalyticalModel) {
			AnalyticalModel analyticalModel = (AnalyticalModel) model;
			ChartType chartType = analyticalModel.getChartType();
			if (chartType == ChartType.Line || chartType == ChartType.MultiLine || chartType == ChartType.Area) {
				// 取最后一个作为 X 轴的日期
				int count = analyticalModel.getColumn().getFieldCount();
				AnalyticalField field = count > 0 ? analyticalModel.getColumn().getField(count - 1) : null;
				if (field != null) {
					this.upgradeModelTo20230808(field);
				}
			}
		} else if (model instanceof SquareModel) {
			AbstractChart chart = ((SquareModel) model).getChartModel();
			FieldSet fieldSet;
			if (chart instanceof Line) {
				fieldSet = ((Line) chart).getXAxis();
			} else if (chart instanceof Area) {
				fieldSet = ((Area) chart).getXAxis();
			} else if (chart instanceof PercentArea) {
				fieldSet = ((PercentArea) chart).getXAxis();
			} else {
				// Other square chart types return here, so their roll fields are not converted
				// either.
				return;
			}
			if (fieldSet.getFieldCount() > 0) {
				this.upgradeModelTo20230808(fieldSet.getField(0));
			}
			RollFieldSet rollFieldSet = chart.getRoll();
			if (rollFieldSet != null) {
				for (int i = 0; i < rollFieldSet.getFieldCount(); i++) {
					this.upgradeModelTo20230808(rollFieldSet.getField(i));
				}
			}
		}
	}

	/**
	 * Only dimension fields with a part value change. Example: DATE_MONTH becomes DATE_YM, while
	 * DATE_YEAR and other values stay as they are.
	 */
	private void upgradeModelTo20230808(AnalyticalField field) {
		if (field.isDimension() && field.getPartValue() != null) {
			switch (field.getPartValue()) {
				case DATE_QUARTER:
					field.setPartValue(PartValue.DATE_YQ);
					break;
				case DATE_DAY:
					field.setPartValue(PartValue.DATE_YMD);
					break;
				case DATE_MONTH:
					field.setPartValue(PartValue.DATE_YM);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Fields whose filter is a ContinuousFilter are flagged continuous. Since nothing is removed,
	 * walking backwards gives the same result as walking forwards.
	 */
	private void upgradeModelTo20241119() {
		IQingModel model = this.getPages().get(0).getModel();
		if (model instanceof AnalyticalModel) {
			AnalyticalModel analyticalModel = (AnalyticalModel) model;
			FilterFieldSet filterFieldSet = analyticalModel.getFilterFieldSet();
			for (int i = filterFieldSet.getFieldCount() - 1; i >= 0; i--) {
				AbstractAnalyticalFilter filter = filterFieldSet.getFilter(i);
				if (filter instanceof ContinuousFilter) {
					AnalyticalField field = filterFieldSet.getField(i);
					field.setContinuous(true);
				}
			}
		}
	}

	private void upgradeModelTo20250903() {
		IQingModel model = this.getPages().get(0).getModel();
		if (model instanceof SquareModel) {
			SquareModel squareModel = (SquareModel) model;
			SquareChartType chartType = squareModel.getChartModel().getChartType();
			// Together with the 20221215 step, an old square book ends with animation on for Dial
			// and ProgressCircle, untouched for KPI, and off for all others.
			if (chartType != SquareChartType.ProgressCircle && chartType != SquareChartType.Dial
					&& chartType != SquareChartType.KPI) {
				// 除这 3 个图外，动画默认为 OFF
				squareModel.getChartModel().getChartProperty().setAnimation(false);
			}
		}
	}

	public static class ModelPage {
		/**
		 * Set only by setModel from the model's class and never written by toXml.
		 */
		private String type; // L,S
		private IQingModel model;
		private IPreferences preferences;// may be null
		private String name;
		/**
		 * fromXml leaves this TRUE or null, and toXml treats null as false, so false is never
		 * stored.
		 */
		private Boolean current; // default = false

		public IQingModel getModel() {
			return model;
		}

		/**
		 * For an unknown model class, the model is already assigned when the exception is thrown.
		 */
		public void setModel(IQingModel model) {
			this.model = model;
			if (this.model instanceof AnalyticalModel) {
				type = "L";
			} else if (this.model instanceof SquareModel) {
				type = "S";
			} else {
				throw new RuntimeException("Unknow model type.");
			}
		}

		public IPreferences getPreferences() {
			return preferences;
		}

		/**
		 * Only the two known model kinds serialise. The Preferences child is written only when
		 * preferences is set.
		 */
		public void toXml(IXmlElement node) {
			XmlUtil.writeAttrWhenExist(node, "name", name);
			XmlUtil.writeAttrDefaultFalse(node, "current", current == null ? false : current);
			IXmlElement nodeModel;
			if (model instanceof AnalyticalModel) {
				nodeModel = XmlUtil.createNode("AnalyticalModel");
			} else if (model instanceof SquareModel) {
				nodeModel = XmlUtil.createNode("SquareModel");
			} else {
				throw new RuntimeException("Modify here.");
			}
			model.toXml(nodeModel);
			node.addChild(nodeModel);
			if (preferences != null) {
				IXmlElement nodePreferences = XmlUtil.createNode("Preferences");
				preferences.toXml(nodePreferences);
				node.addChild(nodePreferences);
			}
		}

		/**
		 * AnalyticalModel is looked up first, so it wins if a page somehow holds both nodes.
		 * Preferences of the matching kind are always created, so after fromXml they are non-null
		 * even without a Preferences node.
		 */
		public void fromXml(IXmlElement node) throws PersistentModelParseException {
			name = XmlUtil.readAttrWhenExist(node, "name");
			current = XmlUtil.readAttrDefaultFalse(node, "current") ? Boolean.TRUE : null;
			IQingModel qingModel;
			IXmlElement nodeModel = XmlUtil.getChild(node, "AnalyticalModel");
			if (nodeModel == null) {
				nodeModel = XmlUtil.getChild(node, "SquareModel");
				if (nodeModel == null) {
					throw new PersistentModelParseException("Model node not found in page.");
				}
				qingModel = new SquareModel();
				preferences = new SquarePreperences();
			} else {
				qingModel = new AnalyticalModel();
				preferences = new AnalyticalPreferences();
			}
			qingModel.fromXml(nodeModel);
			this.setModel(qingModel);
			IXmlElement nodePreferences = XmlUtil.getChild(node, "Preferences");
			if (nodePreferences != null) {
				preferences.fromXml(nodePreferences);
			}
		}

		/**
		 * Meta must be fixed before binding. The steps follow the same order as
		 * lookupUsedMetaFields, with preferences bound last.
		 */
		public static void prepareForExecuting(Meta meta, IQingModel model, IPreferences preferences) {
			meta.fixMetaFieldOwner();
			meta.fixExprAndDependents();
			model.bindMeta(meta);
			model.bindPreferences(preferences);
		}
	}

	/**
	 * The single page has no name, current flag or preferences, and setModel rejects unknown model
	 * types. Meta is stored as given, without fixing.
	 */
	public static ModelBook createFromOneModel(Meta meta, IQingModel model) {
		ModelPage modelPage = new ModelPage();
		modelPage.setModel(model);
		List<ModelPage> pages = new ArrayList<ModelPage>(1);
		pages.add(modelPage);
		ModelBook modelBook = new ModelBook();
		modelBook.setMeta(meta);
		modelBook.setPages(pages);
		return modelBook;
	}
}
