/*
 * Gates a route on the run condition's list of expressions, evaluated against the graph's shared
 * variable pool through a new ConditionProcessor on each check.
 */
package com.dornemex.abi.ai.flowengine.condition.handler;

import com.dornemex.abi.ai.flowengine.condition.ConditionProcessor;
import com.dornemex.abi.ai.flowengine.condition.ConditionResult;
import com.dornemex.abi.ai.flowengine.condition.RunCondition;
import com.dornemex.abi.ai.flowengine.runtime.Graph;
import com.dornemex.abi.ai.flowengine.runtime.GraphInitParams;
import com.dornemex.abi.ai.flowengine.runtime.entities.GraphRuntimeState;
import com.dornemex.abi.ai.flowengine.runtime.entities.RouteNodeState;

public class ConditionRunConditionHandler extends RunConditionHandler {
    public ConditionRunConditionHandler(GraphInitParams initParams, Graph graph, RunCondition condition) {
        super(initParams, graph, condition);
    }

    @Override
    public boolean check(GraphRuntimeState graphRuntimeState, RouteNodeState previousRouteNodeState) {
        // A null or empty list places no restriction, so the route is open whatever the variables
        // hold.
        if (condition.getConditions() == null || condition.getConditions().isEmpty()) {
            return true;
        }
        // 创建条件处理器
        ConditionProcessor conditionProcessor = new ConditionProcessor();
        
        // 处理条件，并获取最终结果
        // 使用 "and" 逻辑表达式来处理条件列表
        ConditionResult result = conditionProcessor.processConditions(
                graphRuntimeState.getVariablePool(), 
                condition.getConditions(), 
                "and");
        
        // 返回最终结果
        return result.isFinalResult();
    }
}
