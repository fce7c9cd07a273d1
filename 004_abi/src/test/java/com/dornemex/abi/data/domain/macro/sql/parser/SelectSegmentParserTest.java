/*
 * Tests the SQL select parser. A helper parses a statement and collects the bounds of each BETWEEN
 * condition as "from..to". One test checks that a range keeps both bounds whatever the keyword
 * case, even when a union body follows. The other checks that two identical sub-selects give a
 * single sub-select entry.
 */
package com.dornemex.abi.data.domain.macro.sql.parser;

import com.dornemex.abi.data.domain.macro.sql.model.SelectSegment;
import com.dornemex.abi.data.domain.macro.sql.model.condition.AbstractConditionSegment;
import com.dornemex.abi.data.domain.macro.sql.model.condition.BetweenConditionSegment;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SelectSegmentParserTest {

    /**
     * Keeps only BetweenConditionSegment entries and skips every other condition, so a statement
     * without BETWEEN gives an empty list.
     */
    private static List<String> betweenBounds(String sql) {
        List<String> bounds = new ArrayList<String>();
        for (AbstractConditionSegment segment : SelectSegmentParser.parse(sql).getConditionSegments()) {
            if (segment instanceof BetweenConditionSegment) {
                bounds.add(((BetweenConditionSegment) segment).getFrom() + ".." + ((BetweenConditionSegment) segment).getTo());
            }
        }
        return bounds;
    }

    @Test
    void aBetweenRangeIsKeptWholeInUpperCaseAndBeforeASecondBody() {
        assertEquals(List.of("1..5"), betweenBounds("select a from t where a BETWEEN 1 AND 5"));
        // The body after union has only b = 2, so it adds no range; the single 1..5 entry shows
        // the first range is not cut off by what follows it.
        assertEquals(List.of("1..5"), betweenBounds("select a from t where a between 1 and 5 union select a from t where b = 2"));
    }

    @Test
    void twoEqualSubSelectsAreParsed() {
        SelectSegment segment = SelectSegmentParser.parse("select a from t where a in (select b from s) or c in (select b from s)");
        // Both IN clauses hold the same text, so a size of 1 means equal sub-selects share one
        // entry.
        assertEquals(1, segment.getSubSelect().size());
    }
}
