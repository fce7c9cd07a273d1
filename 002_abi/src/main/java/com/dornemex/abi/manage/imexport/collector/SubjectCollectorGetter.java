/*
 * Picks the collector for a self-service dataset import entry by the last path segment. Suffix
 * rules are checked first, then a name map with a single entry.
 */
package com.dornemex.abi.manage.imexport.collector;

import com.dornemex.abi.manage.imexport.collector.subject.SubjectBoxCollector;
import com.dornemex.abi.manage.imexport.collector.subject.SubjectSchemaCollector;
import com.dornemex.abi.manage.imexport.collector.subject.SubjectSchemaPropertyCollector;

import java.util.HashMap;
import java.util.Map;

/**
 * 自助数据集导入时各文件的收集器获取
 */
public class SubjectCollectorGetter {
    
    private static Map<String, ICollectable> collectorSet = new HashMap<String, ICollectable>();
    
    static {
        collectorSet.put("qing-schema.xml", new SubjectSchemaPropertyCollector());
    }
    
    /**
     * A name ending in .qing-datamodeling or .qing-schema gets a new collector on every call.
     * Other names, such as qing-schema.xml (which ends in .xml), fall through to the map, and any
     * name not in the map yields null.
     */
    public static ICollectable getCollector(String[] zipEntryNameList) {
       String key = zipEntryNameList[zipEntryNameList.length - 1];
       ICollectable collector = null;
       if (key.endsWith(".qing-datamodeling")) {
           //如果是自助文件夹，获取自助文件夹的收集器
           collector = new SubjectBoxCollector();
       } else if (key.endsWith(".qing-schema")) {
           //如果是自助数据集，获取自助数据集的收集器
           collector = new SubjectSchemaCollector();
       } else {
           //获取以key为名称的收集器
           collector = collectorSet.get(key);
       }
       return collector;
    }
}
