/*
 * Date-part choices for a date field. Each constant carries a resource key and a built-in Chinese
 * label for display, is persisted by constant name, and is mapped by constraintFormating to an
 * integer code.
 */
package com.dornemex.abi.core.model.analysis.common;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.i18n.Messages;

public enum PartValue {

    DATE_EXACT("empty", ""),        // 等于原值
    DATE_YEAR("year", "年"),        // 年
    DATE_QUARTER("quarter", "季度"),// 季度
    DATE_MONTH("month", "月"),      // 月
    DATE_DAY("day", "日"),          // 天
    DATE_YQ("yq","年季"),
    DATE_YM("ym","年月"),
    DATE_YMD("ymd","年月日"),
    ;

    private String _rsKey;
    private String _text;

    PartValue(String rsKey, String text) {
        this._rsKey = rsKey;
        this._text = text;
    }

    public String getText(II18nContext i18nCtx) {
        // An empty built-in text, which only DATE_EXACT has, is returned without a message lookup;
        // otherwise the key and text go to Messages.getLangMessage.
        return "".equals(_text) ? _text : Messages.getLangMessage(i18nCtx, _rsKey, _text);
    }

    public String toPersistance() {
        return this.name();
    }

    /**
     * Null or unknown names become PersistentModelParseException.
     */
    public static PartValue fromPersistance(String name) throws PersistentModelParseException {
        try {
            return PartValue.valueOf(name);
        } catch (Exception ex) {
            throw new PersistentModelParseException("Unknown PartValue: " + name);
        }
    }

    /**
     * Null, DATE_EXACT and DATE_YMD yield 0. Each combined part equals the sum of its single
     * parts: DATE_YQ 3 = DATE_YEAR 1 + DATE_QUARTER 2, and DATE_YM 5 = 1 + DATE_MONTH 4.
     */
    public static int constraintFormating(PartValue partValue) {

        if (partValue == null)
            return 0;

        int formatingPart = 0;
        switch (partValue) {
            case DATE_YEAR:
                formatingPart = 1;
                break;
            case DATE_QUARTER:
                formatingPart = 2;
                break;
            case DATE_MONTH:
                formatingPart = 4;
                break;
            case DATE_DAY:
                formatingPart = 8;
                break;
            case DATE_YQ:
                formatingPart = 3;
                break;
            case DATE_YM:
                formatingPart = 5;
                break;
            default:
                formatingPart = 0;
                break;
        }
        return formatingPart;
    }
}
