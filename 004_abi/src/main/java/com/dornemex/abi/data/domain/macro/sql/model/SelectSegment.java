/*
 * Holds one SELECT whose subqueries have been swapped for marker text, the WHERE/HAVING condition
 * segments parsed from it, and the nested selects behind each marker, and rebuilds the final SQL
 * from them. Callers remove, add or copy condition segments, and originalSegments keeps each
 * parsed segment's text as it was when added, so toSQL can tell which ones changed. toSQL first
 * rewrites condition text inside rawSQL in parse order, then puts each nested select's own toSQL
 * in place of its marker, recursing through deeper levels. The parsed segments must be registered
 * through setConditionSegments or addAllConditionSegment, because toSQL only looks for the text of
 * those originals.
 */
package com.dornemex.abi.data.domain.macro.sql.model;

import com.dornemex.abi.data.domain.macro.sql.model.condition.AbstractConditionSegment;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 一条 SELECT 语句：子查询已换成占位标记的原始 SQL、WHERE/HAVING 的条件片段、各占位标记对应的子查询。
 * toSQL 把改写过的条件片段放回原位置（同一原片段的多个副本以 or 相连），再把子查询放回占位处
 */
public class SelectSegment {

    /**
     * Statement text with subqueries replaced by marks; toSQL searches it for each original
     * segment's raw text.
     */
    private String rawSQL;

    /**
     * 解析出的原始片段及其当时的 SQL 文本，按出现顺序
     */
    private final Map<AbstractConditionSegment, String> originalSegments = new LinkedHashMap<>();

    /**
     * Current segments, which may include copies of originals and may lack originals that handlers
     * removed; each one is tied back to its place through getOrigin.
     */
    private final List<AbstractConditionSegment> conditionSegments = new ArrayList<>();

    /**
     * Marker text mapped to the nested select it stands for, in the order the markers were added.
     */
    private final Map<String, SelectSegment> subSelects = new LinkedHashMap<>();

    public void setRawSQL(String rawSQL) {
        this.rawSQL = rawSQL;
    }

    public String getRawSQL() {
        return rawSQL;
    }

    /**
     * Clears both collections so the snapshot and the current list start out holding the same
     * segments.
     */
    public void setConditionSegments(List<AbstractConditionSegment> segments) {
        this.conditionSegments.clear();
        this.originalSegments.clear();
        addAllConditionSegment(segments);
    }

    public void addAllConditionSegment(List<AbstractConditionSegment> segments) {
        for (AbstractConditionSegment segment : segments) {
            // The SQL captured here is what toSQL later compares against to detect a segment
            // edited in place through its setters.
            originalSegments.put(segment, segment.toSQL());
            conditionSegments.add(segment);
        }
    }

    public List<AbstractConditionSegment> getConditionSegments() {
        return conditionSegments;
    }

    public void removeConditionSegment(AbstractConditionSegment segment) {
        // Segments do not override equals, so this removes that exact object; once every segment
        // with a given origin is gone, toSQL writes "1 = 1" where that origin stood.
        conditionSegments.remove(segment);
    }

    public void addConditionSegment(AbstractConditionSegment segment) {
        // An added segment appears in the output only if its origin was registered as an original;
        // a fresh segment that is its own origin and was never registered is never placed.
        conditionSegments.add(segment);
    }

    public void putMarkAndSubSelect(String mark, SelectSegment subSelect) {
        subSelects.put(mark, subSelect);
    }

    public boolean hasSubSelect() {
        return !subSelects.isEmpty();
    }

    public List<SelectSegment> getSubSelect() {
        // Returns a new list, so changing it does not affect this select, but the nested selects
        // inside it are the same objects.
        return new ArrayList<>(subSelects.values());
    }

    public String toSQL() {
        // Groups the current segments by origin identity, which is why an IdentityHashMap is used.
        Map<AbstractConditionSegment, List<AbstractConditionSegment>> byOrigin = new IdentityHashMap<>();
        for (AbstractConditionSegment segment : conditionSegments) {
            byOrigin.computeIfAbsent(segment.getOrigin(), k -> new ArrayList<>()).add(segment);
        }
        StringBuilder sql = new StringBuilder(rawSQL);
        int cursor = 0;
        for (Map.Entry<AbstractConditionSegment, String> entry : originalSegments.entrySet()) {
            AbstractConditionSegment origin = entry.getKey();
            List<AbstractConditionSegment> current = byOrigin.get(origin);
            Matcher matcher = textPattern(origin.getRawText()).matcher(sql);
            // Each original is searched for only after the point where the previous one ended, so
            // two originals with the same text, such as two "a = 1", map to successive
            // occurrences; an original whose text is not found is skipped and the cursor stays
            // put.
            if (!matcher.find(cursor)) {
                continue;
            }
            // The text is left exactly as written, keeping its case and spacing, only when the
            // original alone remains and its SQL still equals the snapshot.
            boolean unchanged = current != null && current.size() == 1 && current.get(0) == origin
                    && origin.toSQL().equals(entry.getValue());
            if (unchanged) {
                cursor = matcher.end();
                continue;
            }
            // For example, origin "dept = $D$" copied twice with the copies set to 1 and 2 and the
            // original removed becomes "(dept = 1 or dept = 2)".
            String replacement = joinWithOr(current);
            sql.replace(matcher.start(), matcher.end(), replacement);
            // Moving the cursor past the inserted text keeps later searches from matching inside
            // the replacement.
            cursor = matcher.start() + replacement.length();
        }
        String result = sql.toString();
        for (Map.Entry<String, SelectSegment> entry : subSelects.entrySet()) {
            // The lookahead for a non-digit stops a mark ending in 1 from matching the start of
            // the same mark ending in 10. replaceFirst swaps only the first occurrence, and
            // quoteReplacement keeps any $ or \ in the nested SQL literal.
            Pattern mark = Pattern.compile(Pattern.quote(entry.getKey().trim()) + "(?!\\d)");
            result = mark.matcher(result).replaceFirst(Matcher.quoteReplacement(entry.getValue().toSQL()));
        }
        return result;
    }

    /**
     * With no segments, "1 = 1" keeps the surrounding and/or chain valid; with several, the
     * parentheses stop the inserted or from binding with a neighbouring and.
     */
    private static String joinWithOr(List<AbstractConditionSegment> segments) {
        if (segments == null || segments.isEmpty()) {
            return "1 = 1";
        }
        if (segments.size() == 1) {
            return segments.get(0).toSQL();
        }
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < segments.size(); i++) {
            if (i > 0) {
                sb.append(" or ");
            }
            sb.append(segments.get(i).toSQL());
        }
        return sb.append(')').toString();
    }

    /**
     * The raw text as it stands in the SQL, in any case and with any run of blanks between words.
     */
    private static Pattern textPattern(String rawText) {
        // For example, "a  =\n 1" splits into a, = and 1, giving the pattern a\s+=\s+1 that
        // ignores case; a raw text written without blanks, such as "a=1", stays a single quoted
        // word.
        String[] words = rawText.trim().split("\\s+");
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            if (i > 0) {
                regex.append("\\s+");
            }
            regex.append(Pattern.quote(words[i]));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }
}
