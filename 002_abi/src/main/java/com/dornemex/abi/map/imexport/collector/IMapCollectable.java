package com.dornemex.abi.map.imexport.collector;

import com.dornemex.abi.map.imexport.model.ImportMapModel;

import java.util.Map;
import java.util.zip.ZipInputStream;

/**
 * 对导入的地图文件进行分类采集
 */
public interface IMapCollectable {

    /**
     * 对导入的地图文件进行分类采集
     *
     */
    void collect(ZipInputStream zis, ImportMapModel mapModel, Map<String, ImportMapModel> allMapModel);
}
