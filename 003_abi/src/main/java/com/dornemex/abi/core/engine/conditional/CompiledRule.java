/*
 * One compiled conditional-style rule: a predicate expression tied to a card id, a rule id and a
 * style payload. evalPredicate runs the expression against an execution context and reduces its
 * result to a boolean, which CompiledStyleChain uses to find the first hit.
 */
package com.dornemex.abi.core.engine.conditional;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.IExpr;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

/**
 * 编译后的单条规则
 */
public class CompiledRule {

    private final String cardId;

    private final String ruleId;

    private final IExpr predicate;

    private final Map<String, String> stylePayload;

    public CompiledRule(String cardId, String ruleId, IExpr predicate, Map<String, String> stylePayload) {
        this.cardId = cardId;
        this.ruleId = ruleId;
        this.predicate = predicate;
        this.stylePayload = stylePayload == null ? Collections.emptyMap() : Collections.unmodifiableMap(stylePayload);
    }

    public String getCardId() {
        return cardId;
    }

    public String getRuleId() {
        return ruleId;
    }

    public IExpr getPredicate() {
        return predicate;
    }

    public Map<String, String> getStylePayload() {
        return stylePayload;
    }

    /**
     * Coerces the result: a Boolean is used as is; a BigDecimal is true unless it compares equal
     * to zero, so 0.00 is false; any other Number is true unless it is zero or NaN; any other
     * object is true and null is false.
     */
    public boolean evalPredicate(IExecuteContext ctx) throws ExecuteException {
        Object r = predicate.execute(ctx);
        if (r instanceof Boolean) {
            return (Boolean) r;
        }
        if (r instanceof BigDecimal) {
            return ((BigDecimal) r).compareTo(BigDecimal.ZERO) != 0;
        }
        if (r instanceof Number) {
            double d = ((Number) r).doubleValue();
            return !Double.isNaN(d) && d != 0.0;
        }
        return r != null;
    }
}
