package com.dornemex.abi.ai.recall.domain.support;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.ansj.domain.Result;
import org.ansj.domain.Term;
import org.ansj.splitWord.analysis.NlpAnalysis;

/**
 * 中文分词工具类
 * <p>
 * 使用 Ansj NlpAnalysis 进行语义感知分词，支持：
 * - 识别词组边界
 * - 停用词过滤（词性黑名单策略）
 * - Jaccard 相似度计算
 * </p>
 *
 */
public final class TokenizerUtil {

    /**
     * 词性黑名单（过滤停用词）
     * w: 标点符号, null: 空词性, uj: 助词, ul: 助词, u: 助词, x: 非语素字
     */
    private static final Set<String> STOP_POS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("w", "null", "uj", "ul", "u", "x"))
    );

    private static final int MIN_TOKEN_LENGTH = 2;

    private TokenizerUtil() {
        // 工具类不允许实例化
    }

    /**
     * 分词（语义感知分词，自动识别词组边界）
     * <p>
     * 使用词性黑名单策略：过滤停用词和标点，以及长度不足的词
     * </p>
     *
     * @param text 输入文本
     * @return Token 集合
     */
    public static Set<String> tokenize(String text) {
        // Null or whitespace-only text returns an immutable empty set, so callers must not add to
        // the result.
        if (text == null || text.trim().isEmpty()) {
            return Collections.emptySet();
        }

        Result result = NlpAnalysis.parse(text);
        Set<String> tokens = new HashSet<>();

        for (Term term : result.getTerms()) {
            // Terms are trimmed before the length check so surrounding whitespace does not count
            // toward the two-character minimum.
            String word = term.getName().trim();
            if (word.isEmpty()) {
                continue;
            }
            String nature = term.getNatureStr();
            // A term is kept only if its nature string is not blacklisted and it has at least 2
            // characters, so single-character words are always dropped. The "null" entry matches
            // the nature text "null", not a Java null.
            if (!STOP_POS.contains(nature) && word.length() >= MIN_TOKEN_LENGTH) {
                tokens.add(word);
            }
        }

        return tokens;
    }

    /**
     * 计算 Jaccard 相似度
     * <p>
     * 公式: |A ∩ B| / |A ∪ B|
     * </p>
     *
     * @param setA 集合 A
     * @param setB 集合 B
     * @return 相似度分数 [0, 1]
     */
    public static float jaccard(Set<String> setA, Set<String> setB) {
        // A null or empty set on either side scores 0 rather than dividing by an empty union.
        if (setA == null || setA.isEmpty() || setB == null || setB.isEmpty()) {
            return 0.0f;
        }

        // 交集
        Set<String> intersection = new HashSet<>(setA);
        intersection.retainAll(setB);

        // Disjoint sets return early without building the union.
        if (intersection.isEmpty()) {
            return 0.0f;
        }

        // 并集
        Set<String> union = new HashSet<>(setA);
        union.addAll(setB);

        // Example: {a,b,c} and {b,c,d} share 2 of 4 distinct tokens, giving 0.5.
        return (float) intersection.size() / (float) union.size();
    }

    /**
     * 计算两个集合的交集
     *
     * @param setA 集合 A
     * @param setB 集合 B
     * @return 交集
     */
    public static Set<String> intersect(Set<String> setA, Set<String> setB) {
        if (setA == null || setA.isEmpty() || setB == null || setB.isEmpty()) {
            return Collections.emptySet();
        }

        // Returns a new mutable copy, so neither input is modified.
        Set<String> result = new HashSet<>(setA);
        result.retainAll(setB);
        return result;
    }
}
