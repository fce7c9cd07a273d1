/*
 * Tags each recall item with the strategy that produced it.
 */
package com.dornemex.abi.ai.recall.domain.strategy;

public enum RecallStrategyType {
    EXACT,
    VECTOR,
    FUZZY,
    TFIDF
}
