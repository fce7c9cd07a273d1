/*
 * Describes a named palette made of a list of color strings plus an optional gradient model.
 * Separate XML methods handle the color list and the gradient, so a caller can place each in its
 * own element. The colors are stored as one comma-joined CDATA string. The gradient is one of four
 * subclasses of AbstractGradientModel, chosen by a type key: the name attribute when reading XML,
 * the type attribute when decoding JSON. The palette name has accessors but is written by neither
 * XML method here, and the gradient is set only by reading it.
 */
package com.dornemex.abi.core.model.analysis.common;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.util.JsonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 自定义色板
 */
public class CustomPalette {

    /**
     * 自定义色板的名称。
     */
    private String name;

    /**
     * 自定义色板的颜色列表。
     */
    private List<String> colors;

    /**
     * 自定义色板的渐变模型。
     */
    private AbstractGradientModel gradient;

    /**
     * 获取自定义色板的名称。
     *
     * @return 自定义色板的名称。
     */
    public String getPresetName() {
        return this.name;
    }

    /**
     * 设置自定义色板的名称。
     *
     * @param name 自定义色板的名称。
     */
    public void setPresetName(String name) {
        this.name = name;
    }

    /**
     * 获取自定义色板的颜色列表。
     *
     * @return 自定义色板的颜色列表。
     */
    public List<String> getColors() {
        return this.colors;
    }

    /**
     * 设置自定义色板的颜色列表。
     *
     * @param colors 自定义色板的颜色列表。
     */
    public void setColors(List<String> colors) {
        this.colors = colors;
    }

    /**
     * 获取自定义色板的渐变模型。
     *
     * @return 自定义色板的渐变模型。
     */
    public AbstractGradientModel getGradient() {
        return this.gradient;
    }

    /**
     * 将自定义色板的基础信息转换为 XML 节点。
     *
     * @param node 要添加基础信息的 XML 节点。
     */
    public void baseToXml(IXmlElement node) {
        // Null and empty lists both write no CDATA, so after a round trip either one reads back as
        // null.
        if (this.colors != null && !this.colors.isEmpty()) {
            String encodedColors = encodeColors(this.colors);
            XmlUtil.addCdata(node, encodedColors);
        }
    }

    /**
     * 从 XML 节点中读取自定义色板的基础信息。
     *
     * @param node 包含自定义色板基础信息的 XML 节点。
     */
    public void baseFromXml(IXmlElement node) {
        // Cleared first, so a node without CDATA leaves colors null instead of keeping earlier
        // values.
        this.colors = null;

        String encodedColors = XmlUtil.getCdata(node);
        // Only non-empty text is decoded; empty text means no colors.
        if (encodedColors.length() > 0) {
            this.colors = decodeColors(encodedColors);
        }
    }

    /**
     * 将颜色列表编码为逗号分隔的字符串。
     *
     * @param colors 要编码的颜色列表。
     * @return 编码后的颜色字符串。
     */
    private static String encodeColors(List<String> colors) {
        // Joins in list order with a bare comma and no escaping, so ["#f00", "#0f0"] becomes
        // "#f00,#0f0". A color that contains a comma comes back as two entries, and a null entry
        // is written as the text null.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < colors.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            String color = colors.get(i);
            sb.append(color);
        }
        return sb.toString();
    }

    /**
     * 将逗号分隔的颜色字符串解码为颜色列表。
     *
     * @param encodedColors 要解码的颜色字符串。
     * @return 解码后的颜色列表。
     */
    private static List<String> decodeColors(String encodedColors) {
        // String.split drops trailing empty parts, so "a,b," gives two colors, and a string made
        // only of commas gives an empty array, which makes this method return null.
        String[] colors = encodedColors.split(",");
        if (colors.length > 0) {
            // Arrays.asList returns a fixed-size list backed by the array, so after a read,
            // entries in getColors cannot be added or removed.
            return Arrays.asList(colors);
        }
        return null;
    }

    /**
     * 将自定义色板的渐变模型转换为 XML 节点。
     *
     * @param node 要添加渐变模型的 XML 节点。
     */
    public void gradientToXml(IXmlElement node) {
        // The gradient writes its attributes and children straight onto the given node; with no
        // gradient the node is left untouched.
        if (this.gradient != null) {
            this.gradient.toXml(node);
        }
    }

    /**
     * 从 XML 节点中读取自定义色板的渐变模型。
     *
     * @param node 包含渐变模型的 XML 节点。
     * @throws PersistentModelParseException 如果解析渐变模型时发生异常。
     */
    public void gradientFromXml(IXmlElement node) throws PersistentModelParseException {
        // Reset before parsing, so a null node, a missing name attribute or an unknown name all
        // leave the gradient null.
        this.gradient = null;

        if (node != null) {
            this.gradient = AbstractGradientModel.fromXml(node);
        }
    }

    /**
     * 抽象的渐变模型类，定义了渐变模型的基本属性和方法。
     */
    public abstract static class AbstractGradientModel {

        private String type;

        /**
         * Calls the abstract getPersistenceName during construction, before subclass fields are
         * initialized; this works because each of the four subclasses returns a static constant,
         * so type always equals the persisted name.
         */
        public AbstractGradientModel() {
            this.type = getPersistenceName();
        }

        protected abstract String getPersistenceName();

        public String getType() {
            return this.type;
        }

        /**
         * Final so that every subclass writes the name attribute that fromXml switches on, ahead
         * of its own attributes and children.
         */
        public final void toXml(IXmlElement node) {
            XmlUtil.writeAttrNotNull(node, "name", this.getPersistenceName());
            this.toXmlImpl(node);
        }

        protected abstract void toXmlImpl(IXmlElement node);

        /**
         * 从 XML节点中读取渐变模型。
         *
         * @param node 包含渐变模型的 XML节点。
         * @return 解析后的渐变模型对象。
         * @throws PersistentModelParseException 如果解析渐变模型时发生异常。
         */
        public static AbstractGradientModel fromXml(IXmlElement node) throws PersistentModelParseException {
            // A missing name yields null rather than an exception, the same as an unknown name
            // below, while errors raised by a subclass's own parsing still propagate.
            String name;
            try {
                name = XmlUtil.readAttrNotNull(node, "name");
            } catch (XmlUtil.NullException e) {
                return null;
            }
            AbstractGradientModel gradientModel = null;
            // Names are matched case-sensitively against the TYPE constants, so "samehue" falls
            // through to the default case.
            switch (name) {
                case GradientNone.TYPE:
                    gradientModel = new GradientNone();
                    break;

                case GradientSameHue.TYPE:
                    gradientModel = new GradientSameHue();
                    break;

                case GradientTransparent.TYPE:
                    gradientModel = new GradientTransparent();
                    break;

                case GradientCommon.TYPE:
                    gradientModel = new GradientCommon();
                    break;

                default:
                    // 未知的渐变模型，无法解析，返回 null
            }
            // The instance is first created with its no-argument constructor and then fills its
            // own fields from the same node.
            if (gradientModel != null) {
                gradientModel.fromXmlImpl(node);
            }
            return gradientModel;
        }

        protected abstract void fromXmlImpl(IXmlElement node) throws PersistentModelParseException;

        /**
         * 对 JSON 对象进行解码，将其转换为 AbstractGradientModel 对象。
         */
        public static class JsonDecoder extends JsonUtil.AbstractJsonDecoder<AbstractGradientModel> {

            /**
             * Unlike the XML reader, an unknown type here throws a RuntimeException instead of
             * returning null; fromJson receives the concrete class, so the result has the matching
             * subclass.
             */
            @Override
            protected AbstractGradientModel decode(JsonUtil.AbstractJsonDecoder.Json json) {
                String type = json.getAttrValue("type");
                switch (type) {
                    case GradientNone.TYPE: {
                        return fromJson(json, GradientNone.class);
                    }

                    case GradientSameHue.TYPE: {
                        return fromJson(json, GradientSameHue.class);
                    }

                    case GradientTransparent.TYPE: {
                        return fromJson(json, GradientTransparent.class);
                    }

                    case GradientCommon.TYPE: {
                        return fromJson(json, GradientCommon.class);
                    }

                    default:
                        throw new RuntimeException("Unknown type: " + type);
                }
            }
        }
    }

    /**
     * 无渐变模型类，继承自 AbstractGradientModel，表示不使用渐变效果。
     */
    public static class GradientNone extends AbstractGradientModel {

        public static final String TYPE = "None";

        @Override
        protected final String getPersistenceName() {
            return GradientNone.TYPE;
        }

        /**
         * Nothing is written or read beyond the name attribute handled by the base class.
         */
        @Override
        protected void toXmlImpl(IXmlElement node) {
            // NOP
        }

        @Override
        protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException {
            // NOP
        }
    }

    /**
     * 相同色相渐变模型类，继承自 AbstractGradientModel，表示使用相同色相的渐变效果。
     */
    public static class GradientSameHue extends AbstractGradientModel {

        public static final String TYPE = "SameHue";

        /**
         * 色阶明显性，缺省时读取为 10。
         */
        private int obvious;

        /**
         * 是否反转色阶，可为 null。
         */
        private Boolean reverse;

        /**
         * 获取色阶明显性。
         *
         * @return 色阶明显性。
         */
        public int getObvious() {
            return this.obvious;
        }

        /**
         * 获取是否反转色阶。
         *
         * @return 是否反转色阶，可为 null。
         */
        public Boolean getReverse() {
            return this.reverse;
        }

        @Override
        protected final String getPersistenceName() {
            return GradientSameHue.TYPE;
        }

        @Override
        protected void toXmlImpl(IXmlElement node) {
            // obvious is always written, and the nullable reverse goes through the helper for
            // optional booleans.
            XmlUtil.writeAttrInt(node, "obvious", this.obvious);
            XmlUtil.writeAttrBoolWhenExist(node, "reverse", this.reverse);
        }

        @Override
        protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException {
            try {
                // A missing obvious attribute is read as 10 rather than failing; reverse stays
                // null when absent.
                this.obvious = XmlUtil.readAttrInt(node, "obvious");
            } catch (XmlUtil.NullException e) {
                this.obvious = 10;
            }
            this.reverse = XmlUtil.readAttrBoolWhenExist(node, "reverse");
        }
    }

    /**
     * 透明渐变模型类，继承自 AbstractGradientModel，表示使用透明度渐变效果。
     */
    public static class GradientTransparent extends AbstractGradientModel {

        public static final String TYPE = "Transparent";

        /**
         * 透明度。
         */
        private int opacity;

        /**
         * 是否反转透明度，可为 null。
         */
        private Boolean reverse;

        /**
         * 获取透明度。
         *
         * @return 透明度。
         */
        public int getOpacity() {
            return this.opacity;
        }

        /**
         * 获取是否反转透明度。
         *
         * @return 是否反转透明度，可为 null。
         */
        public Boolean getReverse() {
            return this.reverse;
        }

        @Override
        protected final String getPersistenceName() {
            return GradientTransparent.TYPE;
        }

        @Override
        protected void toXmlImpl(IXmlElement node) {
            XmlUtil.writeAttrInt(node, "opacity", this.opacity);
            XmlUtil.writeAttrBoolWhenExist(node, "reverse", this.reverse);
        }

        @Override
        protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException {
            try {
                // A missing opacity is read as 0, unlike the default of 10 that GradientSameHue
                // uses for obvious.
                this.opacity = XmlUtil.readAttrInt(node, "opacity");
            } catch (XmlUtil.NullException e) {
                this.opacity = 0;
            }
            this.reverse = XmlUtil.readAttrBoolWhenExist(node, "reverse");
        }
    }

    /**
     * 普通渐变模型类，继承自 AbstractGradientModel，表示使用普通的渐变效果。
     */
    public static class GradientCommon extends AbstractGradientModel {

        public static final String TYPE = "Common";

        /**
         * 调色板对应的颜色列表，每个子列表包含多个 ColorStop 对象。
         */
        private List<List<ColorStop>> paletteCorrespond;

        @Override
        protected final String getPersistenceName() {
            return GradientCommon.TYPE;
        }

        /**
         * 获取调色板对应的颜色列表。
         *
         * @return 调色板对应的颜色列表。
         */
        public List<List<ColorStop>> getPaletteCorrespond() {
            return this.paletteCorrespond;
        }

        @Override
        protected void toXmlImpl(IXmlElement node) {
            // Each inner list becomes one PaletteItem, in order. A null inner list still writes an
            // empty PaletteItem, which reads back as an empty list, so [[stopA], null] writes two
            // items and reads back as [[stopA], []].
            for (List<ColorStop> each : this.paletteCorrespond) {
                IXmlElement nodeEach = XmlUtil.createNode("PaletteItem");
                if (each != null) {
                    for (ColorStop colorStop : each) {
                        IXmlElement nodeColorStop = XmlUtil.createNode("ColorStop");
                        colorStop.toXml(nodeColorStop);
                        nodeEach.addChild(nodeColorStop);
                    }
                }
                node.addChild(nodeEach);
            }
        }

        @Override
        protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException {
            // Always replaced with a new list, so a node with no PaletteItem children yields an
            // empty outer list, not null.
            this.paletteCorrespond = new ArrayList<>();
            List<IXmlElement> eachNodes = XmlUtil.getChildren(node, "PaletteItem");
            for (IXmlElement nodeEach : eachNodes) {
                List<ColorStop> each = new ArrayList<>();

                List<IXmlElement> colorStopNodes = XmlUtil.getChildren(nodeEach, "ColorStop");
                for (IXmlElement nodeColorStop : colorStopNodes) {
                    ColorStop colorStop = new ColorStop();
                    colorStop.fromXml(nodeColorStop);
                    each.add(colorStop);
                }

                this.paletteCorrespond.add(each);
            }
        }

        /**
         * 颜色渐变中的一个颜色点，包含颜色值和在渐变中的百分比位置。
         */
        public static class ColorStop {

            /**
             * 该颜色点在渐变中的百分比位置。
             */
            private int percent;

            /**
             * 颜色值。
             */
            private String color;

            /**
             * 获取颜色点在渐变中的百分比位置。
             *
             * @return 颜色点在渐变中的百分比位置。
             */
            public int getPercent() {
                return this.percent;
            }

            /**
             * 获取颜色值。
             *
             * @return 颜色值。
             */
            public String getColor() {
                return this.color;
            }

            /**
             * 将颜色点的信息转换为 XML 节点。
             *
             * @param node 要添加颜色点信息的 XML 节点。
             */
            public void toXml(IXmlElement node) {
                // percent is always written and is mandatory on read, while color is optional on
                // both sides.
                XmlUtil.writeAttrInt(node, "percent", this.percent);
                XmlUtil.writeAttrWhenExist(node, "color", this.color);
            }

            /**
             * 从 XML 节点中解析颜色点的信息。
             *
             * @param node 包含颜色点信息的 XML 节点。
             * @throws PersistentModelParseException 如果解析颜色点信息时发生异常。
             */
            public void fromXml(IXmlElement node) throws PersistentModelParseException {
                // A missing percent fails the whole gradient read with
                // PersistentModelParseException.
                try {
                    this.percent = XmlUtil.readAttrInt(node, "percent");
                } catch (XmlUtil.NullException ex) {
                    throw new PersistentModelParseException(ex);
                }
                this.color = XmlUtil.readAttrWhenExist(node, "color");
            }
        }
    }
}
