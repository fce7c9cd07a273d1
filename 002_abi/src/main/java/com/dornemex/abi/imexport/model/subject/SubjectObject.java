/*
 * Root of a subject's import/export: it pairs the theme and its group with optional modeling and
 * analysis branches. toXml writes a Subject node with the theme's id, name, namespace and group
 * name, plus an optional Desc, then appends the DataModeling and Analysis nodes. exportFile and
 * endCleanFiles pass the work to those branches in the same order. fromXml creates fresh theme and
 * group objects from the attributes and rebuilds each branch only when its element is present.
 */
package com.dornemex.abi.imexport.model.subject;

import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.manage.model.ThemeGroupVO;
import com.dornemex.abi.manage.model.ThemeVO;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

/**
 * 主题导入导出根对象
 */
public class SubjectObject {
	private ThemeGroupVO themeGroupVO;
	private ThemeVO themeVO;
	private DataModelingObject dataModelingObj;
	private AnalysisObject analysisObj;
	
	public ThemeGroupVO getThemeGroupVO() {
		return themeGroupVO;
	}

	public void setThemeGroupVO(ThemeGroupVO themeGroupVO) {
		this.themeGroupVO = themeGroupVO;
	}

	public ThemeVO getThemeVO() {
		return themeVO;
	}

	public void setThemeVO(ThemeVO themeVO) {
		this.themeVO = themeVO;
	}

	public DataModelingObject getDataModelingObj() {
		return dataModelingObj;
	}

	public void setDataModelingObj(DataModelingObject dataModelingObj) {
		this.dataModelingObj = dataModelingObj;
	}

	public AnalysisObject getAnalysisObj() {
		return analysisObj;
	}

	public void setAnalysisObj(AnalysisObject analysisObj) {
		this.analysisObj = analysisObj;
	}
	
	
	/**
	 * Needs both themeVO and themeGroupVO set, since both are dereferenced without checks; the
	 * theme id is also passed to the modeling branch to name its model file.
	 */
	public IXmlElement toXml() {
		String themeId = themeVO.getThemeID();
		IXmlElement subjectElement = XmlUtil.createNode("Subject");
		subjectElement.setAttribute("id", themeId);
		subjectElement.setAttribute("name", themeVO.getThemeName());
		// Preset themes are tagged with the system namespace and all other themes with user.
		String nameSpace = themeVO.isPreset() ? NameSpace.system.toPersistance() : NameSpace.user.toPersistance(); 
		subjectElement.setAttribute("nameSpace", nameSpace);
		subjectElement.setAttribute("category", themeGroupVO.getThemeGroupName());
		
		// A blank description writes no Desc node, so on import the description stays unset.
		if(StringUtils.isNotBlank(themeVO.getDescription())) {
			IXmlElement descElement = XmlUtil.createNode("Desc");
			XmlUtil.addCdata(descElement, themeVO.getDescription());
			subjectElement.addChild(descElement);
		}
		
		if(this.dataModelingObj != null) {
			IXmlElement dataModelingElement = this.dataModelingObj.toXml(themeId);
			subjectElement.addChild(dataModelingElement);
		}
		
		if(this.analysisObj != null) {
			IXmlElement analysisObjElement = this.analysisObj.toXml();
			subjectElement.addChild(analysisObjElement);
		}
		return subjectElement;
	}

	/**
	 * themeVO is needed here only when a modeling branch exists, to supply the theme id for the
	 * model file's entry name.
	 */
	public void exportFile(ZipOutputStream zos) throws IOException {
		if(this.dataModelingObj != null) {
			String themeId = themeVO.getThemeID();
			this.dataModelingObj.exportFile(themeId, zos);
		}
		
		if(this.analysisObj != null) {
			this.analysisObj.exportFile(zos);
		}
	}

	public void fromXml(IXmlElement subjectObjElement, String type, String version) throws ModelParseException, XmlParsingException, IOException {
		this.themeGroupVO = new ThemeGroupVO();
		this.themeGroupVO.setThemeGroupName(subjectObjElement.getAttribute("category"));
		this.themeVO = new ThemeVO();
		this.themeVO.setThemeID(subjectObjElement.getAttribute("id"));
		this.themeVO.setThemeName(subjectObjElement.getAttribute("name"));
		// Preset is true only when the attribute equals the name of the system constant; a missing
		// or different value gives false.
		this.themeVO.setPreset(NameSpace.system.name().equals(subjectObjElement.getAttribute("nameSpace")));
		IXmlElement descElement = subjectObjElement.getChild("Desc");
		if(descElement != null) {
			this.themeVO.setDescription(descElement.getText());
		}
		
		// Each branch is replaced only if its element exists; otherwise the field keeps whatever
		// value it held before.
		IXmlElement dataModelingElement = subjectObjElement.getChild("DataModeling");
		if(dataModelingElement != null) {
			this.dataModelingObj = new DataModelingObject();
			this.dataModelingObj.fromXml(dataModelingElement, type, version);
		}
		
		IXmlElement analysisElement = subjectObjElement.getChild("Analysis");
		if(analysisElement != null) {
			this.analysisObj = new AnalysisObject();
			this.analysisObj.fromXml(analysisElement, type, version);
		}
	}

	/**
	 * 删除临时文件
	 */
	public void endCleanFiles() {
		if (dataModelingObj != null) {
			dataModelingObj.endCleanFiles();
		}
		if (analysisObj != null) {
			analysisObj.endCleanFiles();
		}
	}
}
