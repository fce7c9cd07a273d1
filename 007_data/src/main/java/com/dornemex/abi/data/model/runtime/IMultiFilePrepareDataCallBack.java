package com.dornemex.abi.data.model.runtime;

/**
 * 数据源通知接口，由数据源实现
 */
public interface IMultiFilePrepareDataCallBack {

    /**
     * 开始
     */
    void start();

    /**
     * 设置需要导入的子表数量
     *
     * @param totalEntity 子表数量
     */
    void setTotalEntity(int totalEntity);

    /**
     * 开始导入一个子表
     */
    ProgressProcessor startOneEntity();

    /**
     * 完成一个子表导入
     */
    void finishOneEntity();
}
