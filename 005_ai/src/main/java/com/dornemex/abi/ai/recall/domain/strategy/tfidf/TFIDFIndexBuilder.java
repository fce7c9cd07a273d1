/*
 * Builds a TFIDFIndex from knowledge records. It gathers records from providers, tokenizes each
 * record's content, feeds each token list to a fresh TFIDFCorpus to count document frequencies,
 * and sums a rough memory estimate. The providers come from KnowledgeDataProviderFactory on each
 * build when the builder is made with a database executor, or from a fixed list given at
 * construction.
 */
package com.dornemex.abi.ai.recall.domain.strategy.tfidf;

import com.dornemex.abi.ai.recall.data.KnowledgeDataProvider;
import com.dornemex.abi.ai.recall.data.KnowledgeDataProviderFactory;
import com.dornemex.abi.ai.recall.domain.support.TokenizerUtil;
import com.dornemex.abi.ai.recall.model.KnowledgeData;
import com.dornemex.abi.ai.recall.model.RecallContext;
import com.dornemex.abi.common.dao.IDBExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TFIDFIndexBuilder {

    /**
     * These are fixed byte constants for the heuristic size estimate, not measured sizes; changing
     * them shifts estimatedBytes and the totals that stats() reports.
     */
    private static final int OBJ_HEADER = 16;
    private static final int REF_SIZE = 4;
    private static final int CHAR_BYTES = 2;
    private static final int STRING_SHALLOW = 44;
    private static final int HASHMAP_ENTRY_BYTES = 32;
    private static final int INTEGER_BYTES = 16;

    private final IDBExecutor dbExecutor;
    private final List<KnowledgeDataProvider> fixedProviders;

    public TFIDFIndexBuilder(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
        // Null only here; the list constructor turns null into an empty list, so a null field
        // means the providers are fetched from the factory.
        this.fixedProviders = null;
    }

    TFIDFIndexBuilder(List<KnowledgeDataProvider> fixedProviders) {
        this.dbExecutor = null;
        this.fixedProviders = fixedProviders == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(fixedProviders));
    }

    public TFIDFIndex build(RecallContext context) {
        List<KnowledgeData> candidateData = loadCandidateData(context);
        // With no records, the result is an index with no candidates, a corpus of zero documents
        // and an estimate of 0 bytes.
        if (candidateData.isEmpty()) {
            return new TFIDFIndex(Collections.emptyList(), Collections.emptyList(), new TFIDFCorpus(), 0L);
        }

        TFIDFCorpus corpus = new TFIDFCorpus();
        List<List<String>> candidateTokens = new ArrayList<>(candidateData.size());
        long estimatedBytes = 0L;

        for (KnowledgeData data : candidateData) {
            String content = data.getContent();
            // The tokenizer returns a set, so each list holds every token once, in the set's
            // iteration order, and each token counts once per record in the corpus.
            Set<String> tokenSet = TokenizerUtil.tokenize(content);
            List<String> tokens = new ArrayList<>(tokenSet);
            // Lists are appended in record order, so candidateTokens.get(i) belongs to
            // candidateData.get(i).
            candidateTokens.add(tokens);
            corpus.addDocument(tokens);
            estimatedBytes += estimate(data, tokens);
        }

        estimatedBytes += estimateCorpus(corpus);

        return new TFIDFIndex(candidateData, candidateTokens, corpus, estimatedBytes);
    }

    private List<KnowledgeData> loadCandidateData(RecallContext context) {
        List<KnowledgeDataProvider> providers = fixedProviders == null
                ? KnowledgeDataProviderFactory.getProviders(context, dbExecutor)
                : fixedProviders;
        if (providers.isEmpty()) {
            return Collections.emptyList();
        }
        // Concatenates each provider's records in provider order and keeps duplicates.
        List<KnowledgeData> result = new ArrayList<>();
        for (KnowledgeDataProvider provider : providers) {
            result.addAll(provider.getRecallData(context));
        }
        return result;
    }

    private long estimate(KnowledgeData data, List<String> tokens) {
        // Starts from a shell of 16 + 4 * 9 = 52 bytes plus each string; for example, content
        // "abc" adds 44 + 3 * 2 = 50.
        long bytes = OBJ_HEADER + (REF_SIZE * 9L);
        bytes += estimateString(data.getContent());
        bytes += estimateString(data.getStandardWord());
        bytes += estimateString(data.getId());
        bytes += estimateString(data.getKnowledgeId());
        if (data.getSource() != null) {
            // A present source adds another 52-byte shell plus its strings.
            bytes += OBJ_HEADER + (REF_SIZE * 9L);
            bytes += estimateString(data.getSource().getSourceId());
            bytes += estimateString(data.getSource().getSubjectId());
            bytes += estimateString(data.getSource().getTableId());
            bytes += estimateString(data.getSource().getSubTableName());
            bytes += estimateString(data.getSource().getFieldId());
            bytes += estimateString(data.getSource().getFieldName());
            bytes += estimateString(data.getSource().getFieldType());
            bytes += estimateString(data.getSource().getRecalledContent());
        }
        for (String token : tokens) {
            if (token != null) {
                bytes += estimateString(token);
            }
        }
        return bytes;
    }

    private long estimateCorpus(TFIDFCorpus corpus) {
        Map<String, Integer> docFreq = corpus.getDocFreq();
        // Starts from a base of 16 + 4 * 12 = 64 bytes; each docFreq entry adds 32 + its key
        // string + 16, so a token "ab" adds 32 + 48 + 16 = 96.
        long bytes = OBJ_HEADER + (REF_SIZE * 12L);
        for (Map.Entry<String, Integer> entry : docFreq.entrySet()) {
            bytes += HASHMAP_ENTRY_BYTES;
            bytes += estimateString(entry.getKey());
            bytes += INTEGER_BYTES;
        }
        return bytes;
    }

    private long estimateString(String s) {
        // A null string costs 0, and any other costs 44 plus 2 bytes per char, so a 10-char string
        // costs 64.
        if (s == null) {
            return 0L;
        }
        return STRING_SHALLOW + ((long) s.length() * CHAR_BYTES);
    }
}
