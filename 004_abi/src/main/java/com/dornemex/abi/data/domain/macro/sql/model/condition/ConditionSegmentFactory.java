/*
 * Turns one condition's text into a segment by trying between, then in, then a binary comparison,
 * and returns the first whose whole-text pattern matches, or null. The order matters: trying in
 * before binary keeps "x in (select y from t where z = 1)" from being read as a comparison on its
 * "=".
 */
package com.dornemex.abi.data.domain.macro.sql.model.condition;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 由一个条件文本构造条件片段：between、in、二元比较；其他形式返回 null
 */
public class ConditionSegmentFactory {

    /**
     * Case-insensitive and dotall. The lazy groups make the field as short as possible and end the
     * lower bound at the first "and"; for example, "d between 1 and 5" gives d, between, 1 and 5.
     */
    private static final Pattern BETWEEN = Pattern.compile("(?is)^(.+?)\\s+((?:not\\s+)?between)\\s+(.+?)\\s+and\\s+(.+)$");

    /**
     * The list is everything between the first "(" after the keyword and the last ")" of the text.
     */
    private static final Pattern IN = Pattern.compile("(?is)^(.+?)\\s+((?:not\\s+)?in)\\s*\\((.*)\\)$");

    /**
     * The two-character operators come before "=", ">" and "<", so "a>=1" is read as ">=" and not
     * as ">" with a right side of "=1". "like" needs whitespace on both sides; for example, "name
     * not like 'x%'" gives name, "not like" and 'x%'.
     */
    private static final Pattern BINARY = Pattern.compile("(?is)^(.+?)\\s*(>=|<=|<>|!=|=|>|<|\\s(?:not\\s+)?like\\s)\\s*(.+)$");

    public static AbstractConditionSegment createConditionSegment(String text) {
        if (text == null) {
            return null;
        }
        // The trimmed text becomes the segment's raw text, which SelectSegment later searches for.
        String piece = text.trim();
        Matcher matcher = BETWEEN.matcher(piece);
        if (matcher.matches()) {
            return new BetweenConditionSegment(piece, matcher.group(1).trim(), matcher.group(2), matcher.group(3).trim(),
                    matcher.group(4).trim());
        }
        matcher = IN.matcher(piece);
        if (matcher.matches()) {
            return new InConditionSegment(piece, matcher.group(1).trim(), matcher.group(2), splitList(matcher.group(3)));
        }
        matcher = BINARY.matcher(piece);
        if (matcher.matches()) {
            return new BinaryConditionSegment(piece, matcher.group(1).trim(), matcher.group(2).trim(),
                    matcher.group(3).trim());
        }
        return null;
    }

    /**
     * Splits on commas outside brackets and quotes.
     */
    private static List<Object> splitList(String list) {
        // For example, "1, 'a,b', f(2,3)" yields "1", "'a,b'" and "f(2,3)"; the quotes and
        // brackets stay inside the items. A doubled quote toggles the flag twice, so the quoting
        // state stays in step.
        List<Object> items = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder cur = new StringBuilder();
        for (char ch : list.toCharArray()) {
            if (ch == '\'') {
                quoted = !quoted;
            } else if (!quoted && ch == '(') {
                depth++;
            } else if (!quoted && ch == ')') {
                depth--;
            } else if (!quoted && depth == 0 && ch == ',') {
                addItem(items, cur);
                continue;
            }
            cur.append(ch);
        }
        addItem(items, cur);
        return items;
    }

    private static void addItem(List<Object> items, StringBuilder cur) {
        // Blank items are dropped, so "()" gives an empty list and an InConditionSegment whose
        // isExpected is false.
        String item = cur.toString().trim();
        if (!item.isEmpty()) {
            items.add(item);
        }
        cur.setLength(0);
    }
}
