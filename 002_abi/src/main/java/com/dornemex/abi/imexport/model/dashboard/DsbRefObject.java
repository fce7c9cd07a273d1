/*
 * Holds one dashboard reference: its attribute map, the outside references it points to and any
 * analysis schemas it pulls in. toXml writes these as a Ref element with OutsideRefIds and
 * AnalysisSchemas children, fromXml reads them back, exportFile copies the schema content file and
 * the schemas' own files into the zip, and endCleanFiles removes them afterwards. After import,
 * the content file name is derived from the map's id attribute, so fromXml sets it last, once the
 * map is filled. toXml and exportFile both need referenceMap to be set.
 */
package com.dornemex.abi.imexport.model.dashboard;

import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.imexport.model.SchemaObject;
import com.dornemex.abi.imexport.util.ImExportUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

public class DsbRefObject {
	/**
	 * Every entry becomes an attribute of the Ref element, so its keys double as XML attribute
	 * names and its values come back as attributes in fromXml.
	 */
	private ReferenceMap referenceMap;

	/**
	 * Source file for the reference content; fromXml replaces it with the id-based entry name.
	 */
	private String refSchemaContentFileName;

	private List<OutsideReference> outerRefs;

	private List<SchemaObject> analysisSchemaObjects;

	public ReferenceMap getReferenceMap() {
		return referenceMap;
	}

	public void setReferenceMap(ReferenceMap referenceMap) {
		this.referenceMap = referenceMap;
	}

	public String getRefSchemaContentFileName() {
		return refSchemaContentFileName;
	}

	public void setRefSchemaContentFileName(String refSchemaContentFileName) {
		this.refSchemaContentFileName = refSchemaContentFileName;
	}

	public List<OutsideReference> getOuterRefs() {
		return outerRefs;
	}

	public void setOuterRefs(List<OutsideReference> outerRefs) {
		this.outerRefs = outerRefs;
	}

	public List<SchemaObject> getAnalysisSchemaObjects() {
		return analysisSchemaObjects;
	}

	public void setAnalysisSchemaObjects(List<SchemaObject> analysisSchemaObjects) {
		this.analysisSchemaObjects = analysisSchemaObjects;
	}

	public IXmlElement toXml() {
		IXmlElement refElement = XmlUtil.createNode("Ref");
		// Entries with a null key are skipped because an attribute needs a name.
		for (Map.Entry<String, String> entry : referenceMap.entrySet()) {
			if (entry.getKey() == null) {
				continue;
			}
			refElement.setAttribute(entry.getKey(), entry.getValue());
		}

		if (outerRefs != null && !outerRefs.isEmpty()) {
			IXmlElement outsideRefIdsElement = XmlUtil.createNode("OutsideRefIds");
			for (OutsideReference outsideReference : outerRefs) {
				IXmlElement outsideRefIdElement = XmlUtil.createNode("OutsideRefId");
				// refToId and fullPath are optional and written only when set, while uid and
				// refType are always written.
				if (outsideReference.getRefToId() != null) {
					outsideRefIdElement.setAttribute("refToId", outsideReference.getRefToId());
				}
				if (outsideReference.getRefToFullPath() != null) {
					outsideRefIdElement.setAttribute("fullPath", outsideReference.getRefToFullPath());
				}
				outsideRefIdElement.setAttribute("uid", outsideReference.getUid());
				outsideRefIdElement.setAttribute("refType", outsideReference.getRefType());
				outsideRefIdsElement.addChild(outsideRefIdElement);
			}
			refElement.addChild(outsideRefIdsElement);
		}

		if (CollectionUtils.isNotEmpty(analysisSchemaObjects)) {
			IXmlElement analysisSchemaObjectsElement = XmlUtil.createNode("AnalysisSchemas");
			for (SchemaObject schemaObject : analysisSchemaObjects) {
				analysisSchemaObjectsElement.addChild(schemaObject.toXml());
			}
			refElement.addChild(analysisSchemaObjectsElement);
		}
		return refElement;
	}

	public void exportFile(ZipOutputStream zos) throws IOException {
		// Picture references have no schema content to copy. refType must name a RefTypeEnum
		// constant, since Enum.valueOf throws otherwise.
		if (StringUtils.isNotBlank(this.refSchemaContentFileName) && RefTypeEnum.valueOf(this.referenceMap.getRefType()) != RefTypeEnum.picture) {
			// An id of "r7" gives schema/r7.schema with the platform separator.
			String zipFilePath = "schema" + File.separator + getDsbRefSchemaContentFileName();
			ImExportUtil.exportFile(zos, this.refSchemaContentFileName, zipFilePath);
		}

		// Analysis schemas export their own files whatever the reference type.
		if (analysisSchemaObjects != null) {
			for (SchemaObject schemaObj : analysisSchemaObjects) {
				schemaObj.exportFile(zos);
			}
		}
	}

	/**
	 * Fills a new map with every attribute of the element, so attributes this class does not name
	 * still survive a round trip.
	 */
	public void fromXml(IXmlElement refElement, String type, String version) {
		referenceMap = new ReferenceMap();
		List<String> attributeKeys = refElement.getAttributeKeys();
		for (String attributeKey : attributeKeys) {
			referenceMap.put(attributeKey, refElement.getAttribute(attributeKey));
		}

		IXmlElement outsideRefIdsElement = refElement.getChild("OutsideRefIds");
		if (outsideRefIdsElement != null) {
			List<IXmlElement> outsideRefIdElements = outsideRefIdsElement.searchChildren("OutsideRefId");
			// When OutsideRefIds has no OutsideRefId children, outerRefs may end up as an empty
			// list.
			if (outsideRefIdElements != null) {
				this.outerRefs = new ArrayList<OutsideReference>(10);
				for (IXmlElement outsideRefIdElement : outsideRefIdElements) {
					OutsideReference outsideReference = new OutsideReference();
					outsideReference.setRefToId(outsideRefIdElement.getAttribute("refToId"));
					outsideReference.setUid(outsideRefIdElement.getAttribute("uid"));
					outsideReference.setRefToFullPath(outsideRefIdElement.getAttribute("fullPath"));
					outsideReference.setRefType(outsideRefIdElement.getAttribute("refType"));
					this.outerRefs.add(outsideReference);
				}
			}
		}
		IXmlElement analysisSchemaObjsElement = refElement.getChild("AnalysisSchemas");
		if (analysisSchemaObjsElement != null) {
			this.analysisSchemaObjects = new ArrayList<SchemaObject>(10);
			List<IXmlElement> schemaElements = analysisSchemaObjsElement.searchChildren("Schema");
			for (IXmlElement schemaObjElement : schemaElements) {
				SchemaObject schemaObj = new SchemaObject();
				schemaObj.fromXml(schemaObjElement, type, version);
				analysisSchemaObjects.add(schemaObj);
			}
		}
		// Set last because it reads the id attribute loaded above.
		this.refSchemaContentFileName = getDsbRefSchemaContentFileName();
	}

	/**
	 * A missing id yields "null.schema", because string concatenation turns null into that text.
	 */
	private String getDsbRefSchemaContentFileName() {
		String fId = referenceMap.get("id");
		return fId + ".schema";
	}

	/**
	 * Called after export; the content file name goes to the delete step and each analysis schema
	 * cleans its own files.
	 */
	public void endCleanFiles() {
		ImExportUtil.deleteExportFile(this.refSchemaContentFileName);
		if (analysisSchemaObjects != null) {
			for (SchemaObject schemaObj : analysisSchemaObjects) {
				schemaObj.endCleanFiles();
			}
		}
	}

}
