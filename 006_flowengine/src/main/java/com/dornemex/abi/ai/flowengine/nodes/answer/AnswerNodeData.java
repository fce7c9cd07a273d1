/*
 * Holds one node's answer template as a raw string; no parsing or checking happens here.
 */
package com.dornemex.abi.ai.flowengine.nodes.answer;

import com.dornemex.abi.ai.flowengine.nodes.base.BaseNodeData;

/**
 * The answer template, e.g. "Result: {{#code1.result#}}".
 */
public class AnswerNodeData extends BaseNodeData {

    private String answer;

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
