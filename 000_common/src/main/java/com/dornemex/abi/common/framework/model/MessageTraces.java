/*
 * Ordered, thread-aware list of trace points: adding and reading both lock the instance, and
 * getTracePoints returns a copy that callers can iterate while others still add.
 */
package com.dornemex.abi.common.framework.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 一次远程调用消息经过的跟踪点，按经过的先后顺序记录，随调用结果一同回传
 */
public class MessageTraces {

    private final List<String> tracePoints = new ArrayList<>();

    public synchronized void addTracePoint(String tracePoint) {
        tracePoints.add(tracePoint);
    }

    public synchronized List<String> getTracePoints() {
        return new ArrayList<>(tracePoints);
    }
}
