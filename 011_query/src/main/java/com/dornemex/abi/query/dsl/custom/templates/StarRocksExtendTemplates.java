/*
 * Reuses the MySQL templates and format conversion for StarRocks, changing the year-month and
 * year-week operators.
 */
package com.dornemex.abi.query.dsl.custom.templates;

import com.dornemex.abi.query.dsl.custom.CustomOps;
import com.querydsl.core.types.Ops;

public class StarRocksExtendTemplates extends MySQLExtendTemplates {
    public static final StarRocksExtendTemplates DEFAULT = new StarRocksExtendTemplates();

    public StarRocksExtendTemplates() {
        this(false);
    }

    public StarRocksExtendTemplates(boolean quote) {
        this('\\', quote);
    }

 /**
     * Create a new StarRocksExtendTemplates instance
     *
     * @param escape escape character
     * @param quote  quote identifiers
     */
    public StarRocksExtendTemplates(char escape, boolean quote) {
        super(escape, quote);
        // Year Y and month 7 give Y * 100 + 7, a six-digit key for four-digit years.
        add(Ops.DateTimeOps.YEAR_MONTH, "year({0}) * 100 + month({0})");
        add(Ops.DateTimeOps.YEAR_WEEK, "yearweek({0}, 1)");
        // Registered again here with the same text the MySQL parent uses.
        add(CustomOps.FORMAT_NUMBER, "format_number({0}, {1})");
    }
}
