/*
 * Picks the collector for one zip entry by matching its file name against fixed keys. The five
 * collectors are built once when the class loads, and the same instance is returned for every
 * entry of that kind.
 */
package com.dornemex.abi.map.imexport.collector;

import com.dornemex.abi.map.imexport.collector.monolayer.MapConfigCollector;
import com.dornemex.abi.map.imexport.collector.monolayer.MapImageCollector;
import com.dornemex.abi.map.imexport.collector.monolayer.MapModelCollector;
import com.dornemex.abi.map.imexport.collector.monolayer.MapSvgCollector;
import com.dornemex.abi.map.imexport.collector.monolayer.MapThumbnailCollector;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取对应文件的collector类实例
 */
public class MapCollectorFactory
{
    private static Map<String, IMapCollectable> collectorSet = new HashMap<>();
    static {
        collectorSet.put("qing-map-model.xml", new MapModelCollector());
        collectorSet.put("qing-map-svg.xml", new MapSvgCollector());
        collectorSet.put("qing-map-config.xml", new MapConfigCollector());
        collectorSet.put("qing-map-background-image", new MapImageCollector());
        collectorSet.put("qing-map-thumbnail", new MapThumbnailCollector());
    }

    /**
     * Returns null when the last segment matches no key, and an empty array throws
     * ArrayIndexOutOfBoundsException; e.g. {"ns", "g", "m", "qing-map-svg.xml"} gives the
     * MapSvgCollector.
     */
    public static IMapCollectable getCollector(String[] zipEntryNameList) {
        // 最后一级的名称用来区分文件的内容
        String key = zipEntryNameList[zipEntryNameList.length - 1];
        return collectorSet.get(key);
    }
}
