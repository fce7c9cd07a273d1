/*
 * Describes one analysis card: its id, name, card type and chart type string, plus four lists that
 * sort the used fields by table. Reusing SourceTable in each list keeps every field under the
 * table it belongs to.
 */
package com.dornemex.abi.workbench.model.gpt;

import java.util.List;

/**
 * 数据源上的一张分析卡片：用到的表字段、用户新建的字段、维度和度量、图表类型
 */
public class WorkbenchCard {

    private String id;
    private String name;
    private CardType cardType;
    /**
     * A free string, unlike cardType, which is an enum.
     */
    private String chartType;
    /**
     * These four lists are null until set, unlike the always-initialised SourceTable.fields.
     */
    private List<SourceTable> usedTables;
    /**
     * Each list stores SourceTable objects, so a table can appear in several lists with a
     * different set of fields in each.
     */
    private List<SourceTable> userCreated;
    private List<SourceTable> dimensions;
    private List<SourceTable> measures;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CardType getCardType() {
        return cardType;
    }

    public void setCardType(CardType cardType) {
        this.cardType = cardType;
    }

    public String getChartType() {
        return chartType;
    }

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    public List<SourceTable> getUsedTables() {
        return usedTables;
    }

    public void setUsedTables(List<SourceTable> usedTables) {
        this.usedTables = usedTables;
    }

    public List<SourceTable> getUserCreated() {
        return userCreated;
    }

    public void setUserCreated(List<SourceTable> userCreated) {
        this.userCreated = userCreated;
    }

    public List<SourceTable> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<SourceTable> dimensions) {
        this.dimensions = dimensions;
    }

    public List<SourceTable> getMeasures() {
        return measures;
    }

    public void setMeasures(List<SourceTable> measures) {
        this.measures = measures;
    }
}
