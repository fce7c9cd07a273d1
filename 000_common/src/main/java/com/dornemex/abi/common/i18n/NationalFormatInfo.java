/*
 * Returns the same three pattern constants from every instance; it keeps no state, so any instance
 * may be shared or created anew.
 */
package com.dornemex.abi.common.i18n;

/**
 * The number conventions of format strings: the grouping and decimal separators as the format
 * strings (DecimalFormat syntax) write them, and the zeros of the two decimals that numbers are
 * shown with. The characters of the language replace the separators when a number is formatted.
 */
public class NationalFormatInfo {

    private static final String GROUPING_SEPARATOR = ",";

    private static final String DECIMAL_SEPARATOR = ".";

    /**
     * In DecimalFormat syntax two zeros force exactly two decimals, e.g. the pattern "#,##0.00"
     * shows 1234.5 as 1,234.50.
     */
    private static final String DECIMAL_ZERO_STR = "00";

    public String getGroupingSeparator() {
        return GROUPING_SEPARATOR;
    }

    public String getDecimalSeparator() {
        return DECIMAL_SEPARATOR;
    }

    public String getDecimalZeroStr() {
        return DECIMAL_ZERO_STR;
    }
}
