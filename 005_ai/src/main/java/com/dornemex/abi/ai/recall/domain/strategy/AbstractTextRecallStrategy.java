/*
 * Base for text recall strategies that share one matching pass and keep only the items tagged with
 * their own type. Built with a TextRecallSupport, a strategy delegates to it. Built with a DB
 * executor and a matcher, it gathers knowledge data from every provider, runs the matcher once and
 * caches the full match list in the context. A sibling strategy that runs on the same context then
 * reuses that list and filters it by its own type.
 */
package com.dornemex.abi.ai.recall.domain.strategy;

import com.dornemex.abi.ai.recall.data.KnowledgeDataProvider;
import com.dornemex.abi.ai.recall.data.KnowledgeDataProviderFactory;
import com.dornemex.abi.ai.recall.domain.support.TextRecallMatcher;
import com.dornemex.abi.ai.recall.domain.support.TextRecallSupport;
import com.dornemex.abi.ai.recall.model.KnowledgeData;
import com.dornemex.abi.ai.recall.model.RecallContext;
import com.dornemex.abi.ai.recall.model.RecallItem;
import com.dornemex.abi.common.dao.IDBExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractTextRecallStrategy implements RecallStrategy {

    /**
     * All subclasses use this one attribute name, so after one of them stores the list, the others
     * read it from the context.
     */
    private static final String CACHE_KEY = "textRecallMatcherResult";

    private final TextRecallSupport textRecallSupport;
    private final IDBExecutor dbExecutor;
    private final TextRecallMatcher textRecallMatcher;

    /**
     * Support mode: the provider fields stay null and recall delegates to the support.
     */
    protected AbstractTextRecallStrategy(TextRecallSupport textRecallSupport) {
        this.textRecallSupport = textRecallSupport;
        this.dbExecutor = null;
        this.textRecallMatcher = null;
    }

    /**
     * Provider mode: with the support null, recall goes through recallByProviders.
     */
    protected AbstractTextRecallStrategy(IDBExecutor dbExecutor, TextRecallMatcher textRecallMatcher) {
        this.textRecallSupport = null;
        this.dbExecutor = dbExecutor;
        this.textRecallMatcher = textRecallMatcher;
    }

    @Override
    public List<RecallItem> recall(RecallContext context) {
        if (textRecallSupport != null) {
            return select(textRecallSupport.recall(context));
        }
        return select(recallByProviders(context));
    }

    private List<RecallItem> recallByProviders(RecallContext context) {
        // The cached list holds items of every recall type; select, not this method, narrows it to
        // one strategy.
        List<RecallItem> cached = context.getAttribute(CACHE_KEY, List.class);
        if (cached != null) {
            return cached;
        }

        List<KnowledgeData> recallData = new ArrayList<KnowledgeData>();
        // Provider data is joined in provider order, and null or empty lists are skipped.
        for (KnowledgeDataProvider provider : KnowledgeDataProviderFactory.getProviders(context, dbExecutor)) {
            List<KnowledgeData> providerData = provider.getRecallData(context);
            if (providerData != null && !providerData.isEmpty()) {
                recallData.addAll(providerData);
            }
        }

        // With no matcher the result is an empty list, which is still cached, so later calls on
        // the context skip the providers.
        List<RecallItem> items = textRecallMatcher == null
                ? Collections.<RecallItem>emptyList()
                : textRecallMatcher.match(context, recallData);
        context.setAttribute(CACHE_KEY, items);
        return items;
    }

    /**
     * Keeps only items whose recall type equals getType(), so the exact strategy takes just EXACT
     * items; the list passed in must not be null.
     */
    protected List<RecallItem> select(List<RecallItem> items) {
        List<RecallItem> selected = new ArrayList<RecallItem>();
        for (RecallItem item : items) {
            if (getType() == item.getRecallType()) {
                selected.add(item);
            }
        }
        return selected;
    }
}
