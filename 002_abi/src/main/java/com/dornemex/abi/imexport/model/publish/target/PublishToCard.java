/*
 * Holds a description and a thumbnail name for a card publish target and converts them to and from
 * XML. toXml adds optional Desc (as CDATA) and Thumbnail (with a file attribute) children to the
 * element built by PublishTarget. cardFrmoXml reads those children back from a Target child after
 * the base fields are loaded.
 */
package com.dornemex.abi.imexport.model.publish.target;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.publish.model.PublishTarget;
import com.dornemex.abi.util.StringUtils;

public class PublishToCard extends PublishTarget {

    /**
     * 描述信息
     */
    private String desc;

    /**
     * 缩略图文件名
     */
    private String thumbnail;

    /**
     * @return the desc
     */
    public String getDesc() {
        return desc;
    }

    /**
     * @param desc the desc to set
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * @return the thumbnail
     */
    public String getThumbnail() {
        // Appends the extension on read only, so a stored "cover" comes back as "cover.png", while
        // toXml writes file="cover".
        return thumbnail + ".png";
    }

    /**
     * @param thumbnail the thumbnail to set
     */
    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public IXmlElement toXml() {
        IXmlElement xml = super.toXml();

        // A blank description is skipped, whereas the thumbnail only has to be non-null, so an
        // empty name still produces a Thumbnail element.
        if (StringUtils.isNotBlank(desc)) {
            IXmlElement descElm = XmlUtil.createNode("Desc");
            XmlUtil.addCdata(descElm, desc);
            xml.addChild(descElm);
        }
        if (thumbnail != null) {
            IXmlElement thumbnailElm = XmlUtil.createNode("Thumbnail");
            thumbnailElm.setAttribute("file", thumbnail);
            xml.addChild(thumbnailElm);
        }

        return xml;
    }

    // FIXME 函数名拼写错误
    public void cardFrmoXml(IXmlElement xml) {
        super.fromXml(xml);
        // Expects the children under a Target element of xml; a missing Desc or Thumbnail leaves
        // the current field value unchanged.
        IXmlElement targetElm = xml.getChild("Target");
        IXmlElement descElm = targetElm.getChild("Desc");
        if (descElm != null) {
            desc = descElm.getText();
        }
        IXmlElement thumbnailElm = targetElm.getChild("Thumbnail");
        if (thumbnailElm != null) {
            thumbnail = thumbnailElm.getAttribute("file");
        }
    }

}
