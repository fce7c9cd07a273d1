/*
 * Collects the insights produced for a chart: a state code and a list of Insight cards, each
 * linked at runtime to one measure field and holding sentences whose text comes with Variate name
 * and value pairs. Every list is created on its first add, so the count methods return 0 before
 * anything is added. The indexed getters must only be called with an index below the matching
 * count.
 */
package com.dornemex.abi.core.model.exhibition.square;

import com.dornemex.abi.core.model.analysis.common.AnalyticalField;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 洞察数据结构
 * 
 */
@SuppressWarnings("serial")
public class Insights {
    
    /**
     * Codes passed to setState; the field's default of 0 matches none of them.
     */
    public static final int STATE_DATA_EMPTY = 1;
    public static final int STATE_MISSING_MEASURE = 2;
    public static final int STATE_BLOATED_DIMENSION = 3;
    public static final int STATE_NO_ADVANCED = 4;
    
    private int state;
    private List<Insight> groups;
    
    public int getInsightCount() {
        return this.groups == null ? 0 : this.groups.size();
    }
    
    /**
     * Throws NullPointerException while no insight has been added, because the list is still null;
     * check getInsightCount first.
     */
    public Insight getInsight(int idx) {
        return this.groups.get(idx);
    }
    
    /**
     * Creates an insight bound to the given measure field, appends it, and returns it so the
     * caller can add its title and sentences.
     */
    public Insight addInsight(AnalyticalField associatedMeasureField) {
        if (this.groups == null) {
            this.groups = new ArrayList<Insight>();
        }
        Insight insight = new Insight();
        insight.setMeasureField(associatedMeasureField);
        this.groups.add(insight);
        return insight;
    }
    
    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }


    /**
     * 单列分析
     *
     */
    public static class Insight{
        // 关联的指标
        private transient AnalyticalField _measureField;
        // 卡片名称
        private String title;
        // 洞察短句
        private List<Sentence> sentences;
        
        /**
         * The field is transient, so default serialization leaves it out; it serves only as
         * runtime context.
         */
        public void setMeasureField(AnalyticalField measureField) {
            this._measureField = measureField;
        }
        
        public AnalyticalField getMeasureField() {
            return this._measureField;
        }
        
        public void setTitle(String title) {
            this.title = title;
        }
        
        public void addSentence(Sentence sentence) {
            if (this.sentences == null) {
                this.sentences = new ArrayList<>();
            }
            this.sentences.add(sentence);
        }
        
        public int getSentenceCount() {
            return this.sentences == null ? 0 : this.sentences.size();
        }
        
        /**
         * Same precondition as getInsight: idx must be below getSentenceCount, or the null list
         * throws.
         */
        public Sentence getSentence(int idx) {
            return this.sentences.get(idx);
        }
    }
    
    /**
     * 洞察语句
     *
     */
    public static class Sentence {
        // 句式
        private String text;
        // 句式中的变量
        private List<Variate> variates;
        
        public void setText(String text) {
            this.text = text;
        }
        
        public String getText() {
            return this.text;
        }

        /**
         * Returns null, not an empty list, until the first addVariate.
         */
        public List<Variate> getVariates() {
            return this.variates;
        }
        
        public void addVariate(Variate variate) {
            if (this.variates == null) {
                this.variates = new ArrayList<>();
            }
            this.variates.add(variate);
        }
    }
    
    /**
     * 数据实例(用于展示值-标题)
     *
     */
    public static class Variate {
        // 标题
        private String name;
        // 值
        private String value;
        // 值的提示
        private String tips;
        
        /**
         * Name and value are fixed at construction; only tips can be set afterwards.
         */
        public Variate(String name, String value) {
            this.name = name;
            this.value = value;
        }
        
        public String getName() {
            return this.name;
        }

        public String getValue() {
            return this.value;
        }
        
        public void setTips(String tips) {
            this.tips = tips;
        }
    }
    
}
