/*
 * Wraps an unmodifiable list of recalled items and filters it by the strategy type that produced
 * each item, returning new unmodifiable lists.
 */
package com.dornemex.abi.ai.recall.model;

import com.dornemex.abi.ai.recall.domain.strategy.RecallStrategyType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * 召回结果
 */
public class RecallResult {
    private final List<RecallItem> items;

    public RecallResult(List<RecallItem> items) {
        // Copies the input before wrapping, so later changes to the caller's list do not affect
        // this result; null gives an empty list.
        this.items = items == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(items));
    }

    public static RecallResult empty() {
        return new RecallResult(Collections.emptyList());
    }

    public List<RecallItem> getItems() {
        return items;
    }

    public List<RecallItem> getItemsByType(RecallStrategyType recallType) {
        if (recallType == null || items.isEmpty()) {
            return Collections.emptyList();
        }
        List<RecallItem> result = new ArrayList<>();
        for (RecallItem item : items) {
            // Enum constants compare by identity, and an item with a null recall type never
            // matches.
            if (recallType == item.getRecallType()) {
                result.add(item);
            }
        }
        return Collections.unmodifiableList(result);
    }

    public List<RecallItem> getItemsByTypes(Collection<RecallStrategyType> recallTypes) {
        if (recallTypes == null || recallTypes.isEmpty() || items.isEmpty()) {
            return Collections.emptyList();
        }
        // Copying to an EnumSet makes each lookup a bit check; a non-empty collection containing
        // null throws NullPointerException here.
        Set<RecallStrategyType> typeSet = EnumSet.copyOf(recallTypes);
        List<RecallItem> result = new ArrayList<>();
        for (RecallItem item : items) {
            if (typeSet.contains(item.getRecallType())) {
                result.add(item);
            }
        }
        return Collections.unmodifiableList(result);
    }
}
