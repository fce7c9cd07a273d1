/*
 * Describes one space inside an export package: its id, name, optional description, member entries
 * and data-item entries. toXml builds a Space element with name and id attributes plus optional
 * Description, CollaborationMembers and Data children, and hands each member and data entry to its
 * own toXml. fromXml reads the same shape back, so the element and attribute names in both methods
 * must stay in step. toVO copies only the id and name into a view object.
 */
package com.dornemex.abi.collaboration.model;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 空间的导出信息
 */
public class ExportCollaborationSpaceModel{

    //空间ID
    private String spaceId;

    //空间名称
    private String spaceName;

    //空间描述
    private String description;

    //空间的成员项集合
    private List<ExportSpaceMemberModel> exportMembers;

    //空间的数据项集合
    private List<ExportSpaceDataModel> exportDataList;

    public List<ExportSpaceDataModel> getExportDataList() {
        return exportDataList;
    }

    /**
     * 添加空间内的数据项信息
     * @param dataType 数据项的类型
     * @param exportFileName 导出的文件名
     */
    public void addExportSpaceData(ExportDataType dataType,String exportFileName){
        // The data list is created on the first add, so getExportDataList returns null until an
        // item is added or fromXml finds a Data element.
        if(exportDataList == null){
            exportDataList = new ArrayList<>(10);
        }
        ExportSpaceDataModel exportSpaceDataModel = new ExportSpaceDataModel();
        exportSpaceDataModel.setDataType(dataType);
        exportSpaceDataModel.setFileName(exportFileName);
        exportDataList.add(exportSpaceDataModel);
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public String getSpaceName() {
        return spaceName;
    }

    public void setSpaceName(String spaceName) {
        this.spaceName = spaceName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<ExportSpaceMemberModel> getExportMembers() {
        return exportMembers;
    }

    public void setExportMembers(List<ExportSpaceMemberModel> exportMembers) {
        this.exportMembers = exportMembers;
    }

    public IXmlElement toXml(){
        IXmlElement spaceNode = XmlUtil.createNode("Space");
        spaceNode.setAttribute("name",this.getSpaceName());
        spaceNode.setAttribute("id",this.getSpaceId());

        String description = this.getDescription();
        // The description is written as CDATA and only when it is non-empty, so an empty
        // description produces no Description element and is left unset when the package is read
        // back.
        if(StringUtils.isNotEmpty(description)){
            IXmlElement descNode = XmlUtil.createNode("Description");
            descNode.addCData(description);
            spaceNode.addChild(descNode);
        }

        // Null or empty member and data lists are skipped entirely, so no empty wrapper elements
        // appear; children are written in list order.
        if(CollectionUtils.isNotEmpty(exportMembers)){
            IXmlElement membersNode = XmlUtil.createNode("CollaborationMembers");
            for(int i=0;i<exportMembers.size();i++){
                membersNode.addChild(exportMembers.get(i).toXml());
            }
            spaceNode.addChild(membersNode);
        }

        if(CollectionUtils.isNotEmpty(exportDataList)){
            IXmlElement dataNode = XmlUtil.createNode("Data");
            for(int i=0;i<exportDataList.size();i++){
                dataNode.addChild(exportDataList.get(i).toXml());
            }
            spaceNode.addChild(dataNode);
        }

        return spaceNode;
    }

    /**
     * Missing Description, CollaborationMembers or Data children leave the matching fields as they
     * were, while present ones replace the lists wholesale.
     */
    public void fromXml(IXmlElement spaceNode){
        this.setSpaceName(spaceNode.getAttribute("name"));
        this.setSpaceId(spaceNode.getAttribute("id"));

        IXmlElement descNode = spaceNode.getChild("Description");
        if(descNode != null){
            this.setDescription(descNode.getText());
        }
        IXmlElement membersNode = spaceNode.getChild("CollaborationMembers");
        if(membersNode != null){
            // Every child of CollaborationMembers is parsed as a member, whatever its element
            // name.
            List<IXmlElement> memberNodes = membersNode.getChildren();
            exportMembers = new ArrayList<>(memberNodes.size());
            for(int i=0;i<memberNodes.size();i++){
                ExportSpaceMemberModel spaceMemberModel = new ExportSpaceMemberModel();
                spaceMemberModel.fromXml(memberNodes.get(i));
                exportMembers.add(spaceMemberModel);
            }
        }
        IXmlElement dataNode = spaceNode.getChild("Data");
        if(dataNode != null){
            // Each Data child goes to ExportSpaceDataModel.fromXml, which takes the data type from
            // the element name.
            List<IXmlElement> dataNodes = dataNode.getChildren();
            exportDataList = new ArrayList<>(dataNodes.size());
            for(int i=0;i<dataNodes.size();i++){
                ExportSpaceDataModel spaceDataModel = new ExportSpaceDataModel();
                spaceDataModel.fromXml(dataNodes.get(i));
                exportDataList.add(spaceDataModel);
            }
        }
    }

    public ImExportCollaborationSpaceVO toVO(){
        ImExportCollaborationSpaceVO exportSpaceVO = new ImExportCollaborationSpaceVO();
        exportSpaceVO.setSpaceId(this.getSpaceId());
        exportSpaceVO.setSpaceName(this.getSpaceName());
        return exportSpaceVO;
    }

}
