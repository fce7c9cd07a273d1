/*
 * Callback through which data preparation reports whether the model changed, finishes all work
 * with an exception, and returns that exception.
 */
package com.dornemex.abi.preparedata.handler;

import com.dornemex.abi.common.exception.AbstractException;

public interface ICommonCallbackFunction
{
    /**
     * 设置模型是否变化的标志：true：变化，false：未变化
     * 
     * @param changed
     */
    void setMetaChanged(boolean changed);

    /**
     * 结束所有的准备数据
     * 
     * @param exception
     */
    void finishAll(AbstractException exception);

    /**
     * 获取异常
     */
    AbstractException getException();
}
