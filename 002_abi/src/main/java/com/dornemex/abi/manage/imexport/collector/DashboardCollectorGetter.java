/*
 * Maps the last segment of a dashboard import entry path to the collector that reads that entry.
 * The map starts with six fixed file names from the static block, and more names can be added at
 * run time.
 */
package com.dornemex.abi.manage.imexport.collector;

import com.dornemex.abi.manage.imexport.collector.dashboard.DsbModelCollector;
import com.dornemex.abi.manage.imexport.collector.dashboard.DsbPictureCollector;
import com.dornemex.abi.manage.imexport.collector.dashboard.DsbPicturePropertyCollector;
import com.dornemex.abi.manage.imexport.collector.dashboard.DsbRefCollector;
import com.dornemex.abi.manage.imexport.collector.dashboard.DsbWidgetSchemaCollecor;
import com.dornemex.abi.manage.imexport.collector.dashboard.DsbWidgetSchemaPropertyCollector;

import java.util.HashMap;
import java.util.Map;

/**
 * 仪表盘导入时各文件的收集器获取
 */
public class DashboardCollectorGetter {
    
    
    /**
     * The map is static, so it is shared by every caller in the process, and each collector
     * instance in it is reused for all imports.
     */
    private static Map<String, ICollectable> collectorSet = new HashMap<String, ICollectable>();
    
    static {
        collectorSet.put("qing-dsbmodel.xml", new DsbRefCollector());
        collectorSet.put("qing-dsb.model", new DsbModelCollector());
        collectorSet.put("qing-dsb-schema.xml", new DsbWidgetSchemaPropertyCollector());
        collectorSet.put("qing-dsb-schema.schema", new DsbWidgetSchemaCollecor());
        collectorSet.put("qing-dsb-picture.xml", new DsbPicturePropertyCollector());
        collectorSet.put("qing-dsb-ref-picture", new DsbPictureCollector());
    }
    
    /**
     * Only the final array element is used, so {"x", "qing-dsb.model"} yields the
     * DsbModelCollector. An unknown name returns null, and an empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static ICollectable getCollector(String[] zipEntryNameList) {
        String key = zipEntryNameList[zipEntryNameList.length - 1];
        return collectorSet.get(key);
    }
    
    /**
     * Adds a collector only when the key has none, so the built-in entries can never be replaced.
     */
    public static void registerColloctor(String key, ICollectable collector) {
        if (collectorSet.get(key) == null) {
            collectorSet.put(key, collector);
        }
    }
}
