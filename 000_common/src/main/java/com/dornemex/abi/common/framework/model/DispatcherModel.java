/*
 * Holds one dispatched request: the method name and the parameters, both fixed at construction,
 * plus traces that may be set later and stay null until then. A null parameter map becomes an
 * empty HashMap, so getParameters never returns null. A given map is kept as is, so the caller's
 * later changes show through.
 */
package com.dornemex.abi.common.framework.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 分派到服务的一次请求：服务的方法名、请求参数与消息的跟踪点
 */
public class DispatcherModel {

    private final String methodName;

    private final Map<String, String> parameters;

    private MessageTraces traces;

    public DispatcherModel(String methodName, Map<String, String> parameters) {
        this.methodName = methodName;
        this.parameters = parameters == null ? new HashMap<String, String>() : parameters;
    }

    public String getMethodName() {
        return methodName;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public MessageTraces getTraces() {
        return traces;
    }

    public void setTraces(MessageTraces traces) {
        this.traces = traces;
    }
}
