/*
 * Groups the optional preferences of an analysis into five parts. Three of them are plain strings
 * stored as CDATA text (designer status, export setting, export config). The other two are
 * structured objects with their own toXml and fromXml (exhibition status, chart config). toXml
 * writes a child only for parts that are non-null. fromXml reads a part only when its child
 * element exists, so a missing child leaves the field's current value in place. Values enter the
 * object only through fromXml, and the getters return them as read.
 */
package com.dornemex.abi.core.model.analysis.longer.preferences;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.IPreferences;

public class AnalyticalPreferences implements IPreferences {

	private String designerStatus;
	private ExhibitionStatus exhibitionStatus;
	private ChartConfig chartConfig;
	private String exportSetting;
	private String exportConfig;

	public ExhibitionStatus getExhibitionStatus() {
		return exhibitionStatus;
	}

	public ChartConfig getChartConfig() {
		return chartConfig;
	}

	public String getExportSetting() {
		return exportSetting;
	}

	public String getExportConfig() {
		return exportConfig;
	}

	@Override
	public void toXml(IXmlElement node) {
		// Each null part produces no child element, so an object that has read nothing writes an
		// empty node.
		if (designerStatus != null) {
			IXmlElement nodeDesigner = XmlUtil.createNode("DesignerStatus");
			XmlUtil.addCdata(nodeDesigner, designerStatus);
			node.addChild(nodeDesigner);
		}

		if (exhibitionStatus != null) {
			IXmlElement nodeExhibition = XmlUtil.createNode("ExhibitionStatus");
			exhibitionStatus.toXml(nodeExhibition);
			node.addChild(nodeExhibition);
		}

		if (chartConfig != null) {
			IXmlElement nodeConfig = XmlUtil.createNode("ChartConfig");
			chartConfig.toXml(nodeConfig);
			node.addChild(nodeConfig);
		}

		if (exportSetting != null) {
			IXmlElement nodeExport = XmlUtil.createNode("ExportSetting");
			XmlUtil.addCdata(nodeExport, exportSetting);
			node.addChild(nodeExport);
		}

		if (exportConfig != null) {
			IXmlElement nodeExportConfig = XmlUtil.createNode("ExportConfig");
			XmlUtil.addCdata(nodeExportConfig, exportConfig);
			node.addChild(nodeExportConfig);
		}
	}

	@Override
	public void fromXml(IXmlElement node) throws PersistentModelParseException {

		// Each part is looked up by its child name and skipped when getChild finds nothing.
		IXmlElement nodeDesigner = node.getChild("DesignerStatus");
		if (nodeDesigner != null) {
			designerStatus = XmlUtil.getCdata(nodeDesigner);
		}

		IXmlElement nodeExhibition = node.getChild("ExhibitionStatus");
		if (nodeExhibition != null) {
			// A new instance is built for each read, so nothing carries over from a previously
			// held ExhibitionStatus.
			exhibitionStatus = new ExhibitionStatus();
			exhibitionStatus.fromXml(nodeExhibition);
		}

		IXmlElement nodeConfig = node.getChild("ChartConfig");
		if (nodeConfig != null) {
			chartConfig = new ChartConfig();
			chartConfig.fromXml(nodeConfig);
		}

		IXmlElement nodeExport = node.getChild("ExportSetting");
		if (nodeExport != null) {
			exportSetting = XmlUtil.getCdata(nodeExport);
		}

		IXmlElement nodeExportConfig = node.getChild("ExportConfig");
		if (nodeExportConfig != null) {
			exportConfig = XmlUtil.getCdata(nodeExportConfig);
		}
	}

}
