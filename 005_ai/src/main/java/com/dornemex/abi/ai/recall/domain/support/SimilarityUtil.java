/*
 * Computes similarity scores between texts: cosine over sparse token-weight maps, a containment
 * ratio and a character n-gram Dice coefficient over normalized strings, and fixed linear blends
 * of these scores. Both string measures pass their input through normalizeMatchText first, so
 * case, spaces and punctuation never affect them. The blending methods work in stages:
 * substringSimilarity and charNgramSimilarity feed stringScore, and a token score together with
 * stringScore feeds fusedScore. computeConfidence then checks whether the same candidate leads on
 * both the token and the string score. All state is static constants, and the private constructor
 * prevents instances.
 */
package com.dornemex.abi.ai.recall.domain.support;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 相似度计算工具类
 *
 * <p>提供基于向量的余弦相似度、子串相似度与字符 n-gram 相似度计算，以及各分数的线性融合。</p>
 *
 */
public final class SimilarityUtil {

    // ─── 默认融合权重 ─────────────────────────────────────────────────────────

    /** 默认余弦相似度权重 */
    public static final float DEFAULT_COSINE_WEIGHT = 0.7f;

    /** 默认 Jaccard 系数权重 */
    public static final float DEFAULT_JACCARD_WEIGHT = 0.3f;

    /** 字符串分的子串权重 */
    public static final float DEFAULT_SUBSTRING_WEIGHT = 0.4F;

    /** 字符串分的字符 n-gram 权重 */
    public static final float DEFAULT_CHAR_NGRAM_WEIGHT = 0.6F;

    /** 最终融合分的 token 主分权重 */
    public static final float DEFAULT_TOKEN_SCORE_WEIGHT = 0.8F;

    /** 最终融合分的字符串兜底权重 */
    public static final float DEFAULT_STRING_SCORE_WEIGHT = 0.2F;

    /** 默认字符 n-gram 大小 */
    public static final int DEFAULT_NGRAM_N = 2;

    /** 默认最小子串长度（归一化后长度） */
    public static final int DEFAULT_MIN_SUBSTRING_LENGTH = 2;

    /**
     * Removes each run of characters other than ASCII digits, a to z, and CJK ideographs in U+4E00
     * to U+9FFF. It runs after lowercasing, so Latin capitals survive as lowercase, while accented
     * letters, spaces and punctuation are dropped.
     */
    private static final Pattern NON_ALNUM_CJK = Pattern.compile("[^0-9a-z\\u4e00-\\u9fff]+");

    private SimilarityUtil() {}

    /**
     * 计算两个向量的余弦相似度
     *
     * <p>基于稀疏向量（Map<String, Float>）实现，仅在两个向量的公共 token 上累加点积，
     * 公式：cos(θ) = A·B / (|A| × |B|)，其中 A·B = Σ(wA_i × wB_i)</p>
     *
     * @param vecA 输入向量 A（token → 权重）
     * @param vecB 输入向量 B（token → 权重）
     * @return 余弦相似度；任一向量为空或 null 时返回 0.0
     */
    public static float cosineSimilarity(Map<String, Float> vecA, Map<String, Float> vecB) {
        if (vecA == null || vecA.isEmpty() || vecB == null || vecB.isEmpty()) {
            return 0.0f;
        }

        // Iterating the smaller map and probing the larger one keeps the loop as short as the
        // smaller map; only keys present in both add to the dot product.
        Map<String, Float> smaller = (vecA.size() <= vecB.size()) ? vecA : vecB;
        Map<String, Float> larger = (smaller == vecA) ? vecB : vecA;

        float dot = 0.0f;
        for (Map.Entry<String, Float> e : smaller.entrySet()) {
            Float bVal = larger.get(e.getKey());
            if (bVal != null) {
                dot += e.getValue() * bVal;
            }
        }

        // A zero dot product comes from no shared tokens or from products that cancel; returning
        // early skips both norm computations.
        if (dot == 0.0f) {
            return 0.0f;
        }
        float normA = norm(vecA);
        float normB = norm(vecB);
        if (normA == 0.0f || normB == 0.0f) {
            return 0.0f;
        }
        // Example: A={x:1,y:1} and B={x:1} give dot 1 and norms √2 and 1, so the result is about
        // 0.707.
        return dot / (normA * normB);
    }

    /**
     * 加权融合余弦相似度与 Jaccard 系数，使用默认权重（0.7 / 0.3）
     *
     * @param cosineSim  余弦相似度
     * @param jaccardSim Jaccard 系数
     * @return 融合得分
     */
    public static float combinedScore(float cosineSim, float jaccardSim) {
        return combinedScore(cosineSim, jaccardSim, DEFAULT_COSINE_WEIGHT, DEFAULT_JACCARD_WEIGHT);
    }

    /**
     * 加权融合余弦相似度与 Jaccard 系数，使用自定义权重
     *
     * @param cosineSim    余弦相似度
     * @param jaccardSim   Jaccard 系数
     * @param cosineWeight 余弦权重
     * @param jaccardWeight Jaccard 权重
     * @return 融合得分
     */
    public static float combinedScore(float cosineSim, float jaccardSim,
                                      float cosineWeight, float jaccardWeight) {
        // The weights are not normalized, so the result stays in [0,1] only when they sum to 1;
        // with the defaults, 0.7×0.8 + 0.3×0.5 = 0.71.
        return cosineWeight * cosineSim + jaccardWeight * jaccardSim;
    }

    /**
     * 归一化文本用于字符串级匹配：trim + 小写 + 去非字母数字（保留中文）
     */
    public static String normalizeMatchText(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // Lowercasing uses the JVM default locale.
        String lowered = text.toLowerCase().trim();
        return NON_ALNUM_CJK.matcher(lowered).replaceAll("");
    }

    /**
     * 子串相似度：短文本为长文本子串时返回 len(shorter)/len(longer)，否则 0
     */
    public static float substringSimilarity(String textA, String textB) {
        return substringSimilarity(textA, textB, DEFAULT_MIN_SUBSTRING_LENGTH);
    }

    /**
     * 子串相似度（可配置短文本长度阈值）
     */
    public static float substringSimilarity(String textA, String textB, int minLength) {
        String normA = normalizeMatchText(textA);
        String normB = normalizeMatchText(textB);
        if (normA.isEmpty() || normB.isEmpty()) {
            return 0.0F;
        }
        String shorter;
        String longer;
        if (normA.length() <= normB.length()) {
            shorter = normA;
            longer = normB;
        } else {
            shorter = normB;
            longer = normA;
        }
        // Too-short texts score 0 even when contained, so "a" inside "abc" gives 0 at the default
        // minimum of 2.
        if (shorter.length() < minLength) {
            return 0.0F;
        }
        if (longer.contains(shorter)) {
            // Example: "北京" inside "北京市" gives 2/3 ≈ 0.667, and identical texts give 1.
            return (float) shorter.length() / longer.length();
        }
        return 0.0F;
    }

    /**
     * 字符 n-gram Dice 相似度
     */
    public static float charNgramSimilarity(String textA, String textB) {
        return charNgramSimilarity(textA, textB, DEFAULT_NGRAM_N);
    }

    /**
     * 字符 n-gram Dice 相似度（可配置 n）
     */
    public static float charNgramSimilarity(String textA, String textB, int n) {
        Set<String> gramsA = charNgrams(textA, n);
        Set<String> gramsB = charNgrams(textB, n);
        if (gramsA.isEmpty() || gramsB.isEmpty()) {
            return 0.0F;
        }
        // Grams are held in sets, so a repeated gram counts once on each side and the overlap
        // counts distinct shared grams.
        int overlap = 0;
        for (String g : gramsA) {
            if (gramsB.contains(g)) {
                overlap++;
            }
        }
        if (overlap == 0) {
            return 0.0F;
        }
        // Dice coefficient 2|A∩B|/(|A|+|B|); "abc" and "abd" give {ab,bc} and {ab,bd}, one shared
        // gram, so 2×1/4 = 0.5.
        return 2.0F * overlap / (gramsA.size() + gramsB.size());
    }

    /**
     * 字符串分：子串 + 字符 n-gram 融合
     */
    public static float stringScore(float substringSim, float charNgramSim) {
        // The weights 0.4 and 0.6 sum to 1; a substring score of 0.667 and an n-gram score of 0.5
        // give 0.267 + 0.3 ≈ 0.567.
        return DEFAULT_SUBSTRING_WEIGHT * substringSim + DEFAULT_CHAR_NGRAM_WEIGHT * charNgramSim;
    }

    /**
     * 最终融合分：token 主分 + 字符串兜底
     */
    public static float fusedScore(float tokenScore, float stringScore) {
        // With no token score the string score is returned unscaled, so a string-only match keeps
        // its full value: token 0 and string 0.5 give 0.5, while token 0.6 and string 0.5 give
        // 0.48 + 0.1 = 0.58.
        if (tokenScore == 0.0F) {
            return stringScore;
        }
        return DEFAULT_TOKEN_SCORE_WEIGHT * tokenScore + DEFAULT_STRING_SCORE_WEIGHT * stringScore;
    }

    /**
     * Slides a window of n over the normalized text, so "abcd" with n=2 yields {ab, bc, cd}. A
     * text no longer than n becomes a single gram, so "a" still yields {a} and can match.
     */
    static Set<String> charNgrams(String text, int n) {
        String normalized = normalizeMatchText(text);
        if (normalized.isEmpty()) {
            return Collections.emptySet();
        }
        if (normalized.length() <= n) {
            return Collections.singleton(normalized);
        }
        Set<String> grams = new HashSet<>();
        for (int i = 0; i <= normalized.length() - n; i++) {
            grams.add(normalized.substring(i, i + n));
        }
        return grams;
    }

    /**
     * 计算 L2 范数（模长）
     *
     * @param vec 输入向量
     * @return |vec| = sqrt(Σ(w²))
     */
    private static float norm(Map<String, Float> vec) {
        float sum = 0.0f;
        for (Float v : vec.values()) {
            sum += v * v;
        }
        return (float) Math.sqrt(sum);
    }

    /**
     * 计算结果置信度（0.5 / 1.0）：token 分最高与字符串分最高的候选一致时为 1.0，否则为 0.5。
     */
    public static float computeConfidence(List<ScoredCandidate> candidates) {
        // Fewer than two candidates leaves nothing to disagree, so confidence is full.
        if (candidates == null || candidates.size() < 2) {
            return 1.0F;
        }

        String topByTokenId = null;
        float maxToken = Float.NEGATIVE_INFINITY;
        String topByStringId = null;
        float maxString = Float.NEGATIVE_INFINITY;

        // Strict comparisons mean that on equal scores the earlier candidate in list order stays
        // the leader.
        for (ScoredCandidate c : candidates) {
            if (c.getTokenScore() > maxToken) {
                maxToken = c.getTokenScore();
                topByTokenId = c.getId();
            }
            if (c.getStringScore() > maxString) {
                maxString = c.getStringScore();
                topByStringId = c.getId();
            }
        }

        // An id is still null when no score exceeded negative infinity, as with all-NaN scores, or
        // when the leading candidate has a null id.
        if (topByTokenId == null || topByStringId == null) {
            return 1.0F;
        }

        // Ids are compared by equals, so two candidate objects that share an id count as
        // agreement.
        return topByTokenId.equals(topByStringId) ? 1.0F : 0.5F;
    }

    /**
     * Immutable holder of a candidate id with its token and string scores, read by
     * computeConfidence.
     */
    public static class ScoredCandidate {
        private final String id;
        private final float tokenScore;
        private final float stringScore;

        public ScoredCandidate(String id, float tokenScore, float stringScore) {
            this.id = id;
            this.tokenScore = tokenScore;
            this.stringScore = stringScore;
        }

        public String getId() {
            return id;
        }

        public float getTokenScore() {
            return tokenScore;
        }

        public float getStringScore() {
            return stringScore;
        }
    }
}
