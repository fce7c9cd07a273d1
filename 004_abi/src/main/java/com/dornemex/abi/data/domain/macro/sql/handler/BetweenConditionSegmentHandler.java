/*
 * Rewrites a BETWEEN condition whose from or to bound contains a macro. In each bound, the first
 * macro key found is replaced by '?' and its first resolved value is added to sqlParams, or by
 * NULL when the macro resolves to nothing. Both bounds are edited on one shared copy, which
 * replaces the original through the remove and append lists.
 */
package com.dornemex.abi.data.domain.macro.sql.handler;

import com.dornemex.abi.data.domain.macro.sql.model.condition.AbstractConditionSegment;
import com.dornemex.abi.data.domain.macro.sql.model.condition.BetweenConditionSegment;
import com.dornemex.abi.data.exception.AbstractMacroException;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 处理between语句 例如 a between 1 and 2
 */
public class BetweenConditionSegmentHandler extends AbstractMacroSQLSegmentHandler {

    @Override
    public void handle(List<Object> sqlParams,
                       AbstractConditionSegment conditionSegment,
                       List<AbstractConditionSegment> segmentsToRemove,
                       List<AbstractConditionSegment> segmentsToAppend) throws AbstractMacroException {
        // Other segment types are ignored, leaving all three lists untouched.
        if (conditionSegment instanceof BetweenConditionSegment) {
            BetweenConditionSegment betweenConditionSeg = (BetweenConditionSegment) conditionSegment;
            String from = betweenConditionSeg.getFrom();
            String to = betweenConditionSeg.getTo();
            // Stays null unless a bound contains a macro; it decides at the end whether anything
            // is replaced.
            BetweenConditionSegment newConditionSegment = null;
            if (macroExecutor.containsMacro(from)) {
                Set<String> macroKeys = macroExecutor.getMacroKeys(from);
                Set<Object> macroValues = macroExecutor.getMacroValues(from, userContext);
                // A bound holds a single value, so only the first key and the first value the
                // iterators return are used; a from bound that is exactly a macro key with values
                // {5} becomes '?' and sqlParams gets 5.
                Iterator<String> keyIterator = macroKeys.iterator();
                if (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    Iterator<Object> valueIterator = macroValues.iterator();
                    if (valueIterator.hasNext()) {
                        newConditionSegment = betweenConditionSeg.copy();
                        Object value = valueIterator.next();

                        String newFrom = newConditionSegment.getFrom();
                        newFrom = newFrom.replace(key, "?");
                        newConditionSegment.setFrom(newFrom);

                        sqlParams.add(value);
                    } else {
                        newConditionSegment = betweenConditionSeg.copy();
                        String newFrom = newConditionSegment.getFrom();
                        // No value: the key becomes the SQL literal NULL and no parameter is
                        // added.
                        newFrom = newFrom.replace(key, "NULL");
                        newConditionSegment.setFrom(newFrom);
                    }
                }
            }
            // The from bound is handled first, so its parameter precedes the to parameter in
            // sqlParams, matching placeholder order in 'a between ? and ?'.
            if (macroExecutor.containsMacro(to)) {
                Set<String> macroKeys = macroExecutor.getMacroKeys(to);
                Set<Object> macroValues = macroExecutor.getMacroValues(to, userContext);
                Iterator<String> keyIterator = macroKeys.iterator();
                if (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    Iterator<Object> valueIterator = macroValues.iterator();
                    if (valueIterator.hasNext()) {
                        // Reuse the copy made for the from bound so both edits land on one
                        // segment.
                        if (newConditionSegment == null) {
                            newConditionSegment = betweenConditionSeg.copy();
                        }
                        Object value = valueIterator.next();
                        String newTo = newConditionSegment.getTo();
                        newTo = newTo.replace(key, "?");
                        newConditionSegment.setTo(newTo);
                        sqlParams.add(value);
                    } else {
                        if (newConditionSegment == null) {
                            newConditionSegment = betweenConditionSeg.copy();
                        }
                        String newTo = newConditionSegment.getTo();
                        newTo = newTo.replace(key, "NULL");
                        newConditionSegment.setTo(newTo);
                    }
                }
            }

            // Segments are swapped only when a replacement happened.
            if (newConditionSegment != null) {
                segmentsToRemove.add(conditionSegment);
                segmentsToAppend.add(newConditionSegment);
            }
        }
    }
}
