/*
 * Scans the template once in the constructor and keeps the distinct placeholder keys it finds; the
 * pattern chosen there decides which key shapes count. The template is stored but not read again
 * in this class.
 */
package com.dornemex.abi.ai.flowengine.variable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the "{{key}}" placeholders of a prompt template. With variable templates allowed, keys of
 * the form "#node.name#" count too, kept with their hashes as VariableTemplateParser keeps them.
 */
public class PromptTemplateParser {

    /**
     * Plain keys start with a letter or underscore and are at most 30 characters long; besides
     * these, only the three fixed hash-wrapped names match. A 31-character key fails the whole
     * match and is not reported.
     */
    private static final Pattern REGEX = Pattern.compile(
            "\\{\\{([a-zA-Z_][a-zA-Z0-9_]{0,29}|#histories#|#query#|#context#)\\}\\}");

    /**
     * Adds keys of the form #node.name#: 1 to 50 word characters before the first dot, then 1 to
     * 100 word characters or dots. So {{#start.user.name#}} yields the key #start.user.name#,
     * hashes included.
     */
    private static final Pattern WITH_VARIABLE_TMPL_REGEX = Pattern.compile(
            "\\{\\{([a-zA-Z_][a-zA-Z0-9_]{0,29}|#[a-zA-Z0-9_]{1,50}\\.[a-zA-Z0-9_.]{1,100}#|#histories#|#query#|#context#)\\}\\}");

    private final String template;
    private final List<String> variableKeys;

    public PromptTemplateParser(String template, boolean withVariableTmpl) {
        this.template = template;
        Matcher matcher = (withVariableTmpl ? WITH_VARIABLE_TMPL_REGEX : REGEX).matcher(template);
        // Each key once, in order of first appearance.
        Set<String> keys = new LinkedHashSet<>();
        while (matcher.find()) {
            keys.add(matcher.group(1));
        }
        this.variableKeys = new ArrayList<>(keys);
    }

    public List<String> getVariableKeys() {
        return variableKeys;
    }
}
