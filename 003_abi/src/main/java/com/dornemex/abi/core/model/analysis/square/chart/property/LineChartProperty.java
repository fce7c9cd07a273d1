/*
 * Holds the line chart options on top of XSYNChartProperty and moves them between three forms:
 * fields set through accessors, XML attributes plus a child node written by toXmlMore and read
 * back by fromXmlMore, and the flat map built by toRenderAttr. Each of these overrides first lets
 * the superclass handle its own part, then adds the line options to the same node or map. Defaults
 * are kept out of the XML where possible: the default marker symbol and tooltip numbers equal to 2
 * are omitted, and reading restores the same defaults, so a value at its default comes back
 * unchanged after a round trip.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;

import java.util.Map;

/**
 * 折线图。
 *
 */
public class LineChartProperty extends XSYNChartProperty {

    /**
     * 连接 null 的方式。
     */
    public static enum ConnectNullAs {
        /**
         * 以断点的方式连接。
         */
        DIRECTION,
        /**
         * 以0补空的方式连接。
         */
        ZERO;

        /**
         * 将对象转为持久化字符串。
         *
         * @return
         *      对应字符串。
         */
        public String toPersistance() {
            // The constant name is the stored form, so renaming a constant changes what is written
            // and stops older XML from matching it.
            return name();
        }

        /**
         * 将字符串转为对应枚举对象，无法识别时返回 DIRECTION。
         *
         * @param name
         *      字符串。
         * @return
         *      对应枚举。
         */
        public static ConnectNullAs fromPersistance(String name) {
            try {
                // valueOf is case-sensitive and throws for null or any unknown text; the catch
                // turns all of those into DIRECTION, e.g. "ZERO" gives ZERO but "zero" gives
                // DIRECTION.
                return valueOf(name);
            } catch (Exception ex) {
                return DIRECTION;
            }
        }
    }

    /**
     * 提示信息配置。
     *
     */
    public static class LineTooltipsConfig {

        /**
         * tooltip 是否排序，默认 false。
         */
        private boolean sorted = false;

        /**
         * 是否自动播放，默认 false。
         */
        private boolean autoPlay = false;

        /**
         * 自动播放过渡动画持续时间长，单位为秒。默认 2。
         *
         */
        private int duration = 2;

        /**
         * 自动播放的间隔时长，单位为秒。默认 2。
         */
        private int interval = 2;

        public boolean isSorted() {
            return sorted;
        }

        public void setSorted(boolean sorted) {
            this.sorted = sorted;
        }

        public boolean isAutoPlay() {
            return autoPlay;
        }

        public void setAutoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public int getInterval() {
            return interval;
        }

        public void setInterval(int interval) {
            this.interval = interval;
        }

        // =======================
        //         串行化
        // =======================

        public void toXml(IXmlElement parentNode) {
            // The TooltipsConfig node is added even when every value is at its default, so a
            // non-null config stays non-null after a round trip; only its attributes are skipped.
            IXmlElement child = XmlUtil.createNode("TooltipsConfig");
            parentNode.addChild(child);

            if (sorted)
                XmlUtil.writeAttrDefaultFalse(child, "sorted", sorted);
            if (autoPlay)
                XmlUtil.writeAttrDefaultFalse(child, "autoPlay", autoPlay);
            // 2 is both the field default and the value fromXml falls back to, so it is left out;
            // e.g. duration 5 writes duration="5" while duration 2 writes nothing and still reads
            // back as 2.
            if (duration != 2)
                child.setAttribute("duration", String.valueOf(duration));
            if (interval != 2)
                child.setAttribute("interval", String.valueOf(interval));
        }

        /**
         * Returns null when the parent has no TooltipsConfig child, which toRenderAttr treats
         * exactly like a config holding all defaults.
         */
        public static LineTooltipsConfig fromXml(IXmlElement parentNode) {
            IXmlElement child = parentNode.getChild("TooltipsConfig");
            if (child == null) {
                return null;
            }

            LineTooltipsConfig config = new LineTooltipsConfig();
            config.sorted = XmlUtil.readAttrDefaultFalse(child, "sorted");
            config.autoPlay = XmlUtil.readAttrDefaultFalse(child, "autoPlay");

            // A missing attribute stays null here and leaves the field default of 2 in place.
            String sDuration = XmlUtil.readAttrWhenExist(child, "duration");
            String sInterval = XmlUtil.readAttrWhenExist(child, "interval");
            if (sDuration != null) {
                try {
                    // Text that is not an integer, such as "abc", is ignored and the default 2 is
                    // kept rather than failing the whole parse.
                    config.duration = Integer.parseInt(sDuration);
                } catch (Exception e) {
                    // 非法数值时保留默认值
                }
            }
            if (sInterval != null) {
                try {
                    config.interval = Integer.parseInt(sInterval);
                } catch (Exception e) {
                    // 非法数值时保留默认值
                }
            }

            return config;
        }

    }

    /**
     * 是否平滑显示曲线，默认值为 false。
     */
    private boolean smooth = false;
    /**
     * 是否显示数据点。默认为 false。
     */
    private boolean paintPoint = false;
    /**
     * 数据点样式。
     */
    private String markerSymbol;

    /**
     * 数据点为 null 时的连接方式。
     *
     */
    private ConnectNullAs connectNullAs;

    /**
     * 提示信息配置。
     *
     */
    private LineTooltipsConfig tooltipsConfig;

    public boolean isSmooth() {
        return smooth;
    }

    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
    }

    public boolean isPaintingPoint() {
        return paintPoint;
    }

    public void setPaintingPoint(boolean paintPoint) {
        this.paintPoint = paintPoint;
    }

    public String getMarkerSymbol() {
        return markerSymbol;
    }

    public void setMarkerSymbol(String markerSymbol) {
        this.markerSymbol = markerSymbol;
    }

    /**
     * Only ZERO counts; DIRECTION and a null mode, which fromXmlMore keeps when the attribute is
     * absent, both give false.
     */
    public boolean isNullAsZero() {
        return this.connectNullAs == ConnectNullAs.ZERO;
    }

    public LineTooltipsConfig getTooltipsConfig() {
        return tooltipsConfig;
    }

    public void setTooltipsConfig(LineTooltipsConfig tooltipsConfig) {
        this.tooltipsConfig = tooltipsConfig;
    }

    // =======================
    //         串行化
    // =======================

    @Override
    protected void toXmlMore(IXmlElement node) {
        super.toXmlMore(node);
        XmlUtil.writeAttrDefaultFalse(node, "smooth", this.smooth);
        XmlUtil.writeAttrDefaultFalse(node, "paintPoint", this.paintPoint);
        // 默认数据点样式不写入 xml
        XmlUtil.writeAttrWhenExist(node, "markerSymbol", isDefaultMarkerSymbol(markerSymbol) ? null : markerSymbol);

        // An unset mode is passed as null, and fromXmlMore reads an absent attribute back as null,
        // not as DIRECTION.
        XmlUtil.writeAttrWhenExist(node, "connectNullAs", connectNullAs == null ? null : connectNullAs.toPersistance());
        // Without a config no TooltipsConfig node is written, and fromXmlMore then restores null.
        if (tooltipsConfig != null) {
            tooltipsConfig.toXml(node);
        }
    }

    @Override
    protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
        super.fromXmlMore(node);
        this.smooth = XmlUtil.readAttrDefaultFalse(node, "smooth");
        this.paintPoint = XmlUtil.readAttrDefaultFalse(node, "paintPoint");
        // The stored symbol is taken as is; since toXmlMore drops "emptyCircle", a symbol set to
        // it reads back as null, which isDefaultMarkerSymbol treats as the same value.
        this.markerSymbol = XmlUtil.readAttrWhenExist(node, "markerSymbol");
        String cna = XmlUtil.readAttrWhenExist(node, "connectNullAs");
        // Only a present attribute goes through fromPersistance, so absence yields null rather
        // than DIRECTION; both make isNullAsZero false.
        this.connectNullAs = (cna == null) ? null : ConnectNullAs.fromPersistance(cna);

        // Replaces any earlier config, with null when the node is missing.
        tooltipsConfig = LineTooltipsConfig.fromXml(node);
    }

    // =======================
    //         渲染属性
    // =======================

    @Override
    public Map<String, Object> toRenderAttr() {
        Map<String, Object> attr = super.toRenderAttr();
        attr.put("smooth", this.isSmooth());
        attr.put("paintingPoint", this.isPaintingPoint());
        // Render keys differ from the fields here: paintPoint is sent as paintingPoint, and the
        // null mode only as the boolean nullAsZero.
        attr.put("nullAsZero", this.isNullAsZero());
        // 默认数据点样式不放入渲染属性
        if (!isDefaultMarkerSymbol(markerSymbol)) {
            // The map gets no markerSymbol key at all for null or "emptyCircle", rather than a
            // null value.
            attr.put("markerSymbol", markerSymbol);
        }

        // These fallbacks repeat the LineTooltipsConfig field defaults, so a missing config and a
        // default one give the same four tooltips values; changing a default means changing it
        // here, in the fields and in the checks against 2 in toXml.
        boolean sorted = tooltipsConfig != null ? tooltipsConfig.isSorted() : false;
        boolean autoPlay = tooltipsConfig != null ? tooltipsConfig.isAutoPlay() : false;
        int duration = tooltipsConfig != null ? tooltipsConfig.getDuration() : 2;
        int interval = tooltipsConfig != null ? tooltipsConfig.getInterval() : 2;
        attr.put("tooltipsSorted", sorted);
        attr.put("tooltipsAutoPlay", autoPlay);
        attr.put("tooltipsDuration", duration);
        attr.put("tooltipsInterval", interval);
        return attr;
    }

    /**
     * markerSymbol 的默认值有两个，一个是存储的 null（标准默认值），另一个是 emptyCircle（打点时的默认值）<br/>
     * 所以判断时认为两者等价
     *
     * @param symbol markerSymbol 的属性值
     */
    private static boolean isDefaultMarkerSymbol(String symbol) {
        // The match is case-sensitive, so "EmptyCircle" is not treated as the default and is
        // written and rendered.
        return symbol == null || "emptyCircle".equals(symbol);
    }
}
