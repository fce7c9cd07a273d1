/*
 * Holds one publish of an export package, writes it as a Publish element, rebuilds it from one,
 * and writes its files into the zip. toXml emits the PublishPO attributes and then adds the
 * optional Target, Permissions, PublishOperAuths and CarryDataInfo children. fromXml rebuilds all
 * five fields, picking the target subclass by the Target type number and the carry-data subclass
 * by source type. exportFile and endCleanFiles call the subclass hooks for the publish's own files
 * first and then pass on to the carried data. The fields are set by the setters on export or by
 * fromXml on import, and both toXml and exportFile with carried data need publishPO to be set.
 */
package com.dornemex.abi.imexport.model.publish;

import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.imexport.model.publish.dashboard.DsbCarryDataInfo;
import com.dornemex.abi.imexport.model.publish.embedded.EmbeddedCarryDataInfo;
import com.dornemex.abi.imexport.model.publish.subject.SubjectCarryDataInfo;
import com.dornemex.abi.imexport.model.publish.target.PublishToCard;
import com.dornemex.abi.imexport.model.publish.target.PublishToLapp;
import com.dornemex.abi.publish.model.PermissionObject;
import com.dornemex.abi.publish.model.PublishOperPermissionsObject;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.PublishTarget;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

/**
 * 发布包中的一个发布：发布信息、发布目标、权限和携带的数据。
 * 
 * <pre>
 * &lt;Publish sourceType="subject" id="" name="" ...&gt;
 *     &lt;Target type="1"&gt;...&lt;/Target&gt;
 *     &lt;Permissions&gt;&lt;AuthorizedId .../&gt;&lt;/Permissions&gt;
 *     &lt;PublishOperAuths&gt;&lt;PublishOperAuth .../&gt;&lt;/PublishOperAuths&gt;
 *     &lt;CarryDataInfo&gt;...&lt;/CarryDataInfo&gt;
 * &lt;/Publish&gt;
 * </pre>
 */
public abstract class AbstractPublishObject {

    /** 轻应用推送目标类型 */
    private static final int TARGET_LAPP = 2;

    /** 卡片推送目标类型 */
    private static final int TARGET_CARD = 5;

    /**
     * Must be non-null before toXml, which reads it without a check, and before exportFile when
     * carryDataInfo is present, since its id keys the carried files.
     */
    protected PublishPO publishPO;

    /**
     * Optional and written only when non-null. After fromXml it is a PublishToLapp, a
     * PublishToCard or a plain PublishTarget, depending on the Target type.
     */
    protected PublishTarget publishTarget;

    /**
     * A null or empty list writes no Permissions element. fromXml always leaves a list here, empty
     * when the element has no AuthorizedId children.
     */
    protected List<PermissionObject> permissionObjs;

    /**
     * Follows the same rules as permissionObjs, read from the PublishOperAuth children of
     * PublishOperAuths.
     */
    protected List<PublishOperPermissionsObject> publishOperPermissionsObjects;

    /**
     * Stays null unless an imported element had a CarryDataInfo child. Its concrete class follows
     * the publish source type.
     */
    protected AbstractCarryDataInfo carryDataInfo;

    public PublishPO getPublishPO() {
        return publishPO;
    }

    public void setPublishPO(PublishPO publishPO) {
        this.publishPO = publishPO;
    }

    public PublishTarget getPublishTarget() {
        return publishTarget;
    }

    public void setPublishTarget(PublishTarget publishTarget) {
        this.publishTarget = publishTarget;
    }

    public List<PermissionObject> getPermissionObjs() {
        return permissionObjs;
    }

    public void setPermissionObjs(List<PermissionObject> permissionObjs) {
        this.permissionObjs = permissionObjs;
    }

    public List<PublishOperPermissionsObject> getPublishOperPermissionsObjects() {
        return publishOperPermissionsObjects;
    }

    public void setPublishOperPermissionsObjects(List<PublishOperPermissionsObject> publishOperPermissionsObjects) {
        this.publishOperPermissionsObjects = publishOperPermissionsObjects;
    }

    public AbstractCarryDataInfo getCarryDataInfo() {
        return carryDataInfo;
    }

    public void setCarryDataInfo(AbstractCarryDataInfo carryDataInfo) {
        this.carryDataInfo = carryDataInfo;
    }

    public IXmlElement toXml() throws IntegratedRuntimeException {
        IXmlElement publishElement = XmlUtil.createNode("Publish");
        // The source type is written as the enum constant's name so that fromXml can restore it
        // with valueOf. A null source type throws here.
        publishElement.setAttribute("sourceType", publishPO.getPublishSourceType().name());
        publishElement.setAttribute("id", publishPO.getId());
        XmlUtil.writeAttrWhenExist(publishElement, "name", publishPO.getName());
        XmlUtil.writeAttrWhenExist(publishElement, "path", publishPO.getPath());
        XmlUtil.writeAttrWhenExist(publishElement, "pathText", publishPO.getPathText());
        XmlUtil.writeAttrWhenExist(publishElement, "schemaId", publishPO.getSchemaId());
        XmlUtil.writeAttrWhenExist(publishElement, "tagId", publishPO.getTagId());
        XmlUtil.writeAttrWhenExist(publishElement, "parentPublishIdFullPath", publishPO.getParentPublishIdFullPath());
        // targetType, canAnalysis and carryData are always written, while the attributes above are
        // written only when writeAttrWhenExist finds a value.
        publishElement.setAttribute("targetType", String.valueOf(publishPO.getPublishTargetType()));
        publishElement.setAttribute("canAnalysis", String.valueOf(publishPO.isCanAnalysis()));
        publishElement.setAttribute("carryData", String.valueOf(publishPO.isCarryData()));
        // Each optional child is left out when it is null or empty, and fromXml reads a missing
        // child as an empty list or an unset field.
        if (publishTarget != null) {
            publishElement.addChild(publishTarget.toXml());
        }
        if (permissionObjs != null && !permissionObjs.isEmpty()) {
            IXmlElement permissionsElement = XmlUtil.createNode("Permissions");
            for (PermissionObject permissionObj : permissionObjs) {
                permissionsElement.addChild(permissionObj.toXml());
            }
            publishElement.addChild(permissionsElement);
        }
        if (publishOperPermissionsObjects != null && !publishOperPermissionsObjects.isEmpty()) {
            IXmlElement operAuthsElement = XmlUtil.createNode("PublishOperAuths");
            for (PublishOperPermissionsObject operObj : publishOperPermissionsObjects) {
                operAuthsElement.addChild(operObj.toXml());
            }
            publishElement.addChild(operAuthsElement);
        }
        if (carryDataInfo != null) {
            // The carried data receives the PO so that it can write what belongs to this
            // particular publish.
            publishElement.addChild(carryDataInfo.toXml(publishPO));
        }
        return publishElement;
    }

    /**
     * A new PublishPO is built and both permission lists are replaced on every call, so a repeated
     * call does not pile up entries. publishTarget and carryDataInfo keep their old values when
     * the element has no Target or CarryDataInfo child.
     */
    public void fromXml(IXmlElement publishObjElement, String type, String version) throws ModelParseException,
            XmlParsingException, IOException {
        publishPO = new PublishPO();
        // valueOf throws IllegalArgumentException unless the attribute matches a PublishSourceEnum
        // constant exactly, as toXml writes it.
        PublishSourceEnum sourceType = PublishSourceEnum.valueOf(publishObjElement.getAttribute("sourceType"));
        publishPO.setPublishSourceType(sourceType);
        publishPO.setId(publishObjElement.getAttribute("id"));
        publishPO.setName(publishObjElement.getAttribute("name"));
        publishPO.setPath(publishObjElement.getAttribute("path"));
        publishPO.setPathText(publishObjElement.getAttribute("pathText"));
        publishPO.setSchemaId(publishObjElement.getAttribute("schemaId"));
        publishPO.setTagId(publishObjElement.getAttribute("tagId"));
        publishPO.setParentPublishIdFullPath(publishObjElement.getAttribute("parentPublishIdFullPath"));
        String targetType = publishObjElement.getAttribute("targetType");
        // An empty targetType leaves the PO's own default in place, and a non-numeric one throws
        // NumberFormatException.
        if (StringUtils.isNotEmpty(targetType)) {
            publishPO.setPublishTargetType(Integer.parseInt(targetType));
        }
        // parseBoolean gives true only for "true", ignoring case. A missing or malformed attribute
        // gives false.
        publishPO.setCanAnalysis(Boolean.parseBoolean(publishObjElement.getAttribute("canAnalysis")));
        publishPO.setCarryData(Boolean.parseBoolean(publishObjElement.getAttribute("carryData")));

        IXmlElement targetElement = publishObjElement.getChild("Target");
        if (targetElement != null) {
            // The type attribute must be numeric. For example, type="2" builds a PublishToLapp,
            // type="5" a PublishToCard, and any other number, such as 1, a plain PublishTarget.
            int targetTypeValue = Integer.parseInt(targetElement.getAttribute("type"));
            if (targetTypeValue == TARGET_LAPP) {
                PublishToLapp publishToLapp = new PublishToLapp();
                // Every target reader is given the whole Publish element, not targetElement.
                publishToLapp.lappFrmoXml(publishObjElement);
                publishTarget = publishToLapp;
            } else if (targetTypeValue == TARGET_CARD) {
                PublishToCard publishToCard = new PublishToCard();
                publishToCard.cardFrmoXml(publishObjElement);
                publishTarget = publishToCard;
            } else {
                publishTarget = new PublishTarget();
                publishTarget.fromXml(publishObjElement);
            }
        }

        // The capacities 10 and 4 are only initial sizes; any number of children is read.
        permissionObjs = new ArrayList<PermissionObject>(10);
        IXmlElement permissionsElement = publishObjElement.getChild("Permissions");
        if (permissionsElement != null) {
            // Each AuthorizedId child becomes one PermissionObject, with the package type and
            // version passed on unchanged.
            for (IXmlElement authorizedIdElement : permissionsElement.searchChildren("AuthorizedId")) {
                PermissionObject permissionObj = new PermissionObject();
                permissionObj.fromXml(authorizedIdElement, type, version);
                permissionObjs.add(permissionObj);
            }
        }
        publishOperPermissionsObjects = new ArrayList<PublishOperPermissionsObject>(4);
        IXmlElement operAuthsElement = publishObjElement.getChild("PublishOperAuths");
        if (operAuthsElement != null) {
            for (IXmlElement operAuthElement : operAuthsElement.searchChildren("PublishOperAuth")) {
                PublishOperPermissionsObject operObj = new PublishOperPermissionsObject();
                operObj.fromXml(operAuthElement, type, version);
                publishOperPermissionsObjects.add(operObj);
            }
        }

        // Only the presence of CarryDataInfo is checked here, and the chosen reader is handed the
        // whole Publish element. dashboard maps to DsbCarryDataInfo, bill to
        // EmbeddedCarryDataInfo, and every other source type to SubjectCarryDataInfo.
        if (publishObjElement.getChild("CarryDataInfo") != null) {
            if (PublishSourceEnum.dashboard == sourceType) {
                carryDataInfo = new DsbCarryDataInfo();
            } else if (PublishSourceEnum.bill == sourceType) {
                carryDataInfo = new EmbeddedCarryDataInfo();
            } else {
                carryDataInfo = new SubjectCarryDataInfo();
            }
            carryDataInfo.fromXml(publishObjElement, type, version);
        }
    }

    /**
     * 导出发布相关的文件：发布自身的文件、轻应用缩略图的方案、携带的数据
     */
    public void exportFile(ZipOutputStream zos) throws IOException {
        // Zip entries are written in a fixed order: the subclass's own files, then the thumbnail
        // when the target is a light app, then the carried data under the publish id.
        exportPublishFile(zos);
        if (publishTarget instanceof PublishToLapp) {
            ((PublishToLapp) publishTarget).exportLappThumbnailFile(zos);
        }
        if (carryDataInfo != null) {
            carryDataInfo.exportFile(publishPO.getId(), zos);
        }
    }

    /**
     * 清理临时文件
     */
    public void endCleanFiles() {
        // Subclass cleanup runs before the carried data's cleanup. The fields themselves are left
        // as they are.
        endCleanPublishFiles();
        if (carryDataInfo != null) {
            carryDataInfo.endCleanFiles();
        }
    }

    /**
     * 导出发布自身的文件
     */
    public abstract void exportPublishFile(ZipOutputStream zos) throws IOException;

    /**
     * 清理发布自身的临时文件
     */
    public abstract void endCleanPublishFiles();
}
