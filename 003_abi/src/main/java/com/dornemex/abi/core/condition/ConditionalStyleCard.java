/*
 * Holds one conditional-format style card: where it applies and the caption shown for that target,
 * an optional basis field, an aggregation setting, on/off switches for highlighting and icons,
 * icon display options, and two separate rule lists (general rules and icon rules). Apart from
 * plain accessors, copy() builds an independent card. Strings and flags are copied by value. The
 * IconMore and each rule are duplicated through their own copy methods, so editing nested objects
 * of the copy leaves the original untouched.
 */
package com.dornemex.abi.core.condition;

import java.util.ArrayList;
import java.util.List;

/**
 * 条件格式“样式卡”
 */
public class ConditionalStyleCard {

	private String id;
	/**
	 * 应用到哪里
	 */
	private String applyTarget;
	/** 应用目标的展示标题 */
	private String applyTargetCaption;
	/** 条件依据的字段全路径（可空） */
	private String basisField;
	/**
	 * 聚合方式
	 */
	private String aggregation;

	/** 条件高亮开关（默认true） */
	private boolean highlightEnabled = true;
	/** 图标标记开关（默认true） */
	private boolean iconEnabled = true;

	/** 图标标记的“更多”选项 */
	private IconMore iconMore;

	/** 规则列表 */
	private List<ConditionalRule> rules;

	/** 图标规则列表 */
	private List<ConditionalRule> iconRules;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getApplyTarget() {
		return applyTarget;
	}

	public void setApplyTarget(String applyTarget) {
		this.applyTarget = applyTarget;
	}

	public String getApplyTargetCaption() {
		return applyTargetCaption;
	}

	public void setApplyTargetCaption(String applyTargetCaption) {
		this.applyTargetCaption = applyTargetCaption;
	}

	public String getBasisField() {
		return basisField;
	}

	public void setBasisField(String basisField) {
		this.basisField = basisField;
	}

	public String getAggregation() {
		return aggregation;
	}

	public void setAggregation(String aggregation) {
		this.aggregation = aggregation;
	}

	public boolean isHighlightEnabled() {
		return highlightEnabled;
	}

	public void setHighlightEnabled(boolean highlightEnabled) {
		this.highlightEnabled = highlightEnabled;
	}

	public boolean isIconEnabled() {
		return iconEnabled;
	}

	public void setIconEnabled(boolean iconEnabled) {
		this.iconEnabled = iconEnabled;
	}

	public IconMore getIconMore() {
		return iconMore;
	}

	public void setIconMore(IconMore iconMore) {
		this.iconMore = iconMore;
	}

	/**
	 * Returns the stored list itself, so changes made through it affect this card; use copy() for
	 * an independent card.
	 */
	public List<ConditionalRule> getRules() {
		return rules;
	}

	public void setRules(List<ConditionalRule> rules) {
		this.rules = rules;
	}

	public List<ConditionalRule> getIconRules() {
		return iconRules;
	}

	public void setIconRules(List<ConditionalRule> iconRules) {
		this.iconRules = iconRules;
	}

	/**
	 * 对象深度拷贝
	 */
	public ConditionalStyleCard copy() {
		ConditionalStyleCard c = new ConditionalStyleCard();
		c.id = this.id;
		c.applyTarget = this.applyTarget;
		c.applyTargetCaption = this.applyTargetCaption;
		c.basisField = this.basisField;
		c.aggregation = this.aggregation;
		c.highlightEnabled = this.highlightEnabled;
		c.iconEnabled = this.iconEnabled;
		// A null IconMore stays null in the copy rather than being replaced by a default.
		if (this.iconMore != null) {
			c.iconMore = this.iconMore.copy();
		}
		if (this.rules != null) {
			// A null list stays null in the copy. A non-null list becomes a new ArrayList with the
			// same order, and null entries are kept as null rather than skipped, so indexes match
			// the original.
			c.rules = new ArrayList<ConditionalRule>(this.rules.size());
			for (ConditionalRule r : this.rules) {
				c.rules.add(r != null ? r.copy() : null);
			}
		}
		// Icon rules are copied separately from rules: with 3 rules and null iconRules, the copy
		// gets 3 copied rules and null iconRules.
		if (this.iconRules != null) {
			c.iconRules = new ArrayList<ConditionalRule>(this.iconRules.size());
			for (ConditionalRule r : this.iconRules) {
				c.iconRules.add(r != null ? r.copy() : null);
			}
		}
		return c;
	}
}
