/*
 * Describes the dashboard itself within a publish package: the name of its model file and the
 * references the model contains. toXml adds a Model element to the superclass element, plus a Refs
 * element when there are references; fromXml reads both back. exportPublishFile writes the model
 * file and then each reference's files into the zip, and endCleanPublishFiles deletes the same
 * files afterwards. The model entry is named after the publish id, not dsbModelFileName, so the
 * inherited publishPO must be set before toXml or export.
 */
package com.dornemex.abi.imexport.model.publish.dashboard;

import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.imexport.model.dashboard.DsbRefObject;
import com.dornemex.abi.imexport.model.publish.AbstractPublishObject;
import com.dornemex.abi.imexport.util.ImExportUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

/**
 * 仪表板应用导出信息
 */

public class DsbPublishObject extends AbstractPublishObject {
	
	/**
     * 仪表板模型文件路径
     */
    private String dsbModelFileName;
    
    /**
     * 仪表板模型所包含的引用信息
     */
    private List<DsbRefObject> dsbRefObjs;
    
	/**
     * 获取包内仪表板模型文件路径
     */
    public String getDsbModelFileName() {
        return this.dsbModelFileName;
    }

    /**
     * 设置仪表板模型文件路径
     */
    public void setDsbModelFileName(String dsbModelFileName) {
        this.dsbModelFileName = dsbModelFileName;
    }
    
    /**
     * @return the dsbRefObjs
     */
    public List<DsbRefObject> getDsbRefObjs() {
        return dsbRefObjs;
    }

    /**
     * @param dsbRefObjs the dsbRefObjs to set
     */
    public void setDsbRefObjs(List<DsbRefObject> dsbRefObjs) {
        this.dsbRefObjs = dsbRefObjs;
    }
    
	@Override
	public IXmlElement toXml() throws IntegratedRuntimeException {
        IXmlElement publishElement = super.toXml();
        // 仪表板模型
        IXmlElement modelElement = XmlUtil.createNode("Model");
        // The file attribute is the publish id plus .dsb, e.g. id 42 gives 42.dsb, whatever
        // dsbModelFileName holds.
        modelElement.setAttribute("file", getPublishDsbModelFileName());
        publishElement.addChild(modelElement);
        // 仪表板模型包含的引用信息
        if (dsbRefObjs != null && !dsbRefObjs.isEmpty()) {
            IXmlElement refsElement = XmlUtil.createNode("Refs");
            for (DsbRefObject dsbRefObj : dsbRefObjs) {
                refsElement.addChild(dsbRefObj.toXml());
            }
            publishElement.addChild(refsElement);
        }
        return publishElement;
    }
	
	@Override
	public void fromXml(IXmlElement dashboardPublishObjElement, String type, String version) throws ModelParseException,
    XmlParsingException, IOException {
        super.fromXml(dashboardPublishObjElement, type, version);
        IXmlElement modelElement = dashboardPublishObjElement.getChild("Model");
        if (modelElement != null) {
            // After reading, dsbModelFileName holds the packaged id-based name written by toXml,
            // such as 42.dsb.
            this.dsbModelFileName = modelElement.getAttribute("file");
        }
        IXmlElement refsElement = dashboardPublishObjElement.getChild("Refs");
        // The list is always replaced with a non-null one, empty when Refs is absent, so callers
        // never see null here after fromXml.
        this.dsbRefObjs = new ArrayList<DsbRefObject>(10);
        if (refsElement != null) {
            List<IXmlElement> refElements = refsElement.searchChildren("Ref");
            if (refElements != null) {
                for (IXmlElement refElement : refElements) {
                    DsbRefObject dsbRefObj = new DsbRefObject();
                    dsbRefObj.fromXml(refElement, type, version);
                    dsbRefObjs.add(dsbRefObj);
                }
            }
        }
    }
	
	/**
     * 导出仪表板模型到文件中
     */
    private void exportDashboardModelFile(ZipOutputStream zos) throws IOException {
        String dsbModelFilePath = "model" + File.separator + getPublishDsbModelFileName();
        // ImExportUtil receives dsbModelFileName as the source name and the id-based path as the
        // entry name, so the two names can differ.
        ImExportUtil.exportFile(zos, dsbModelFileName, dsbModelFilePath);
    }
    
    private void exportDsbRefObjsFile(ZipOutputStream zos) throws IOException {
        if (dsbRefObjs != null) {
            for (DsbRefObject dsbRefObj : dsbRefObjs) {
                dsbRefObj.exportFile(zos);
            }
        }
    }

    private String getPublishDsbModelFileName() {
        // Dereferences the inherited publishPO, which must be set before this runs.
        return this.publishPO.getId() + ".dsb";
    }
    
    /**
     * 导出仪表板的发布相关文件
     */
    @Override
    public void exportPublishFile(ZipOutputStream zos) throws IOException {
        // The model file goes first, then the reference files, all into the caller's open stream.
        this.exportDashboardModelFile(zos);
        this.exportDsbRefObjsFile(zos);
    }

    @Override
    public void endCleanPublishFiles() {
        // Deletes by dsbModelFileName, the same name exportDashboardModelFile passes as the export
        // source.
        ImExportUtil.deleteExportFile(dsbModelFileName);
        if (dsbRefObjs != null) {
            for (DsbRefObject dsbRefObj : dsbRefObjs) {
                dsbRefObj.endCleanFiles();
            }
        }
    }
}
