/*
 * Holds GIS map settings, namely a usage mode, a third-party source name, longitude and latitude
 * text, a zoom level and an optional script, which toXmlMore stores as attributes plus a CDATA
 * child and fromXmlMore reads back with fixed fallbacks. toRenderAttr passes none of them on, and
 * the empty-data tip is off by default.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;

import java.util.HashMap;
import java.util.Map;

/**
 * 地图属性
 *
 */
public class MapGisChartProperty extends AbstractChartProperty {

    private Usage usage;
    // 第三方地图源
    private String third;
    // 经度
    private String longitude;
    // 纬度
    private String latitude;
    // 级别
    private int zoom;
    // 脚本
    private String customScript;

    public Usage getUsage() {
        return usage;
    }

    // =======================
    //         串行化
    // =======================

    @Override
    protected void toXmlMore(IXmlElement node) {
        if (usage != null) {
            // Usage is written only when set; a null usage still reads back as MARKER.
            XmlUtil.writeAttrWhenExist(node, "usage", usage.toPersistance());
        }
        XmlUtil.writeAttrWhenExist(node, "third", third);
        XmlUtil.writeAttrNotNull(node, "longitude", longitude);
        XmlUtil.writeAttrNotNull(node, "latitude", latitude);
        XmlUtil.writeAttrInt(node, "zoom", zoom);

        if (customScript != null) {
            IXmlElement nodeCustomScript = XmlUtil.createNode("CustomScript");
            // The script goes into CDATA so its text need not be escaped the way an attribute
            // value would be.
            XmlUtil.addCdata(nodeCustomScript, customScript);
            node.addChild(nodeCustomScript);
        }
    }

    @Override
    protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
        // A missing attribute passes null to fromPersistance, which falls back to MARKER, so usage
        // is never null after a read.
        usage = Usage.fromPersistance(XmlUtil.readAttrWhenExist(node, "usage"));

        third = XmlUtil.readAttrWhenExist(node, "third");

        // A missing longitude, latitude or zoom falls back to a fixed default instead of failing
        // the parse.
        try {
            longitude = XmlUtil.readAttrNotNull(node, "longitude");
        } catch (XmlUtil.NullException e) {
            longitude = "116.404";
        }

        try {
            latitude = XmlUtil.readAttrNotNull(node, "latitude");
        } catch (XmlUtil.NullException e) {
            latitude = "39.915";
        }

        try {
            zoom = XmlUtil.readAttrInt(node, "zoom");
        } catch (XmlUtil.NullException e) {
            zoom = 4;
        }

        IXmlElement nodeCustomScript = XmlUtil.getChild(node, "CustomScript");
        if (nodeCustomScript != null) {
            customScript = XmlUtil.getCdata(nodeCustomScript);
        }
    }

    // =======================
    //         渲染属性
    // =======================

    @Override
    public Map<String, Object> toRenderAttr() {
        Map<String, Object> attr = new HashMap<String, Object>();
        return attr;
    }

    /**
     * 数据为空时不显示默认提示
     */
    @Override
    protected boolean isShowDataEmptyTipsByDefault() {
        return false;
    }

    // =======================
    //         辅助类
    // =======================

    /**
     * 地图用途。
     *
     */
    public static enum Usage {
        /**
         * 普通标注。
         */
        MARKER,

        /**
         * 气泡图。
         */
        BUBBLE;

        /**
         * 将对象转为持久化字符串。
         *
         * @return
         *      对应字符串。
         */
        public String toPersistance() {
            return name();
        }

        /**
         * 将字符串转为对应枚举对象，无法识别时返回 MARKER。
         *
         * @param name
         *      字符串。
         * @return
         *      对应枚举。
         * @throws PersistentModelParseException
         *      解释转换过程中出现的异常。
         */
        public static Usage fromPersistance(String name) throws PersistentModelParseException {
            try {
                // Also reached with null when the attribute is absent: valueOf then throws a
                // NullPointerException, which the catch turns into MARKER like any unknown name.
                return valueOf(name);
            } catch (Exception ex) {
                return MARKER;
            }
        }
    }
}
