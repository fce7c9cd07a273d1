/*
 * Shared option keys and date patterns; DATE_FORMAT produces eight-digit day strings such as
 * 20180105.
 */
package com.dornemex.abi.query.api.utils;

public class QueryEngineConstants {
    public static final String SHOW_SUBTOTAL = "showSubtotal";

    public static final String SHOW_DETAIL_DATA = "showDetailData";

    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

    public static final String DATE_FORMAT = "yyyyMMdd";

}
