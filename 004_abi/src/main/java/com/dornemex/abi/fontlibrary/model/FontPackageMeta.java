/*
 * Models the package-meta.xml descriptor of a font package and holds the element and attribute
 * names that ImExportFontEntity and FontResourcePo also use. toXml builds a Meta node with type
 * and version attributes and, when fonts exist, a Fonts child filled from each entity's own toXml.
 * fromXml walks the Fonts children and rebuilds one ImExportFontEntity per node, handing
 * attributes and resources to that entity. The type and version are written but never read back.
 */
package com.dornemex.abi.fontlibrary.model;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 字体包元数据信息
 */
public class FontPackageMeta {
    // 字体元数据文件名
    public static final String FONT_PACKAGE_META_FILE_NAME = "package-meta.xml";

    // 包类型：字体
    private static final String META_TYPE = "font";
    // 包版本
    private static final String META_VERSION = "20240325";

    /*********************************************************
     ****************    字体包xml中的单据变量名    ****************
     *********************************************************/
    // 包信息
    public static final String META = "Meta";
    public static final String TYPE = "type";
    public static final String VERSION = "version";

    // 字体信息
    public static final String FONTS = "Fonts";
    public static final String FONT = "Font";
    public static final String NUMBER = "number";
    public static final String DISPLAY_NAME = "displayName";

    // 字体文件信息
    public static final String RESOURCES = "Resources";
    public static final String RESOURCE = "Resource";
    public static final String PATH_TYPE = "pathType";
    public static final String PATH = "path";
    public static final String ORDER = "order";
    public static final String FILE_DISPLAY_NAME = "fileDisplayName";

    // 撤销操作
    public static final String REVOKE = "revoke";
    public static final String REVOKE_ITEM = "revokeItem";

    public final static String FONT_FILE_ENTRY_PATH = "resources/fonts";

    /**
     * Null until setFonts is called or fromXml finds at least one child under Fonts.
     */
    private List<ImExportFontEntity> fontEntities;

    /**
     * 设置字体数据
     */
    public void setFonts(List<ImExportFontEntity> fontEntities) {
        this.fontEntities = fontEntities;
    }

    /**
     * 返回字体数据
     */
    public List<ImExportFontEntity> getFonts() {
        return this.fontEntities;
    }

    /**
     * 信息写入到Xml。
     */
    public IXmlElement toXml() {
        IXmlElement node = XmlUtil.createNode(META);
        // 写入包类型和版本号
        XmlUtil.writeAttrWhenExist(node, TYPE, META_TYPE);
        XmlUtil.writeAttrWhenExist(node, VERSION, META_VERSION);
        // A null or empty list yields a Meta node with no Fonts child, and reading that back
        // leaves the list untouched.
        if (CollectionUtils.isEmpty(this.fontEntities)) {
            return node;
        }
        IXmlElement fontsNode = XmlUtil.createNode(FONTS);
        for (ImExportFontEntity entity : this.fontEntities) {
            IXmlElement fontNode = entity.toXml();
            fontsNode.addChild(fontNode);
        }
        node.addChild(fontsNode);

        return node;
    }

    /**
     * 信息从Xml中读取。
     * 
     * @param rootNode xml对象
     */
    public void fromXml(IXmlElement rootNode) throws XmlUtil.NullException {
        IXmlElement fontsNode = rootNode.getChild(FONTS);
        if (fontsNode != null) {
            List<IXmlElement> fontNodes = fontsNode.getChildren();
            if (fontNodes != null && fontNodes.size() > 0) {
                // The new list is assigned before parsing. If a later node throws NullException,
                // the field keeps the fonts parsed so far and has already lost its previous
                // contents.
                this.fontEntities = new ArrayList<>(fontNodes.size());
                // Every child of Fonts is parsed as a font, and tag names are not checked.
                for (IXmlElement fontNode : fontNodes) {
                    ImExportFontEntity entity = new ImExportFontEntity();
                    entity.fromXml(fontNode);
                    this.fontEntities.add(entity);
                }
            }
        }
    }

}
