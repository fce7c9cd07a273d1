/*
 * Describes one font file: its owning font id, path, path type index, order, size and display
 * name. toXml and fromXml map the path type, path, order and display name to and from a Resource
 * node, while id, fontId and fileSize stay outside the XML. fromXml gives each entry it reads a
 * fresh random id and expects fontId to come from the constructor. toString joins id, fontId,
 * path, order and pathType, and compare matches entries on that text.
 */
package com.dornemex.abi.fontlibrary.model;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.Serializable;
import java.util.UUID;

/**
 * 字体文件资源信息。
 */
public class FontResourcePo implements Serializable {
    private String id;
    private String fontId;
    private String path;
    private int order;
    private int pathType;
    /**
     * Not part of the XML, so entries read from a package keep 0.
     */
    private long fileSize = 0;
    private String fileDisplayName;

    public FontResourcePo() {
    }

    /**
     * Used when parsing a package so the entry is tied to its font before fromXml fills the rest,
     * since fromXml never sets fontId.
     */
    public FontResourcePo(String fontId) {
        this.fontId = fontId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFontId() {
        return fontId;
    }

    public void setFontId(String fontId) {
        this.fontId = fontId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getPathType() {
        return pathType;
    }

    public void setPathType(int pathTypeIndex) {
        this.pathType = pathTypeIndex;
    }

    public void setPathType(String pathTypeIndexStr) {
        // Integer.parseInt throws NumberFormatException for null or non-numeric text.
        this.pathType = Integer.parseInt(pathTypeIndexStr);
    }

    public FontPathTypeEnum getPathTypeEnum() {
        // Null when the stored index is outside 0 to 3.
        return FontPathTypeEnum.convert(this.pathType);
    }

    public void setPathType(FontPathTypeEnum pathType) {
        // A null argument throws NullPointerException.
        this.pathType = pathType.getIndex();
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileSize(String fileSize) {
        // Blank text counts as 0. Other text must parse as a long, or NumberFormatException is
        // thrown.
        this.fileSize = StringUtils.isBlank(fileSize) ? 0 : Long.parseLong(fileSize);
    }

    public String getFileDisplayName() {
        return fileDisplayName;
    }

    public void setFileDisplayName(String fileDisplayName) {
        this.fileDisplayName = fileDisplayName;
    }

    /**
     * 信息写入到Xml。
     */
    public IXmlElement toXml() {
        IXmlElement node = XmlUtil.createNode(FontPackageMeta.RESOURCE);
        XmlUtil.writeAttrWhenExist(node, FontPackageMeta.PATH_TYPE, String.valueOf(this.pathType));
        XmlUtil.writeAttrWhenExist(node, FontPackageMeta.PATH, this.path);
        XmlUtil.writeAttrWhenExist(node, FontPackageMeta.ORDER, String.valueOf(this.order));
        XmlUtil.writeAttrWhenExist(node, FontPackageMeta.FILE_DISPLAY_NAME, this.fileDisplayName);
        return node;
    }

    /**
     * 信息从Xml中读取。
     *
     * @param element xml对象
     */
    public void fromXml(IXmlElement element) throws XmlUtil.NullException {
        // A null element leaves every field as it was.
        if (element != null) {
            // pathType, path and order are read with readAttrNotNull, while fileDisplayName is
            // optional and read with a plain getAttribute.
            String pathType = XmlUtil.readAttrNotNull(element, FontPackageMeta.PATH_TYPE);
            String path = XmlUtil.readAttrNotNull(element, FontPackageMeta.PATH);
            String order = XmlUtil.readAttrNotNull(element, FontPackageMeta.ORDER);
            String fileDisplayName = element.getAttribute(FontPackageMeta.FILE_DISPLAY_NAME);
            // Draws a new random id on every read, so the same node read twice gives two distinct
            // entries.
            this.id = UUID.randomUUID().toString();
            this.pathType = Integer.parseInt(pathType);
            this.path = path;
            this.order = Integer.parseInt(order);
            this.fileDisplayName = fileDisplayName;
        }
    }

    public boolean compare(FontResourcePo o) {
        // fileSize and fileDisplayName take no part in the match. Two entries read separately from
        // XML differ, because each read draws its own random id.
        return this.toString().equals(o.toString());
    }

    @Override
    public String toString() {
        // Null fields appear as the text null in the joined string.
        return this.id + this.fontId + this.path + this.order + this.pathType;
    }
}
