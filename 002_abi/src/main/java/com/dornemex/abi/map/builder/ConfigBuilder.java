/*
 * Turns a designed map into an XML MapConfig element: the canvas width and height, then one Area
 * per region with its name and the bounding box of its SVG path. toShape does the path parsing,
 * and the thumbnail builder calls it too, so both skip the same unparsable regions.
 */
package com.dornemex.abi.map.builder;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.StringReader;

import org.apache.batik.parser.AWTPathProducer;
import org.apache.batik.parser.ParseException;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.map.designer.model.DesigntimeMapModel;

/**
 * 由设计的地图生成配置：画布大小，各区域的名称及其在画布上的范围（区域路径的外接矩形，图表据此放置区域标签）
 */
public class ConfigBuilder {

    public static IXmlElement build(DesigntimeMapModel model) {
        IXmlElement config = XmlUtil.createNode("MapConfig");
        config.setAttribute("width", String.valueOf(model.getWidth()));
        config.setAttribute("height", String.valueOf(model.getHeight()));
        IXmlElement areas = XmlUtil.createNode("Areas");
        // A model with no regions still gets an empty Areas element, so the result always has the
        // same structure.
        if (model.getRegions() != null) {
            for (DesigntimeMapModel.MapRegion region : model.getRegions()) {
                IXmlElement area = XmlUtil.createNode("Area");
                if (region.getName() != null) {
                    area.setAttribute("name", region.getName());
                }
                Shape shape = toShape(region.getPath());
                // An empty or unparsable path leaves the Area with only its name. For the path
                // "M10 20 L50 20 L50 80 Z", the box is x=10.0, y=20.0, width=40.0, height=60.0.
                if (shape != null) {
                    Rectangle2D bounds = shape.getBounds2D();
                    area.setAttribute("x", String.valueOf(bounds.getX()));
                    area.setAttribute("y", String.valueOf(bounds.getY()));
                    area.setAttribute("width", String.valueOf(bounds.getWidth()));
                    area.setAttribute("height", String.valueOf(bounds.getHeight()));
                }
                areas.addChild(area);
            }
        }
        config.addChild(areas);
        return config;
    }

    /**
     * SVG 路径数据转为图形；没有路径或路径无法解析时为 null
     */
    static Shape toShape(String path) {
        if (path == null || path.trim().isEmpty()) {
            return null;
        }
        try {
            return AWTPathProducer.createShape(new StringReader(path), GeneralPath.WIND_NON_ZERO);
        } catch (ParseException | IOException e) {
            return null;
        }
    }
}
