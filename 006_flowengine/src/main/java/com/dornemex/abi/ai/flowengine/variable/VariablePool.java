/*
 * Stores workflow values under two-level selectors and resolves placeholders of the form
 * {{#ns.path#}} against them. The first selector element names a namespace, and the remaining
 * elements are folded into a list hash code, so add, get and remove must use the same element
 * order to reach the same entry. The full constructor fills the "sys", "env" and "conversation"
 * namespaces through add, and both template methods read values back through get. A copy comes
 * either from Java serialization or from rebuilding a pool and cloning every stored segment.
 */
package com.dornemex.abi.ai.flowengine.variable;

import com.dornemex.abi.ai.flowengine.variable.segment.Segment;
import com.dornemex.abi.ai.flowengine.variable.segment.SegmentGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.JsonUtil;

import org.apache.commons.lang3.SerializationUtils;

public class VariablePool implements Serializable {

    private static final long   serialVersionUID         = 12498798723L;
    private static final Log   logger   = LogFactory.getLog(VariablePool.class);

    /**
     * Group 1 captures the text between the # marks: a first name of 1 to 50 word characters, then
     * 1 to 10 dotted names. A captured selector therefore always has at least two parts, e.g.
     * "{{#node1.text#}}" gives "node1.text".
     */
    private static final Pattern VARIABLE_PATTERN         = Pattern.compile(
            "\\{\\{#([a-zA-Z0-9_]{1,50}(?:\\.[a-zA-Z_][a-zA-Z0-9_]{0,29}){1,10})#\\}\\}");

    /**
     * Maps a namespace (the first selector element) to the hash code of the remaining selector
     * elements, and that hash code to the stored segment.
     */
    private Map<String, Map<Integer, Segment>> variableDictionary ;
    private Map<String, Object> userInputs;
    private Map<String, Object> systemVariables;
    private List<Variable> environmentVariables;
    private List<Variable> conversationVariables;

    public VariablePool() {
        this.variableDictionary = new HashMap<>();
        this.userInputs = new HashMap<>();
        this.systemVariables = new HashMap<>();
        this.environmentVariables = new ArrayList<>();
        this.conversationVariables = new ArrayList<>();
    }

    public VariablePool(Map<String, Object> systemVariables,
                        Map<String, Object> userInputs,
                        List<Variable> environmentVariables,
                        List<Variable> conversationVariables) {
        this.variableDictionary = new HashMap<>();
        // The passed maps and lists are kept by reference, so the getters expose the caller's own
        // collections.
        this.userInputs = userInputs != null ? userInputs : new HashMap<>();
        this.systemVariables = systemVariables != null ? systemVariables : new HashMap<>();
        this.environmentVariables = environmentVariables != null ? environmentVariables : new ArrayList<>();
        this.conversationVariables = conversationVariables != null ? conversationVariables : new ArrayList<>();


        // add wraps each system value into a segment; userInputs are kept but never entered into
        // the dictionary.
        for(Map.Entry<String, Object> entry : this.systemVariables.entrySet()) {
            add(Arrays.asList("sys", entry.getKey()), entry.getValue());
        }

        // add environment variables
        for(Variable var : this.environmentVariables) {
            // Environment and conversation Variables are stored as they are, keyed by their own
            // names.
            add(Arrays.asList("env", var.getName()), var);
        }

        // add conversation variables
        for(Variable var : this.conversationVariables) {
            add(Arrays.asList("conversation", var.getName()), var);
        }
    }

    public VariablePool copy() {
        // SerializationUtils.clone serializes and deserializes the whole pool, so every reachable
        // stored value must be Serializable or the call fails.
        VariablePool newPool = copyBySerialization();
        return newPool;
    }

    public VariablePool copy2() {
        // The four source collections are copied shallowly, and the constructor then rebuilds the
        // sys, env and conversation entries from them.
        Map<String, Object> systemVariablesNew = new HashMap<>();
        systemVariablesNew.putAll(this.systemVariables);

        Map<String, Object> userInputsNew = new HashMap<>();
        userInputsNew.putAll(this.userInputs);

        List<Variable> environmentVariablesNew = new ArrayList<>();
        environmentVariablesNew.addAll(this.environmentVariables);

        List<Variable> conversationVariablesNew = new ArrayList<>();
        conversationVariablesNew.addAll(this.conversationVariables);

        VariablePool newPool = new VariablePool(
                systemVariablesNew,
                userInputsNew,
                environmentVariablesNew,
                conversationVariablesNew
        );

        // Replaces the namespace maps built by the constructor with clones of this pool's entries,
        // which also carries over any entries added later through add.
        deepCopyVariableDictionary(newPool, this.variableDictionary);
        return newPool;
    }

    /**
     * A selector needs at least a namespace and one path element. A Variable is stored as it is, a
     * Segment is turned into a Variable bound to this selector, and any other value is first built
     * into a segment.
     */
    public void add(List<String> selector, Object value) {
        if (selector == null || selector.size() < 2) {
            throw new IllegalArgumentException("Invalid selector");
        }

        Variable variable;
        if(value instanceof Variable) {
            variable = (Variable) value;
        } else if(value instanceof Segment) {
            variable = VariableFactory.segmentToVariable ((Segment) value, selector,null,null,"");
        } else {
            Segment segment = VariableFactory.buildSegment(value);
            variable = VariableFactory.segmentToVariable ( segment , selector,null,null,"");
        }

        // 构建变量字典
        int hashKey = selector.subList(1, selector.size()).hashCode();

        // The key is List.hashCode of the path after the namespace, e.g. ["sys","query"] is stored
        // under "sys" with key 31 + "query".hashCode(). A second add with the same path overwrites
        // the first, and a null namespace is only logged.
        if(selector.get(0) == null) {
            logger.warn("selector is null {}",JsonUtil.toJsonString(selector));
        } else {
            // Failures while storing are logged and swallowed, so this step never throws to the
            // caller.
            try {
                this.variableDictionary
                        .computeIfAbsent(selector.get(0), k -> new HashMap<>())
                        .put(hashKey, variable);
            }  catch (Exception ex) {
                logger.error("VariablePool add -error:",ex);
            }
        }
    }

    /**
     * Returns null for a selector shorter than two elements, an unknown namespace or an unknown
     * path; the hash key is derived exactly as in add.
     */
    public Segment get(List<String> selector) {
        if (selector == null || selector.size() < 2) {
            return null;
        }

        int hashKey = selector.subList(1, selector.size()).hashCode();
        Segment value = this.variableDictionary
                .getOrDefault(selector.get(0), Collections.emptyMap())
                .get(hashKey);

        if (value == null) {
            String attr = selector.get(selector.size() - 1);
            return null;
        }
        return value;
    }

    /**
     * A one-element selector empties the whole namespace, and creates an empty entry even when the
     * namespace did not exist; longer selectors drop only the matching path.
     */
    public void remove(List<String> selector) {
        if (selector == null || selector.isEmpty()) {
            return;
        }

        if (selector.size() == 1) {
            this.variableDictionary.put(selector.get(0), new HashMap<>());
            return;
        }

        int hashKey = selector.subList(1, selector.size()).hashCode();
        this.variableDictionary
                .getOrDefault(selector.get(0), Collections.emptyMap())
                .remove(hashKey);
    }

    /**
     * Replaces each placeholder with the getText() of the segment its selector resolves to, or
     * with an empty string when get finds nothing. For example, "Hi {{#sys.query#}}" becomes "Hi "
     * followed by that segment's text; appendTail keeps the text after the last match.
     */
    public String convertTemplate(String template) {
        StringBuffer result = new StringBuffer();
        Matcher matcher = VARIABLE_PATTERN.matcher(template);
        boolean found = false;
        while (matcher.find()) {
            found = true;
            String part = matcher.group(1);
            if (part.contains(".")) {
                List<String> selector = Arrays.asList(part.split("\\."));
                Segment variable = get(selector);
                if (variable != null) {
                    // quoteReplacement stops $ and backslash in the value from being read as group
                    // references.
                    matcher.appendReplacement(result, Matcher.quoteReplacement(variable.getText()));
                    continue ;
                } else {
                    matcher.appendReplacement(result, Matcher.quoteReplacement(""));
                }
            }
        }
        matcher.appendTail(result);
        return result.toString();
    }


    /**
     * Each matched placeholder reaches the mapper as its selector text, in order with the text
     * between matches. Empty pieces are dropped. A piece containing a dot is tried as a selector before
     * being built as a literal.
     */
    public SegmentGroup convertTemplate0(String template) {
        // The pieces alternate between the text before a match and the match's selector, and the
        // final add keeps the trailing text. For example, "Hi {{#sys.query#}}" yields ["Hi ",
        // "sys.query", ""] before empty pieces are dropped.
        List<String> parts = new ArrayList<>();
        Matcher matcher = VARIABLE_PATTERN.matcher(template);
        int last = 0;
        while (matcher.find()) {
            parts.add(template.substring(last, matcher.start()));
            parts.add(matcher.group(1));
            last = matcher.end();
        }
        parts.add(template.substring(last));

        List<Segment> segments = parts.stream()
                .filter(part -> !part.isEmpty())
                .map(part -> {
                    if (part.contains(".")) {
                        List<String> selector = Arrays.asList(part.split("\\."));
                        Segment variable = get(selector);
                        if (variable != null) {
                            return variable;
                        }
                    }
                    // Unresolved selectors and plain text both become literal segments, so an
                    // unknown placeholder stays in the group as its bare selector text, e.g.
                    // "sys.query".
                    return VariableFactory.buildSegment(part);
                })
                .collect(Collectors.toList());

        return new SegmentGroup(segments);
    }

    /**
     * The getters return the live collections, so changes made through them affect this pool.
     */
    public Map<String, Map<Integer, Segment>> getVariableDictionary() {
        return variableDictionary;
    }

    public Map<String, Object> getUserInputs() {
        return userInputs;
    }

    public Map<String, Object> getSystemVariables() {
        return systemVariables;
    }

    public List<Variable> getEnvironmentVariables() {
        return environmentVariables;
    }

    public List<Variable> getConversationVariables() {
        return conversationVariables;
    }

    private void deepCopyVariableDictionary(VariablePool newPool, Map<String, Map<Integer, Segment>> sourceVariableDictionary) {
        if (sourceVariableDictionary == null) {
            return;
        }

        // These are read-only views over the source maps, not copies.
        Map<String, Map<Integer, Segment>> unmodifiableVariableDictionary = Collections.unmodifiableMap(sourceVariableDictionary);

        Iterator<Map.Entry<String, Map<Integer, Segment>>> iterator = unmodifiableVariableDictionary.entrySet().iterator();
        while (iterator !=null &&iterator.hasNext()) {
            Map.Entry<String, Map<Integer, Segment>> outerEntry = iterator.next();
            String outerKey = outerEntry.getKey();

            Map<Integer, Segment> innerMap = Collections.unmodifiableMap(outerEntry.getValue());
            // Each namespace gets a new map that holds segment.clone() of every entry, so keys
            // added or removed in one pool's map do not reach the other. The put replaces any map
            // the constructor made for the same namespace.
            Map<Integer, Segment> newInnerMap = new HashMap<>(16);

            for (Map.Entry<Integer, Segment> innerEntry : innerMap.entrySet()) {
                Integer innerKey = innerEntry.getKey();
                Segment segment = innerEntry.getValue();
                Segment clonedSegment = segment.clone();
                newInnerMap.put(innerKey, clonedSegment);
            }

            newPool.getVariableDictionary().put(outerKey, newInnerMap);
        }
    }

    public VariablePool copyBySerialization() {
        return SerializationUtils.clone(this);
    }
}
