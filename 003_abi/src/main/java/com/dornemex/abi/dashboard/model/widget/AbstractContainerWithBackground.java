/*
 * Adds a background color and an optional background image to a container. The image is the only
 * value reported to the reference visitors. It is stored as a BackgroundImage child that holds
 * just the Picture fields.
 */
package com.dornemex.abi.dashboard.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;

/**
 * Container with a background colour and an optional background image. The image is a reference,
 * so it is reported to the reference visitors. Subclasses call backgroundToXml/backgroundFromXml
 * themselves, in the same order on both sides.
 */
public abstract class AbstractContainerWithBackground extends AbstractContainer implements IPropertyReference {

    private String backgroundColor;
    private BackgroundImage backgroundImage;

    @Override
    public void pickReferences(IPropertyReference.IReadableVisitor visitor) {
        if (this.backgroundImage != null) {
            visitor.read(this.backgroundImage);
        }
    }

    @Override
    public void fixReferences(IPropertyReference.IWritableVisitor visitor) {
        // Only the image goes to the writing visitor; the background color is not treated as a
        // reference.
        if (this.backgroundImage != null) {
            visitor.write(this.backgroundImage);
        }
    }

    protected void backgroundToXml(IXmlElement node) {
        XmlUtil.writeAttrWhenExist(node, "backgroundColor", this.backgroundColor);
        if (this.backgroundImage != null) {
            IXmlElement nodeImage = this.backgroundImage.toXml();
            // BackgroundImage.toXml names its node "tmp", so it is renamed here to the name
            // backgroundFromXml looks for.
            nodeImage.setName("BackgroundImage");
            node.addChild(nodeImage);
        }
    }

    protected void backgroundFromXml(IXmlElement node) throws PersistentModelParseException {
        this.backgroundColor = XmlUtil.readAttrWhenExist(node, "backgroundColor");
        // Cleared first, so a reused instance drops an image the XML no longer has.
        this.backgroundImage = null;
        IXmlElement nodeImage = XmlUtil.getChild(node, "BackgroundImage");
        if (nodeImage != null) {
            this.backgroundImage = new BackgroundImage();
            this.backgroundImage.fromXml(nodeImage);
        }
    }

    /**
     * A Picture persisted without its own widget node: toXml and fromXml bypass the inherited ones
     * and call only Picture's toXmlMore and fromXmlMore, so the node holds only what those hooks
     * handle.
     */
    public static class BackgroundImage extends Picture {

        @Override
        public IXmlElement toXml() {
            // Only the Picture fields; the caller names the node.
            IXmlElement node = XmlUtil.createNode("tmp");
            super.toXmlMore(node);
            return node;
        }

        @Override
        public void fromXml(IXmlElement node) throws PersistentModelParseException {
            super.fromXmlMore(node);
        }
    }
}
