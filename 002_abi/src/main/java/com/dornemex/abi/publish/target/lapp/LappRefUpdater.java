/*
 * Keeps light-app schema references consistent when a referenced object changes, working through a
 * LappDao created on first use. One method finds reference rows by full path and points each one
 * at a new target id. The other finds rows by target id and rewrites their full path. Both turn
 * the refType string into a SchemaRefType before querying and log SQL or integration failures
 * instead of throwing them, so callers see no error.
 */
package com.dornemex.abi.publish.target.lapp;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.ref.OutsideRefUpdater;
import com.dornemex.abi.publish.target.lapp.dao.LappDao;
import com.dornemex.abi.schema.model.SchemaRefType;
import com.dornemex.abi.util.LogUtil;

import java.sql.SQLException;
import java.util.List;

/**
 * 类的描述：轻应用关联更新类
 */
public class LappRefUpdater extends OutsideRefUpdater {

    private LappDao lappDao;

    public LappRefUpdater(IDBExecutor dbExecutor, String refType) {
        super(dbExecutor, refType);
    }

    private LappDao getLappDao(){
        if(lappDao == null){
            this.lappDao = new LappDao(dbExecutor);
        }
        return lappDao;
    }

    @Override
    public void updateRefToIdByFullPath(String refId, String newRefFullPath) {
        try {
            // refType must equal a SchemaRefType constant name; otherwise valueOf throws
            // IllegalArgumentException, which these catch blocks do not handle.
            List<String> pushOutSideRefList = getLappDao ().loadSchemaRefListByFullPath(newRefFullPath, SchemaRefType.valueOf(refType).toPersistance());
            for(int i=0;i<pushOutSideRefList.size();i++){
                String fId = pushOutSideRefList.get(i);
                // Each matching row is updated on its own call; no transaction is opened here, so
                // a failure midway leaves earlier rows changed.
                getLappDao().updateSchemaRefToIdByRefId(fId, refId);
            }
        } catch (AbstractIntegratedException e) {
            LogUtil.error ("upadte config schema ref refToId error",e);
        } catch (SQLException e) {
            LogUtil.error ("upadte config schema ref refToId error",e);
        }
    }

    @Override
    public void updateFullPathByRefToId(String refId, String newRefFullPath) {
        try {
            // Rows are matched by their current target id, refId, and each gets the same new full
            // path.
            List<String> pushOutSideRefList = getLappDao ().loadSchemaRefListByRefToId(refId, SchemaRefType.valueOf(refType).toPersistance());
            for(int i=0;i<pushOutSideRefList.size();i++){
                String fId = pushOutSideRefList.get(i);
                getLappDao().updateRefFullPathByRefId(fId, newRefFullPath);
            }
        } catch (AbstractIntegratedException e) {
            LogUtil.error ("upadte config schema ref reffullPath error",e);
        } catch (SQLException e) {
            LogUtil.error ("upadte config schema ref reffullPath error",e);
        }
    }
}
