/*
 * Holds chart display settings. The label and legend flags are attributes on the node itself.
 * Table, pie and rect-tree settings are nested child elements named Table, Pie and RectTree, and
 * each is present only when its config object is non-null. The flags are nullable Booleans, so
 * "not set" is kept apart from false, and each getter applies its own default. The two flags
 * default in opposite directions: a label shows only when explicitly true, while a legend shows
 * unless explicitly false. fromXml always assigns the two flags from the attribute reads. The
 * nested configs are replaced only when their child element exists.
 */
package com.dornemex.abi.core.model.analysis.longer.preferences;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.longer.ParallelMeasureLayout;

public class ChartConfig {

	private Boolean showLabel;
	private Boolean showLegend;

	private TableConfig table;
	private PieChartConfig pie;
	private RectTreeChartConfig rectTree; // 矩形树图 rect-tree chart

	/**
	 * null and false both give false; only an explicit true shows labels.
	 */
	public boolean isShowLabel() {
		return Boolean.TRUE.equals(showLabel);
	}

	/**
	 * null gives true, so a config with no showLegend attribute shows the legend.
	 */
	public boolean isShowLegend() {
		return !Boolean.FALSE.equals(showLegend);
	}

	public TableConfig getTableConfig() {
		return table;
	}

	public PieChartConfig getPieChartConfig() {
		return pie;
	}

	public RectTreeChartConfig getRectTreeChartConfig() {
		return rectTree;
	}

	public void toXml(IXmlElement node) {
		if (table != null) {
			IXmlElement xmlTable = XmlUtil.createNode("Table");
			table.toXml(xmlTable);
			node.addChild(xmlTable);
		}

		XmlUtil.writeAttrBoolWhenExist(node, "showLabel", showLabel);
		XmlUtil.writeAttrBoolWhenExist(node, "showLegend", showLegend);

		if (pie != null) {
			IXmlElement xmlPie = XmlUtil.createNode("Pie");
			pie.toXml(xmlPie);
			node.addChild(xmlPie);
		}

		if (rectTree != null) {
			IXmlElement xmlRectTree = XmlUtil.createNode("RectTree");
			rectTree.toXml(xmlRectTree);
			node.addChild(xmlRectTree);
		}
	}

	public void fromXml(IXmlElement node) throws PersistentModelParseException {
		IXmlElement xmlTable = node.getChild("Table");
		if (xmlTable != null) {
			table = new TableConfig();
			table.fromXml(xmlTable);
		}

		// Assigned on every read, unlike the nested configs, which are only replaced when their
		// child is present.
		showLabel = XmlUtil.readAttrBoolWhenExist(node, "showLabel");
		showLegend = XmlUtil.readAttrBoolWhenExist(node, "showLegend");

		IXmlElement xmlPie = node.getChild("Pie");
		if (xmlPie != null) {
			pie = new PieChartConfig();
			pie.fromXml(xmlPie);
		}

		IXmlElement xmlRectTree = node.getChild("RectTree");
		if (xmlRectTree != null) {
			rectTree = new RectTreeChartConfig();
			rectTree.fromXml(xmlRectTree);
		}
	}

	public static class TableConfig {

		private Boolean totalAhead;
		/**
		 * AtColumn is the default. toXml omits it, and fromXml restores AtColumn when the
		 * attribute is absent, so a default layout round-trips with no attribute written.
		 */
		private ParallelMeasureLayout parallelMeasureLayout = ParallelMeasureLayout.AtColumn;
		private Boolean frozenTop;
		private Boolean frozenLeft;

		/**
		 * An unset value reads as false.
		 */
		public boolean isTotalAhead() {
			return Boolean.TRUE.equals(totalAhead);
		}

		public void setTotalAhead(boolean isTotalAhead) {
			this.totalAhead = isTotalAhead;
		}

		public ParallelMeasureLayout getParallelMeasureLayout() {
			return parallelMeasureLayout;
		}

		public void setParallelMeasureLayout(ParallelMeasureLayout parallelMeasureLayout) {
			this.parallelMeasureLayout = parallelMeasureLayout;
		}

		public void toXml(IXmlElement node) {
			XmlUtil.writeAttrBoolWhenExist(node, "totalAhead", totalAhead);
			if (parallelMeasureLayout != ParallelMeasureLayout.AtColumn) {
				XmlUtil.writeAttrWhenExist(node, "parallelMeasureLayout", parallelMeasureLayout.toPersistance());
			}
			XmlUtil.writeAttrBoolWhenExist(node, "frozenTop", frozenTop);
			XmlUtil.writeAttrBoolWhenExist(node, "frozenLeft", frozenLeft);
		}

		public void fromXml(IXmlElement node) throws PersistentModelParseException {
			totalAhead = XmlUtil.readAttrBoolWhenExist(node, "totalAhead");
			String pml = XmlUtil.readAttrWhenExist(node, "parallelMeasureLayout");
			// "AtRow" gives AtRow. A misspelling such as "atrow" also gives AtColumn, through the
			// fallback in fromPersistance.
			parallelMeasureLayout = pml == null ? ParallelMeasureLayout.AtColumn : ParallelMeasureLayout.fromPersistance(pml);
			frozenTop = XmlUtil.readAttrBoolWhenExist(node, "frozenTop");
			frozenLeft = XmlUtil.readAttrBoolWhenExist(node, "frozenLeft");
		}
	}

	public static class PieChartConfig {

		/**
		 * Nullable so that an absent attribute stays absent when written back. getTopN turns null
		 * into -1.
		 */
		private Integer topN;
		private Integer labelType;
		private Boolean hideNegative;

		public int getTopN() {
			return topN == null ? -1 : topN.intValue();
		}

		public boolean isHideNegative() {
			return Boolean.TRUE.equals(hideNegative);
		}

		/**
		 * Returned as is, so callers get null when no labelType was read.
		 */
		public Integer getLabelType() {
			return labelType;
		}

		public void toXml(IXmlElement node) {
			XmlUtil.writeAttrIntWhenExist(node, "topN", topN);
			XmlUtil.writeAttrIntWhenExist(node, "labelType", labelType);
			XmlUtil.writeAttrBoolWhenExist(node, "hideNegative", hideNegative);
		}

		public void fromXml(IXmlElement node) throws PersistentModelParseException {
			// Each attribute is assigned on every read, so values not in the node are replaced by
			// whatever the read returns for a missing attribute.
			topN = XmlUtil.readAttrIntWhenExist(node, "topN");
			labelType = XmlUtil.readAttrIntWhenExist(node, "labelType");
			hideNegative = XmlUtil.readAttrBoolWhenExist(node, "hideNegative");
		}
	}

	public static class RectTreeChartConfig {

		// null is treated as false: negative values are drawn
		private Boolean hideNegative;

		public boolean isHideNegative() {
			return Boolean.TRUE.equals(hideNegative);
		}

		/**
		 * The only setting here is hideNegative, written as an attribute on the RectTree node.
		 */
		public void toXml(IXmlElement node) {
			XmlUtil.writeAttrBoolWhenExist(node, "hideNegative", hideNegative);
		}

		public void fromXml(IXmlElement node) throws PersistentModelParseException {
			hideNegative = XmlUtil.readAttrBoolWhenExist(node, "hideNegative");
		}
	}
}
