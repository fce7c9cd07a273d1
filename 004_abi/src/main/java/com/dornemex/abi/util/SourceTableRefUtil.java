/*
 * Splits a dotted source id into subject, table path and sub-table parts, and builds such ids back
 * from those parts. parse returns null instead of throwing for any malformed input, and its result
 * is an immutable value holder.
 */
package com.dornemex.abi.util;

/**
 * 对平台传递给 ABI 的 {@code sourceId} 进行解析。
 *
 * <p>格式：{@code [subjectId].[表路径].[子表标识]}，至少三段，以 [.] 分割，任一段不能为空。</p>
 * <ul>
 * <li>第一段为 subjectId。</li>
 * <li>最后一段为 subTableName。</li>
 * <li>中间各段以 [.] 连接后作为 tableName。</li>
 * </ul>
 */
public class SourceTableRefUtil {
    private SourceTableRefUtil() {
        // Default constructor
    }

    /**
     * 解析 sourceId 为 SourceTableRef。
     *
     * @param fullKey 三段式 sourceId
     * @return 解析结果；若输入为空或不符合规则，返回 {@code null}
     */
    public static SourceTableRef parse(final String fullKey) {
        if (StringUtils.isBlank(fullKey)) {
            return null;
        }
        String trimmed = fullKey.trim();
        // A limit of -1 keeps trailing empty pieces, so "s.t." splits into three parts and is then
        // rejected by the blank check instead of silently losing its end.
        String[] parts = trimmed.split("\\.", -1);
        if (parts.length < 3) {
            return null;
        }
        for (String p : parts) {
            if (StringUtils.isBlank(p)) {
                return null;
            }
        }

        String subjectId = parts[0];
        String subTableName = parts[parts.length - 1];

        // Everything between the first and last part is rejoined with dots: "s1.db.tbl.sub" gives
        // subjectId "s1", tableName "db.tbl" and subTableName "sub".
        StringBuilder tableName = new StringBuilder(parts[1]);
        for (int i = 2; i < parts.length - 1; i++) {
            tableName.append('.').append(parts[i]);
        }

        // The stored full key is the trimmed input, not the original string.
        return new SourceTableRef(trimmed, subjectId, tableName.toString(), subTableName);
    }

    /**
     * 构建带子表 Key 的完整 sourceId
     *
     * @param subjectId    一级分类 ID
     * @param tableName    完整表路径
     * @param subTableName 子表标识
     * @return 完整的 sourceId；若 subTableName 为空则返回 null
     */
    public static String buildFullKey(final String subjectId, final String tableName, final String subTableName) {
        // Only subTableName is checked, so a null subjectId or tableName is concatenated as
        // "null". A dot inside tableName survives a later parse, but a dot inside subjectId or
        // subTableName would shift the split.
        if (StringUtils.isBlank(subTableName)) {
            return null;
        }
        return subjectId + "." + tableName + "." + subTableName;
    }

    /**
     * sourceId 解析结果。
     */
    public static final class SourceTableRef {
        private final String fullKey;
        private final String subjectId;
        private final String tableName;
        private final String subTableName;

        /**
         * 构造函数
         *
         * @param fullKey      完整 Key
         * @param subjectId    主题 ID
         * @param tableName    表名
         * @param subTableName 子表名
         */
        private SourceTableRef(final String fullKey, final String subjectId, final String tableName, final String subTableName) {
            this.fullKey = fullKey;
            this.subjectId = subjectId;
            this.tableName = tableName;
            this.subTableName = subTableName;
        }

        public String getFullKey() {
            return fullKey;
        }

        public String getSubjectId() {
            return subjectId;
        }

        public String getTableName() {
            return tableName;
        }

        public String getSubTableName() {
            return subTableName;
        }
    }
}
