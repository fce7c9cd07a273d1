/*
 * Registry of single-source visitors keyed by the set of entity names each one serves, with
 * listeners told when a visitor is added and when a join progress should be cached. Lookups need a
 * set equal to the one registered, so {a, b} finds a visitor stored under {b, a} but not one
 * stored under {a}.
 */
package com.dornemex.abi.datasource.model;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.spec.AbstractSingleDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.domain.progress.dataengine.DynamicJoinProgress;
import com.dornemex.abi.filesystem.manager.api.IFile;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MultiDataSourceWrap {
    /**
     * A ConcurrentHashMap, so a null key or visitor passed to put or to the constructor throws
     * NullPointerException.
     */
    private  Map<Set<String>, AbstractSingleDataSourceVisitor> dataSourceMap = new ConcurrentHashMap<>();

    public interface CacheListener {
        void addCache(Set<String> entityNameSet, IDataSourceVisitor dataSourceVisitor, IFile... dataFiles);

        void cacheJoinProgress(DynamicJoinProgress dynamicJoinProgress);
    }

    private List<CacheListener> cacheListeners = new LinkedList<>();

    public MultiDataSourceWrap(Map<Set<String>, ? extends AbstractSingleDataSourceVisitor> dataSourceMap) {
        this.dataSourceMap.putAll(dataSourceMap);
    }

    public void cacheJoinProgress(DynamicJoinProgress dynamicJoinProgress){
        for(CacheListener cacheListener : this.cacheListeners){
            cacheListener.cacheJoinProgress(dynamicJoinProgress);
        }
    }

    public void addCacheListener(CacheListener cacheListener){
        this.cacheListeners.add(cacheListener);
    }

    private void fireAddCacheListeners(Set<String> entityNameSet, AbstractSingleDataSourceVisitor dataSourceVisitor, IFile... dataFiles){
        for(CacheListener cacheListener : cacheListeners){
            cacheListener.addCache(entityNameSet, dataSourceVisitor, dataFiles);
        }
    }

    public AbstractSingleDataSourceVisitor get(Set<String> entityNames) throws AbstractDataSourceException {
        // Returns null when no visitor is registered under an equal set.
        AbstractSingleDataSourceVisitor dataSourceVisitor = dataSourceMap.get(entityNames);
        return dataSourceVisitor;
    }

    public boolean containsKey(Set<String> entityNames){return dataSourceMap.containsKey(entityNames);};

    public void put(Set<String> entityNameSet, AbstractSingleDataSourceVisitor dataSourceVisitor, IFile... dataFiles){
        // The visitor is stored before listeners run, so a listener can already look it up; here
        // every put notifies them, and subclasses can override isCacheJoinFile to skip that.
        dataSourceMap.put(entityNameSet,dataSourceVisitor);
        if(isCacheJoinFile(entityNameSet)) {
            fireAddCacheListeners(entityNameSet, dataSourceVisitor, dataFiles);
        }
    }

    public String getOwnerId(){
        throw new UnsupportedOperationException("not supported get ownerId");
    }

    public String getBoxId(){
        throw new UnsupportedOperationException("not supported get BoxId");
    }

    protected boolean isCacheJoinFile(Set<String> entityNameSet) {
        return true;
    };

    /**
     * Has no filter here and returns null, so callers must handle null.
     */
    public Map<String, String> getUnionTableAdditionFilter(String primaryKey, String subTableBizName){
        return null;
    }
};
