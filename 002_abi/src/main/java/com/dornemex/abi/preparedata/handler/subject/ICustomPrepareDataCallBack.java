package com.dornemex.abi.preparedata.handler.subject;

import com.dornemex.abi.common.cache.ThemeDataSource;

/**
 * 非主题字段工作进度接收
 *
 */
public interface ICustomPrepareDataCallBack {
    /**
     * 完成自定义字段任务
     *
     * @param dataSource 数据源
     */
    void finishCustomTask(ThemeDataSource dataSource);
}
