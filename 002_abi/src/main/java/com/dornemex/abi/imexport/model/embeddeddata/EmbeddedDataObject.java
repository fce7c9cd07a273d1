/*
 * Bundles one embedded data set: its attribute map, optional Qs info and the schemas it relies on.
 * toXml starts from the EmbeddedData element produced by the info and appends QsInfo and Schemas
 * children. fromXml rebuilds all three parts from that element, exportFile writes their files into
 * the zip and endCleanFiles removes them. embeddedDataInfo must be set before toXml, since it
 * provides the root element.
 */
package com.dornemex.abi.imexport.model.embeddeddata;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.imexport.model.SchemaObject;
import com.dornemex.abi.util.CollectionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

public class EmbeddedDataObject {

	private EmbeddedDataInfo embeddedDataInfo;

	private EmbeddedDataQsInfo embeddedDataQsInfo;

	private List<SchemaObject> schemaObjs;

	public EmbeddedDataInfo getEmbeddedDataInfo() {
		return embeddedDataInfo;
	}

	public void setEmbeddedDataInfo(EmbeddedDataInfo embeddedDataInfo) {
		this.embeddedDataInfo = embeddedDataInfo;
	}

	public EmbeddedDataQsInfo getEmbeddedDataQsInfo() {
		return embeddedDataQsInfo;
	}

	public void setEmbeddedDataQsInfo(EmbeddedDataQsInfo embeddedDataQsInfo) {
		this.embeddedDataQsInfo = embeddedDataQsInfo;
	}

	public List<SchemaObject> getSchemaObjs() {
		return schemaObjs;
	}

	public void setSchemaObjs(List<SchemaObject> schemaObjs) {
		this.schemaObjs = schemaObjs;
	}

	public IXmlElement toXml() {

		IXmlElement embedDataElement = embeddedDataInfo.toXml();

		if (embeddedDataQsInfo != null) {
			IXmlElement qsInfoElement = embeddedDataQsInfo.toXml();
			embedDataElement.addChild(qsInfoElement);
		}

		if (schemaObjs != null && !schemaObjs.isEmpty()) {
			IXmlElement schemasElement = XmlUtil.createNode("Schemas");
			for (SchemaObject schemaObj : schemaObjs) {
				schemasElement.addChild(schemaObj.toXml());
			}
			embedDataElement.addChild(schemasElement);
		}
		return embedDataElement;
	}

	/**
	 * hasSchemaExported lets the caller skip schema files already written to this zip, so the same
	 * entry is not added twice, which ZipOutputStream rejects. The Qs file is written either way.
	 */
	public void exportFile(ZipOutputStream zos, boolean hasSchemaExported) throws IOException {

		if (schemaObjs != null && !hasSchemaExported) {
			for (SchemaObject schemaObj : schemaObjs) {
				schemaObj.exportFile(zos);
			}
		}
		if (embeddedDataQsInfo != null) {
			embeddedDataQsInfo.exportFile(zos);
		}
	}

	public void fromXml(IXmlElement embeddedDataObjElement, String type, String version) {
		this.embeddedDataInfo = new EmbeddedDataInfo();
		embeddedDataInfo.fromXml(embeddedDataObjElement, type, version);

		IXmlElement schemasElement = embeddedDataObjElement.getChild("Schemas");

		// Children are looked up by name, so the order of QsInfo and Schemas in the XML does not
		// matter.
		IXmlElement qsInfoElement = embeddedDataObjElement.getChild("QsInfo");
		if (qsInfoElement != null) {
			this.embeddedDataQsInfo = new EmbeddedDataQsInfo();
			this.embeddedDataQsInfo.fromXml(qsInfoElement, type, version);
		}
		if (schemasElement != null) {
			// A Schemas element with no Schema children yields an empty list rather than null.
			this.schemaObjs = new ArrayList<SchemaObject>(10);
			List<IXmlElement> schemaObjElements = schemasElement.searchChildren("Schema");
			for (IXmlElement schemaObjElement : schemaObjElements) {
				SchemaObject schemaObj = new SchemaObject();
				schemaObj.fromXml(schemaObjElement, type, version);
				schemaObjs.add(schemaObj);
			}
		}
	}

	/**
	 * An empty or null schema list is skipped; the Qs info cleans its own files.
	 */
	public void endCleanFiles() {
		if (CollectionUtils.isNotEmpty(schemaObjs)) {
			for (SchemaObject schemaObj : schemaObjs) {
				schemaObj.endCleanFiles();
			}
		}
		if (this.embeddedDataQsInfo != null) {
			embeddedDataQsInfo.endCleanFiles();
		}
	}
}
