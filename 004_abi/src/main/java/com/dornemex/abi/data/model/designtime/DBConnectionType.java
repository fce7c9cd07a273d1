package com.dornemex.abi.data.model.designtime;

/**
 * 当前数据源所使用的连接依赖类型
 */
public enum DBConnectionType {
    /**
     * <b>未知类型</b>
     */
    Unknown,
    /**
     * <b>直连数据库</b>
     */
    DB,
    /**
     * <b>数据中心</b>
     */
    DBCenter,
    /**
     * <b>超级查询</b>
     */
    SuperQuery;

}
