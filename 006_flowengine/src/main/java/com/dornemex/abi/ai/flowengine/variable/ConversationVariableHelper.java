/*
 * Loads and stores conversation variables as JSON strings through the storage returned by
 * ConversationStorageFactory.getStorage(). query turns each stored JSON string into a Variable via
 * VariableFactory, and save serialises one Variable with Jackson and writes it under the
 * variable's id. Both pass the request context's extra data through to storage. Each call fetches
 * the storage again and builds a fresh ObjectMapper, so nothing is cached between calls.
 */
package com.dornemex.abi.ai.flowengine.variable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dornemex.abi.ai.flowengine.api.RequestContext;
import com.dornemex.abi.ai.flowengine.conversation.ConversationStorage;
import com.dornemex.abi.ai.flowengine.conversation.ConversationStorageFactory;
import com.dornemex.abi.ai.flowengine.exception.FlowEngineException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConversationVariableHelper {

    /**
     * Results keep the storage's order, one Variable per JSON string; no stored entries give an
     * empty list, and one malformed entry aborts the whole query.
     */
    public static List<Variable> query(String conversationId, RequestContext requestContext) {
        ConversationStorage storage = ConversationStorageFactory.getStorage();
        List<String> jsons = storage.queryVariableJsons(conversationId, requestContext.getExtraData());
        List<Variable> variables = new ArrayList<>(jsons.size());
        for (String json : jsons) {
            variables.add(fromJson(json));
        }
        return variables;
    }

    public static void save(String conversationId, Variable variable, RequestContext requestContext) {
        ConversationStorage storage = ConversationStorageFactory.getStorage();
        String json = toJson(variable);
        storage.updateVariableJson(conversationId, variable.getId(), json, requestContext.getExtraData());
    }

    /**
     * Parses into a raw Map so that its name, value type and value keys can drive VariableFactory;
     * Jackson parse errors are rethrown as FlowEngineException.
     */
    private static Variable fromJson(String json) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            Map<String, Object> map = mapper.readValue(json, Map.class);
            return VariableFactory.buildConversationVariableFromMapping(map);
        } catch (JsonProcessingException e) {
            throw new FlowEngineException(e);
        }
    }

    /**
     * The JSON contains whatever Jackson's bean serialisation derives from the Variable object.
     */
    private static String toJson(Variable variable) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(variable);
        } catch (JsonProcessingException e) {
            throw new FlowEngineException(e);
        }
    }

}
