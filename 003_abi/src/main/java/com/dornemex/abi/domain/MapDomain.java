/*
 * Serves map widgets. One method loads a map template's SVG text and background-image description.
 * The other parses the same template to list its region names, and lists the members of the
 * chart's first dimension, so regions can be matched to members. Both methods locate the template
 * through a MapLoader reference built from the same id and full path.
 */
package com.dornemex.abi.domain;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.map.MapLoader;
import com.dornemex.abi.util.CloseUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 地图：加载地图模板（svg及背景图尺寸），以及区域与维度成员的对应支撑信息
 */
public class MapDomain extends AbstractDomain {

    public MapDomain(IDataSourceCreator dataSourceCreator) {
        super(dataSourceCreator);
    }

    public MapTemplate loadMapTemplate(String refToId, String refToFullPath)
            throws MapLoader.MapNotFoundException, MapLoader.MapLoaderException, IOException {
        MapLoader.Reference ref = new MapLoader.Reference(refToId, refToFullPath);
        // The stream is closed in finally, whether or not reading it succeeds.
        InputStream in = MapLoader.loadTemplate(ref);
        String svg;
        try {
            // The whole template is read into memory and decoded as UTF-8.
            svg = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            CloseUtil.close(in);
        }
        MapTemplate template = new MapTemplate();
        template.svg = svg;
        // The background image description is loaded separately through the same reference, after
        // the SVG.
        template.backImage = MapLoader.loadBackImageDescription(ref);
        return template;
    }

    /**
     * 地图的区域名（svg根下g节点中path的name属性，与导出图片时的着色规则一致），以及地图维度（第一个维度）的全部成员
     */
    public RegionMappingSupport getRegionMappingSupport(String refToId, String refToFullPath, SquareModel model)
            throws MapLoader.MapNotFoundException, MapLoader.MapLoaderException, IOException,
            XmlParsingException, AnalysisException {
        MapLoader.Reference ref = new MapLoader.Reference(refToId, refToFullPath);
        IXmlElement svgRoot;
        // The template is opened again here, so this method doesn't depend on loadMapTemplate
        // having run first.
        InputStream in = MapLoader.loadTemplate(ref);
        try {
            svgRoot = XmlUtil.loadRootElement(in);
        } finally {
            CloseUtil.close(in);
        }

        RegionMappingSupport rms = new RegionMappingSupport();
        Set<String> regions = new LinkedHashSet<String>();
        // Only path nodes that are direct children of this g node are read. Paths nested deeper
        // are not collected.
        IXmlElement graphicNode = XmlUtil.getChild(svgRoot, "g");
        if (graphicNode != null) {
            for (IXmlElement node : XmlUtil.getChildren(graphicNode, "path")) {
                String name = node.getAttribute("name");
                // Paths with no name attribute are skipped. The LinkedHashSet drops repeated names
                // and keeps document order.
                if (name != null) {
                    regions.add(name);
                }
            }
        }
        rms.regions = new ArrayList<String>(regions);

        List<AnalyticalField> dimensions = model.getChartModel().searchAllDimensions();
        // A chart without dimensions gives an empty member list, not null.
        if (dimensions.isEmpty()) {
            rms.members = new ArrayList<String>();
        } else {
            SharedDomain sharedDomain = new SharedDomain(getDataSourceCreator());
            sharedDomain.setI18nContext(getI18nContext());
            // Passes no earlier custom order, so members come back in natural string order. The
            // model's meta is passed so it isn't read again from the data source.
            rms.members = sharedDomain.getCustomizedOrderDimensionMembers(dimensions.get(0).getName(), null,
                    model.getMeta());
        }
        return rms;
    }

    public static class MapTemplate {
        private String svg;
        private MapLoader.BackImage backImage;

        public String getSvg() {
            return svg;
        }

        public MapLoader.BackImage getBackImage() {
            return backImage;
        }
    }

    public static class RegionMappingSupport {
        private List<String> regions;
        private List<String> members;

        public List<String> getRegions() {
            return regions;
        }

        public List<String> getMembers() {
            return members;
        }
    }
}
