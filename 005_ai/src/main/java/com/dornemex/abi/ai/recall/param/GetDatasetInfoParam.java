/*
 * Request parameters for fetching dataset info: a subject id plus optional lists of table paths
 * and field paths, held as plain properties.
 */
package com.dornemex.abi.ai.recall.param;

import java.util.List;

/**
 * 数据集信息查询参数：主题及可选的表、字段路径
 */
public class GetDatasetInfoParam {

    private String subjectId;
    /**
     * Null when not supplied, which is distinct from an empty list; nothing here checks the form
     * of a path.
     */
    private List<String> tablePaths;
    private List<String> fieldPaths;

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public List<String> getTablePaths() {
        return tablePaths;
    }

    public void setTablePaths(List<String> tablePaths) {
        this.tablePaths = tablePaths;
    }

    public List<String> getFieldPaths() {
        return fieldPaths;
    }

    public void setFieldPaths(List<String> fieldPaths) {
        this.fieldPaths = fieldPaths;
    }
}
