/*
 * Rewrites a binary comparison such as 'a = b' whose left side, right side or both contain a
 * macro. On each macro side, the first macro key found is replaced by '?' when that side has
 * values, or by NULL when it has none. One copy of the segment is appended per value, or per pair
 * of values when both sides have them, with the matching values added to sqlParams. Once a macro
 * side is handled, the original segment is queued for removal.
 */
package com.dornemex.abi.data.domain.macro.sql.handler;

import com.dornemex.abi.data.domain.macro.sql.model.condition.AbstractConditionSegment;
import com.dornemex.abi.data.domain.macro.sql.model.condition.BinaryConditionSegment;
import com.dornemex.abi.data.exception.AbstractMacroException;

import java.util.List;
import java.util.Set;

public class BinaryConditionSegmentHander extends AbstractMacroSQLSegmentHandler {
    @Override
    public void handle(List<Object> sqlParams,
                       AbstractConditionSegment conditionSegment,
                       List<AbstractConditionSegment> segmentsToRemove,
                       List<AbstractConditionSegment> segmentsToAppend) throws AbstractMacroException {
        // Non-binary segments, and segments with no macro on either side, leave all lists
        // untouched.
        if (conditionSegment instanceof BinaryConditionSegment) {
            BinaryConditionSegment binConditionSegment = (BinaryConditionSegment) conditionSegment;
            String left = binConditionSegment.getLeft();
            String right = binConditionSegment.getRight();

            // Both sides are checked first, since the single-side branches would otherwise catch a
            // two-sided case and leave the other side's macro in place.
            if (macroExecutor.containsMacro(left) && macroExecutor.containsMacro(right)) {
                handleBothSideMacro(left, right, binConditionSegment, sqlParams, segmentsToRemove, segmentsToAppend);
            } else if (macroExecutor.containsMacro(left)) {
                handleLeftSideMacro(left, binConditionSegment, sqlParams, segmentsToRemove, segmentsToAppend);
            } else if (macroExecutor.containsMacro(right)) {
                handleRightSideMacro(right, binConditionSegment, sqlParams, segmentsToRemove, segmentsToAppend);
            }
        }
    }

    private void handleBothSideMacro(String left,
                                     String right,
                                     BinaryConditionSegment binConditionSegment,
                                     List<Object> sqlParams,
                                     List<AbstractConditionSegment> segmentsToRemove,
                                     List<AbstractConditionSegment> segmentsToAppend) throws AbstractMacroException {
        // Keys and values are looked up once per side, and the side texts are rewritten before any
        // copies are made, so every copy shares newLeft and newRight.
        Set<String> leftMacroKeys = macroExecutor.getMacroKeys(left);
        Set<String> rightMacroKeys = macroExecutor.getMacroKeys(right);

        Set<Object> leftMacroValues = macroExecutor.getMacroValues(left, userContext);
        Set<Object> rightMacroValues = macroExecutor.getMacroValues(right, userContext);

        String newLeft = null;
        String newRight = null;

        // A side with no values gets the literal NULL, so the comparison still parses without a
        // bound parameter.
        String leftReplaceText = leftMacroValues.size() > 0 ? "?" : "NULL";
        // Only the first key, in set iteration order, that is contained in the side text is
        // replaced; String.replace then swaps every occurrence of that key.
        for (String leftMacroKey : leftMacroKeys) {
            if (left.contains(leftMacroKey)) {
                newLeft = left.replace(leftMacroKey, leftReplaceText);
                break;
            }
        }

        String rightReplaceText = rightMacroValues.size() > 0 ? "?" : "NULL";
        for (String rightMacroKey : rightMacroKeys) {
            if (right.contains(rightMacroKey)) {
                newRight = right.replace(rightMacroKey, rightReplaceText);
                break;
            }
        }

        // Cross product: left {a, b} and right {c} give two copies, each 'newLeft op newRight',
        // and sqlParams gets a, c, b, c, left before right to match each copy's placeholders.
        if (leftMacroValues.size() > 0 && rightMacroValues.size() > 0) {
            for (Object leftMacroValue : leftMacroValues) {
                for (Object rightMacroValue : rightMacroValues) {
                    BinaryConditionSegment newBinConditionSegment = binConditionSegment.copy();
                    newBinConditionSegment.setLeft(newLeft);
                    newBinConditionSegment.setRight(newRight);
                    sqlParams.add(leftMacroValue);
                    sqlParams.add(rightMacroValue);
                    segmentsToAppend.add(newBinConditionSegment);
                }
            }
        } else if (leftMacroValues.size() > 0) {
            // Only the left side has values; the right already reads NULL, so each copy binds just
            // one left value.
            for (Object leftMacroValue : leftMacroValues) {
                BinaryConditionSegment newBinConditionSegment = binConditionSegment.copy();
                newBinConditionSegment.setLeft(newLeft);
                newBinConditionSegment.setRight(newRight);
                sqlParams.add(leftMacroValue);
                segmentsToAppend.add(newBinConditionSegment);
            }
        } else if (rightMacroValues.size() > 0) {
            // Mirror case: the left reads NULL and each copy binds one right value.
            for (Object rightMacroValue : rightMacroValues) {
                BinaryConditionSegment newBinConditionSegment = binConditionSegment.copy();
                newBinConditionSegment.setLeft(newLeft);
                newBinConditionSegment.setRight(newRight);
                sqlParams.add(rightMacroValue);
                segmentsToAppend.add(newBinConditionSegment);
            }
        } else {
            // Neither side has values: a single copy with NULL on both sides and no parameters.
            BinaryConditionSegment newBinConditionSegment = binConditionSegment.copy();
            newBinConditionSegment.setLeft(newLeft);
            newBinConditionSegment.setRight(newRight);
            segmentsToAppend.add(newBinConditionSegment);
        }

        segmentsToRemove.add(binConditionSegment);
    }

    private void handleLeftSideMacro(String left,
                                     BinaryConditionSegment binConditionSegment,
                                     List<Object> sqlParams,
                                     List<AbstractConditionSegment> segmentsToRemove,
                                     List<AbstractConditionSegment> segmentsToAppend) throws AbstractMacroException {
        // Same rewrite as the two-sided case but for the left only; the right side text is kept
        // from the copy.
        String newLeft = null;
        Set<String> leftMacroKeys = macroExecutor.getMacroKeys(left);

        Set<Object> macroValues = macroExecutor.getMacroValues(left, userContext);

        String leftReplaceText = macroValues.size() > 0 ? "?" : "NULL";
        for (String leftMacroKey : leftMacroKeys) {
            if (left.contains(leftMacroKey)) {
                newLeft = left.replace(leftMacroKey, leftReplaceText);
                break;
            }
        }

        // Empty values yield one copy with NULL on the left and no parameter; otherwise there is
        // one copy and one parameter per value, e.g. values {1, 2, 3} give three copies and
        // sqlParams gains 1, 2, 3.
        if (macroValues.size() == 0) {
            BinaryConditionSegment newBinConditionSegment = binConditionSegment.copy();
            newBinConditionSegment.setLeft(newLeft);
            segmentsToAppend.add(newBinConditionSegment);
        } else {
            for (Object macroValue : macroValues) {
                BinaryConditionSegment newBinConditionSegment = binConditionSegment.copy();
                newBinConditionSegment.setLeft(newLeft);
                sqlParams.add(macroValue);
                segmentsToAppend.add(newBinConditionSegment);
            }
        }

        segmentsToRemove.add(binConditionSegment);
    }

    private void handleRightSideMacro(String right,
                                      BinaryConditionSegment binConditionSegment,
                                      List<Object> sqlParams,
                                      List<AbstractConditionSegment> segmentsToRemove,
                                      List<AbstractConditionSegment> segmentsToAppend) throws AbstractMacroException {
        String newRight = null;
        Set<String> rightMacroKeys = macroExecutor.getMacroKeys(right);
        Set<Object> macroValues = macroExecutor.getMacroValues(right, userContext);


        // Same logic as the left-side handler, expressed with isEmpty.
        String rightReplaceText = macroValues.isEmpty() ? "NULL" : "?";
        for (String rightMacroKey : rightMacroKeys) {
            if (right.contains(rightMacroKey)) {
                newRight = right.replace(rightMacroKey, rightReplaceText);
                break;
            }
        }

        // Values {x, y} give two copies with '?' on the right and add x, y to sqlParams in set
        // order; no values give one NULL copy.
        if (macroValues.isEmpty()) {
            BinaryConditionSegment newBinConditionSegment = binConditionSegment.copy();
            newBinConditionSegment.setRight(newRight);
            segmentsToAppend.add(newBinConditionSegment);
        } else {
            for (Object macroValue : macroValues) {
                BinaryConditionSegment newBinConditionSegment = binConditionSegment.copy();
                newBinConditionSegment.setRight(newRight);
                sqlParams.add(macroValue);
                segmentsToAppend.add(newBinConditionSegment);
            }
        }

        segmentsToRemove.add(binConditionSegment);
    }
}
