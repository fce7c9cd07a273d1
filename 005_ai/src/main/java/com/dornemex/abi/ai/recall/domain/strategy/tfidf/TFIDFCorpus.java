package com.dornemex.abi.ai.recall.domain.strategy.tfidf;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 在线增量更新的 语料库，记录文档频率 DF 和 文档总数 N。
 */
public class TFIDFCorpus {
    /** token → 包含该 token 的文档数 */
    private final Map<String, Integer> docFreq = new HashMap<>();
    /** 总文档数 */
    private int docCount = 0;

    /**
     * 添加一篇文档到语料库
     * @param tokens 该文档的 token 列表
     */
    public void addDocument(List<String> tokens) {
        // An empty or null document still raises N, which lowers the idf of every existing token.
        if (tokens == null || tokens.isEmpty()) {
            docCount++;
            return;
        }
        docCount++;
        // Duplicates within one document add only 1 to that token's df.
        Set<String> uniqueTokens = new HashSet<>(tokens);
        for (String token : uniqueTokens) {
            Integer current = docFreq.get(token);
            docFreq.put(token, current == null ? 1 : current + 1);
        }
    }

    /**
     * 返回 token 的 IDF 值。
     * 使用公式：idf = log((N + 1) / (df + 1)) + 1
     * 如果 token 出现在全部文档中，idf 等于 1
     * 如果 token 从未出现，返回 0.0（不参与相似度计算）
     * @param token 词 token
     * @return idf 值
     */
    public float idf(String token) {
        Integer df = docFreq.get(token);
        if (df == null || df == 0) {
            return 0.0f;
        }
        // With N=4 and df=1 this is log(5/2)+1 ≈ 1.92. Because df ≤ N, every known token scores at
        // least 1.
        return (float) (Math.log((docCount + 1.0) / (df + 1.0)) + 1.0);
    }

    /**
     * 根据 token 列表构建 TF-IDF 向量
     * @param tokens token 列表
     * @return 稀疏向量 token -> tfidf 值
     */
    public Map<String, Float> tfidfVector(List<String> tokens) {
        if (tokens == null || tokens.isEmpty()) {
            return Collections.emptyMap();
        }
        // 统计词频
        Map<String, Integer> tf = new HashMap<>();
        for (String token : tokens) {
            Integer count = tf.get(token);
            tf.put(token, count == null ? 1 : count + 1);
        }
        // 构建 tfidf 向量
        int total = tokens.size();
        Map<String, Float> vec = new HashMap<>();
        for (Map.Entry<String, Integer> entry : tf.entrySet()) {
            String token = entry.getKey();
            // For tokens [a, a, b], tf(a) = 2/3 and tf(b) = 1/3.
            float tfValue = (float) entry.getValue() / total;
            float idfValue = idf(token);
            // Tokens unknown to the corpus (idf 0) are left out of the vector rather than stored
            // as zero.
            if (idfValue > 0) {
                vec.put(token, tfValue * idfValue);
            }
        }
        return vec;
    }

    /**
     * 获取总文档数
     */
    public int getDocCount() {
        return docCount;
    }

    /**
     * 获取文档频率表的只读视图
     */
    public Map<String, Integer> getDocFreq() {
        // A read-only view, not a copy, so it reflects later addDocument calls.
        return Collections.unmodifiableMap(docFreq);
    }
}
