/*
 * Evaluation context for compiled conditional style chains: each RefExpr is answered by name from
 * the bound map, and every other expression goes to the inherited attemptToGetValue.
 */
package com.dornemex.abi.core.engine.conditional;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.core.flattening.common.func.AbstractConditionStyleExecuteContext;
import com.dornemex.abi.core.model.analysis.IQingModel;

import java.util.Collections;
import java.util.Map;

public class ConditionalStyleExecuteContext extends AbstractConditionStyleExecuteContext {
    private Map<String, Object> refBindings = Collections.emptyMap();

    public void setRefBindings(Map<String, Object> refBindings) {
        // Null becomes an empty map, so getValue never reads a null map. Unbound names and names
        // bound to null both yield null.
        this.refBindings = refBindings == null ? Collections.emptyMap() : refBindings;
    }

    public void setParamSourceModel(IQingModel model) {
        setParamSource(model);
    }

    public Map<String, Object> getRefBindings() {
        return refBindings;
    }

    @Override
    public Object getValue(IExpr expr) throws ExecuteException {
        if (expr instanceof RefExpr) {
            String name = ((RefExpr) expr).getName();
            return refBindings.get(name);
        }
        return attemptToGetValue(expr);
    }

}
