package com.dornemex.abi.imexport.strategy;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.strategy.ICustomStrategy;
import com.dornemex.abi.imexport.model.Environment;

/**
 * Extends ICustomStrategy. Implementations fill product and environment values into an Environment
 * and map a product name to its display name.
 */
public interface IQHFStrategy extends ICustomStrategy {

    /**
     * 为环境设置产品信息
     * @param environment 环境
     */
    void assignProductValue(Environment environment);


    /**
     * 为原环境设置环境信息
     * @param originalEnvironment 原环境参数
     * @param userContext 用户上下文
     */
    void assignEnvironmentValue(Environment originalEnvironment, UserContext userContext);

    /**
     * 根据productName获取productName对应的名称
     *
     * @param productName
     * @return 产品名称
     */
    String getProductName(String productName);

}
