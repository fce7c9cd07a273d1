/*
 * Pairs an action type with a multilingual description and its parameters. All three are set once
 * in the constructor; there are no setters.
 */
package com.dornemex.abi.oplog.model;

import java.util.List;

import com.dornemex.abi.common.i18n.model.MultiLangEnumBridge;

/**
 * 一条操作日志：操作类型、多语言的操作描述（格式串）及其参数
 */
public class OpLogBO {

    private OpLogActionType actionType;
    private MultiLangEnumBridge opDesc;
    private List<String> params;

    public OpLogBO(OpLogActionType actionType, MultiLangEnumBridge opDesc, List<String> params) {
        this.actionType = actionType;
        this.opDesc = opDesc;
        // The list is kept as passed, so its contents can still change through the caller's
        // reference.
        this.params = params;
    }

    public OpLogActionType getActionType() {
        return actionType;
    }

    public MultiLangEnumBridge getOpDesc() {
        return opDesc;
    }

    public List<String> getParams() {
        return params;
    }
}
