/*
 * Carries one dashboard through export and import. toXml writes its theme, group and references as
 * a Dashboard element, exportFile copies the model file and each reference's files into the zip,
 * and fromXml rebuilds the same state from that element. The theme ID names the model entry, so
 * themeVO must be set before toXml or exportFile runs with a model file. Each DsbRefObject
 * serialises, exports and cleans itself, so this class only delegates to them. endCleanFiles runs
 * after the zip is written and hands every source file name to the delete step.
 */
package com.dornemex.abi.imexport.model.dashboard;

import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.imexport.util.ImExportUtil;
import com.dornemex.abi.manage.model.ThemeGroupVO;
import com.dornemex.abi.manage.model.ThemeVO;
import com.dornemex.abi.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

public class DashboardObject {

	private ThemeGroupVO themeGroupVO;

	private ThemeVO themeVO;

	/**
	 * 仪表盘模型文件
	 */
	private String dsbModelFileName;

	/**
	 * References held by the dashboard; null and an empty list both mean none, and toXml then
	 * writes no Refs element.
	 */
	private List<DsbRefObject> dsbRefObjs;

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

	public String getDsbModelFileName() {
		return dsbModelFileName;
	}

	public void setDsbModelFileName(String dsbModelFileName) {
		this.dsbModelFileName = dsbModelFileName;
	}

	public List<DsbRefObject> getDsbRefObjs() {
		return dsbRefObjs;
	}

	public void setDsbRefObjs(List<DsbRefObject> dsbRefObjs) {
		this.dsbRefObjs = dsbRefObjs;
	}

	public IXmlElement toXml() {
		IXmlElement dashboardElement = XmlUtil.createNode("Dashboard");

		dashboardElement.setAttribute("id", themeVO.getThemeID());
		dashboardElement.setAttribute("name", themeVO.getThemeName());

		// Preset themes go to the system namespace and all others to user; fromXml turns this
		// attribute back into the preset flag.
		String nameSpace = themeVO.isPreset() ? NameSpace.system.toPersistance() : NameSpace.user.toPersistance();
		dashboardElement.setAttribute("nameSpace", nameSpace);

		dashboardElement.setAttribute("category", themeGroupVO.getThemeGroupName());

		if (StringUtils.isNotBlank(themeVO.getDescription())) {
			IXmlElement descElement = XmlUtil.createNode("Desc");
			XmlUtil.addCdata(descElement, themeVO.getDescription());
			dashboardElement.addChild(descElement);
		}
		// The Model element records the zip entry name built from the theme ID, not
		// dsbModelFileName, which is the source file copied into the zip.
		if (StringUtils.isNotBlank(dsbModelFileName)) {
			IXmlElement modelElement = XmlUtil.createNode("Model");
			modelElement.setAttribute("file", getDashboardModelFileName());
			dashboardElement.addChild(modelElement);
		}

		if (dsbRefObjs != null && !dsbRefObjs.isEmpty()) {
			IXmlElement refsElement = XmlUtil.createNode("Refs");
			for (DsbRefObject dsbRefObj : dsbRefObjs) {
				refsElement.addChild(dsbRefObj.toXml());
			}
			dashboardElement.addChild(refsElement);
		}
		return dashboardElement;
	}

	/**
	 * Zip entry name for the model; a theme ID of "t1" gives "t1.dsb".
	 */
	private String getDashboardModelFileName() {
		return themeVO.getThemeID() + ".dsb";
	}

	/**
	 * Writes the model file first, then each reference's files, all into the same stream, and
	 * leaves the stream open.
	 */
	public void exportFile(ZipOutputStream zos) throws IOException {
		exportDashboardModelFile(zos);
		exportDsbRefObjsFile(zos);
	}

	private void exportDashboardModelFile(ZipOutputStream zos) throws IOException {
		if (StringUtils.isNotBlank(dsbModelFileName)) {
			// Placed under the model folder with the platform separator, so "t1" becomes
			// model/t1.dsb on a Unix host.
			String dsbModelFilePath = "model" + File.separator + getDashboardModelFileName();
			ImExportUtil.exportFile(zos, dsbModelFileName, dsbModelFilePath);
		}
	}

	private void exportDsbRefObjsFile(ZipOutputStream zos) throws IOException {
		if (dsbRefObjs != null) {
			for (DsbRefObject dsbRefObj : dsbRefObjs) {
				dsbRefObj.exportFile(zos);
			}
		}
	}

	/**
	 * Replaces all state with new objects built from the element; type and version are not read
	 * here but are passed on to each DsbRefObject.
	 */
	public void fromXml(IXmlElement dashboardObjElement, String type, String version) {
		themeGroupVO = new ThemeGroupVO();
		themeGroupVO.setThemeGroupName(dashboardObjElement.getAttribute("category"));
		themeVO = new ThemeVO();
		themeVO.setThemeID(dashboardObjElement.getAttribute("id"));
		themeVO.setThemeName(dashboardObjElement.getAttribute("name"));
		// Only an exact match with the system name sets the preset flag, so a missing attribute
		// leaves the theme not preset.
		themeVO.setPreset(NameSpace.system.name().equals(dashboardObjElement.getAttribute("nameSpace")));
		IXmlElement descElement = dashboardObjElement.getChild("Desc");
		if (descElement != null) {
			themeVO.setDescription(descElement.getText());
		}
		IXmlElement modelElement = dashboardObjElement.getChild("Model");
		if (modelElement != null) {
			dsbModelFileName = modelElement.getAttribute("file");
		}

		IXmlElement refsElement = dashboardObjElement.getChild("Refs");
		if (refsElement != null) {
			// A Refs element with no Ref children yields an empty list rather than null.
			this.dsbRefObjs = new ArrayList<DsbRefObject>(10);
			List<IXmlElement> refElements = refsElement.searchChildren("Ref");
			for (IXmlElement refElement : refElements) {
				DsbRefObject dsbRefObj = new DsbRefObject();
				dsbRefObj.fromXml(refElement, type, version);
				this.dsbRefObjs.add(dsbRefObj);
			}
		}
	}

	/**
	 * Called after export; the model file name goes to the delete step and each reference cleans
	 * its own files.
	 */
	public void endCleanFiles() {
		ImExportUtil.deleteExportFile(dsbModelFileName);
		if (dsbRefObjs != null) {
			for (DsbRefObject dsbRefObj : dsbRefObjs) {
				dsbRefObj.endCleanFiles();
			}
		}
	}

}
