/*
 * Reports warning rule errors through five static factories over a private constructor. Each
 * factory pairs the caller's message with its own code: 403010 to 403012 for field lookup,
 * condition syntax and condition comparison, and 503220 or 503221 for formula parsing and
 * execution.
 */
package com.dornemex.abi.core.exception;

public class WarningRuleException extends AnalysisException {
    private WarningRuleException(String message, int errorCode) {
        super(message, errorCode);
    }

    /**
     * These formula codes sit apart from FormulaException's 501000 and BriefOutputException's
     * 503210 and 503211, so the code alone shows which component's formula failed.
     */
    public static WarningRuleException createFormulaParserException(
            String message) {
        return new WarningRuleException(message,
                ErrorCode.WARNINGRULE_FORMULA_PARSER);
    }

    public static WarningRuleException createFormulaExecuteException(
            String message) {
        return new WarningRuleException(message,
                ErrorCode.WARNINGRULE_FORMULA_EXECUTE);
    }

    public static WarningRuleException createFieldNotFoundException(
            String message) {
        return new WarningRuleException(message,
                ErrorCode.WARNINGRULE_FIELD_NOT_FOUND);
    }

    public static WarningRuleException createConditionSyntaxException(
            String message) {
        return new WarningRuleException(message,
                ErrorCode.WARNINGRULE_CONDITION_SYNTAX);
    }

    public static WarningRuleException createConditionComparingException(
            String message) {
        return new WarningRuleException(message,
                ErrorCode.WARNINGRULE_CONDITION_COMPARING);
    }
}
