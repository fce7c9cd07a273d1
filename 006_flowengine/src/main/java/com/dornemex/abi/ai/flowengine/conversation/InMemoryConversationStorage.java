/*
 * Keeps conversation variables in a two-level concurrent map, from conversation ID to variable ID
 * to JSON text. The context argument is not read.
 */
package com.dornemex.abi.ai.flowengine.conversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 内存会话存储，提供基本的会话存储能力
 */
public class InMemoryConversationStorage implements ConversationStorage {
    // 会话ID 到 (变量ID 和 变量值 的映射) 的映射
    private final ConcurrentMap<String, ConcurrentMap<String, String>> storage = new ConcurrentHashMap<>();

    @Override
    public List<String> queryVariableJsons(String conversationId, Map<String, Object> context) {
        if (conversationId == null) {
            return Collections.emptyList();
        }
        ConcurrentMap<String, String> variables = storage.get(conversationId);
        // Values are copied into a new list in no set order. A null or unknown conversation yields
        // an empty list.
        return variables != null ? new ArrayList<>(variables.values()) : Collections.emptyList();
    }

    @Override
    public void updateVariableJson(String conversationId, String variableId, String json, Map<String, Object> context) {
        // Any null argument makes the update a silent no-op. Otherwise a later write for the same
        // variable replaces the earlier JSON.
        if (conversationId == null || variableId == null || json == null) {
            return;
        }
        storage.computeIfAbsent(conversationId, k -> new ConcurrentHashMap<>())
              .put(variableId, json);
    }

    public void clear() {
        storage.clear();
    }

    public Map<String, String> getVariables(String conversationId) {
        // Returns the live inner map when present. On a miss it returns a new empty map that is
        // never stored, so writes to it are lost.
        return storage.getOrDefault(conversationId, new ConcurrentHashMap<>());
    }
}
