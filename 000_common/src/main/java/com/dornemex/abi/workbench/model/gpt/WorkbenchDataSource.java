/*
 * Mutable bean grouping what one workbench data source is made of: its id, its scene and source
 * types, its tables, the relations between them, business sources and cards. Every list is stored
 * and returned by reference, and any of them may be null until set.
 */
package com.dornemex.abi.workbench.model.gpt;

import com.dornemex.abi.data.model.designtime.AbstractSource;
import java.util.ArrayList;
import java.util.List;

/**
 * 工作台（智能问答）使用的一个数据源：表、关联、业务数据源与卡片
 */
public class WorkbenchDataSource {

    private String id;
    private SceneType sceneType;
    private SourceType sourceType;
    private List<SourceTable> tables;
    private List<Relation> relations;
    private List<AbstractSource> bizSources;
    private List<WorkbenchCard> cards;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public SceneType getSceneType() {
        return sceneType;
    }

    public void setSceneType(SceneType sceneType) {
        this.sceneType = sceneType;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    public List<SourceTable> getTables() {
        return tables;
    }

    public void setTables(List<SourceTable> tables) {
        this.tables = tables;
    }

    public List<Relation> getRelations() {
        return relations;
    }

    public void setRelations(List<Relation> relations) {
        this.relations = relations;
    }

    public List<AbstractSource> getBizSources() {
        return bizSources;
    }

    public void setBizSources(List<AbstractSource> bizSources) {
        this.bizSources = bizSources;
    }

    public List<WorkbenchCard> getCards() {
        return cards;
    }

    public void setCards(List<WorkbenchCard> cards) {
        this.cards = cards;
    }

    public void addCard(WorkbenchCard card) {
        // The card list is created lazily, with capacity 1, on the first add, so a source without
        // cards needs no list. An existing list, including one passed to setCards, is appended to
        // in place, and List.add throws UnsupportedOperationException if that list is
        // unmodifiable.
        if (cards == null) {
            cards = new ArrayList<WorkbenchCard>(1);
        }
        cards.add(card);
    }
}
