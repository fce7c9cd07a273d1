/*
 * Converts between dates, formatted text and coarse epoch units, and renders how long ago a date
 * was in localised wording. The two fixed patterns use per-thread formatter instances, while calls
 * with a caller-given pattern build a new formatter each time. Both approaches keep the
 * non-thread-safe SimpleDateFormat from being shared across threads. Timestamps here are in
 * seconds, not the milliseconds that Date uses.
 */
package com.dornemex.abi.data.util;

import com.dornemex.abi.common.i18n.Messages;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * 数据日期时间工具类
 **/
public class DateUtils {
  public static final String DATE_TO_STRING_SHORT_PATTERN = "yyyy-MM-dd";
  public static final String DATE_TO_STRING_DETAIAL_PATTERN = "yyyy-MM-dd HH:mm:ss";
  public static final String DATE_TO_STRING_SHORT_PATTERN_2 = "yyyy/MM/dd";
  public static final String DATE_TO_STRING_DETAIAL_PATTERN_2 = "yyyy/MM/dd HH:mm:ss";

  /**
   * One formatter per thread, created on that thread's first use and then reused.
   */
  private static final ThreadLocal<DateFormat> dateFormat =
      new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
          return new SimpleDateFormat("yyyy-MM-dd");
        }
      };
  private static final ThreadLocal<DateFormat> dateTimeFormat =
      new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
          return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
      };


  /**
   * 格式化日期字符串
   *
   * @param pattern 时间日期格式化串
   * @return 按照时间日期格式化串转化的字符串
   */
  public static String DateToString(Date date, String pattern) {
    SimpleDateFormat df = new SimpleDateFormat(pattern);

    return df.format(date);
  }

  /**
   * 日期转字符串
   */
  public static String DateToString(Date date) {
    return dateFormat.get().format(date);
  }

  /**
   * 日期时间转字符串
   */
  public static String DateTimeToString(Date date) {
    return dateTimeFormat.get().format(date);
  }

  /**
   * 字符串转日期
   */
  public static Date stringToDate(String date) throws ParseException {
    return dateFormat.get().parse(date);
  }

  /**
   * 字符串转日期时间
   */
  public static Date stringToDateTime(String date) throws ParseException {
    return dateTimeFormat.get().parse(date);
  }

  /**
   * 时间戳转日期字符
   */
  public static String timeStampToString(final long date, final String pattern) {
    // Expects seconds; for example, 60 becomes one minute past the epoch before formatting with
    // the given pattern.
    SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
    //传入的时间戳为秒单位，JDK中的时间接口处理的时候以毫秒为单位
    Date dateObj = new Date(date * 1000);
    return dateFormat.format(dateObj);
  }

  public static long dateToTimeStamp(final Date date) {
    Timestamp timestamp = new Timestamp(date.getTime());
    // Integer division drops the leftover milliseconds, so 1999 ms yields 1 second.
    return timestamp.getTime() / 1000;
  }

  public static long dateToMin(final Date date) {
    Timestamp timestamp = new Timestamp(date.getTime());
    return timestamp.getTime() / 1000 / 60;
  }

  public static long dateToHour(final Date date) {
    Timestamp timestamp = new Timestamp(date.getTime());
    return timestamp.getTime() / 1000 / 60 / 60;
  }

  public static long dateToDay(final Date date) {
    Timestamp timestamp = new Timestamp(date.getTime());
    return timestamp.getTime() / 1000 / 60 / 60 / 24;
  }

  /**
   * Uses fixed 30-day months counted from the epoch, not a calendar month number.
   */
  public static long dateToMonth(final Date date) {
    Timestamp timestamp = new Timestamp(date.getTime());
    return timestamp.getTime() / 1000 / 60 / 60 / 24 / 30;
  }

  /**
   * A year here is twelve 30-day months, that is 360 days.
   */
  public static long dateToYear(final Date date) {
    Timestamp timestamp = new Timestamp(date.getTime());
    return timestamp.getTime() / 1000 / 60 / 60 / 24 / 30 / 12;
  }

  /**
   * 将时间转化为中文刻度的形式  <br/>
   * 系统时间 - 给定时间的时间差：  <br/>
   * 360天以上就以年月日方式呈现   <br/>
   * 1天~360天 就以月日方式呈现   <br/>
   * 1小时以上 就以小时方式呈现   <br/>
   * 1分钟以上 就以分钟方式呈现   <br/>
   * 1分钟或不足一分钟  则以分钟(1分钟前)呈现 <br/>
   */
  public static String formatTo(Date d) {
    String result = "";
    // Elapsed milliseconds from the given date to now; a future date gives a negative value and
    // lands in the final branch.
    long sec = new Date().getTime() - d.getTime();
    // More than 360 days shows year, month and day; for example, a date 400 days ago prints in
    // full.
    if ((double) sec / (24 * 60 * 60 * 1000L * 30L * 12L) > 1.0D) {
      // Month and day go through Long.valueOf so leading zeros vanish, with "03" printing as 3.
      String month = DateToString(d, "MM");
      String day = DateToString(d, "dd");
      result =
          DateToString(d, "yyyy") + Messages.getMLS("year", "年", Messages.ProjectName.ABI_DATA) + Long
              .valueOf(month) + Messages
              .getMLS("month", "月", Messages.ProjectName.ABI_DATA) + Long.valueOf(day) + Messages
              .getMLS("day", "日", Messages.ProjectName.ABI_DATA);
    } else if ((double) sec / (24 * 60 * 60 * 1000L * 30) > 1.0D ||
        (double) sec / (24 * 60 * 60 * 1000L) > 1.0D) {
      // Reached for anything over one day up to 360 days; shows month and day only.
      String month = DateToString(d, "MM");
      String day = DateToString(d, "dd");
      result = Long.valueOf(month)
          + Messages.getMLS("month", "月", Messages.ProjectName.ABI_DATA)
          + Long.valueOf(day)
          + Messages.getMLS("day", "日", Messages.ProjectName.ABI_DATA);
    } else if ((double) sec / (60 * 60 * 1000) > 1.0D) {
      // Whole hours, truncated: 150 minutes shows as 2.
      result = sec / (60 * 60 * 1000) + Messages.getMLS("hourBefore", "小时前", Messages.ProjectName.ABI_DATA);
    } else if ((double) sec / (60 * 1000) > 1.0D) {
      result = sec / (60 * 1000) + Messages.getMLS("minuteBefore", "分前", Messages.ProjectName.ABI_DATA);
    } else {
      // One minute or less, including future dates, always reads as one minute ago.
      result = Messages.getMLS("1minuteBefore", "1分钟前", Messages.ProjectName.ABI_DATA);
    }
    return result;
  }

  /**
   * 字符串转日期
   *
   * @param pattern 日期时间格式化字符串
   * @return 字符串通过日期时间格式化字符串转化的日期对象
   */
  public static Date stringToDate(String source, String pattern) throws ParseException {
    SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
    Date dateObj = dateFormat.parse(source);

    return dateObj;
  }

  /**
   * 尝试执行条件，判断当前字段是否是yyyy-MM-dd或yyyy/MM/dd格式的常规日期格式
   */
  public static boolean tryToDate(final String source) {
    boolean ok = true;
    SimpleDateFormat dateFormat;
    // A slash selects the slash pattern; anything else is tried with dashes.
    if (source.contains("/")) {
      dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    } else {
      dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    }
    // 没有时分秒信息
    try {
      // parse reads from the start and is lenient by default, so it accepts out-of-range fields
      // and ignores trailing text; only an unparseable prefix returns false.
      dateFormat.parse(source);
    } catch (ParseException e) {
      ok = false;
    }
    return ok;
  }


  /**
   * Hours 0 to 23 and minutes and seconds 0 to 59, each allowing a single digit: "9:5:7" matches,
   * "24:00:00" does not.
   */
  private static Pattern timePattern = Pattern.compile("^((20|21|22|23|[0-1]?\\d):[0-5]?\\d:[0-5]?\\d)$");

  public static boolean tryToTime(final String source) {
    boolean ok = true;

    if (!timePattern.matcher(source).matches()) {
      ok = false;
    }
    return ok;
  }

  /**
   * 格式化当前时间 <br/>
   * yyyy-MM-dd HH:mm:ss表示格式为年月日：时分秒 <br/>
   * yyyy-MM-dd 仅表示格式化为年月日 <br/>
   */
  public static String currentFormatDate(String pattern) {
    SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
    String timeStr = dateFormat.format(new Date());
    return timeStr;
  }

  public static long currentTimeStamp() {
    // Current time in whole seconds, consistent with dateToTimeStamp.
    return System.currentTimeMillis() / 1000;
  }
}
