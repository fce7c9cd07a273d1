/*
 * Lists the node execution statuses, each with a lowercase string value that toString returns and
 * fromValue maps back.
 */
package com.dornemex.abi.ai.flowengine.runtime.entities;

import java.util.HashMap;
import java.util.Map;

public enum WorkflowNodeExecutionStatus {
    RUNNING("running"),

    /**
     * Only SUCCEEDED, FAILED and EXCEPTION are accepted by RouteNodeState.setFinished.
     */
    SUCCEEDED("succeeded"),

    FAILED("failed"),

    EXCEPTION("exception"),

    /**
     * 此状态用于重试
     */
    RETRY("retry");

    private final String value;

    // 用于存储枚举值的映射表
    private static final Map<String,WorkflowNodeExecutionStatus> lookup = new HashMap<>();

    // 初始化哈希表
    static {
        for (WorkflowNodeExecutionStatus status : WorkflowNodeExecutionStatus.values()) {
            lookup.put(status.getValue(),status);
        }
    }

    WorkflowNodeExecutionStatus(String value) {
        this.value = value;
    }

    public String getValue(){
        return this.value;
    }

    /**
     * 静态方法，用于根据 value 获取对应的枚举值
     */
    public static WorkflowNodeExecutionStatus fromValue(String value){
        // Returns null for an unmatched string rather than throwing.
        return lookup.get(value);
    }

    @Override
    public String toString() {
        return value;  // 返回枚举对应的 value
    }
}
