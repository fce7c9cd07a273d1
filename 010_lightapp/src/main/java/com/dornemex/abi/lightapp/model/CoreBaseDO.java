/*
 * Fills a stored model from one database row by position.
 */
package com.dornemex.abi.lightapp.model;

import java.util.Date;

/**
 * 具有基本CRUD服务（CoreBaseService）的持久化模型基类
 */
public class CoreBaseDO extends BaseDO {

    private static final long serialVersionUID = 1L;

    /**
     * 按位置从一行数据填充：id、createTime、updateTime，子类按各自的列顺序覆盖
     */
    public void parseObject(Object[] array) {
        int i = 0;
        // The row must start with id, createTime and updateTime; the id may be any value whose
        // text parses as a long, while the dates must already be Date objects.
        setId(Long.parseLong(String.valueOf(array[i++])));
        setCreateTime((Date) array[i++]);
        setUpdateTime((Date) array[i++]);
    }
}
