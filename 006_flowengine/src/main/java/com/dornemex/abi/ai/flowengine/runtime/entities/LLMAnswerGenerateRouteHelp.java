/*
 * Splits the template of every answer node into an ordered list of text and variable chunks. For
 * each variable chunk fed by an LLM node, it records the chunks up to and including that variable
 * under the LLM node, and the chunks after it under the answer node. init builds both maps from
 * the node configs. extractGenerateRouteFromNodeData does the parsing and can also be called
 * directly with an AnswerNodeData that is already built.
 */
package com.dornemex.abi.ai.flowengine.runtime.entities;

import com.dornemex.abi.ai.flowengine.nodes.NodeType;
import com.dornemex.abi.ai.flowengine.nodes.answer.AnswerNodeData;
import com.dornemex.abi.ai.flowengine.nodes.answer.GenerateRouteChunk;
import com.dornemex.abi.ai.flowengine.nodes.answer.TextGenerateRouteChunk;
import com.dornemex.abi.ai.flowengine.nodes.answer.VarGenerateRouteChunk;
import com.dornemex.abi.ai.flowengine.nodes.base.BaseNodeData;
import com.dornemex.abi.ai.flowengine.runtime.GraphEdge;
import com.dornemex.abi.ai.flowengine.variable.PromptTemplateParser;
import com.dornemex.abi.ai.flowengine.variable.VariableSelector;
import com.dornemex.abi.ai.flowengine.variable.VariableTemplateParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 为了支持流式输出 这里需要生成所有 answer node中各个分段output在graphConfig的selector范围(处理模版) 并且关联LLM的节点id
 */
public class LLMAnswerGenerateRouteHelp {

    /**
     * Maps an answer node id to the chunks left after the last LLM-fed variable in its template.
     * The list is empty when that variable ends the template, and there is no entry when no
     * variable comes from an LLM node.
     */
    private final Map<String,List<GenerateRouteChunk>> answerGenerateRouteMap;
    /**
     * Maps an LLM node id to one chunk prefix per LLM-fed variable that reads from it, possibly
     * from several answer nodes.
     */
    private final Map<String,List<List<GenerateRouteChunk>>> llmGenerateRouteMap;

    private static final String VARIABLE_PREFIX = "{{";
    private static final String VARIABLE_SUFFIX = "}}";
    /**
     * Wrapped around each variable placeholder before splitting, so that every placeholder becomes
     * a part of its own.
     */
    private static final String TEMPLATE_DELIMITER = "Ω";


    public LLMAnswerGenerateRouteHelp(Map<String,List<GenerateRouteChunk>> answerGenerateRouteMap,Map<String,List<List<GenerateRouteChunk>>> llmGenerateRouteMap) {
        this.answerGenerateRouteMap = answerGenerateRouteMap;
        this.llmGenerateRouteMap = llmGenerateRouteMap;
    }

    public Map<String,List<GenerateRouteChunk>> getAnswerGenerateRouteMap() {
        return answerGenerateRouteMap;
    }

    public Map<String,List<List<GenerateRouteChunk>>> getLlmGenerateRouteMap() {
        return llmGenerateRouteMap;
    }

    /**
     * 初始化LLMAnswerGenerateRouteHelp
     */
    public static LLMAnswerGenerateRouteHelp init(Map<String,Map<String,Object>> nodeIdConfigMapping,Map<String,List<GraphEdge>> reverseEdgeMapping){
        Map<String,List<GenerateRouteChunk>> answerGenerateRouteMap = new HashMap<>();
        Map<String,List<List<GenerateRouteChunk>>> llmGenerateRouteMap = new HashMap<>();

        for (Map.Entry<String,Map<String,Object>> entry : nodeIdConfigMapping.entrySet()) {
            String answerNodeId = entry.getKey();
            Map<String,Object> nodeConfig = entry.getValue();
            Map<String,Object> data = (Map<String, Object>) nodeConfig.getOrDefault("data", new HashMap<>());
            // Skips nodes whose data type is not the answer type, and configs without a data
            // entry.
            if (!NodeType.ANSWER.getValue().equals(data.get("type"))) {
                continue;
            }
            List<GenerateRouteChunk> generateRoute = extractGenerateRouteSelectors(nodeConfig);

            for (int i = 0;i < generateRoute.size();i++) {
                GenerateRouteChunk generateRouteChunk = generateRoute.get(i);
                if (generateRouteChunk instanceof VarGenerateRouteChunk) {
                    VarGenerateRouteChunk varGenerateRouteChunk = (VarGenerateRouteChunk) generateRouteChunk;
                    List<String> valueSelector = varGenerateRouteChunk.getValueSelector();
                    // The first selector element is taken as the id of the producing node.
                    // Selectors that point at unknown or non-LLM nodes leave both maps untouched.
                    String sourceNodeId = valueSelector.get(0);
                    Map<String,Object> sourceNodeConfig = nodeIdConfigMapping.get(sourceNodeId);
                    if (sourceNodeConfig == null) {
                        continue;
                    }
                    Map<String,Object> sourceData = (Map<String, Object>) sourceNodeConfig.getOrDefault("data", new HashMap<>());
                    if (!NodeType.LLM.getValue().equals(sourceData.get("type"))) {
                        continue;
                    }
                    // The key comes from the source config's own "id" entry rather than from the
                    // selector element.
                    String llmNodeId = (String) sourceNodeConfig.get("id");
                    List<List<GenerateRouteChunk>> llmRouteChunkList = llmGenerateRouteMap.computeIfAbsent(llmNodeId, k -> new ArrayList<>());
                    // Both stored lists are subList views of the same route list. For a route
                    // [Text, Var(llm), Text] with the variable at index 1, the LLM gets [Text,
                    // Var] and the answer node gets [Text].
                    llmRouteChunkList.add(generateRoute.subList(0, i+1));
                    if (i < generateRoute.size()-1){
                        // When a template has several LLM-fed variables, each later one overwrites
                        // this entry, so the answer node keeps only what follows the last of them.
                        answerGenerateRouteMap.put(answerNodeId, generateRoute.subList(i+1, generateRoute.size()));
                    }else {
                        answerGenerateRouteMap.put(answerNodeId, Collections.emptyList());
                    }
                }
            }
        }


        return new LLMAnswerGenerateRouteHelp(answerGenerateRouteMap,llmGenerateRouteMap);
    }

    /**
     * Only keys found by both VariableTemplateParser and PromptTemplateParser become variable
     * chunks. Any other placeholder stays inside a text chunk.
     */
    public static List<GenerateRouteChunk> extractGenerateRouteFromNodeData(AnswerNodeData nodeData) {
        VariableTemplateParser variableTemplateParser = new VariableTemplateParser(nodeData.getAnswer());
        List<VariableSelector> variableSelectors = variableTemplateParser.extractVariableSelectors();

        Map<String,List<String>> valueSelectorMapping = new HashMap<>(8);
        for (VariableSelector variableSelector : variableSelectors) {
            // A variable name that appears twice keeps the selector of its last occurrence.
            valueSelectorMapping.put(variableSelector.getVariable(),variableSelector.getValueSelector());
        }
        List<String> variableKeys = new ArrayList<>(valueSelectorMapping.keySet());
        PromptTemplateParser promptTemplateParser = new PromptTemplateParser(nodeData.getAnswer(),true);
        List<String> templateVariableKeys = promptTemplateParser.getVariableKeys();
        // 求交集
        variableKeys.retainAll(templateVariableKeys);

        // 解析 template({{origin}}{{test_num}}你好) -> Ω{{origin}}ΩΩ{{test_num}}Ω你好
        String template = nodeData.getAnswer();
        for (String var : variableKeys) {
            template = template.replace(VARIABLE_PREFIX + var + VARIABLE_SUFFIX, TEMPLATE_DELIMITER + VARIABLE_PREFIX + var + VARIABLE_SUFFIX + TEMPLATE_DELIMITER);
        }
        List<GenerateRouteChunk> generateRoutes = new ArrayList<>();
        // String.split drops trailing empty parts, and the empty parts between adjacent
        // placeholders are skipped below. With kept key a, "x{{a}}y" becomes "xΩ{{a}}Ωy", which
        // yields Text("x"), Var(selector of a) and Text("y").
        for (String part : template.split(TEMPLATE_DELIMITER)) {
            if (part.isEmpty()) {
                continue;
            }
            if (isVariable(part, variableKeys)) {
                String varKey = part.replace(TEMPLATE_DELIMITER, "").replace(VARIABLE_PREFIX, "").replace(VARIABLE_SUFFIX, "");
                List<String> valueSelector = valueSelectorMapping.get(varKey);
                generateRoutes.add(new VarGenerateRouteChunk(valueSelector));
            } else {
                generateRoutes.add(new TextGenerateRouteChunk(part));
            }
        }
        return generateRoutes;
    }

    private static List<GenerateRouteChunk> extractGenerateRouteSelectors(Map<String,Object> config){
        Map<String,Object> data = (Map<String, Object>) config.getOrDefault("data", new HashMap<>());
        AnswerNodeData nodeData = BaseNodeData.fromData(data,AnswerNodeData.class);
        return extractGenerateRouteFromNodeData(nodeData);
    }



    /**
     * A part counts as a variable only if it starts with the prefix and, once every brace pair is
     * removed, equals a kept key. Any other part, even one containing braces, becomes a text
     * chunk.
     */
    private static boolean isVariable(String part, List<String> variableKeys) {
        String cleanedPart = part.replace(VARIABLE_PREFIX, "").replace(VARIABLE_SUFFIX, "");
        return part.startsWith(VARIABLE_PREFIX) && variableKeys.contains(cleanedPart);
    }

}
