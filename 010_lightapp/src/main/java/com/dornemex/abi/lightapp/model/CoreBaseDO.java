package com.dornemex.abi.lightapp.model;

/**
 * 具有基本CRUD服务（CoreBaseService）的持久化模型基类
 */
public class CoreBaseDO extends BaseDO {

    private static final long serialVersionUID = 1L;
}
