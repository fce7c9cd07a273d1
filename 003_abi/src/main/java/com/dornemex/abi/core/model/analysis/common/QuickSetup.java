/*
 * Quick-calculation presets that turn a measure into a derived formula: period comparisons,
 * running sums and share-of-total ratios. Each constant holds a formula aggregation status, a
 * template with #Agg placeholders, and a resource key with a built-in label. createFormula
 * substitutes the field's aggregate expression into the template, and getText resolves the label.
 */
package com.dornemex.abi.core.model.analysis.common;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.i18n.Messages;
import com.dornemex.abi.core.model.meta.MetaField;

public enum QuickSetup {
    // 上期值、上期差额、环比
    LP_V(MetaField.FormulaAggStatus.Interline, "LastPeriod(#Agg, \"value\")", "lastPeriodValue", "上期值")
    , LP_D(MetaField.FormulaAggStatus.Interline, "LastPeriod(#Agg, \"diff\")", "lastPeriodDiff", "环比差额")
    , LP(MetaField.FormulaAggStatus.Interline, "LastPeriod(#Agg)", "lastPeriodRatio", "环比")
    // 去年同期值、同比差额、同比
    , SPLY_V(MetaField.FormulaAggStatus.Interline, "SamePeriodLastYear(#Agg, \"value\")", "samePeriodLastYearValue", "去年同期值")
    , SPLY_D(MetaField.FormulaAggStatus.Interline, "SamePeriodLastYear(#Agg, \"diff\")", "samePeriodLastYearDiff", "同比差额")
    , SPLY(MetaField.FormulaAggStatus.Interline, "SamePeriodLastYear(#Agg)", "samePeriodLastYearRatio", "同比")
    // 累计
    , RS(MetaField.FormulaAggStatus.Interline, "RunningSum(#Agg)", "runningSum", "累计")
    , RSY(MetaField.FormulaAggStatus.Interline, "RunningSum(#Agg, \"Y\")", "runningSum", "累计")
    // 占比
    , RATIO_10(MetaField.FormulaAggStatus.WithTotal, "#Agg / Total(#Agg, 1, 0)", "ratio", "占比")
    , RATIO_01(MetaField.FormulaAggStatus.WithTotal, "#Agg / Total(#Agg, 0, 1)", "ratio", "占比")
    , RATIO_11(MetaField.FormulaAggStatus.WithTotal, "#Agg / Total(#Agg, 1, 1)", "ratio", "占比")
    , RATIO_90(MetaField.FormulaAggStatus.WithTotal, "#Agg / Total(#Agg, 99, 0)", "ratio", "占比")
    , RATIO_09(MetaField.FormulaAggStatus.WithTotal, "#Agg / Total(#Agg, 0, 99)", "ratio", "占比")
    , RATIO_99(MetaField.FormulaAggStatus.WithTotal, "#Agg / Total(#Agg, 99, 99)", "ratio", "占比")
    ;


    private MetaField.FormulaAggStatus _formulaAggStatus;
    /**
     * 公式模板，#Agg 为聚合表达式占位符
     */
    private String _function;

    /**
     * RS and RSY share the same key and label, and so do all RATIO_* constants, so the label alone
     * cannot tell them apart.
     */
    private String _rsKey;
    private String _text;

    QuickSetup(MetaField.FormulaAggStatus fas, String function, String rsKey, String text) {
        this._formulaAggStatus = fas;
        this._function = function;
        this._rsKey = rsKey;
        this._text = text;
    }

    public String getText(II18nContext i18nCtx) {
        // Falls back to the built-in text when no key is set; every declared constant has a key.
        return (_rsKey == null) ? _text : Messages.getLangMessage(i18nCtx, _rsKey, _text);
    }

    public MetaField.FormulaAggStatus getFormulaAggStatus() {
        return this._formulaAggStatus;
    }

    /**
     * 用字段名与聚合方式替换公式模板中的 #Agg，生成快捷计算公式。
     */
    public String createFormula(String metaFieldName, Aggregation agg) {
        String sub;
        // AGG uses the bare bracketed field name with no wrapping function. A null agg fails this
        // test and then throws NullPointerException in the switch.
        if (agg == Aggregation.AGG) {
            sub = "[" + metaFieldName + "]";

        } else {
            // Fills the pattern in two steps. For example, AVG with field Sales: func([field])
            // becomes AVG([field]), then AVG([Sales]).
            sub = "func([field])".replace("func", getAggregationFunction(agg)).replace("field", metaFieldName);
        }
        // Every #Agg is replaced, so RATIO_10 with SUM over Sales gives SUM([Sales]) /
        // Total(SUM([Sales]), 1, 0).
        String formula = _function.replace("#Agg", sub);
        return formula;
    }

    private String getAggregationFunction(Aggregation agg) {
        switch (agg) {
            case AVG:
                return "AVG";
            case MAX:
                return "MAX";
            case MIN:
                return "MIN";
            case CNT:
                return "COUNT";
            case CNTD:
                return "COUNTD";
            case MEDIAN:
                return "MEDIAN";
            default:
                // Any aggregation not listed above maps to SUM.
                return "SUM";
        }
    }

    public String toPersistance() {
        return this.name();
    }

    /**
     * Unlike Order and PartValue, unknown or null names do not throw but fall back to LP.
     */
    public static QuickSetup fromPersistance(String name) {
        try {
            return QuickSetup.valueOf(name);
        } catch (Exception ex) {
            return QuickSetup.LP;
        }
    }
}
