/*
 * Bundles the extra data a dashboard publish carries: a list of data-model box references and one
 * DashboardQsInfo. toXml nests both under CarryDataInfo/Dashboard, and fromXml rebuilds them from
 * that layout. exportFile writes their files into the caller's zip, and endCleanFiles asks each
 * part to delete its export files. Either field may be null; every method here checks before using
 * them, so a publish with neither still yields an empty Dashboard element.
 */
package com.dornemex.abi.imexport.model.publish.dashboard;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.imexport.model.publish.AbstractCarryDataInfo;
import com.dornemex.abi.publish.model.PublishPO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipOutputStream;

/**
 *
 * 仪表板金蝶BI应用发布额外携带数据Info
 * 主要是轻分析的数据模型和抽取信息
 */

public class DsbCarryDataInfo extends AbstractCarryDataInfo {

    /**
     * Stays null until set, or until fromXml finds a DataModeling element whose Model search
     * returns a list.
     */
    private List<DsbDataModelObject> dsbDataModelObjects;

    /**
     * Stays null unless set or a QsInfo element is read; in that case toXml, exportFile and
     * endCleanFiles skip the qs part.
     */
    private DashboardQsInfo dashboardQsInfo;

    /**
     * @return the dsbDataModelObjects
     */
    public List<DsbDataModelObject> getDsbDataModelObjects() {
        return dsbDataModelObjects;
    }

    /**
     * @param dsbDataModelObjects the dsbDataModelObjects to set
     */
    public void setDsbDataModelObjects(List<DsbDataModelObject> dsbDataModelObjects) {
        this.dsbDataModelObjects = dsbDataModelObjects;
    }

    public DashboardQsInfo getDashboardQsInfo() {
        return dashboardQsInfo;
    }

    public void setDashboardQsInfo(DashboardQsInfo dashboardQsInfo) {
        this.dashboardQsInfo = dashboardQsInfo;
    }

    /**
     * 放入的Xml的元素类型如下
     * <pre>
     * &lt;CarryDataInfo&gt;
     *     &lt;Dashboard&gt;
     *         &lt;DataModeling&gt;
     *             &lt;Model file="xx.dm" refUid="xx"&gt;
     *         &lt;/DataModeling&gt;
     *         &lt;QsInfo&gt;
     *             &lt;Qs file="" entityName="" refUid=""/&gt;
     *         &lt;/QsInfo&gt;
     *     &lt;/Dashboard&gt;
     * &lt;/CarryDataInfo&gt;
     * </pre>
     */
    @Override
    public IXmlElement toXml(PublishPO publishPO) {
        IXmlElement carryDataInfosElement = XmlUtil.createNode("CarryDataInfo");
        IXmlElement dashboardElement = XmlUtil.createNode("Dashboard");
        // DataModeling is omitted when there are no models, so fromXml finds no such child and
        // leaves the list untouched.
        if (dsbDataModelObjects != null && !dsbDataModelObjects.isEmpty()) {
            IXmlElement dataModelingElement = XmlUtil.createNode("DataModeling");
            for (DsbDataModelObject dsbDataModelObject : dsbDataModelObjects) {
                // The publish id is passed to each model, but the model's toXml does not use it;
                // publishPO is dereferenced only when there is at least one model.
                dataModelingElement.addChild(dsbDataModelObject.toXml(publishPO.getId()));
            }
            dashboardElement.addChild(dataModelingElement);
        }
        if (this.dashboardQsInfo != null) {
            dashboardElement.addChild(dashboardQsInfo.toXml());
        }
        carryDataInfosElement.addChild(dashboardElement);
        return carryDataInfosElement;
    }

    @Override
    public void fromXml(IXmlElement xml, String type, String version) throws ModelParseException, IOException,
            XmlParsingException {
        // Expects the element that wraps CarryDataInfo, not CarryDataInfo itself; without that
        // child nothing is read and both fields keep their values.
        IXmlElement carryDataInfoElm = xml.getChild("CarryDataInfo");
        if (carryDataInfoElm != null) {
            IXmlElement DashboardObjElement = carryDataInfoElm.getChild("Dashboard");
            // Precondition: CarryDataInfo must contain a Dashboard child, as toXml always writes;
            // it is used here without a check.
            IXmlElement dataModelingElement = DashboardObjElement.getChild("DataModeling");
            if (dataModelingElement != null) {
                List<IXmlElement> modelElements = dataModelingElement.searchChildren("Model");
                if (modelElements != null) {
                    // Replaces any earlier list and sizes the new one to the number of Model
                    // elements found.
                    dsbDataModelObjects = new ArrayList<DsbDataModelObject>(modelElements.size());
                    for (IXmlElement modelElement : modelElements) {
                        DsbDataModelObject dsbDataModelObject = new DsbDataModelObject();
                        dsbDataModelObject.fromXml(modelElement, type, version);
                        dsbDataModelObjects.add(dsbDataModelObject);
                    }
                }
            }
            IXmlElement dashboardQsInfoElement = DashboardObjElement.getChild("QsInfo");
            if (dashboardQsInfoElement != null) {
                // A fresh DashboardQsInfo is created because its fromXml appends to its lists
                // instead of clearing them.
                this.dashboardQsInfo = new DashboardQsInfo();
                this.dashboardQsInfo.fromXml(dashboardQsInfoElement, type, version);
            }
        }
    }

    @Override
    public void exportFile(String publishId, ZipOutputStream zos) throws IOException {
        // Deduplicates by box file name, so two models with box name abc write model/abc.dm only
        // once; ZipOutputStream rejects a second entry with the same name.
        if (dsbDataModelObjects != null && !dsbDataModelObjects.isEmpty()) {
            HashSet<String> dmFileNameSet = new HashSet<String>(16);
            for (DsbDataModelObject dsbDataModelObject : dsbDataModelObjects) {
                if (!dmFileNameSet.contains(dsbDataModelObject.getBoxFileName())) {
                    dsbDataModelObject.exportBoxFile(zos);
                    dmFileNameSet.add(dsbDataModelObject.getBoxFileName());
                }
            }
        }
        // Qs files are written after the model files, into the same stream.
        if (this.dashboardQsInfo != null) {
            dashboardQsInfo.exportFile(zos);
        }
    }

    @Override
    public void endCleanFiles() {
        // Unlike exportFile, cleanup runs for every model, so a box file shared by several models
        // is deleted once per model.
        if (dsbDataModelObjects != null && !dsbDataModelObjects.isEmpty()) {
            for (DsbDataModelObject dsbDataModelObject : dsbDataModelObjects) {
                dsbDataModelObject.endCleanFiles();
            }
        }
        if (this.dashboardQsInfo != null) {
            dashboardQsInfo.endCleanFiles();
        }
    }
}
