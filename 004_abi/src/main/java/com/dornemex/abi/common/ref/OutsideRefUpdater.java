/*
 * Serves as the base for updaters that keep references stored elsewhere in step when a reference's
 * full path or id changes. Each instance is bound to one database executor and one reference type.
 */
package com.dornemex.abi.common.ref;

import com.dornemex.abi.common.dao.IDBExecutor;

public abstract class OutsideRefUpdater {

    protected final IDBExecutor dbExecutor;

    protected final String refType;

    /**
     * OutsideRefUpdaterFactory builds subclasses through exactly this (IDBExecutor, String)
     * signature, so each subclass must declare it publicly.
     */
    public OutsideRefUpdater(IDBExecutor dbExecutor, String refType) {
        this.dbExecutor = dbExecutor;
        this.refType = refType;
    }

    /**
     * 根据引用名称更新对应地方的引用id
     * 
     * @param fullPath
     * @param refId
     */
    public abstract void updateRefToIdByFullPath(String fullPath, String refId);

    /**
     * 根据引用ID更新对应地方的引用名称
     * 
     * @param refId
     * @param fullPath
     */
    public abstract void updateFullPathByRefToId(String refId, String fullPath);

}
