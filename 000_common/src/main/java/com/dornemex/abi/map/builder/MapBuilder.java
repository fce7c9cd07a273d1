/*
 * Builds an SVG document from a designed map and writes it to the stream. The document has the
 * model's canvas size, one group element, and one path per region, all with the same fixed style.
 * The serialized bytes are flushed to the caller's stream.
 */
package com.dornemex.abi.map.builder;

import java.io.IOException;
import java.io.OutputStream;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.map.designer.model.DesigntimeMapModel;
import com.dornemex.abi.common.xml.XmlUtil;

/**
 * 由设计的地图生成 SVG 模板：svg 下一个 g，每个区域一个带 name 的 path，图表按 name 给区域着色
 */
public class MapBuilder {

    /**
     * Every path gets this same style. The template therefore starts with all regions white with a
     * grey outline, and no region has its own color.
     */
    private static final String REGION_STYLE = "fill:#ffffff;fill-opacity:1;stroke:#999999;stroke-width:1";

    public void saveBuiltSvg(DesigntimeMapModel model, OutputStream out) throws IOException {
        IXmlElement svg = XmlUtil.createNode("svg");
        svg.setAttribute("width", String.valueOf(model.getWidth()));
        svg.setAttribute("height", String.valueOf(model.getHeight()));
        // The viewBox matches width and height, so path coordinates map one to one onto the
        // canvas. For example, a 400 by 300 model gives "0 0 400 300".
        svg.setAttribute("viewBox", "0 0 " + model.getWidth() + " " + model.getHeight());
        IXmlElement graphic = XmlUtil.createNode("g");
        if (model.getRegions() != null) {
            for (DesigntimeMapModel.MapRegion region : model.getRegions()) {
                IXmlElement path = XmlUtil.createNode("path");
                // A region with a null name still gets a path, but the path has no name attribute.
                if (region.getName() != null) {
                    path.setAttribute("name", region.getName());
                }
                // A null path becomes an empty d attribute instead of being skipped. The number of
                // path elements therefore always equals the number of regions.
                path.setAttribute("d", region.getPath() == null ? "" : region.getPath());
                path.setAttribute("style", REGION_STYLE);
                graphic.addChild(path);
            }
        }
        svg.addChild(graphic);
        // The stream is flushed but not closed, so closing it is up to the caller.
        out.write(XmlUtil.toByteArray(svg));
        out.flush();
    }
}
