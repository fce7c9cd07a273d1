/*
 * Contract for one recall method: a type tag, an optional prepare step against the context, and
 * recall, which returns the items found for that context.
 */
package com.dornemex.abi.ai.recall.domain.strategy;

import com.dornemex.abi.ai.recall.model.RecallContext;
import com.dornemex.abi.ai.recall.model.RecallItem;

import java.util.List;

public interface RecallStrategy {

    RecallStrategyType getType();

    default void prepare(RecallContext context) {
        // 默认不做预处理，只有需要驻留内存索引/缓存的策略再重写。
    }

    List<RecallItem> recall(RecallContext context);
}
