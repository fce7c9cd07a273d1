/*
 * Rewrites the bracketed field references of a design expression into double-quoted SQL
 * identifiers, and offers helpers that split or find such references. parseExpression runs two
 * regex passes, node-qualified references first and then any remaining bracketed text. It then
 * calls normalizeStringLiterals. Every node reference also matches the simple pattern, so each
 * method tries or records the node form first.
 */
package com.dornemex.abi.etl.batch.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FieldReferenceParser {

    /**
     * Matches [n<digits>_<field>] with either case of n. Group 1 is the node id and group 2 the
     * field, which may use letters, digits and underscores of any script, e.g. [N12_total] gives
     * N12 and total.
     */
    private static final Pattern NODE_FIELD_REF_PATTERN =
        Pattern.compile("\\[([nN]\\d+)_([\\p{L}\\p{N}_]+)\\]");

    /**
     * Matches any bracketed text that has no closing bracket inside it.
     */
    private static final Pattern SIMPLE_FIELD_REF_PATTERN =
        Pattern.compile("\\[([^\\]]+)\\]");

    /**
     * Null or blank input is returned unchanged. For [n1_price] * [qty] the first pass gives
     * "price" * [qty] and the second gives "price" * "qty". Text converted in the first pass has
     * no brackets left, so the second pass does not touch it.
     */
    public static String parseExpression(String expression) {
        if (expression == null || expression.trim().isEmpty()) {
            return expression;
        }

        StringBuffer step1 = new StringBuffer();
        Matcher nodeMatcher = NODE_FIELD_REF_PATTERN.matcher(expression);
        while (nodeMatcher.find()) {
            String fieldName = nodeMatcher.group(2);
            String escaped = "\"" + fieldName.replace("\"", "\"\"") + "\"";
            // quoteReplacement keeps $ and \ in the replacement literal instead of letting them be
            // read as group references.
            nodeMatcher.appendReplacement(step1, Matcher.quoteReplacement(escaped));
        }
        nodeMatcher.appendTail(step1);
        String afterNodeParse = step1.toString();

        StringBuffer step2 = new StringBuffer();
        Matcher simpleMatcher = SIMPLE_FIELD_REF_PATTERN.matcher(afterNodeParse);
        while (simpleMatcher.find()) {
            String fieldName = simpleMatcher.group(1);
            String escaped = "\"" + fieldName.replace("\"", "\"\"") + "\"";
            simpleMatcher.appendReplacement(step2, Matcher.quoteReplacement(escaped));
        }
        simpleMatcher.appendTail(step2);

        String result = step2.toString();

        result = normalizeStringLiterals(result);

        return result;
    }

    // Keeps double-quoted identifiers; turns other double-quoted text into single-quoted string literals.
    private static String normalizeStringLiterals(String expression) {
        if (expression == null || expression.isEmpty()) {
            return expression;
        }

        StringBuilder result = new StringBuilder(expression.length());
        int i = 0;
        while (i < expression.length()) {
            char c = expression.charAt(i);
            // Single-quoted literals are copied as they are, with a doubled '' taken as an escaped
            // quote rather than the end, so double quotes inside them are left alone.
            if (c == '\'') {
                result.append(c);
                i++;
                while (i < expression.length()) {
                    char sc = expression.charAt(i);
                    result.append(sc);
                    if (sc == '\'' && (i + 1 >= expression.length() || expression.charAt(i + 1) != '\'')) {
                        i++;
                        break;
                    } else if (sc == '\'' && i + 1 < expression.length() && expression.charAt(i + 1) == '\'') {
                        result.append(expression.charAt(i + 1));
                        i += 2;
                        continue;
                    }
                    i++;
                }
            } else if (c == '"') {
                int start = i;
                i++;
                StringBuilder inner = new StringBuilder();
                while (i < expression.length()) {
                    char dc = expression.charAt(i);
                    if (dc == '"') {
                        if (i + 1 < expression.length() && expression.charAt(i + 1) == '"') {
                            inner.append('"');
                            i += 2;
                        } else {
                            i++;
                            break;
                        }
                    } else {
                        inner.append(dc);
                        i++;
                    }
                }
                String content = inner.toString();
                // "price" stays an identifier, while "New York" becomes 'New York' with any single
                // quotes doubled.
                if (isValidIdentifier(content)) {
                    result.append('"').append(content).append('"');
                } else {
                    result.append('\'').append(content.replace("'", "''")).append('\'');
                }
            } else {
                result.append(c);
                i++;
            }
        }
        return result.toString();
    }

    /**
     * Character.isLetterOrDigit accepts letters of any script, so Größe counts. An empty string
     * does not, so "" becomes ''.
     */
    private static boolean isValidIdentifier(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_') {
                return false;
            }
        }
        return true;
    }

    /**
     * The whole string must be one reference: [n2_city] gives {n2, city}, [city] gives {null,
     * city}, and a longer expression gives null. The node form is tried first because [n2_city]
     * also matches the simple pattern.
     */
    public static String[] parseFieldReference(String fieldRef) {
        if (fieldRef == null || fieldRef.trim().isEmpty()) {
            return null;
        }

        Matcher nodeMatcher = NODE_FIELD_REF_PATTERN.matcher(fieldRef);
        if (nodeMatcher.matches()) {
            return new String[]{nodeMatcher.group(1), nodeMatcher.group(2)};
        }

        Matcher simpleMatcher = SIMPLE_FIELD_REF_PATTERN.matcher(fieldRef);
        if (simpleMatcher.matches()) {
            return new String[]{null, simpleMatcher.group(1)};
        }

        return null;
    }

    public static boolean containsFieldReference(String expression) {
        if (expression == null || expression.trim().isEmpty()) {
            return false;
        }
        return NODE_FIELD_REF_PATTERN.matcher(expression).find()
            || SIMPLE_FIELD_REF_PATTERN.matcher(expression).find();
    }

    /**
     * Node references are gathered before simple ones, so the result is grouped by kind rather
     * than in textual order, e.g. [b] + [n1_a] gives {n1, a} then {null, b}. A simple match that
     * starts where a node match started is skipped, so [n1_a] is not listed again as {null, n1_a}.
     */
    public static String[][] extractAllFieldReferences(String expression) {
        if (expression == null || expression.trim().isEmpty()) {
            return new String[0][];
        }

        List<String[]> refs = new ArrayList<>();

        Matcher nodeMatcher = NODE_FIELD_REF_PATTERN.matcher(expression);
        Set<Integer> matchedPositions = new HashSet<>();
        while (nodeMatcher.find()) {
            refs.add(new String[]{nodeMatcher.group(1), nodeMatcher.group(2)});
            matchedPositions.add(nodeMatcher.start());
        }

        Matcher simpleMatcher = SIMPLE_FIELD_REF_PATTERN.matcher(expression);
        while (simpleMatcher.find()) {
            if (!matchedPositions.contains(simpleMatcher.start())) {
                refs.add(new String[]{null, simpleMatcher.group(1)});
            }
        }

        return refs.toArray(new String[0][]);
    }
}
