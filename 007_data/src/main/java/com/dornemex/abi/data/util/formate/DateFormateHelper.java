/*
 * Recognises dates written as four digits and two 1-2 digit parts joined by "-", "/" or ".", or as
 * year, month and day with Chinese marks, optionally followed by a time after spaces. executeMatch
 * finds the date prefix and checks the month and day ranges. It then requires the rest to be
 * either empty or a whole time, returning the format string and whether a time is present. Every
 * failure returns the shared NOT_MATCHED instance.
 */
package com.dornemex.abi.data.util.formate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 判断文本是否为常见的日期（时间）格式，并给出可用于SimpleDateFormat解析的格式串
 */
public class DateFormateHelper {

    private static final DateFormateMatchResult NOT_MATCHED = new DateFormateMatchResult(false, null, false);

    private static final String[] DATE_SEPARATORS = { "-", "/", "." };

    private static final Pattern[] DATE_PATTERNS = new Pattern[DATE_SEPARATORS.length];

    private static final Pattern CN_DATE_PATTERN = Pattern.compile("^\\d{4}年\\d{1,2}月\\d{1,2}日?");

    private static final Pattern TIME_SECOND_PATTERN = Pattern.compile("^ +\\d{1,2}:\\d{1,2}:\\d{1,2}$");

    private static final Pattern TIME_MINUTE_PATTERN = Pattern.compile("^ +\\d{1,2}:\\d{1,2}$");

    static {
        // Patterns are index-aligned with DATE_SEPARATORS so the format can be built from the same
        // index. Pattern.quote is needed because "." would otherwise match any character.
        for (int i = 0; i < DATE_SEPARATORS.length; i++) {
            String sep = Pattern.quote(DATE_SEPARATORS[i]);
            DATE_PATTERNS[i] = Pattern.compile("^\\d{4}" + sep + "\\d{1,2}" + sep + "\\d{1,2}");
        }
    }

    public static DateFormateMatchResult executeMatch(String value) {
        if (value == null) {
            return NOT_MATCHED;
        }
        String text = value;
        String datePart = null;
        String dateFormate = null;
        for (int i = 0; i < DATE_PATTERNS.length; i++) {
            Matcher matcher = DATE_PATTERNS[i].matcher(text);
            // find with a ^ anchor matches only a prefix, and the first separator that matches
            // wins.
            if (matcher.find()) {
                datePart = matcher.group();
                dateFormate = "yyyy" + DATE_SEPARATORS[i] + "MM" + DATE_SEPARATORS[i] + "dd";
                break;
            }
        }
        if (datePart == null) {
            Matcher matcher = CN_DATE_PATTERN.matcher(text);
            if (!matcher.find()) {
                return NOT_MATCHED;
            }
            datePart = matcher.group();
            // The day mark is optional in the text, and the format follows whether it is present.
            dateFormate = datePart.endsWith("日") ? "yyyy年MM月dd日" : "yyyy年MM月dd";
        }
        // isValidDate splits on runs of non-digits, so parts[1] is the month and parts[2] the day.
        // It accepts month 1-12 and day 1-31 with no per-month limit, so day 31 passes for any
        // month.
        if (!isValidDate(datePart)) {
            return NOT_MATCHED;
        }
        // Whatever follows the matched date prefix must be empty or a complete time.
        String rest = text.substring(datePart.length());
        if (rest.isEmpty()) {
            return new DateFormateMatchResult(true, dateFormate, false);
        }
        // The time must be one or more spaces followed by h:m:s, each part 1-2 digits. isValidTime
        // then checks the parts against 23, 59 and 59, so " 23:59:59" passes and " 24:00:00"
        // fails.
        if (TIME_SECOND_PATTERN.matcher(rest).matches() && isValidTime(rest)) {
            return new DateFormateMatchResult(true, dateFormate + " HH:mm:ss", true);
        }
        if (TIME_MINUTE_PATTERN.matcher(rest).matches() && isValidTime(rest)) {
            return new DateFormateMatchResult(true, dateFormate + " HH:mm", true);
        }
        // Any other trailing text, such as a "T" before the time, rejects the whole value.
        return NOT_MATCHED;
    }

    private static boolean isValidDate(String datePart) {
        String[] parts = datePart.split("\\D+");
        int month = Integer.parseInt(parts[1]);
        int day = Integer.parseInt(parts[2]);
        return month >= 1 && month <= 12 && day >= 1 && day <= 31;
    }

    private static boolean isValidTime(String timePart) {
        String[] parts = timePart.trim().split(":");
        int[] limits = { 23, 59, 59 };
        // Limits are indexed by the number of parts, so the same check serves both h:m and h:m:s.
        for (int i = 0; i < parts.length; i++) {
            if (Integer.parseInt(parts[i]) > limits[i]) {
                return false;
            }
        }
        return true;
    }
}
