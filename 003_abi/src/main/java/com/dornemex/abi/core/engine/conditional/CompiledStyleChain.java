/*
 * Ordered, fixed list of compiled rules where the first match wins: firstMatch tests each
 * predicate in list order and returns a hit for the first true one, or null when none match or the
 * list is empty.
 */
package com.dornemex.abi.core.engine.conditional;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CompiledStyleChain {

    private final List<CompiledRule> rules;

    public CompiledStyleChain(List<CompiledRule> rules) {
        // The list is copied before wrapping, so later edits to the caller's list cannot change
        // evaluation order.
        this.rules = rules == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(rules));
    }

    public List<CompiledRule> getRules() {
        return rules;
    }

    /**
     * 首次匹配、短路
     */
    public CompiledHit firstMatch(IExecuteContext ctx) throws ExecuteException {
        for (CompiledRule rule : rules) {
            if (rule.evalPredicate(ctx)) {
                return new CompiledHit(rule.getCardId(), rule.getRuleId(), rule.getStylePayload());
            }
        }
        return null;
    }
}
