/*
 * Rewrites an IN list in place. Every entry whose text contains a macro is removed, and the values
 * of all those macros are appended as '?' placeholders, with the values added to sqlParams. The
 * segment itself is edited; the remove and append lists are left alone.
 */
package com.dornemex.abi.data.domain.macro.sql.handler;

import com.dornemex.abi.data.domain.macro.sql.model.condition.AbstractConditionSegment;
import com.dornemex.abi.data.domain.macro.sql.model.condition.InConditionSegment;
import com.dornemex.abi.data.exception.AbstractMacroException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InConditionSegmentHandler extends AbstractMacroSQLSegmentHandler {
    @Override
    public void handle(List<Object> sqlParams,
                       AbstractConditionSegment conditionSegment,
                       List<AbstractConditionSegment> segmentsToRemove,
                       List<AbstractConditionSegment> segmentsToAppend) throws AbstractMacroException {
        // Unchecked cast: pass only InConditionSegment, as the factory does; other types throw
        // ClassCastException.
        InConditionSegment inConditionSegment = (InConditionSegment) conditionSegment;

        List<Object> conditions = inConditionSegment.getConditions();
        // A HashSet, so a value produced by two macros is bound once, in hash order.
        Set<Object> macroParams = new HashSet<Object>();
        List<Object> conditionsToRemove = new ArrayList<Object>();

        for (Object condition : conditions) {
            String sqlSegment = condition.toString();
            if (macroExecutor.containsMacro(sqlSegment)) {
                Set<Object> macroValues = macroExecutor.getMacroValues(sqlSegment, userContext);
                macroParams.addAll(macroValues);
                conditionsToRemove.add(condition);
            }
        }

        // Removal runs after the scan so the list is not modified while it is iterated.
        for (Object conditionToRemove : conditionsToRemove) {
            conditions.remove(conditionToRemove);
        }

        if (macroParams.isEmpty()) {
            // With no collected values an empty string literal is added, so the IN list is never
            // left empty.
            conditions.add("''");
        } else {
            for (Object macroParam : macroParams) {
                conditions.add("?");
                sqlParams.add(macroParam);
            }
        }
    }
}
