/*
 * ResponseErrorWrap looks this strategy up in CustomStrategyRegistrar; when none is registered,
 * stack traces are shown.
 */
package com.dornemex.abi.response;

import com.dornemex.abi.common.strategy.ICustomStrategy;

/**
 * Lets the host decide whether error answers carry the stack trace.
 */
public interface IResponseStrategy extends ICustomStrategy {

    boolean isShowStackTrace();
}
