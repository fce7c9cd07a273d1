/*
 * Contract for the private light-app flow, used as an ICustomStrategy: an implementation supplies
 * the MSL path prefix and body JSON key, and turns a user context plus multi-valued request
 * parameters into response bytes.
 */
package com.dornemex.abi.publish.lapp.strategy;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.strategy.ICustomStrategy;

import java.util.Map;

public interface ILappPrivateStrategy extends ICustomStrategy {

    /**
     * @return MSL路径前缀
     */
    String getLappPathPrefix();

    /**
     * @return MSL展示body的KEY
     */
    String getLappBodyJsonKey();

    /**
     * 私有化轻应用流程
     *
     * @param userContext
     * @param requestMap
     * @return
     */
    byte[] doLappPrivateInfo(UserContext userContext, Map<String, String[]> requestMap);

}
