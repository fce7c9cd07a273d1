/*
 * Plain settings holder of a code node, filled from JSON; the nested Output describes result types
 * as a tree.
 */
package com.dornemex.abi.ai.flowengine.nodes.code;

import com.dornemex.abi.ai.flowengine.nodes.base.BaseNodeData;
import com.dornemex.abi.ai.flowengine.variable.VariableSelector;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Code node settings: the language ("python3" or "javascript"), the code defining main, the
 * inputs passed to main and, optionally, the output schema.
 */
public class CodeNodeData extends BaseNodeData {

    /**
     * JSON key code_language; CodeExecutor runs only python3 and javascript and rejects any other
     * value.
     */
    @JsonProperty("code_language")
    private String codeLanguage;

    private String code;

    /**
     * Starts as an empty list, so a node without inputs has no null list unless a setter passes
     * null.
     */
    private List<VariableSelector> variables = new ArrayList<>();

    /**
     * No default: null when no schema is given.
     */
    private Map<String, Output> outputs;

    public String getCodeLanguage() {
        return codeLanguage;
    }

    public void setCodeLanguage(String codeLanguage) {
        this.codeLanguage = codeLanguage;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List<VariableSelector> getVariables() {
        return variables;
    }

    public void setVariables(List<VariableSelector> variables) {
        this.variables = variables;
    }

    public Map<String, Output> getOutputs() {
        return outputs;
    }

    public void setOutputs(Map<String, Output> outputs) {
        this.outputs = outputs;
    }

    /**
     * Declared type of one output ("string", "number", "object", "array[...]"); objects may
     * declare their children.
     */
    public static class Output {

        private String type;

        /**
         * Child outputs by name, e.g. an object output with children {"total": number}; null when
         * none are declared.
         */
        private Map<String, Output> children;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public Map<String, Output> getChildren() {
            return children;
        }

        public void setChildren(Map<String, Output> children) {
            this.children = children;
        }
    }
}
