/*
 * Text recall strategy that keeps only FUZZY-tagged items, taken either from a TextRecallSupport
 * or from a new TextRecallMatcher run over provider data read through the given DB executor.
 */
package com.dornemex.abi.ai.recall.domain.strategy;

import com.dornemex.abi.ai.recall.domain.support.TextRecallMatcher;
import com.dornemex.abi.ai.recall.domain.support.TextRecallSupport;
import com.dornemex.abi.common.dao.IDBExecutor;

public class FuzzyTextRecallStrategy extends AbstractTextRecallStrategy {

    public FuzzyTextRecallStrategy(TextRecallSupport textRecallSupport) {
        super(textRecallSupport);
    }

    public FuzzyTextRecallStrategy(IDBExecutor dbExecutor) {
        super(dbExecutor, new TextRecallMatcher());
    }

    @Override
    public RecallStrategyType getType() {
        return RecallStrategyType.FUZZY;
    }
}
