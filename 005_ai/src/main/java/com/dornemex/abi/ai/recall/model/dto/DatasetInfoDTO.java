/*
 * Carries a dataset's subject name and description together with the metadata of its tables, as
 * plain mutable properties; tableCount follows the list's size only when the object is built
 * through the list constructor.
 */
package com.dornemex.abi.ai.recall.model.dto;

import java.util.List;

/**
 * 数据集信息：主题名称、描述与表字段元数据
 */
public class DatasetInfoDTO {

    private String subjectName;
    private String subjectDescription;
    private int tableCount;
    private List<TableInfoDTO> tables;

    public DatasetInfoDTO() {
    }

    /**
     * Derives tableCount from the list, so three tables give 3 and null gives 0 instead of
     * failing; the list is stored as given, not copied, and later setTables or setTableCount calls
     * change one value without the other.
     */
    public DatasetInfoDTO(List<TableInfoDTO> tables) {
        this.tables = tables;
        this.tableCount = tables == null ? 0 : tables.size();
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getSubjectDescription() {
        return subjectDescription;
    }

    public void setSubjectDescription(String subjectDescription) {
        this.subjectDescription = subjectDescription;
    }

    public int getTableCount() {
        return tableCount;
    }

    public void setTableCount(int tableCount) {
        this.tableCount = tableCount;
    }

    public List<TableInfoDTO> getTables() {
        return tables;
    }

    public void setTables(List<TableInfoDTO> tables) {
        this.tables = tables;
    }
}
