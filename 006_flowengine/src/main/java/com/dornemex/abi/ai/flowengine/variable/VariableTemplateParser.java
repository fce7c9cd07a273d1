/*
 * Finds {{#a.b#}} placeholders in a template, turns them into VariableSelector objects and fills
 * them from a map of inputs. The constructor extracts the distinct keys once, so
 * extractVariableSelectors works on that fixed list, while format scans the template again. Keys
 * here keep their # marks, e.g. "#node1.text#", so the inputs passed to format must use that form.
 */
package com.dornemex.abi.ai.flowengine.variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * 解析模板字符串，提取模板中的变量键，并根据提供的输入值进行格式化，以创建一个新的字符串。
 *
 */
public class VariableTemplateParser {

    /**
     * Unlike the pattern in VariablePool, group 1 includes the # marks, and
     * removeTemplateVariables relies on that when it writes "{$1}" as "{#a.b#}".
     */
    private static final Pattern REGEX             = Pattern.compile("\\{\\{(#[a-zA-Z0-9_]{1,50}(?:\\.[a-zA-Z_][a-zA-Z0-9_]{0,29}){1,10}#)\\}\\}");

    private static final Pattern SELECTOR_PATTERN  = Pattern.compile(
            "\\{\\{(#[a-zA-Z0-9_]{1,50}(?:\\.[a-zA-Z_][a-zA-Z0-9_]{0,29}){1,10}#)\\}\\}"
    );
    /**
     * Removes every "<|...|>" span, matching non-greedily and only within a single line because
     * the dot does not match line breaks.
     */
    private static final Pattern CLEAN_PATTERN = Pattern.compile("<\\|.*?\\|>");
    private final String           template;
    private final List<String>     variableKeys;

    public VariableTemplateParser(String template) {
        this.template = template;
        this.variableKeys = extract() ;
    }

    /**
     * 从模板中提取变量选择器
     * @param template 模板字符串
     * @return VariableSelector 列表
     */
    public static List<VariableSelector> extractSelectorsFromTemplate(final String template) {
        // Each matched placeholder's captured key that starts and ends with "#"
        // and contains a dot becomes a selector.
        Matcher matcher = SELECTOR_PATTERN.matcher(template);

        List<VariableSelector> selectors = new ArrayList<>();
        while (matcher.find()) {
            String part = matcher.group(1);
            if(part == null) {
                continue;
            }
            if (!part.isEmpty() && part.contains(".") && part.startsWith("#") && part.endsWith("#")) {
                // Strips the marks before splitting, e.g. "#node1.text#" gives ["node1", "text"],
                // while the selector's name keeps "#node1.text#".
                String selector = part.substring(1, part.length() - 1);
                selectors.add(new VariableSelector(part,Arrays.asList(selector.split("\\."))));
            }
        }
        return selectors;
    }

    /**
     * 提取模板字符串中的变量键
     */
    public List<String> extract() {
        Matcher         matcher = REGEX.matcher(template);
        // LinkedHashSet drops repeated keys but keeps first-appearance order, e.g. "{{#a.b#}}
        // {{#a.b#}}" gives ["#a.b#"].
        Set<String>     matches = new LinkedHashSet<>();

        while (matcher.find()) {
            matches.add(matcher.group(1));
        }
        return new ArrayList<>(matches);
    }

    /**
     * 提取 selectors
     */
    public List<VariableSelector> extractVariableSelectors() {
        List<VariableSelector> selectors = new ArrayList<>();
        for (String variableKey : variableKeys) {
            String withoutHash = variableKey.replace("#", "");
            String[] parts = withoutHash.split("\\.");

            // Requires at least one dot, which every key matched by REGEX already has.
            if (parts.length >= 2) {
                selectors.add(new VariableSelector(variableKey,Arrays.asList(parts)));
            }
        }
        return selectors;
    }

    /**
     转换模板
     */
    public String format(Map<String, Object> inputs) {
        Matcher matcher = REGEX.matcher(template);
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            String  key     = matcher.group(1);
            // A missing key falls back to the placeholder text itself, which
            // removeTemplateVariables then reduces to single braces, e.g. "{{#a.b#}}" becomes
            // "{#a.b#}"; a null value becomes an empty string.
            Object  value   = inputs.getOrDefault(key, matcher.group(0));
            String  replacement = value != null ? value.toString() : "" ;

            if (value instanceof Collection || value instanceof Map || value instanceof Boolean || value instanceof Number) {
                replacement = value.toString();
            }
            matcher.appendReplacement(sb, Matcher.quoteReplacement(removeTemplateVariables(replacement)));
        }
        matcher.appendTail(sb);
        // The cleaning runs on the whole result, including the inserted values.
        String result = CLEAN_PATTERN.matcher(sb.toString()).replaceAll("");
        return result;
    }

    /**
     * 将模板变量的双层花括号替换为单层花括号
     */
    public static String removeTemplateVariables(String text) {
        return REGEX.matcher(text).replaceAll("{$1}");
    }
}
