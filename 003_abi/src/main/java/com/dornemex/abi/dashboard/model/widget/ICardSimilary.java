/*
 * Contract for card-like widgets, which expose a surface mode, background color, border, title and
 * title style, description and top bar. PersistentHelper implements the shared logic for any
 * implementor: cardToXml and cardFromXml mirror each other over attributes and CardBorder and
 * CardTopBar child elements, and pickReferences and fixReferences pass the embedded pictures to
 * reference visitors. TopBarCommon holds the top bar layout, and TopBarIcon and BorderImage are
 * the two picture kinds the visitors reach.
 */
package com.dornemex.abi.dashboard.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.dashboard.model.cardborder.AbstractCardBorder;
import com.dornemex.abi.dashboard.model.cardborder.CardBorderByImage;

public interface ICardSimilary extends IPropertyReference {

    abstract String getCardSurfaceMode();

    abstract void setCardSurfaceMode(String cardSurfaceMode);
    
    abstract String getBackgroundColor();

    abstract void setBackgroundColor(String backgroundColor);

    abstract AbstractCardBorder getCardBorder();

    abstract void setCardBorder(AbstractCardBorder cardBorder);

    abstract String getCardTitle();

    abstract void setCardTitle(String cardTitle);

    abstract String getCardDescription();

    abstract void setCardDescription(String cardDescription);

    abstract String getTitleFontName();

    abstract Integer getTitleFontSize();

    abstract String getTitleColor();

    abstract void setTitleStyle(String fontName, Integer fontSize, String color);

    TopBarCommon getTopBar();

    void setTopBar(TopBarCommon topBar);

    /**
     * Static helpers shared by card-like widgets so each implementor persists and visits its card
     * properties the same way; the private constructor prevents instantiation.
     */
    static class PersistentHelper {

        private PersistentHelper() { }

        /**
         * Visits the top bar icon first and then the border image, skipping either when absent;
         * fixReferences follows the same order. Both pictures are IReference values, since they
         * are passed to read.
         */
        public static void pickReferences(ICardSimilary widget, IReadableVisitor visitor) {
            TopBarIcon tbi = widget.getTopBar() == null ? null : widget.getTopBar().getTopBarIcon();
            if(tbi != null) visitor.read(tbi);
            AbstractCardBorder cb = widget.getCardBorder();
            // Assumes that every border reporting type Image is a CardBorderByImage; other border
            // types hold no picture to visit.
            if(cb != null && cb.getType() == AbstractCardBorder.CardBorderType.Image) {
                BorderImage bi = ((CardBorderByImage) cb).getBorderImage();
                if(bi != null) visitor.read(bi);
            }
        }

        public static void fixReferences(ICardSimilary widget, IWritableVisitor visitor) {
            TopBarIcon tbi = widget.getTopBar() == null ? null : widget.getTopBar().getTopBarIcon();
            if(tbi != null) visitor.write(tbi);
            AbstractCardBorder cb = widget.getCardBorder();
            if(cb != null && cb.getType() == AbstractCardBorder.CardBorderType.Image) {
                BorderImage bi = ((CardBorderByImage) cb).getBorderImage();
                if(bi != null) visitor.write(bi);
            }
        }
        
        /**
         * Empty properties are omitted: null attributes are skipped, and the CardBorder and
         * CardTopBar children appear only when a border or top bar is set.
         */
        public static void cardToXml(ICardSimilary widget, IXmlElement node) {
            XmlUtil.writeAttrWhenExist(node, "cardSurface", widget.getCardSurfaceMode());
            XmlUtil.writeAttrWhenExist(node, "backgroundColor", widget.getBackgroundColor());
            if(widget.getCardBorder() != null) {
                IXmlElement nodeCardBorder = XmlUtil.createNode("CardBorder");
                widget.getCardBorder().toXml(nodeCardBorder);
                node.addChild(nodeCardBorder);
            }
            XmlUtil.writeAttrWhenExist(node, "cardTitle", widget.getCardTitle());
            XmlUtil.writeAttrWhenExist(node, "titleFontName", widget.getTitleFontName());
            XmlUtil.writeAttrIntWhenExist(node, "titleFontSize", widget.getTitleFontSize());
            XmlUtil.writeAttrWhenExist(node, "titleColor", widget.getTitleColor());
            if(widget.getTopBar() != null) {
                IXmlElement nodeTopBar = XmlUtil.createNode("CardTopBar");
                widget.getTopBar().toXml(nodeTopBar);
                node.addChild(nodeTopBar);
            }
            if(widget.getCardDescription() != null) {
                // Carriage returns become U+2506 and line feeds become U+2507, so the attribute
                // holds no raw line breaks; for example, "a\r\nb" is written as a, U+2506, U+2507,
                // b, and cardFromXml reverses this.
                String encoded = widget.getCardDescription()
                        .replaceAll("\r", "\u2506")//U+2506
                        .replaceAll("\n", "\u2507");//U+2507
                XmlUtil.writeAttrWhenExist(node, "cardDescription", encoded);
            }
        }

        /**
         * Every property is assigned, including nulls for missing attributes or children, so
         * values from an earlier state never survive a read.
         */
        public static void cardFromXml(ICardSimilary widget, IXmlElement node) throws PersistentModelParseException {
            widget.setCardSurfaceMode(XmlUtil.readAttrWhenExist(node, "cardSurface"));
            widget.setBackgroundColor(XmlUtil.readAttrWhenExist(node, "backgroundColor"));
            IXmlElement nodeCardBorder = XmlUtil.getChild(node, "CardBorder");
            widget.setCardBorder(nodeCardBorder == null ? null : AbstractCardBorder.createFromXml(nodeCardBorder));
            widget.setCardTitle(XmlUtil.readAttrWhenExist(node, "cardTitle"));
            widget.setTitleStyle(XmlUtil.readAttrWhenExist(node, "titleFontName"),
                    XmlUtil.readAttrIntWhenExist(node, "titleFontSize"),
                    XmlUtil.readAttrWhenExist(node, "titleColor"));
            TopBarCommon topBar = null;
            IXmlElement nodeTopBar = XmlUtil.getChild(node, "CardTopBar");
            if(nodeTopBar != null){
                topBar = new TopBarCommon();
                topBar.fromXml(nodeTopBar);
            }
            widget.setTopBar(topBar);

            // A description that already contained U+2506 or U+2507 comes back with those
            // characters turned into line breaks.
            String desc = XmlUtil.readAttrWhenExist(node, "cardDescription");
            if(desc != null) {
                desc = desc.replaceAll("\u2506", "\r")//U+2506
                        .replaceAll("\u2507", "\n");//U+2507
            }
            widget.setCardDescription(desc);//默认为空
        }
    }

    /**
     * Nested in an interface, so implicitly public and static; it is persisted by constant name
     * through toPersistance and fromPersistance.
     */
    enum TitlePosition {
        Auto,       //缺省或无效取值为 0/Auto
        MidOfIcon,  //1/MidOfIcon
        Offset;     //2/Offset

        public String toPersistance(){
            return name();
        }

        /**
         * Null or unknown names fall back to Auto; valueOf is case-sensitive, so "Offset" yields
         * Offset, while "offset" fails and yields Auto.
         */
        public static TitlePosition fromPersistance(String name){
            if(name == null) return Auto;
            try{
                return valueOf(name);
            }catch (Exception ex){
                return Auto;
            }
        }
    }

    /**
     * Implicitly static and public because it is nested in an interface. Each icon array holds two
     * values, offset as left and top and size as width and height, and toXml reads indexes 0 and 1
     * of each.
     */
    class TopBarCommon {
        //Icon
        private Integer[] iconOffset;
        private Integer[] iconSize;//单位取决于 iconWidthAsPercentage
        private Boolean iconWidthAsPercentage;
        private TopBarIcon topBarIcon;

        //Title
        private TitlePosition titleHorizontalPosition;//缺省Auto
        private TitlePosition titleVerticalPosition;//缺省Auto
        private Integer titleOffsetX;
        private Integer titleOffsetY;

        public TopBarIcon getTopBarIcon() {
            return topBarIcon;
        }

        public void toXml(IXmlElement node) {
            // Icon position and size attributes are written only when an icon exists, and the
            // percentage flag only when a size is written.
            if(topBarIcon != null) {
                IXmlElement nodeTopBarIcon = topBarIcon.toXml();
                nodeTopBarIcon.setName("TopBarIcon");
                node.addChild(nodeTopBarIcon);
                if(iconOffset != null){
                    XmlUtil.writeAttrIntWhenExist(node, "iconLeft", iconOffset[0]);
                    XmlUtil.writeAttrIntWhenExist(node, "iconTop", iconOffset[1]);
                }
                if(iconSize != null) {
                    XmlUtil.writeAttrIntWhenExist(node, "iconWidth", iconSize[0]);
                    XmlUtil.writeAttrIntWhenExist(node, "iconHeight", iconSize[1]);
                    XmlUtil.writeAttrBoolWhenExist(node, "iconWidthAsPercentage", iconWidthAsPercentage);
                }
            }
            // Title attributes are written regardless of the icon; a null position writes nothing
            // and reads back as Auto.
            XmlUtil.writeAttrWhenExist(node, "titleHorizontalPosition",
                    titleHorizontalPosition == null ? null : titleHorizontalPosition.toPersistance());
            XmlUtil.writeAttrWhenExist(node, "titleVerticalPosition",
                    titleVerticalPosition == null ? null : titleVerticalPosition.toPersistance());
            XmlUtil.writeAttrIntWhenExist(node, "titleOffsetX", titleOffsetX);
            XmlUtil.writeAttrIntWhenExist(node, "titleOffsetY", titleOffsetY);
        }

        public void fromXml(IXmlElement node) throws PersistentModelParseException {
            // Icon fields are cleared first so that reusing an instance never keeps stale icon
            // values when the TopBarIcon child is missing.
            this.topBarIcon = null;
            this.iconOffset = null;
            this.iconSize = null;
            this.iconWidthAsPercentage = null;
            IXmlElement nodeTopBarIcon = XmlUtil.getChild(node, "TopBarIcon");
            if(nodeTopBarIcon != null) {
                Integer left = XmlUtil.readAttrIntWhenExist(node, "iconLeft");
                Integer top = XmlUtil.readAttrIntWhenExist(node, "iconTop");
                // An offset or size is kept only when both of its attributes are present; a lone
                // iconLeft is dropped.
                if(left != null && top != null){
                    this.iconOffset = new Integer[]{left, top};
                }
                Integer width = XmlUtil.readAttrIntWhenExist(node, "iconWidth");
                Integer height = XmlUtil.readAttrIntWhenExist(node, "iconHeight");
                if(width != null && height != null){
                    this.iconSize = new Integer[]{width, height};
                    this.iconWidthAsPercentage = XmlUtil.readAttrBoolWhenExist(node, "iconWidthAsPercentage");
                }
                this.topBarIcon = new TopBarIcon();
                this.topBarIcon.fromXml(nodeTopBarIcon);
            }
            this.titleHorizontalPosition = TitlePosition.fromPersistance(
                    XmlUtil.readAttrWhenExist(node, "titleHorizontalPosition"));
            this.titleVerticalPosition = TitlePosition.fromPersistance(
                    XmlUtil.readAttrWhenExist(node, "titleVerticalPosition"));
            this.titleOffsetX = XmlUtil.readAttrIntWhenExist(node, "titleOffsetX");
            this.titleOffsetY = XmlUtil.readAttrIntWhenExist(node, "titleOffsetY");
        }
    }

    /**
     * Picture written through the parent's toXmlMore into a node named tmp, which the caller is
     * expected to rename, as TopBarCommon.toXml does to TopBarIcon.
     */
    class TopBarIcon extends Picture {

        @Override
        public IXmlElement toXml() {
            IXmlElement node = XmlUtil.createNode("tmp");
            super.toXmlMore(node);
            return node;
        }

        @Override
        public void fromXml(IXmlElement node) throws PersistentModelParseException {
            super.fromXmlMore(node);
        }
       
    }

    class BorderImage extends Picture {

        /**
         * Also returns a node temporarily named tmp, which the caller must rename before it adds
         * the node.
         */
        @Override
        public IXmlElement toXml() {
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
