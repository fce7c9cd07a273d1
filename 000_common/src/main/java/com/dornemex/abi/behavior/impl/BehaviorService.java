/*
 * Gives services one log line per user action: a subclass calls interestInBehavior with its
 * response, and the line names the subclass, the calling method, the time taken and the optional
 * type.
 */
package com.dornemex.abi.behavior.impl;

import com.dornemex.abi.behavior.IBehaviorService;
import com.dornemex.abi.response.AbstractResponseWrap;
import com.dornemex.abi.util.LogUtil;

/**
 * 服务的基类：服务方法成功返回前调用 interestInBehavior，记录一次用户行为（服务类、方法、耗时、类型）
 */
public class BehaviorService implements IBehaviorService {

    private static final String BEHAVIOR_LOG_PREFIX = "[behavior] ";

    /**
     * Records one behavior of the calling service method into the log.
     *
     * @param wrap the answer the method is about to return; nothing is recorded without one
     * @param costTime the elapsed time in milliseconds, 0 when not measured
     * @param behaviorType the kind of the behavior (a chart type, a source type ...), may be null
     */
    protected void interestInBehavior(AbstractResponseWrap wrap, long costTime, String behaviorType) {
        if (wrap == null) {
            return;
        }
        // Skipping one frame passes over interestInBehavior itself, so the name is that of its
        // direct caller; called through a helper method, the helper's name would be logged
        // instead.
        String methodName = StackWalker.getInstance()
                .walk(frames -> frames.skip(1).findFirst().map(StackWalker.StackFrame::getMethodName).orElse(""));
        StringBuilder record = new StringBuilder(BEHAVIOR_LOG_PREFIX);
        // getClass gives the runtime subclass, e.g. "[behavior] x.ReportService.query
        // costTime=12ms type=bar".
        record.append(getClass().getName()).append('.').append(methodName);
        record.append(" costTime=").append(costTime).append("ms");
        if (behaviorType != null) {
            record.append(" type=").append(behaviorType);
        }
        LogUtil.info(record.toString());
    }
}
