package com.dornemex.abi.core.engine.query.builder;

import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.PartValue;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.query.api.utils.ExpressionStringEscape;
import com.dornemex.abi.query.api.utils.QueryEngineUtils;
import com.dornemex.abi.util.LogUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * 表达式构建辅助工具
 * <p>
 * 提供日期格式转换、字面量格式化等辅助方法。
 */
public final class ExpressionBuilderHelper {
  private ExpressionBuilderHelper() {
  }

  /**
   * 逻辑表达式包装：{@code exclude} 为 true 时，在表达式中追加非空条件，
   * 使维度本身为 null 的行不参与结果集。
   *
   * @param expr 原始逻辑表达式
   * @param fieldExp 维度列的表达式
   * @param exclude 是否排除空值
   * @return 包装后的表达式
   */
  public static String wrapExclude(String expr, String fieldExp, boolean exclude) {
    if (expr == null) {
      return null;
    }
    if (exclude) {
      return "AND(" + expr + ", notnull(" + fieldExp + "))";
    }
    return expr;
  }
  
  /**
   * 逻辑表达式包装：{@code containNull} 为 true 时，在表达式中追加为空条件，
   * 使维度本身为 null 的行参与结果集。
   *
   * @param expr 逻辑表达式
   * @param fieldExp 维度列的表达式
   * @param containNull 是否包含空值
   * @return 包装后的表达式
   */
  public static String wrapContainNull(String expr, String fieldExp, boolean containNull) {
    if (expr == null) {
      return null;
    }
    if (containNull) {
      return "OR(" + expr + ", isnull(" + fieldExp + "))";
    }
    return expr;
  }
  
  /**
   * 将选中项分批构建 IN 表达式，使用 OR 连接多个 IN 子句。
   * <p>
   * 当选中项超过 limit 时，会拆分为多个 IN 表达式。
   *
   * @param selecteds 选中项列表；<b>不得包含 null</b>，null 成员由 DiscreteFilterModeStrategy 处理。
   * @param fieldExp 维度列的表达式
   * @param field 分析字段对象
   * @param limit 每批最大项数，小于等于 0 表示不限制
   * @return IN 表达式字符串
   * @throws NullPointerException 若 selecteds 中含有 null（防御性检查）
   */
  public static String splitInClausesWithOr(List<String> selecteds, 
      String fieldExp, 
      AnalyticalField field, 
      int limit) {
    List<String> inClauses = new ArrayList<>();
    final int totalSize = selecteds.size();
    // A limit of 0 or less puts all items in one batch. Example: 5 items with limit 2 give
    // OR(IN(f,a,b), IN(f,c,d), IN(f,e)).
    final int actualLimit = (limit <= 0) ? totalSize : limit;
    for (int i = 0; i < totalSize; i += actualLimit) {
      int end = Math.min(i + actualLimit, totalSize);
      List<String> batch = selecteds.subList(i, end);
      // null 不应进入此处，对 null 做防御性 fail-fast
      String membersList = batch.stream()
          .map(str -> getFormatFilterExp(
              Objects.requireNonNull(str, "selecteds must not contain null; null members are handled by DiscreteFilterModeStrategy"),
              field))
          .collect(Collectors.joining(", "));
      String inClause = "IN(" + fieldExp + "," + membersList + ")";
      inClauses.add(inClause);
    }
    // An empty selecteds list produces no clause, so get(0) throws IndexOutOfBoundsException;
    // callers must pass at least one item.
    if (inClauses.size() > 1) {
      return "OR(" + String.join(", ", inClauses) + ")";
    }
    return inClauses.get(0);
  }
  
  /**
   * 获取格式化的过滤表达式值。
   * <p>
   * 根据字段数据类型格式化值：
   * <ul>
   * <li>DATE：根据时间粒度映射日期格式并转换成满足数据的格式</li>
   * <li>NUMBER：直接返回原值</li>
   * <li>其他：若 value 为 null 返回 {@code ''}，否则先 {@link #escapeStringLiteralForExpression} 转义再加单引号</li>
   * </ul>
   *
   * @param value 原始值
   * @param field 分析字段对象
   * @return 格式化后的表达式字符串
   */
  public static String getFormatFilterExp(String value, AnalyticalField field) {
    final DataType dataType = field.getDataType();
    switch (dataType) {
      case DATE:{
        final String partValue = field.getPartValue() == null ? null: field.getPartValue().toString();
        // Year-quarter and quarter values are already in filter form and pass through unchanged.
        if(Objects.equals("DATE_YQ", partValue) || Objects.equals("DATE_QUARTER", partValue)) {
          return value;
        }
        String javaFormat = QueryEngineUtils.getDimDateFormat(partValue);
        if(javaFormat != null && (javaFormat.contains("MM") || javaFormat.contains("dd") || javaFormat.contains("Q"))){
          //按月、季度、日粒度查询
          //选中的值，转换为日期
          try {
            // Q is swapped for M so the same pattern parses and formats the value as a month
            // pattern. On ParseException the error is logged and the unconverted value is
            // returned.
            final String newFormat = javaFormat.replace("Q", "M");
            Date date = QueryEngineUtils.formatDate(value, newFormat);
            DateFormat cachedDateFormat = QueryEngineUtils.getCachedDateFormat(newFormat);
            value = cachedDateFormat.format(date);
          } catch (ParseException e) {
            LogUtil.error("处理月份过滤条件失败", e);
          } 
        }
        return value;
      }
      // Numbers go into the expression unquoted, exactly as given.
      case NUMBER:{
        return value;
      }
      default:{
        // null 视为空字符串 ''
        if (value == null) {
          // A null value becomes the empty string literal, not the word null.
          return "''";
        }
        return "'" + escapeStringLiteralForExpression(value) + "'";
      }
    }
  }
  
  /**
   * 表达式字符串字面量中的转义。
   *
   * @param value 原始字符串值
   * @return 转义后的字符串
   * @see com.dornemex.abi.query.api.utils.ExpressionStringEscape
   */
  public static String escapeStringLiteralForExpression(String value) {
    return ExpressionStringEscape.escapeStringLiteralForExpression(value);
  }

  /** 遗留 6 位「年+季度」，如 202002 表示 2020 年第二季度 */
  private static final Pattern DATE_YQ_LEGACY_SIX_DIGITS = Pattern.compile("^\\d{4}0[1-4]$");

  /**
   * 将 {@link PartValue#DATE_YQ 季度 YQ} 的旧 6 位串（四位年 + 01~04）转换为 5 位 {@code YYYYQ}，
   * 与 {@link #normalizeDiscreteMemberValue} 的 {@code DATE_YQ → YYYYQ} 一致。
   * <p>
   * 其它 {@link PartValue} 或不匹配旧格式的串原样返回。
   *
   * @param partValue 与 {@link AnalyticalField#getPartValue()} 一致
   * @param raw       原始串
   * @return 规范化后的串
   */
  public static String normalizeContinuousDateSelectToken(PartValue partValue, String raw) {
    if (raw == null) {
      return null;
    }
    if (partValue != PartValue.DATE_YQ) {
      return raw;
    }
    String t = raw.trim();
    // The pattern is tested on the trimmed string. Example: "202002" gives 2020 * 10 + 2 = 20202.
    // Input that does not match is returned untrimmed.
    if (DATE_YQ_LEGACY_SIX_DIGITS.matcher(t).matches()) {
      int y = Integer.parseInt(t.substring(0, 4));
      int q = Integer.parseInt(t.substring(4), 10);
      return Integer.toString(y * 10 + q);
    }
    return raw;
  }

  /**
   * 将离散过滤成员（多为日期）按字段粒度归一化为字符串。
   *
   * @param member 维度成员取值，可能为 Calendar、Date、Number 或已是字符串
   * @param field  用于取 {@link AnalyticalField#getPartValue()} 与数据类型
   * @return 归一化后的字符串
   */
  public static String normalizeDiscreteMemberValue(Object member, AnalyticalField field) {
    if (member == null) {
      // A null member normalizes to "", never to "null".
      return "";
    }
    if (field == null || field.getDataType() != DataType.DATE) {
      return String.valueOf(member);
    }
    Calendar c = toCalendar(member);
    if (c == null) {
      return String.valueOf(member);
    }
    PartValue pv = field.getPartValue();
    if (pv == null) {
      return String.valueOf(member);
    }
    // Calendar.MONTH is zero-based, so month index 7 (August) gives quarter 7 / 3 + 1 = 3 and
    // month 8.
    final int m0 = c.get(Calendar.MONTH);
    switch (pv) {
      case DATE_YEAR:
        return String.valueOf(c.get(Calendar.YEAR));
      case DATE_QUARTER:
        return String.valueOf(m0 / 3 + 1);
      case DATE_MONTH:
        return String.valueOf(m0 + 1);
      case DATE_DAY:
        return String.valueOf(c.get(Calendar.DAY_OF_MONTH));
      case DATE_YQ:
        // 季度不补零
        return String.format("%04d%d", c.get(Calendar.YEAR), (m0 / 3 + 1));
      case DATE_YM:
        return String.format("%04d%02d", c.get(Calendar.YEAR), m0 + 1);
      default:
        // Any other granularity gives yyyyMMdd, e.g. "20200315".
        return String.format("%04d%02d%02d", c.get(Calendar.YEAR), m0 + 1, c.get(Calendar.DAY_OF_MONTH));
    }
  }

  private static Calendar toCalendar(Object member) {
    Calendar c = Calendar.getInstance();
    if (member instanceof Calendar) {
      // Returns a clone, so the caller's Calendar instance is never the one returned.
      return (Calendar) ((Calendar) member).clone();
    }
    if (member instanceof Date) {
      c.setTime((Date) member);
      return c;
    }
    if (member instanceof Number) {
      // Numbers are read as epoch milliseconds in the default time zone.
      c.setTimeInMillis(((Number) member).longValue());
      return c;
    }
    // Any other type, strings included, yields null. Callers then fall back to String.valueOf.
    return null;
  }
  
  /**
   * Joins with ", " and no surrounding brackets. An empty list gives "".
   */
  public static String join(List<String> list) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < list.size(); i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(list.get(i));
    }
    return sb.toString();
  }

}
