package com.dornemex.abi.data.domain.source.db.validate;

import com.dornemex.abi.common.constants.SystemProperties;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.SystemPropertyUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * sql 校验工具类
 */
public class SqlValidatorUtil {
    private static final String PROPERTY_NEED_VALIDATE_KEY = "abi.sql.validate.enable";

    /**
     * List order fixes which message a caller sees: DROP TABLE t fails the leading SELECT/WITH
     * check before the keyword check runs. Because every validator runs, select 1; passes the
     * first check but is still rejected by the semicolon check.
     */
    private static final List<ISqlValidator> SQL_VALIDATORS;

    static {
        SQL_VALIDATORS = new ArrayList<>(3);
        SQL_VALIDATORS.add(new UserSqlSecurityValidator());
        SQL_VALIDATORS.add(new SqlSymbolValidator());
        SQL_VALIDATORS.add(new SqlKeywordValidator());
    }

    /**
     * SQL 校验
     *
     * @param sql    sql 语句
     * @param dbType 数据库类型
     */
    public static void doValidate(String sql, DBSource.DBType dbType) throws IllegalArgumentException {
        if (!checkValidateEnable()) {
            return;
        }
        // The validators see the cleaned text, not the raw SQL, so keywords and semicolons inside
        // comments or quoted literals are not counted; select 'a;b' cleans to select followed by a
        // space. Unclosed comments throw here, before any validator runs.
        String cleanSql = removeCommentsAndString(sql, dbType);
        if (StringUtils.isEmpty(cleanSql)) {
            return;
        }
        for (ISqlValidator validator : SQL_VALIDATORS) {
            validator.validate(cleanSql, dbType);
        }
    }

    /**
     * 需要去除单行注释、多行注释、字符串字面量和双引号内容，方便后续识别
     *
     * @param input sql 语句
     * @return 去除后的内容
     */
    public static String removeCommentsAndString(String input) throws IllegalArgumentException {
        return removeCommentsAndString(input, null);
    }

    /**
     * Makes a single pass driven by five flags. Quote characters and the contents of single- or
     * double-quoted text are dropped, comment text is dropped, and everything else is copied.
     * Quotes inside a comment and comment markers inside quotes change no state, because each
     * check tests the other flags first.
     */
    private static String removeCommentsAndString(String input, DBSource.DBType dbType)
            throws IllegalArgumentException {
        boolean mysql = dbType == DBSource.DBType.MYSQL;
        StringBuilder result = new StringBuilder();
        int length = input.length();
        boolean inSingleLineComment = false;
        boolean inMultiLineComment = false;
        boolean inSingleQuotes = false;
        boolean inDoubleQuotes = false;
        boolean inBackticks = false;

        for (int i = 0; i < length; i++) {
            char currentChar = input.charAt(i);
            char nextChar = (i < length - 1) ? input.charAt(i + 1) : '\0';

            // MySQL 字符串中的反斜杠为转义符，跳过被转义的字符
            if (mysql && (inSingleQuotes || inDoubleQuotes) && currentChar == '\\') {
                // Under MySQL, a backslash inside quotes and the character after it are both
                // skipped, so the escaped quote in 'it\'s' does not end the string.
                i++;
                continue;
            }

            // MySQL 反引号标识符，保留其内容
            if (mysql && currentChar == '`' && !inSingleLineComment && !inMultiLineComment
                    && !inSingleQuotes && !inDoubleQuotes) {
                // This check comes before the quote checks, so quote characters inside `...` are
                // copied as text and open no string. For non-MySQL types a backtick is an ordinary
                // character.
                inBackticks = !inBackticks;
                result.append(currentChar);
                continue;
            }
            if (inBackticks) {
                result.append(currentChar);
                continue;
            }

            // 处理字符串边界（单引号、双引号）
            if (currentChar == '\'' && !inSingleLineComment && !inMultiLineComment && !inDoubleQuotes) {
                // A doubled quote as in 'it''s' closes the string and at once reopens it, so all
                // of its content is still dropped.
                inSingleQuotes = !inSingleQuotes;
                continue;
            }
            if (currentChar == '"' && !inSingleLineComment && !inMultiLineComment && !inSingleQuotes) {
                inDoubleQuotes = !inDoubleQuotes;
                continue;
            }
            if (inSingleQuotes || inDoubleQuotes) {
                continue; // 跳过字符串内容
            }

            // 处理单行注释（--）
            if (!inMultiLineComment && currentChar == '-' && nextChar == '-'
                    && (!mysql || isMySqlDashComment(input, i))) {
                // For MySQL, -- opens a comment only when followed by whitespace, a control
                // character or the end of the text, so select 1--1 stays code; for other types any
                // -- does.
                inSingleLineComment = true;
                i++; // 跳过下一个字符
                continue;
            }

            // 处理 MySQL 单行注释（#）
            if (mysql && !inMultiLineComment && currentChar == '#') {
                inSingleLineComment = true;
                continue;
            }

            // 处理多行注释（/*），MySQL 的 /*! ... */ 中的内容会被执行，按普通内容保留
            if (!inSingleLineComment && currentChar == '/' && nextChar == '*'
                    && !(mysql && isMySqlExecutableComment(input, i))) {
                inMultiLineComment = true;
                i++; // 跳过下一个字符
                continue;
            }

            // 处理单行注释结束（\n）
            if (inSingleLineComment && currentChar == '\n') {
                // The closing newline is dropped too; select a -- x\nfrom t becomes select a from
                // t, relying on the space before the dashes.
                inSingleLineComment = false;
                continue;
            }

            // 处理多行注释结束（*/）
            if (inMultiLineComment && currentChar == '*' && nextChar == '/') {
                inMultiLineComment = false;
                i++; // 跳过下一个字符
                continue;
            }

            // 非注释内容且不在字符串中，保留字符
            if (!inSingleLineComment && !inMultiLineComment) {
                result.append(currentChar);
            }
        }

        // 未闭合的注释视为异常
        if (inSingleLineComment || inMultiLineComment) {
            throw new IllegalArgumentException("SQL statement contains abnormal comment symbols.");
        }

        return result.toString();
    }

    /**
     * 去除注释，保留字符串内容，不检查未闭合的注释
     *
     * @param input SQL 语句
     * @return 去除后的内容
     */
    public static String removeComments(String input) {
        return removeComments(input, null);
    }

    /**
     * Uses an index loop so two-character tokens advance i by 2. Unlike removeCommentsAndString,
     * it keeps quotes and their contents and never throws; ending inside a comment just returns
     * what was collected.
     */
    private static String removeComments(String input, DBSource.DBType dbType) {
        boolean mysql = dbType == DBSource.DBType.MYSQL;
        StringBuilder result = new StringBuilder();
        int length = input.length();
        boolean inSingleLineComment = false;
        boolean inMultiLineComment = false;
        boolean inString = false;
        char stringQuote = '\0';
        int i = 0;
        while (i < length) {
            char currentChar = input.charAt(i);
            char nextChar = (i < input.length() - 1) ? input.charAt(i + 1) : '\0';

            // 处理单行注释结束
            if (inSingleLineComment && currentChar == '\n') {
                inSingleLineComment = false;
                i++;
                continue;
            }

            // 处理多行注释结束
            if (inMultiLineComment && currentChar == '*' && nextChar == '/') {
                inMultiLineComment = false;
                i += 2; // 跳过这两个字符
                continue;
            }

            if (inSingleLineComment || inMultiLineComment) {
                i++;
                continue; // 跳过注释中的字符
            }

            // 处理字符串内容及闭合
            if (inString) {
                result.append(currentChar); // 保留字符串内容及引号
                // Under MySQL, a backslash in a quoted string copies itself and the next character
                // in one step, so an escaped quote cannot close the string; backtick identifiers
                // take no escapes.
                if (mysql && stringQuote != '`' && currentChar == '\\' && i < length - 1) {
                    result.append(nextChar); // MySQL 中反斜杠转义下一个字符
                    i += 2;
                    continue;
                }
                // Only the quote that opened the string closes it, so a double quote inside '...'
                // is content.
                if (currentChar == stringQuote) {
                    inString = false; // 结束字符串
                }
                i++;
                continue;
            }

            // 处理单行注释开始 (--)
            if (currentChar == '-' && nextChar == '-' && (!mysql || isMySqlDashComment(input, i))) {
                inSingleLineComment = true;
                i += 2; // 跳过这两个字符
                continue;
            }

            // 处理 MySQL 单行注释开始 (#)
            if (mysql && currentChar == '#') {
                inSingleLineComment = true;
                i++;
                continue;
            }

            // 处理多行注释开始 (/* )，MySQL 的 /*! ... */ 中的内容会被执行，按普通内容保留
            if (currentChar == '/' && nextChar == '*' && !(mysql && isMySqlExecutableComment(input, i))) {
                inMultiLineComment = true;
                i += 2; // 跳过这两个字符
                continue;
            }

            // 处理字符串开始（MySQL 中包括反引号标识符）
            if (currentChar == '\'' || currentChar == '"' || (mysql && currentChar == '`')) {
                // Under MySQL, backticks open a string here too, so `mysql`.`user` is kept intact
                // and the table validator removes the backticks later.
                inString = true;
                stringQuote = currentChar;
                result.append(currentChar); // 保留引号
                i++;
                continue;
            }

            // 其他非注释、字符串内容
            result.append(currentChar);
            i++;
        }

        // 未闭合的注释不会抛出异常，直接返回结果
        return result.toString();
    }

    /**
     * 检查表名是否包含系统表
     *
     * @param sql    sql 语句
     * @param dbType 数据库类型
     */
    public static void checkSystemTable(String sql, DBSource.DBType dbType) {
        if (!checkValidateEnable()) {
            return;
        }
        // Quoted text is kept here, so a quoted table name still reaches the table validator,
        // which strips the quote characters itself.
        String cleanString = removeComments(sql, dbType);
        SqlTableNameValidator sqlTableNameValidator = new SqlTableNameValidator();
        sqlTableNameValidator.validate(cleanString, dbType);
    }

    /**
     * True when the two dashes end the input or are followed by whitespace or a control character;
     * -- x and --\t qualify, --x does not.
     */
    private static boolean isMySqlDashComment(String input, int index) {
        int next = index + 2;
        return next >= input.length() || Character.isWhitespace(input.charAt(next))
                || Character.isISOControl(input.charAt(next));
    }

    private static boolean isMySqlExecutableComment(String input, int index) {
        int next = index + 2;
        return next < input.length() && input.charAt(next) == '!';
    }

    /**
     * Reads a tenant-level boolean setting. When it is false, doValidate and checkSystemTable
     * return without inspecting the SQL; the public comment-removal methods do not consult it.
     */
    private static boolean checkValidateEnable() {
        return SystemPropertyUtil.getTenantBoolean(SystemProperties.DB_SQL_VALIDATE_ENABLE);
    }

}
