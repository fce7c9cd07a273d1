/*
 * Holds the result of a data preview. It carries row data as object arrays, column names and
 * paging totals, plus diagnostics. These include the SQL text, filter content that was not pushed
 * down, a warning message and error columns. They also include skipped filters, calculated-field
 * check results, entity error info, and lists of property names that are missing, unsupported for
 * analysis or changed in data type. Nothing is derived except the row count; every other value is
 * filled through setters, add methods or constructors.
 */
package com.dornemex.abi.data.model.vo;

import com.dornemex.abi.data.domain.formula.DesigntimeFormulaDomain;
import com.dornemex.abi.data.model.designtime.EntityErrorInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据预览数据模型
 */
public class PreviewDataModel {
    
    /**
     * 数据
     */
    private List<Object[]> data = new ArrayList<>();

    /**
     * 列信息
     */
    private List<String> columns;
    
    /**
     * 总记录数
     */
    private long totalCount;
    
    /**
     * 总页数
     */
    private int totalPages;

    /**
     * Null unless set by its setter or by the two-argument constructor.
     */
    private String warmingMessage;

    private String sqlContent;

    private String unPushdownFilterContent;

    /**
     * These three lists start empty so the add methods work at once; their setters replace the
     * list itself, so a list passed in also receives later adds.
     */
    private List<String> notExistedPropNames = new ArrayList<>();
    private List<String> notSupportAnalysisPropNames = new ArrayList<>();
    private List<String> dataTypeChangedPropNames = new ArrayList<>();
    
    /**
     * 错误列信息
     */
    private List<String> errorColumns;
    
    /**
     * 跳过的筛选项
     */
    private List<String> skippedFilters;

    /**
     * 计算列校验结果
     */
    private DesigntimeFormulaDomain.CheckingAllResponse calcFieldCheckResponse;

    /**
     * Returns the internal list rather than a copy.
     */
    public List<String> getNotExistedPropNames() {
        return notExistedPropNames;
    }

    /**
     * 实体错误信息
     */
    private EntityErrorInfo entityErrorInfo;
    
    /**
     * Keeps the empty row list; columns, error columns and skipped filters stay null until set.
     */
    public PreviewDataModel() {        
    }

    public void setEntityErrorInfo(EntityErrorInfo errorInfo) {
        this.entityErrorInfo = errorInfo;
    }

    public String getUnPushdownFilterContent() {
        return unPushdownFilterContent;
    }

    public void setUnPushdownFilterContent(String unPushdownFilterContent) {
        this.unPushdownFilterContent = unPushdownFilterContent;
    }

    public String getSqlContent() {
        return sqlContent;
    }

    public void setSqlContent(String sqlContent) {
        this.sqlContent = sqlContent;
    }

    /**
     * Uses the given list itself as the row store, so later addData and addAllData calls append to
     * the caller's list.
     */
    public PreviewDataModel(List<Object[]> data) {
        this.data = data;
    }
    
    public PreviewDataModel(List<Object[]> data, String warmingMessage) {
        this.data = data;
        this.warmingMessage = warmingMessage;
    }
    
    public void addData(Object[] oneData) {
        this.data.add(oneData);
    }

    public DesigntimeFormulaDomain.CheckingAllResponse getCalcFieldCheckResponse() {
        return calcFieldCheckResponse;
    }

    public void setCalcFieldCheckResponse(DesigntimeFormulaDomain.CheckingAllResponse calcFieldCheckResponse) {
        this.calcFieldCheckResponse = calcFieldCheckResponse;
    }

    public void addNotExistedProperty(String propName){
        this.notExistedPropNames.add(propName);
    }

    public void setNotExistedPropNames(List<String> notExistedPropNames) {
        this.notExistedPropNames = notExistedPropNames;
    }

    public List<String> getNotSupportAnalysisPropNames() {
        return notSupportAnalysisPropNames;
    }

    public void addNotSupportAnalysisProperty(String propName) {
        this.notSupportAnalysisPropNames .add(propName);
    }

    public List<String> getDataTypeChangedPropNames() {
        return dataTypeChangedPropNames;
    }

    public void addDataTypeChangedProperty(String propName) {
        this.dataTypeChangedPropNames.add(propName);
    }

    public void setNotSupportAnalysisPropNames(List<String> notSupportAnalysisPropNames) {
        this.notSupportAnalysisPropNames = notSupportAnalysisPropNames;
    }

    public void setDataTypeChangedPropNames(List<String> dataTypeChangedPropNames) {
        this.dataTypeChangedPropNames = dataTypeChangedPropNames;
    }

    public String getWarmingMessage() {
        return warmingMessage;
    }

    public void setWarmingMessage(String warmingMessage) {
        this.warmingMessage = warmingMessage;
    }

    public List<Object[]> getData() {
        return data;
    }

    public void addAllData(List<Object[]> data) {
        this.data.addAll(data);
    }

    /**
     * Counts only the rows currently held, which is separate from the totalCount value set by
     * callers.
     */
    public int getDatasize() {
        return this.data.size();
    }

    public EntityErrorInfo getEntityErrorInfo() {
        return entityErrorInfo;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public List<String> getColumns() {
        return columns;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }

    public List<String> getErrorColumns() {
        return errorColumns;
    }

    public void setErrorColumns(List<String> errorColumns) {
        this.errorColumns = errorColumns;
    }

    public List<String> getSkippedFilters() {
        return skippedFilters;
    }

    public void setSkippedFilters(List<String> skippedFilters) {
        this.skippedFilters = skippedFilters;
    }
}
