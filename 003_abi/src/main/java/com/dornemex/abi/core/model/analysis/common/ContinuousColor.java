/*
 * Holds a continuous color setting and round-trips it through an XML element: up to two gradient
 * colors, an optional segment count, optional min, middle and max bounds kept as text, and a
 * whole-range flag. Each gradient is written as its own Forward or Backward child, while the
 * scalar settings become attributes of the given node. The nested GradientColor keeps two hue,
 * saturation and lightness triples, stores each as one comma-separated attribute, and normalizes
 * the numbers when it reads them back.
 */
package com.dornemex.abi.core.model.analysis.common;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;

/**
 * 连续色彩
 */
public class ContinuousColor {

    private GradientColor forward;  // 前面色阶
    private GradientColor backward; // 后面色阶
    /**
     * Boxed so that an unset segment can be told apart from zero.
     */
    private Integer segment;
    /**
     * The bounds are kept as strings exactly as stored, with no numeric parsing in this class;
     * each may be null.
     */
    private String min;
    private String middle;
    private String max;

    private boolean wholeColorRange;

    public ContinuousColor() {
        // NOP
    }

    public GradientColor getColorForward() {
        return this.forward;
    }

    public void setColorForward(GradientColor color) {
        this.forward = color;
    }

    public GradientColor getColorBackward() {
        return this.backward;
    }

    public void setColorBackward(GradientColor color) {
        this.backward = color;
    }

    public Integer getSegment() {
        return this.segment;
    }

    public void setSegment(Integer segment) {
        this.segment = segment;
    }

    public String getMin() {
        return this.min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public String getMiddle() {
        return this.middle;
    }

    public void setMiddle(String middle) {
        this.middle = middle;
    }

    public String getMax() {
        return this.max;
    }

    public void setMax(String max) {
        this.max = max;
    }

    public boolean isUsingWholeColorRange() {
        return this.wholeColorRange;
    }

    public void setUsingWholeColorRange(boolean value) {
        this.wholeColorRange = value;
    }

    /**
     * Appends children and attributes to the caller's node rather than creating its own element,
     * so the caller picks the element name; a null gradient produces no child at all.
     */
    public void toXml(IXmlElement node) {
        if (this.forward != null) {
            IXmlElement nodeForward = XmlUtil.createNode("Forward");
            this.forward.toXml(nodeForward);
            node.addChild(nodeForward);
        }

        if (this.backward != null) {
            IXmlElement nodeBackward = XmlUtil.createNode("Backward");
            this.backward.toXml(nodeBackward);
            node.addChild(nodeBackward);
        }

        XmlUtil.writeAttrIntWhenExist(node, "segment", this.segment);
        XmlUtil.writeAttrWhenExist(node, "min", this.min);
        XmlUtil.writeAttrWhenExist(node, "middle", this.middle);
        XmlUtil.writeAttrWhenExist(node, "max", this.max);

        XmlUtil.writeAttrDefaultFalse(node, "wholeColorRange", this.wholeColorRange);
    }

    /**
     * Both gradients are reset to null when their child is missing, so reading into a reused
     * instance does not keep an old gradient; the remaining fields are likewise overwritten from
     * the node.
     */
    public void fromXml(IXmlElement node) throws PersistentModelParseException {
        IXmlElement nodeForward = XmlUtil.getChild(node, "Forward");
        if (nodeForward == null) {
            this.forward = null;
        } else {
            // A fresh GradientColor is built with the private constructor and filled from the
            // child; a malformed child propagates PersistentModelParseException and aborts the
            // whole read.
            this.forward = new GradientColor();
            this.forward.fromXml(nodeForward);
        }

        IXmlElement nodeBackward = XmlUtil.getChild(node, "Backward");
        if (nodeBackward == null) {
            this.backward = null;
        } else {
            this.backward = new GradientColor();
            this.backward.fromXml(nodeBackward);
        }

        this.segment = XmlUtil.readAttrIntWhenExist(node, "segment");
        this.min = XmlUtil.readAttrWhenExist(node, "min");
        this.middle = XmlUtil.readAttrWhenExist(node, "middle");
        this.max = XmlUtil.readAttrWhenExist(node, "max");

        this.wholeColorRange = XmlUtil.readAttrDefaultFalse(node, "wholeColorRange");
    }

    /**
     * 渐变色
     */
    public static class GradientColor {

        /**
         * Hue, saturation and lightness of end A, followed by the B triple. After an XML read, hue
         * lies in 0..359 and saturation and lightness lie in 0..100, but the public constructor
         * stores any values unchecked.
         */
        private int ha;
        private int sa;
        private int la;
        private int hb;
        private int sb;
        private int lb;

        /**
         * Used only by ContinuousColor.fromXml, which fills every field right afterwards.
         */
        private GradientColor() {
            // NOP
        }

        public GradientColor(int ha, int sa, int la, int hb, int sb, int lb) {
            this.ha = ha;
            this.sa = sa;
            this.la = la;
            this.hb = hb;
            this.sb = sb;
            this.lb = lb;
        }

        public int getHueA() {
            return this.ha;
        }

        public int getSaturationA() {
            return this.sa;
        }

        public int getLightnessA() {
            return this.la;
        }

        public int getHueB() {
            return this.hb;
        }

        public int getSaturationB() {
            return this.sb;
        }

        public int getLightnessB() {
            return this.lb;
        }

        public void toXml(IXmlElement node) {
            // Each triple is written as "h,s,l", so (210, 80, 45) becomes "210,80,45"; values are
            // not clamped on write.
            String valueA = encode(this.ha, this.sa, this.la);
            String valueB = encode(this.hb, this.sb, this.lb);
            XmlUtil.writeAttrNotNull(node, "a", valueA);
            XmlUtil.writeAttrNotNull(node, "b", valueB);
        }

        public void fromXml(IXmlElement node) throws PersistentModelParseException {
            String valueA;
            String valueB;
            // Both attributes are required, and a missing one is rethrown as
            // PersistentModelParseException before any field changes.
            try {
                valueA = XmlUtil.readAttrNotNull(node, "a");
                valueB = XmlUtil.readAttrNotNull(node, "b");
            } catch (XmlUtil.NullException ex) {
                throw new PersistentModelParseException(ex);
            }

            int[] hslA = decode(valueA);
            this.ha = hslA[0];
            this.sa = hslA[1];
            this.la = hslA[2];
            
            int[] hslB = decode(valueB);
            this.hb = hslB[0];
            this.sb = hslB[1];
            this.lb = hslB[2];
        }
        
        private String encode(int h, int s, int l) {
            return h + "," + s + "," + l;
        }
        
        /**
         * Splits on commas and expects exactly three parts; any other count returns all zeros.
         * With three parts, hue is made non-negative and reduced modulo 360, and the other two are
         * clamped to 0..100, so "-370,120,50" gives hue 10, saturation 100 and lightness 50.
         */
        private int[] decode(String str) {
            String[] parts = str.split(",");
            int[] hsl = new int[3];
            if (parts.length == 3) {
                hsl[0] = Math.abs(parseValue(parts[0])) % 360;
                hsl[1] = Math.max(0, Math.min(100, parseValue(parts[1])));
                hsl[2] = Math.max(0, Math.min(100, parseValue(parts[2])));
            }
            return hsl;
        }
        
        /**
         * Non-integer text, including a padded value such as " 50", is read as 0 rather than
         * failing the read.
         */
        private int parseValue(String value) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException ex) {
                return 0;
            }
        }
    }
}
