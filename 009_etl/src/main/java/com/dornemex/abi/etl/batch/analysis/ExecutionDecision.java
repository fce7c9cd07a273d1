/*
 * Mutable holder for a decision on running a statement: an Action with its reason, plus lists of
 * warnings, risks and index suggestions, and a canForce flag. The lists start empty, so their
 * getters return non-null lists until a setter replaces them.
 */
package com.dornemex.abi.etl.batch.analysis;

import java.util.ArrayList;
import java.util.List;

/**
 * 执行决策
 * 由 ExecutionPlanAnalyzer.makeDecision 根据分析报告与分析级别给出
 */
public class ExecutionDecision {

    /**
     * 决策动作
     */
    public enum Action {
        ALLOW,   // 允许执行
        WARN,    // 警告后执行
        REJECT,  // 拒绝执行
        FORCE    // 强制执行
    }

    private Action action;
    private String reason;
    private List<String> warnings = new ArrayList<>();
    private List<String> risks = new ArrayList<>();
    private List<ExecutionPlan.IndexSuggestion> indexSuggestions = new ArrayList<>();
    /**
     * Independent of action; stays false unless setCanForce is called.
     */
    private boolean canForce;

    public ExecutionDecision() {
    }

    public ExecutionDecision(Action action, String reason) {
        this.action = action;
        this.reason = reason;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    /**
     * Stores the given list reference itself, so later changes to it by the caller show here.
     */
    public void setWarnings(List<String> warnings) {
        this.warnings = warnings;
    }

    public List<String> getRisks() {
        return risks;
    }

    public void setRisks(List<String> risks) {
        this.risks = risks;
    }

    public List<ExecutionPlan.IndexSuggestion> getIndexSuggestions() {
        return indexSuggestions;
    }

    public void setIndexSuggestions(List<ExecutionPlan.IndexSuggestion> indexSuggestions) {
        this.indexSuggestions = indexSuggestions;
    }

    public boolean isCanForce() {
        return canForce;
    }

    public void setCanForce(boolean canForce) {
        this.canForce = canForce;
    }

    @Override
    public String toString() {
        // Only action and reason are printed; the lists and canForce are left out.
        return "ExecutionDecision{action=" + action + ", reason='" + reason + "'}";
    }
}
