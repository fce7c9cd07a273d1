/*
 * Turns qualified table-name strings into a subject id, a table name and an optional sub-table
 * name, and looks up tables and fields in a SubjectQuerySemanticModel. Two text forms are
 * accepted: parse splits on dots and treats everything after the second dot as the sub-table name,
 * while simpleParse reads the sub-table name from a parenthesised suffix. resolveTable and
 * resolveTableId look up a ParsedTableName in the model, and the two field lookups search a table
 * id for a display name or a property name. Every failure, whether a bad format or a name the
 * model lacks, is thrown as IllegalArgumentException instead of being returned as null.
 */
package com.dornemex.abi.ai.recall.domain.support;

import com.dornemex.abi.ai.recall.data.semantic.SubjectQueryField;
import com.dornemex.abi.ai.recall.data.semantic.SubjectQuerySemanticModel;
import com.dornemex.abi.ai.recall.data.semantic.SubjectQueryTable;

import java.util.Optional;

/**
 * 表名解析工具
 *
 * <p>统一解析 qualifiedTableName 格式。</p>
 *
 * <p>格式：
 * <ul>
 *   <li>{@link #parse(String)}：{@code subjectId.tableName} 或 {@code subjectId.tableName.subTableName}</li>
 *   <li>{@link #simpleParse(String)}：{@code subjectId.tableName} 或 {@code subjectId.tableName(subTableName)}</li>
 * </ul>
 * </p>
 *
 */
public final class TableNameResolver {

    private TableNameResolver() {
    }

    /**
     * 解析表名
     *
     * @param qualifiedTableName 完整表名，格式为 {@code subjectId.tableName} 或 {@code subjectId.tableName.subTableName}
     * @return 解析结果
     * @throws IllegalArgumentException 格式不合法或 subjectId/tableName 为空时抛出
     */
    public static ParsedTableName parse(final String qualifiedTableName) {
        if (qualifiedTableName == null || qualifiedTableName.isEmpty()) {
            throw new IllegalArgumentException("qualifiedTableName must not be null or empty");
        }
        // A limit of 3 keeps later dots inside the third part, so "s.t.a.b" yields sub-table
        // "a.b". A positive limit also keeps trailing empty parts, so "s.t." splits into
        // ["s","t",""].
        String[] parts = qualifiedTableName.split("\\.", 3);
        // Input without any dot splits into a single part.
        if (parts.length < 2) {
            throw new IllegalArgumentException(
                    "Invalid table name format, expected 'subjectId.tableName[.subTableName]': "
                            + qualifiedTableName);
        }
        String subjectId = parts[0];
        String tableName = parts[1];
        // "s." or ".t" reach this check with one side empty and are rejected.
        if (subjectId.isEmpty() || tableName.isEmpty()) {
            throw new IllegalArgumentException(
                    "subjectId and tableName must not be empty: " + qualifiedTableName);
        }
        // An empty third part, as in "s.t.", becomes a null sub-table name.
        String subTableName = (parts.length == 3 && !parts[2].isEmpty()) ? parts[2] : null;
        return new ParsedTableName(subjectId, tableName, subTableName);
    }

    /**
     * 解析表名（双参数）
     *
     * @param subjectId 主题ID
     * @param tableName 表名（可能是简单名 {@code tableName} 或完整名 {@code subjectId.tableName} 或带子表名 {@code subjectId.tableName.subTableName}）
     * @return 解析结果
     * @throws IllegalArgumentException tableName 为空时抛出
     */
    public static ParsedTableName parse(final String subjectId, final String tableName) {
        // subjectId 为空时，按完整名解析
        if (subjectId == null || subjectId.isEmpty()) {
            // Without a subject id the table name must carry its own prefix, and it gets the same
            // validation and exceptions as the single-argument form.
            return parse(tableName);
        }
        if (tableName == null || tableName.isEmpty()) {
            throw new IllegalArgumentException("tableName must not be empty");
        }
        String qualifiedPrefix = subjectId + ".";
        // The name is reparsed only when it starts with this exact subject id followed by a dot.
        // With subjectId "s", "s.t.x" gives t with sub-table x, while "other.t" is kept whole as
        // the table name under subject s.
        if (tableName.startsWith(qualifiedPrefix)) {
            return parse(tableName);
        }
        // No sub-table name is produced here, and any dots in the table name are not split.
        return new ParsedTableName(subjectId, tableName, null);
    }

    /**
     * 解析后的表名信息
     */
    public static class ParsedTableName {

        /**
         * 主题ID
         */
        private final String subjectId;

        /**
         * 简单表名
         */
        private final String tableName;

        /**
         * 子表名称，不存在时为 null
         */
        private final String subTableName;

        /**
         * Package-private, so instances come only from the parse methods here and other code in
         * this package.
         */
        ParsedTableName(final String subjectId, final String tableName, final String subTableName) {
            this.subjectId = subjectId;
            this.tableName = tableName;
            this.subTableName = subTableName;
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

    /**
     * 仅解析简单表名，返回 ParsedTableName
     *
     * <p>支持带子类型后缀 {@code subjectId.tableName(subTableName)}，
     * 解析后 tableName 不含后缀，subTableName 为括号内的值。</p>
     *
     * @param qualifiedTableName 完整表名
     * @return 解析结果
     * @throws IllegalArgumentException 格式不合法时抛出
     */
    public static ParsedTableName simpleParse(final String qualifiedTableName) {
        if (qualifiedTableName == null || qualifiedTableName.isEmpty()) {
            throw new IllegalArgumentException("qualifiedTableName must not be null or empty");
        }

        // 提取可选的 (subTableName) 后缀
        String subTableName = null;
        String remaining = qualifiedTableName;
        // Only the first '(' and the first ')' after it are used, and any text after ')' is
        // dropped: "s.t(x)y" gives sub-table x and table part "s.t".
        int leftParen = remaining.indexOf('(');
        if (leftParen >= 0) {
            int rightParen = remaining.indexOf(')', leftParen);
            if (rightParen < 0) {
                throw new IllegalArgumentException(
                        "Invalid table name format, missing closing parenthesis: " + qualifiedTableName);
            }
            subTableName = remaining.substring(leftParen + 1, rightParen);
            if (subTableName.isEmpty()) {
                throw new IllegalArgumentException(
                        "subTableName must not be empty: " + qualifiedTableName);
            }
            remaining = remaining.substring(0, leftParen);
        }

        // Splits at the first dot, so unlike parse, "s.t.u" gives tableName "t.u".
        int dotIndex = remaining.indexOf('.');
        if (dotIndex < 0) {
            throw new IllegalArgumentException(
                    "Invalid table name format, expected 'subjectId.tableName[(subTableName)]': "
                            + qualifiedTableName);
        }
        String subjectId = remaining.substring(0, dotIndex);
        String tableName = remaining.substring(dotIndex + 1);
        if (subjectId.isEmpty() || tableName.isEmpty()) {
            throw new IllegalArgumentException(
                    "subjectId and tableName must not be empty: " + qualifiedTableName);
        }
        return new ParsedTableName(subjectId, tableName, subTableName);
    }

    /**
     * The lookup uses the table name and sub-table name only; the parsed subject id plays no part.
     * The result is the table's composite key.
     */
    public static String resolveTableId(ParsedTableName parsed, SubjectQuerySemanticModel model) {
        Optional<SubjectQueryTable> tableOpt = model.findTableByName(parsed.getTableName(), parsed.getSubTableName());
        if (!tableOpt.isPresent()) {
            throw new IllegalArgumentException("Table not found by name: " + parsed.getTableName());
        }
        return tableOpt.get().getCompositeKey();
    }

    /**
     * Same lookup as resolveTableId but returns the table itself; the error message names only the
     * table name, even when a sub-table name was part of the lookup.
     */
    public static SubjectQueryTable resolveTable(ParsedTableName parsed, SubjectQuerySemanticModel model) {
        Optional<SubjectQueryTable> tableOpt = model.findTableByName(parsed.getTableName(), parsed.getSubTableName());
        if (!tableOpt.isPresent()) {
            throw new IllegalArgumentException("Table not found by name: " + parsed.getTableName());
        }
        return tableOpt.get();
    }

    /**
     * Throws instead of returning empty, so callers get either a field or an exception.
     */
    public static SubjectQueryField resolveFieldByDisplayName(String tableId, String displayName,
                                                       SubjectQuerySemanticModel model) {
        Optional<SubjectQueryField> fieldOpt = model.findFieldByDisplayName(tableId, displayName);
        if (!fieldOpt.isPresent()) {
            throw new IllegalArgumentException("Field not found by displayName: " + displayName
                    + " in table " + tableId);
        }
        return fieldOpt.get();
    }

    /**
     * Property-name counterpart of resolveFieldByDisplayName, with the same throw-on-missing rule.
     */
    public static SubjectQueryField resolveFieldByPropertyName(String tableId, String propertyName,
                                                         SubjectQuerySemanticModel model) {
        Optional<SubjectQueryField> fieldOpt = model.findFieldByPropertyName(tableId, propertyName);
        if (!fieldOpt.isPresent()) {
            throw new IllegalArgumentException("Field not found by propertyName: " + propertyName
                    + " in table " + tableId);
        }
        return fieldOpt.get();
    }
}
