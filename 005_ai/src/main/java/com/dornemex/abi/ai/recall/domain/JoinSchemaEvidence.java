package com.dornemex.abi.ai.recall.domain;

/**
 * 关联推荐使用的 Schema 证据接口。
 */
public interface JoinSchemaEvidence {

    /**
     * 證據類型：外鍵 / 字段名相似。
     */
    enum Kind { FK, NAME_MATCH }

    /**
     * 查找匹配的 Schema 证据。
     *
     * @param leftTable  左表名
     * @param leftField  左字段名
     * @param rightTable 右表名
     * @param rightField 右字段名
     * @return 匹配到的证据类型
     */
    Kind findMatchingEdge(String leftTable, String leftField, String rightTable, String rightField);
}
