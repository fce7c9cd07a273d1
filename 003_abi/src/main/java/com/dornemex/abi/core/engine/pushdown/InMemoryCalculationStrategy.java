/*
 * Strategy that keeps all work in the engine: each method delegates to the engine's in-memory
 * traversal, the subtotal calculator, or the caller's callback. It keeps no state beyond the
 * engine reference.
 */
package com.dornemex.abi.core.engine.pushdown;

import com.dornemex.abi.common.function.BiConsumerWithException;
import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.engine.AbstractRuntimeFilter;
import com.dornemex.abi.core.engine.FilterPreparedValueGainer;
import com.dornemex.abi.core.engine.SubCuboidCalculater;
import com.dornemex.abi.core.exception.AnalysisException;

import java.util.List;

public class InMemoryCalculationStrategy implements CalculationStrategy {

    private final AbstractEngine abstractEngine;

    public InMemoryCalculationStrategy(AbstractEngine abstractEngine) {
        this.abstractEngine = abstractEngine;
    }

    @Override
    public void traversalData(List<AbstractRuntimeFilter.IRuntimePushdownFilter> moreFilters) throws AnalysisException {
        abstractEngine.traversalDataInMemory(moreFilters);
    }

    @Override
    public void execSubtotal(SubCuboidCalculater scc) {
        // Passes a null measure set here, unlike the pushdown strategy, which passes the indexes
        // it already queried.
        scc.generateSubCuboid(abstractEngine.getEliminationProcessor(), null);
    }

    @Override
    public void initGainers(AbstractEngine abstractEngine,
                            List<FilterPreparedValueGainer.AbstractPreparedValueGainer> gainers,
                            BiConsumerWithException<AbstractEngine, List<FilterPreparedValueGainer.AbstractPreparedValueGainer>, AnalysisException> gainersWithEngineCallback) throws AnalysisException {
        // Runs the caller's callback with the engine given as an argument, not the stored field;
        // the pushdown strategy instead stores the gainers directly.
        gainersWithEngineCallback.accept(abstractEngine, gainers);
    }
}
