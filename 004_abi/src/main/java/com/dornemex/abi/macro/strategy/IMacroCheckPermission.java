package com.dornemex.abi.macro.strategy;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.strategy.ICustomStrategy;
import com.dornemex.abi.data.exception.db.DBConnectionOpenException;
import com.dornemex.abi.data.model.designtime.source.SuperQuerySource;
import com.dornemex.abi.dbmanage.model.DBConnection;

/**
 * 宏模块定制操作接口
 */
public interface IMacroCheckPermission extends ICustomStrategy {

    /**
     * 检查是否有权限查看数据库中心数据源
     * 
     * @param appType 应用商店应用Id
     * @return true/false
     */
    boolean checkDBCenterSourcePermission(String appType);
    
    /**
     * 检查超级查询是否有权限查看指定的Schema
     * 
     * @param userContext 操作人信息
     * @param source SuperQuerySource
     * @param schema String Schema名字
     * @return true/false
     * @throws DBConnectionOpenException 数据库连接打开异常
     */
    boolean checkSuperQuerySchema(UserContext userContext, SuperQuerySource source, String schema) throws DBConnectionOpenException;

    /**
     * 检查是否是应用商店正在购买，但是到期的应用
     * 
     * @param dbConn dbConn
     * @throws AbstractException 中断异常
     */
    void checkAppUsable(DBConnection dbConn) throws AbstractException;

    /**
     * 根据DBConnection获得应用商店应用的appNumber
     * 
     * @param dbConn 数据库连接
     * @return appNumber
     */
    String getAppNumber(DBConnection dbConn);
}
