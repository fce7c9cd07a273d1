/*
 * Small checks used around macros: finding connection ids in a DBConnection list, and asking an
 * optional IMacroCheckPermission about super query and DB center access. A null checker never
 * blocks anything: the positive checks return true without making a call, and the negative check
 * returns false.
 */
package com.dornemex.abi.util;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.exception.db.DBConnectionOpenException;
import com.dornemex.abi.data.model.designtime.source.SuperQuerySource;
import com.dornemex.abi.dbmanage.model.DBConnection;
import com.dornemex.abi.macro.strategy.IMacroCheckPermission;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MacroCheckPermissionUtil {

    /**
     * @param dbConnections    数据库连接信息
     * @param dbConnectionId   连接id
     * @return 是否存在
     */
    public static boolean checkDBConnectionExistOrNot(List<DBConnection> dbConnections, String dbConnectionId) {
        boolean isDBConnectionIdExist = false;
        // Linear scan that stops at the first match. An empty list or a null dbConnectionId gives
        // false, while a null list or a null element throws NullPointerException.
        for (DBConnection db : dbConnections) {
            if(db.getId().equals(dbConnectionId)) {
                isDBConnectionIdExist = true;
                break;
            }
        }
        return isDBConnectionIdExist;

    }

    /**
     * 获取对应所有数据库链接ID
     *
     * @param dbConnections 数据库连接信息
     * @return 包含所有ID的集合
     */
    public static Set<String> getConnectionIds(List<DBConnection> dbConnections) {
        // The HashSet drops duplicate ids; 16 is only the starting capacity.
        Set<String> connIds = new HashSet<String>(16);
        for (DBConnection dbConnection : dbConnections) {
            connIds.add(dbConnection.getId());
        }
        return connIds;
    }
    /**
    *  判断超级SQL权限
    * @param userContext 用户上下文
    * @param macroCheckPermission 宏权限
    * @param source 源
    * @param modifierId 修改人
    * @return true有权限 false无权限
    * @throws SQLException sql
    */
    public static boolean checkSuperQuerySchema(UserContext userContext, IMacroCheckPermission macroCheckPermission,
            SuperQuerySource source, String modifierId)
            throws SQLException {
        boolean hasPermission;
        try {
            // A null checker means the user is allowed. A DBConnectionOpenException becomes false,
            // while any other SQLException propagates to the caller.
            hasPermission = macroCheckPermission == null || macroCheckPermission.checkSuperQuerySchema(userContext,
                    source, modifierId);
        } catch (DBConnectionOpenException e) {
            // 连接打开失败时视为无权限
            hasPermission = false;
        }
        return hasPermission;
    }

    /**
     * 判断数据中心权限
     * @param macroCheckPermission 宏权限
     * @param modifierId 修改人
     * @return  是否有数据中心权限
     */
    public static boolean checkDBCenterSourcePermission(IMacroCheckPermission macroCheckPermission,
                                                        String modifierId) {
        return macroCheckPermission == null || macroCheckPermission.checkDBCenterSourcePermission(modifierId);
    }

    /**
     * 判断数据中心权限
     * @param macroCheckPermission 宏权限
     * @param targetDBInfo 目标数据库
     * @param modifierId 修改人
     * @return true无权限 false有权限
     */
    public static boolean macroCheckDBCenterSourceNoPermission(IMacroCheckPermission macroCheckPermission,
                                                               DBConnection targetDBInfo, String modifierId) {
        // Inverted result: true only when the target is a DB center source, a checker exists and
        // it denies modifierId. A target that is not a DB center source returns false without
        // calling the checker. targetDBInfo must not be null.
        return targetDBInfo.isDBCenterSource() && macroCheckPermission != null
                && !macroCheckPermission.checkDBCenterSourcePermission(modifierId);
    }
}
