/*
 * Splits text into positioned candidate tokens and picks the token that best matches a keyword.
 * extractTokens splits on spaces when the content holds only ASCII letters, digits, spaces,
 * underscores and hyphens; otherwise it lists every substring of length two or more. findBestMatch
 * then scores each token against the keyword through buildMatch and keeps a winner through
 * chooseBetter. Scores come from case-insensitive character counts, and token positions are
 * inclusive start and end offsets into the original content.
 */
package com.dornemex.abi.ai.recall.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 通用文本召回工具类，负责 token 提取与候选匹配。
 */
public final class TextRecallUtils {

    /**
     * Shortest substring length for general tokens; content of a single character lowers the
     * minimum to 1 so it still yields a token.
     */
    private static final int DEFAULT_MIN_N = 2;

    private TextRecallUtils() {
    }

    public static List<TokenSpan> extractTokens(String content) {
        // Null or empty content gives an immutable empty list, so callers must not add to the
        // result.
        if (isEmpty(content)) {
            return Collections.emptyList();
        }
        if (isEnglishContent(content)) {
            return extractEnglishTokens(content);
        }
        return extractGeneralTokens(content);
    }

    /**
     * Returns null when the keyword is empty, the token list is null or empty, or no token reaches
     * minScore; otherwise it returns the match that chooseBetter ranks highest among the scoring
     * tokens.
     */
    public static MatchMeta findBestMatch(String keyword, List<TokenSpan> tokens, float minScore) {
        if (isEmpty(keyword) || tokens == null || tokens.isEmpty()) {
            return null;
        }
        MatchMeta bestMatch = null;
        for (TokenSpan token : tokens) {
            MatchMeta current = buildMatch(keyword, token, minScore);
            if (current == null) {
                continue;
            }
            bestMatch = chooseBetter(bestMatch, current);
        }
        return bestMatch;
    }

    /**
     * Case-insensitive score of how well keyword covers token's characters. It is 0 if any
     * character occurs more often in token than in keyword, 1 if both have the same number of
     * distinct characters, and otherwise token length over keyword length to four decimals. For
     * example, token AB against keyword ABC gives 2/3, rounded to 0.6667, while token ABD gives 0.
     */
    public static float calculateMatchScore(String token, String keyword) {
        Map<Character, Integer> tokenCharCount = countChars(token);
        Map<Character, Integer> keywordCharCount = countChars(keyword);
        for (Map.Entry<Character, Integer> entry : tokenCharCount.entrySet()) {
            Integer countInKeyword = keywordCharCount.get(entry.getKey());
            if (countInKeyword == null || countInKeyword < entry.getValue()) {
                return 0f;
            }
        }
        if (tokenCharCount.size() == keywordCharCount.size()) {
            return 1f;
        }
        return new BigDecimal(token.length()).divide(new BigDecimal(keyword.length()), 4, RoundingMode.HALF_UP).floatValue();
    }

    private static MatchMeta buildMatch(String keyword, TokenSpan token, float minScore) {
        // An identical token skips scoring and gets score 1 with the exact flag, which
        // chooseBetter ranks above every non-exact match.
        if (keyword.equals(token.getText())) {
            return new MatchMeta(token.getText(), token.getStartIndex(), token.getEndIndex(), 1f, true);
        }
        float score = calculateMatchScore(token.getText(), keyword);
        // Tokens scoring below the threshold give null and findBestMatch skips them; a score equal
        // to minScore is kept.
        if (score < minScore) {
            return null;
        }
        return new MatchMeta(token.getText(), token.getStartIndex(), token.getEndIndex(), score, false);
    }

    /**
     * Ranks matches by exact flag first, then higher score, then longer span, then earlier start.
     * On a full tie the current match is kept, so the token seen first wins.
     */
    private static MatchMeta chooseBetter(MatchMeta current, MatchMeta candidate) {
        if (current == null) {
            return candidate;
        }
        if (current.isExactMatch() != candidate.isExactMatch()) {
            return candidate.isExactMatch() ? candidate : current;
        }
        int scoreCompare = Float.compare(candidate.getScore(), current.getScore());
        if (scoreCompare != 0) {
            return scoreCompare > 0 ? candidate : current;
        }
        int tokenLengthCompare = Integer.compare(candidate.length(), current.length());
        if (tokenLengthCompare != 0) {
            return tokenLengthCompare > 0 ? candidate : current;
        }
        return candidate.getStartIndex() < current.getStartIndex() ? candidate : current;
    }

    private static List<TokenSpan> extractGeneralTokens(String content) {
        List<TokenSpan> tokens = new ArrayList<>();
        int minN = content.length() == 1 ? 1 : DEFAULT_MIN_N;
        // Tokens come out longest first and, within each length, left to right; content of length
        // 4 gives one 4-char token, two 3-char tokens and three 2-char tokens, so the count grows
        // with the square of the length.
        for (int len = content.length(); len >= minN; len--) {
            for (int start = 0; start <= content.length() - len; start++) {
                String token = content.substring(start, start + len);
                // Substrings with a leading or trailing space are skipped, but inner spaces are
                // kept.
                if (token.startsWith(" ") || token.endsWith(" ")) {
                    continue;
                }
                tokens.add(new TokenSpan(token, start, start + len - 1));
            }
        }
        return tokens;
    }

    private static List<TokenSpan> extractEnglishTokens(String content) {
        List<TokenSpan> tokens = new ArrayList<>();
        // Splitting on single spaces yields empty strings for runs of spaces; those are skipped
        // while fromIndex moves forward by one for each.
        String[] wordArray = content.split(" ");
        int fromIndex = 0;
        for (String token : wordArray) {
            if (isEmpty(token)) {
                fromIndex++;
                continue;
            }
            // Searching from fromIndex finds this word's own offset, so a repeated word maps to
            // its own occurrence instead of the first one.
            int start = content.indexOf(token, fromIndex);
            int end = start + token.length() - 1;
            tokens.add(new TokenSpan(token, start, end));
            // The next search starts past this word and the single space after it.
            fromIndex = end + 2;
        }
        return tokens;
    }

    private static boolean isEnglishContent(String content) {
        // Whole-string match on ASCII letters, digits, space, underscore and hyphen; any other
        // character, such as a CJK character or a dot, sends the content to substring extraction.
        return content.matches("^[A-Za-z0-9 _-]+$");
    }

    private static boolean isEmpty(String content) {
        return content == null || content.isEmpty();
    }

    private static Map<Character, Integer> countChars(String content) {
        Map<Character, Integer> result = new HashMap<>(4);
        // Upper-casing with Locale.ROOT makes counts case-insensitive without depending on the
        // default locale.
        for (char ch : content.toUpperCase(Locale.ROOT).toCharArray()) {
            result.put(ch, result.getOrDefault(ch, 0) + 1);
        }
        return result;
    }

    /**
     * Token text with its inclusive start and end offsets in the source content.
     */
    public static final class TokenSpan {

        private final String text;

        private final int startIndex;

        private final int endIndex;

        public TokenSpan(String text, int startIndex, int endIndex) {
            this.text = text;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        public String getText() {
            return text;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }
    }

    public static final class MatchMeta {

        private final String text;

        private final int startIndex;

        private final int endIndex;

        private final float score;

        /**
         * Set only when the token text equals the keyword exactly, including case.
         */
        private final boolean exactMatch;

        public MatchMeta(String text, int startIndex, int endIndex, float score, boolean exactMatch) {
            this.text = text;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.score = score;
            this.exactMatch = exactMatch;
        }

        public String getText() {
            return text;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }

        public float getScore() {
            return score;
        }

        public boolean isExactMatch() {
            return exactMatch;
        }

        /**
         * Both end offsets are inclusive, so a span from index 2 to 4 has length 3.
         */
        public int length() {
            return endIndex - startIndex + 1;
        }
    }
}
