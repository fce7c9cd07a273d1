/*
 * Keeps schema references to outside objects aligned when one side changes. Given a target id and
 * a full path, it either finds references at that path that have no target id yet and fills the id
 * in, or finds references to that id and rewrites their path. The ref type string is mapped
 * through SchemaRefType to its stored form. Integrated and SQL errors are logged rather than
 * thrown.
 */
package com.dornemex.abi.schema.domain;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.ref.OutsideRefUpdater;
import com.dornemex.abi.schema.dao.SchemaManageDao;
import com.dornemex.abi.schema.model.SchemaRefType;
import com.dornemex.abi.util.LogUtil;

import java.sql.SQLException;
import java.util.List;

/**
 * 方案更新refId
 */
public class SchemaRefUpdater extends OutsideRefUpdater {

    private SchemaManageDao schemaDao;

    public SchemaRefUpdater(IDBExecutor dbExecutor, String refType) {
        super(dbExecutor, refType);
    }

    /**
     * Created on the inherited executor the first time it is needed, then reused.
     */
    private SchemaManageDao getSchemaDao() {
        if (schemaDao == null) {
            schemaDao = new SchemaManageDao(this.dbExecutor);
        }
        return schemaDao;
    }

    /**
     * refType must equal a SchemaRefType constant name; otherwise valueOf throws
     * IllegalArgumentException, which neither catch block handles.
     */
    @Override
    public void updateRefToIdByFullPath(String refToId, String fullPath) {
        try {
            List<String> outSideRefList = getSchemaDao().loadRefToIdIsNullOutSideRef(fullPath,
                    SchemaRefType.valueOf(refType).toPersistance());
            // Issues one DAO update per reference id; an error stops the remaining updates and is
            // only logged.
            for (int i = 0; i < outSideRefList.size(); i++) {
                String fId = outSideRefList.get(i);
                getSchemaDao().updateRefToId(fId, refToId);
            }
        } catch (AbstractIntegratedException e) {
            LogUtil.error("update schema refToId error", e);
        } catch (SQLException e) {
            LogUtil.error("update schema refToId error", e);
        }
    }

    /**
     * The reverse direction of the method above: matches references by target id and writes the
     * new full path to each one.
     */
    @Override
    public void updateFullPathByRefToId(String refToId, String fullPath) {
        try {
            List<String> outSideRefList = getSchemaDao().loadRefByRefToId(refToId,
                    SchemaRefType.valueOf(refType).toPersistance());
            for (int i = 0; i < outSideRefList.size(); i++) {
                String fId = outSideRefList.get(i);
                getSchemaDao().updateRefFullPath(fullPath, fId);
            }
        } catch (AbstractIntegratedException e) {
            LogUtil.error("update schema refFullPath error", e);
        } catch (SQLException e) {
            LogUtil.error("update schema refFullPath error", e);
        }
    }
}
