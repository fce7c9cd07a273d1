/*
 * Carries one font through package export and import, adding a conflict-handling strategy to
 * FontEntity. toXml writes a Font node with number and displayName attributes and a Resources
 * child holding each resource's node. fromXml reverses this: it draws a new random id, reads the
 * required attributes and the Resources child, then builds one FontResourcePo per child tied to
 * that id.
 */
package com.dornemex.abi.fontlibrary.model;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 导入导出的字体
 */
public class ImExportFontEntity extends FontEntity {

    /**
     * Kept as a raw int that defaults to NONE's -1. getHandleStrategyEnum reads any value outside
     * 0 to 2 as NONE.
     */
    private int handleStrategy = HandleConflictFontStrategy.NONE.getIndex();

    public int getHandleStrategy() {
        return handleStrategy;
    }

    public void setHandleStrategyEnum(HandleConflictFontStrategy handleStrategyEnum) {
        this.handleStrategy = handleStrategyEnum.getIndex();
    }

    public HandleConflictFontStrategy getHandleStrategyEnum() {
        return HandleConflictFontStrategy.valueOf(this.handleStrategy);
    }

    public void setHandleStrategy(int handleStrategy) {
        this.handleStrategy = handleStrategy;
    }

    /**
     * 信息写入到Xml。
     *
     */
    public IXmlElement toXml() {
        IXmlElement fontNode = XmlUtil.createNode(FontPackageMeta.FONT);
        // 写入字体编码和字体显示名称
        XmlUtil.writeAttrWhenExist(fontNode, FontPackageMeta.NUMBER, code);
        XmlUtil.writeAttrWhenExist(fontNode, FontPackageMeta.DISPLAY_NAME, displayName);

        // 写入字体路径
        IXmlElement fontResourcesNode = XmlUtil.createNode(FontPackageMeta.RESOURCES);
        // The inherited resource list must be non-null here, or the loop throws
        // NullPointerException. An empty list still writes an empty Resources node.
        for (FontResourcePo resource : fontResourcePos) {
            fontResourcesNode.addChild(resource.toXml());
        }
        fontNode.addChild(fontResourcesNode);

        return fontNode;
    }

    /**
     * 信息从Xml中读取。
     *
     * @param element xml对象
     */
    public void fromXml(IXmlElement element) throws XmlUtil.NullException {
        if (element == null) {
            return;
        }
        // The id must be set before parseResources, which passes it to each resource as its
        // fontId.
        this.id = UUID.randomUUID().toString();
        this.code = XmlUtil.readAttrNotNull(element, FontPackageMeta.NUMBER);
        this.displayName = XmlUtil.readAttrNotNull(element, FontPackageMeta.DISPLAY_NAME);
        // Unlike the Font attributes, a missing Resources child goes through getChildNotNull,
        // whose NullException this method declares.
        IXmlElement fontResourcesNode = XmlUtil.getChildNotNull(element, FontPackageMeta.RESOURCES);
        parseResources(fontResourcesNode);
    }

    private void parseResources(IXmlElement fontResourcesNode) throws XmlUtil.NullException {
        List<IXmlElement> resourceNodes = fontResourcesNode.getChildren();
        // With no resource nodes the inherited list is left as it was. Otherwise a new list
        // replaces it rather than being appended to.
        if (CollectionUtils.isNotEmpty(resourceNodes)) {
            this.fontResourcePos = new ArrayList<>(16);
            for (IXmlElement resourceNode : resourceNodes) {
                FontResourcePo fontResourcePo = new FontResourcePo(this.id);
                fontResourcePo.fromXml(resourceNode);
                this.fontResourcePos.add(fontResourcePo);
            }
        }
    }
}
