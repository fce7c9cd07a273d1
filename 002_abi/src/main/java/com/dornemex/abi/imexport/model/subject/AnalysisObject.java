/*
 * Holds a subject's analysis branch, which is a list of schema objects plus an optional QsInfo,
 * and moves it between XML, a zip archive and memory. toXml builds an Analysis node with a Schemas
 * child and a QsInfo child, and fromXml rebuilds both from the same element names. exportFile
 * writes each part's files into the shared zip stream. Each step hands off to the child objects,
 * passing type and version through on import, and endCleanFiles then asks the schema objects to
 * remove their temporary files.
 */
package com.dornemex.abi.imexport.model.subject;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.imexport.model.SchemaObject;
import com.dornemex.abi.util.CollectionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

/**
 * 主题的分析分支, 即方案和QsInfo的导入导出
 */
public class AnalysisObject {
	private List<SchemaObject > schemaObjs;
	private SubjectQsInfo subjectQsInfo;

	public List<SchemaObject> getSchemaObjs() {
		return schemaObjs;
	}

	public void setSchemaObjs(List<SchemaObject> schemaObjs) {
		this.schemaObjs = schemaObjs;
	}

	public SubjectQsInfo getSubjectQsInfo() {
		return subjectQsInfo;
	}

	public void setSubjectQsInfo(SubjectQsInfo subjectQsInfo) {
		this.subjectQsInfo = subjectQsInfo;
	}
	
	public IXmlElement toXml() {
		IXmlElement analysisElement = XmlUtil.createNode("Analysis");
		
		// A null or empty list writes no Schemas node at all, so running fromXml on the result
		// leaves schemaObjs as it was.
		if(schemaObjs != null && !schemaObjs.isEmpty()) {
			IXmlElement schemasElement = XmlUtil.createNode("Schemas");
			for(SchemaObject schemaObj: schemaObjs) {
				schemasElement.addChild(schemaObj.toXml());
			}
			analysisElement.addChild(schemasElement);
		}
		
		if (subjectQsInfo != null) {
			analysisElement.addChild(subjectQsInfo.toXml());
		}
		
		return analysisElement;
	}
	
	public void exportFile(ZipOutputStream zos) throws IOException {
		if(this.schemaObjs != null) {
			for(SchemaObject schemaObj: schemaObjs) {
				schemaObj.exportFile(zos);
			}
		}
		if (subjectQsInfo != null) {
			subjectQsInfo.exportFile(zos);
		}
	}
	
	public void fromXml(IXmlElement analysisObjElement, String type, String version) {
		IXmlElement schemaObjsElement = analysisObjElement.getChild("Schemas");
		if(schemaObjsElement != null) {
			this.schemaObjs = new ArrayList<SchemaObject>(10);
			List<IXmlElement> schemaElements = schemaObjsElement.searchChildren("Schema");
			for(IXmlElement schemaObjElement: schemaElements) {
				SchemaObject schemaObj = new SchemaObject();
				schemaObj.fromXml(schemaObjElement, type, version);
				this.schemaObjs.add(schemaObj);
			}
		}
		
		IXmlElement subjectQsInfoElement = analysisObjElement.getChild("QsInfo");
		if(subjectQsInfoElement != null) {
			this.subjectQsInfo = new SubjectQsInfo();
			this.subjectQsInfo.fromXml(subjectQsInfoElement, type, version);
		}
	}
	/**
	 * 删除临时文件
	 */
	public void endCleanFiles() {
		// Only the schema objects are cleaned here; the QsInfo part is left alone.
		if (CollectionUtils.isNotEmpty(schemaObjs)) {
			for (SchemaObject schemaObject : schemaObjs) {
				schemaObject.endCleanFiles();
			}
		}
	}
}
