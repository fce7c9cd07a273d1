/*
 * Pairs a SchemaInfo with the outside references the schema points to. toXml adds a Refs element
 * with one Ref child per reference under the SchemaInfo's Schema element. fromXml parses the same
 * element back into a new SchemaInfo and a new list of references. exportFile and endCleanFiles
 * pass through to SchemaInfo.
 */
package com.dornemex.abi.imexport.model;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

public class SchemaObject {
	
	private SchemaInfo schemaInfo;
	/**
	 * Null until set or until fromXml finds a Refs element; null and empty both write no Refs
	 * element.
	 */
	private List<OutsideReference> outSideRefs;
	
	public SchemaInfo getSchemaInfo() {
		return schemaInfo;
	}

	public void setSchemaInfo(SchemaInfo schemaInfo) {
		this.schemaInfo = schemaInfo;
	}

	public List<OutsideReference> getOutSideRefs() {
		return outSideRefs;
	}

	public void setOutSideRefs(List<OutsideReference> outSideRefs) {
		this.outSideRefs = outSideRefs;
	}

	public IXmlElement toXml(){
		// The refs become children of the Schema element itself, so fromXml reads both from that
		// one element.
		IXmlElement schemaElement = schemaInfo.toXml();
		if(outSideRefs != null && !outSideRefs.isEmpty()){
			IXmlElement refsElement = XmlUtil.createNode("Refs");
			for(OutsideReference outsideReference : outSideRefs){
				IXmlElement refElement = XmlUtil.createNode("Ref");
				// refToId and fullPath are left out when blank, but uid and refType are always
				// set.
				if(StringUtils.isNotBlank(outsideReference.getRefToId()))
				    refElement.setAttribute("refToId", outsideReference.getRefToId());
				if(StringUtils.isNotBlank(outsideReference.getRefToFullPath()))
					refElement.setAttribute("fullPath", outsideReference.getRefToFullPath());
				refElement.setAttribute("uid", outsideReference.getUid());
				refElement.setAttribute("refType", outsideReference.getRefType());
				refsElement.addChild(refElement);
			}
			schemaElement.addChild(refsElement);
		}
		return schemaElement;
	}
	
	public void exportFile(ZipOutputStream zos) throws IOException{
		// Expects schemaInfo to be set; no null check here, unlike endCleanFiles.
		schemaInfo.exportFile(zos);
	}

	public void fromXml(IXmlElement schemaObjElement, String type, String version){
		// A new SchemaInfo always replaces the old one, and its fromXml can throw for an invalid
		// id or a bad seq or enum name.
		schemaInfo = new SchemaInfo();
		schemaInfo.fromXml(schemaObjElement, type, version);
		IXmlElement refsElement = schemaObjElement.getChild("Refs");
		// With no Refs element, outSideRefs keeps its current value rather than being cleared.
		if(refsElement != null){
			List<IXmlElement> refElements = refsElement.searchChildren("Ref");
			if(refElements != null){
				// A fresh list replaces any earlier one, so references from an earlier parse are
				// not kept.
				outSideRefs = new ArrayList<OutsideReference>(10);
				for(IXmlElement refElement : refElements){
					OutsideReference outsideReference = new OutsideReference();
					outsideReference.setRefToFullPath(refElement.getAttribute("fullPath"));
					outsideReference.setRefToId(refElement.getAttribute("refToId"));
					outsideReference.setUid(refElement.getAttribute("uid"));
					outsideReference.setRefType(refElement.getAttribute("refType"));
					outSideRefs.add(outsideReference);
				}
				
			}
		}
	}

	/**
	 * 清理临时文件
	 */
	public void endCleanFiles() {
		// A SchemaObject that was never parsed or given a SchemaInfo has no files to delete.
		if(schemaInfo != null){
			schemaInfo.endCleanFiles();
		}
	}
}
