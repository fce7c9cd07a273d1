/*
 * Static utility with a single entry point. It first turns the token into a Calendar, from epoch
 * milliseconds or from a matched date. Any other text is returned trimmed as it is. The date is
 * then formatted by the part value.
 */
package com.dornemex.abi.datasource.util;

import com.dornemex.abi.datasource.model.filter.UnderDSDiscreteFilter;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Brings the selected dates of a continuous date filter to the encoding of the date part that
 * the filter's field shows: year "2024", quarter "2", month "3", day "15", year-quarter "20242",
 * year-month "202403", year-month-day "20240315", and "2024-03-15" for the exact date (or no
 * part). A token may be epoch milliseconds, a date "2024-03-15" / "2024/03/15" (a time after it
 * is ignored), or already the encoded part, which is kept as it is. A blank token gives "".
 */
public class PushdownDateSelectTokenNormalizer {

    /**
     * The groups are year, month and day, and month and day may have one or two digits; for
     * example, "2024/3/5 10:00" gives 2024, 3 and 5.
     */
    private static final Pattern DATE = Pattern.compile("^(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})(?:[ T].*)?$");

    private PushdownDateSelectTokenNormalizer() {
    }

    public static String normalizeContinuousDateSelectToken(UnderDSDiscreteFilter.PartValue partValue, String token) {
        if (token == null || token.trim().isEmpty()) {
            return "";
        }
        String text = token.trim();
        Calendar calendar = null;
        // Nine or more digits, with an optional minus sign, are read as epoch milliseconds.
        // Shorter encoded parts such as "2024" or "20240315" therefore fall through and are kept.
        if (text.matches("-?\\d{9,}")) {
            // The milliseconds are read in the default time zone, so the resulting day depends on
            // that zone.
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(Long.parseLong(text));
        } else {
            Matcher matcher = DATE.matcher(text);
            if (matcher.matches()) {
                calendar = Calendar.getInstance();
                // clear drops the current time of day, so only the parsed date remains. The month
                // is zero-based, hence the minus one. The lenient Calendar rolls an invalid date,
                // so "2024-13-01" becomes January 2025.
                calendar.clear();
                calendar.set(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) - 1,
                        Integer.parseInt(matcher.group(3)));
            }
        }
        if (calendar == null) {
            return text;
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // For example, month 3 gives quarter 1 and month 10 gives quarter 4.
        int quarter = (month - 1) / 3 + 1;
        if (partValue == null) {
            return String.format("%04d-%02d-%02d", year, month, day);
        }
        switch (partValue) {
        case DATE_YEAR:
            return String.valueOf(year);
        case DATE_QUARTER:
            return String.valueOf(quarter);
        case DATE_MONTH:
            return String.valueOf(month);
        case DATE_DAY:
            return String.valueOf(day);
        case DATE_YQ:
            // The quarter is a single digit, so the second quarter of 2024 gives "20242".
            return String.format("%04d%d", year, quarter);
        case DATE_YM:
            return String.format("%04d%02d", year, month);
        case DATE_YMD:
            return String.format("%04d%02d%02d", year, month, day);
        default:
            return String.format("%04d-%02d-%02d", year, month, day);
        }
    }
}
