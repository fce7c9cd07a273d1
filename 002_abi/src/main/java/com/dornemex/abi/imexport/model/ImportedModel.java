/*
 * Session-cache entry for one import in progress, holding the tag that identifies it, the parsed
 * PackageMeta and a map of temporary files. The cache key is derived from the tag. The entry
 * round-trips through JSON, and decoding goes through ImportedModelDecoder so that abstract
 * members inside the package metadata resolve to concrete classes.
 */
package com.dornemex.abi.imexport.model;

import com.dornemex.abi.common.cache.ISessionCacheable;
import com.dornemex.abi.util.JsonUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ImportedModel implements ISessionCacheable, Serializable {

    private static final long serialVersionUID = 7242114978874377376L;
    
    /**
     * Prefix for cache keys; for example, tag "a1" gives the key "import.model.a1".
     */
    private static String KEY = "import.model.";

    /**
     * 用来唯一标识本次导入的字符标识，缓存键由此生成
     */
    private String tag;

    /**
     * 对导入文件进行解析后封装的元数据包对象
     */
    private PackageMeta packageMeta;

    /**
     * 保存临时文件的map
     */
    private Map<String, String> tempFileMap = new HashMap<>();
    
    public ImportedModel() {
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public PackageMeta getPackageMeta() {
        return packageMeta;
    }

    public void setPackageMeta(PackageMeta packageMeta) {
        this.packageMeta = packageMeta;
    }

    public Map<String, String> getTempFileMap() {
        return tempFileMap;
    }

    public void setTempFileMap(Map<String, String> tempFileMap) {
        this.tempFileMap = tempFileMap;
    }

    // 实现ISessionCacheable接口

    @Override
    public String getCacheKey() {
        return getCacheKey(tag);
    }
    
    /**
     * Static, so a caller holding only a tag computes the same key as the instance method without
     * loading the model.
     */
    public static String getCacheKey(String tag) {
        return KEY + tag;
    }

    @Override
    public int getTimeoutSeconds() {
        return 0;
    }

    @Override
    public String toJson() {
        return JsonUtil.encodeToString(this);
    }

    @Override
    public ISessionCacheable fromJson(String json) {
        return ImportedModelDecoder.decode(json, ImportedModel.class);
    }
    
}
