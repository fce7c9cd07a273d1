/*
 * Holds a map being designed and converts it to and from an XML tree. toXml writes a MapModel
 * element with width and height attributes and a Regions child. Regions holds one Region per
 * region, each with an optional name attribute and a Path text child. fromXml reads the same shape
 * back into fresh fields. The background image identity is not part of that XML: callers read it
 * with pickBackImageIdentity before saving and set it again with fixBackImageIdentity after
 * loading.
 */
package com.dornemex.abi.map.designer.model;

import java.util.ArrayList;
import java.util.List;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

/**
 * 地图设计器中的地图：画布大小、背景图及各区域（名称与 SVG 路径）。
 * 背景图以上传后的临时文件名标识，保存时取出，加载时补回。
 */
public class DesigntimeMapModel {

    /**
     * These element and attribute names define the persisted format. toXml and fromXml must use
     * the same ones, or previously saved maps stop loading.
     */
    private static final String NODE_MAP = "MapModel";
    private static final String NODE_REGIONS = "Regions";
    private static final String NODE_REGION = "Region";
    private static final String NODE_PATH = "Path";
    private static final String ATTR_WIDTH = "width";
    private static final String ATTR_HEIGHT = "height";
    private static final String ATTR_NAME = "name";

    private int width;
    private int height;
    private String backImageIdentity;
    /**
     * Starts as an empty list. setRegions can replace it with null, and both toXml and MapBuilder
     * skip the region loop in that case.
     */
    private List<MapRegion> regions = new ArrayList<MapRegion>();

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public List<MapRegion> getRegions() {
        return regions;
    }

    /**
     * The given list is stored as is, not copied, so later changes made through the caller's
     * reference show up here.
     */
    public void setRegions(List<MapRegion> regions) {
        this.regions = regions;
    }

    /**
     * 背景图的标识（上传的临时文件名），没有背景图时为 null
     */
    public String pickBackImageIdentity() {
        return backImageIdentity;
    }

    /**
     * 加载时补回背景图的标识：已保存的背景图复制到临时区后的文件名
     */
    public void fixBackImageIdentity(String backImageIdentity) {
        this.backImageIdentity = backImageIdentity;
    }

    /**
     * 持久化的模型，背景图单独保存，不在其中
     */
    public IXmlElement toXml() {
        IXmlElement mapNode = XmlUtil.createNode(NODE_MAP);
        mapNode.setAttribute(ATTR_WIDTH, String.valueOf(width));
        mapNode.setAttribute(ATTR_HEIGHT, String.valueOf(height));
        IXmlElement regionsNode = XmlUtil.createNode(NODE_REGIONS);
        if (regions != null) {
            for (MapRegion region : regions) {
                IXmlElement regionNode = XmlUtil.createNode(NODE_REGION);
                if (region.getName() != null) {
                    regionNode.setAttribute(ATTR_NAME, region.getName());
                }
                IXmlElement pathNode = XmlUtil.createNode(NODE_PATH);
                // A null path is saved as empty text, so every Region element always has a Path
                // child.
                pathNode.setText(region.getPath() == null ? "" : region.getPath());
                regionNode.addChild(pathNode);
                regionsNode.addChild(regionNode);
            }
        }
        mapNode.addChild(regionsNode);
        return mapNode;
    }

    public void fromXml(IXmlElement mapNode) {
        // A missing or empty width or height loads as 0. A non-numeric value throws
        // NumberFormatException out of this method.
        width = parseInt(mapNode.getAttribute(ATTR_WIDTH));
        height = parseInt(mapNode.getAttribute(ATTR_HEIGHT));
        // The region list is replaced before the early return below. Loading XML without a Regions
        // element therefore leaves an empty list, not the previously held regions.
        regions = new ArrayList<MapRegion>();
        IXmlElement regionsNode = mapNode.getChild(NODE_REGIONS);
        if (regionsNode == null) {
            return;
        }
        // Only children named Region are read, each becoming one MapRegion.
        for (IXmlElement regionNode : regionsNode.getChildren(NODE_REGION)) {
            MapRegion region = new MapRegion();
            region.setName(regionNode.getAttribute(ATTR_NAME));
            IXmlElement pathNode = regionNode.getChild(NODE_PATH);
            // A Region element without a Path child loads with a null path.
            region.setPath(pathNode == null ? null : pathNode.getText());
            regions.add(region);
        }
    }

    /**
     * Null or empty gives 0. Otherwise surrounding whitespace is trimmed before parsing, so " 120
     * " parses as 120.
     */
    private static int parseInt(String value) {
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    /**
     * 地图上的一个区域：名称（图表按名称绑定数据）与 SVG 路径数据
     */
    public static class MapRegion {

        private String name;
        private String path;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }
}
