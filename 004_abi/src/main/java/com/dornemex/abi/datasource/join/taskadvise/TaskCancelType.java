/*
 * Reasons a join task can be cancelled, each with a user-facing message and a priority. When two
 * reasons occur, the higher number wins, so MANUAL (4) outranks all others and RETRY (0) loses to
 * all.
 */
package com.dornemex.abi.datasource.join.taskadvise;

/**
 * 任务取消类型
 */
public enum TaskCancelType {
    RETRY("", 0),
    EXCEED_MAX_RETRY_TIMES("can not finish this join work due to low memory,please try later", 1),
    EXCEED_MAX_LIMIT("current data join result exceed max limits", 2),
    TIMEOUT("join timeout", 3),
    MANUAL("data joining is canceled by manual", 4);

    private String cancelDesc;
    /**
     * 取消类型优先级, 表示当先后发生两种的异常属性时, 哪个优先告知给用户
     * 如一些任务因为oom等问题被取消, 与因为用户手动取消, 用户希望展示为手动取消而不是其他类型
     */
    private int priority;

    private TaskCancelType(String cancelDesc, int priority) {
        this.cancelDesc = cancelDesc;
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public String getCancelDesc() {
        return cancelDesc;
    }
}
