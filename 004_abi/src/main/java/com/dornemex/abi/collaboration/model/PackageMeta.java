/*
 * Top-level metadata of an export package. It gathers the spaces to export and writes them under a
 * Meta element that carries fixed type and version attributes. That element has a Spaces child
 * holding one Space element per space, in insertion order. fromXml rebuilds the space list from
 * that Spaces child and relies on ExportCollaborationSpaceModel to parse each space.
 */
package com.dornemex.abi.collaboration.model;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 导出的数据包元信息
 */
public class PackageMeta {

    //pkg格式的版本
    private static final String VERSION = "20250220";
    //pkg中导出元素的类型
    private static final String TYPE = "space";
    //pkg中所有要导出的空间
    private List<ExportCollaborationSpaceModel> exportSpaceModels;

    /**
     * 添加要导出的空间
     */
    public void addExportSpace(ExportCollaborationSpaceModel exportSpaceModel){
        // The list is created on the first add, so getExportSpaceModels returns null for a package
        // with no spaces.
        if(exportSpaceModels == null){
            exportSpaceModels = new ArrayList<>(10);
        }
        exportSpaceModels.add(exportSpaceModel);
    }

    public List<ExportCollaborationSpaceModel> getExportSpaceModels() {
        return exportSpaceModels;
    }

    public IXmlElement toXml(){
        IXmlElement metaNode = XmlUtil.createNode("Meta");
        metaNode.setAttribute("type",TYPE);
        metaNode.setAttribute("version",VERSION);

        if(CollectionUtils.isNotEmpty(exportSpaceModels)){
            IXmlElement spacesNode = XmlUtil.createNode("Spaces");
            for(int i=0;i<exportSpaceModels.size();i++){
                spacesNode.addChild(exportSpaceModels.get(i).toXml());
            }
            metaNode.addChild(spacesNode);
        }

        return metaNode;
    }

    /**
     * The type and version attributes are not read back; if Spaces is absent or empty, the
     * previous list, possibly null, is kept.
     */
    public void fromXml(IXmlElement metaElement){
        IXmlElement spacesNode = metaElement.getChild("Spaces");
        if(spacesNode != null && spacesNode.hasChildren()){
            List<IXmlElement> spaceNodes = spacesNode.getChildren();
            exportSpaceModels = new ArrayList<>(spaceNodes.size());
            for(int i=0;i<spaceNodes.size();i++){
                ExportCollaborationSpaceModel exportSpace = new ExportCollaborationSpaceModel();
                exportSpace.fromXml(spaceNodes.get(i));
                exportSpaceModels.add(exportSpace);
            }
        }
    }
}
