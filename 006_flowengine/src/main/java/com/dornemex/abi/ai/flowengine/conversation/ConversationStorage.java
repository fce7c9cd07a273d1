package com.dornemex.abi.ai.flowengine.conversation;

import java.util.List;
import java.util.Map;

/**
 * 会话存储接口，提供自定义会话数据的存储能力
 */
public interface ConversationStorage {
    /**
     * 查询变量的json字符串
     */
    List<String> queryVariableJsons(String conversationId, Map<String, Object> context);

    /**
     * 更新变量的json字符串
     */
    void updateVariableJson(String conversationId, String variableId, String json, Map<String, Object> context);
}
