/*
 * Adapts the database comparison filter for a data-warehouse driver. It names the field by an
 * optional refFieldName extension property and can render the whole comparison as literal SQL
 * text. getUnpushdownFilterExpress passes the data type, associate name, operator and compared
 * value to formatSqlExpressFromObject. That method first turns date values into timestamps and
 * then writes the operator text and value. String literals are escaped by doubling single quotes.
 */
package com.dornemex.abi.data.model.runtime.db;

import com.dornemex.abi.common.daterange.RelativeDateRange;
import com.dornemex.abi.common.daterange.RuntimeRelativeDateRange;
import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.datasource.meta.DataType;

import java.sql.Timestamp;
import java.util.Map;

/**
 * 针对datawarehouse驱动定制的filter
 *
 */
public class DWCompareFilter extends DBCompareFilter {

  @Override
  public String getUnpushdownFilterExpress() {
    return formatSqlExpressFromObject(_dataType, getRuntimeProperty().getAssociateName(), getCompareOp(),
        getComparedValue());
  }

  @Override
  public String getFieldFullName(String leftDelimited, String rightDelimited) {

    // The delimiter arguments are not applied: the name comes back bare. It is the refFieldName
    // extension value, or the associate name when the property, its extension map or that key is
    // missing.
    if (getRuntimeProperty().getProperty() != null) {
      Map<String, Object> extensionPropsMap = getRuntimeProperty().getProperty().getExtensionProps();
      if (extensionPropsMap != null && extensionPropsMap.get("refFieldName") != null) {
        return extensionPropsMap.get("refFieldName").toString();
      } else {
        return this.getAssociateName();
      }
    } else {
      return this.getAssociateName();
    }
  }

  /**
   * Builds "name op value" text. The date conversion runs first, so the operator cases see either
   * a Timestamp or the resolved relative range bounds.
   */
  private String formatSqlExpressFromObject(DataType propertyType, String propertyName, FilterItem.CompareOp opt,
      Object propertyValue) {

    StringBuilder formatSql = new StringBuilder();
    formatSql.append(propertyName).append(" ");
    Timestamp relativeStartDate = null;
    Timestamp relativeEndDate = null;
    // For DATE or DATETIME, a RelativeDateRange is resolved into start and end timestamps and
    // propertyValue is left as it is. Any other non-null value must parse as a long count of epoch
    // milliseconds: "1000" becomes the Timestamp one second after the epoch, and non-numeric text
    // throws NumberFormatException.
    if (propertyType == DataType.DATE || propertyType == DataType.DATETIME) {
      if (propertyValue != null) {
        if (propertyValue instanceof RelativeDateRange) {
          // 解析相对日期，由传入的参数的特定格式而定
          RelativeDateRange relativeDateRange = (RelativeDateRange)propertyValue;
          RuntimeRelativeDateRange runtimeRelativeDateRange = new RuntimeRelativeDateRange(relativeDateRange);
          runtimeRelativeDateRange.parseRange();
          relativeStartDate = new Timestamp(runtimeRelativeDateRange.getDateStart());
          relativeEndDate = new Timestamp(runtimeRelativeDateRange.getDateEnd());
        }
        else {
          // 确保数值能够直接进行操作判断的情况下，转换时间为时间戳
          propertyValue = new Timestamp(Long.parseLong(propertyValue.toString()));
        }
      }
    }

    // The ordering and equality cases go through formatComparedValue, so only String values are
    // quoted; a Timestamp or a number is appended as its plain string form.
    switch (opt) {
      case EQUAL:
        formatSql.append("= ").append(formatComparedValue(propertyValue));
        break;
      case NOT_EQUAL:
        formatSql.append("<> ").append(formatComparedValue(propertyValue));
        break;
      case GREATER:
        formatSql.append("> ").append(formatComparedValue(propertyValue));
        break;
      case GREATER_EQUAL:
        formatSql.append(">= ").append(formatComparedValue(propertyValue));
        break;
      case LESS:
        formatSql.append("< ").append(formatComparedValue(propertyValue));
        break;
      case LESS_EQUAL:
        formatSql.append("<= ").append(formatComparedValue(propertyValue));
        break;
      // The LIKE cases put the escaped value between wildcard quotes; for example, INCLUDE with
      // O'Neil gives name LIKE '%O''Neil%'.
      case INCLUDE:
        formatSql.append("LIKE ").append("'%").append(quoteLiteral(propertyValue)).append("%'");
        break;
      case NOT_INCLUDE:
        formatSql.append("NOT LIKE ").append("'%").append(quoteLiteral(propertyValue)).append("%'");
        break;
      case START_WITH:
        formatSql.append("LIKE ").append("'").append(quoteLiteral(propertyValue)).append("%'");
        break;
      case END_WITH:
        formatSql.append("LIKE ").append("'%").append(quoteLiteral(propertyValue)).append("'");
        break;
      case NOT_START_WITH:
        formatSql.append("NOT LIKE ").append("'").append(quoteLiteral(propertyValue)).append("%'");
        break;
      case NOT_END_WITH:
        formatSql.append("NOT LIKE ").append("'%").append(quoteLiteral(propertyValue)).append("'");
        break;
      // NULL and NOT NULL ignore the value; the space after the name plus the leading space here
      // gives "col  IS NULL ".
      case NULL:
        formatSql.append(" IS NULL ");
        break;
      case NOT_NULL:
        formatSql.append(" IS NOT NULL ");
        break;
      // IN and NOT IN append the value's string form unquoted, so any list parentheses must come
      // from the value itself.
      case IN:
        formatSql.append("IN ").append(propertyValue);
        break;
      case NOT_IN:
        formatSql.append("NOT IN ").append(propertyValue);
        break;
      // Uses the bounds from the date step as a half-open range, name >= start AND name < end,
      // with the timestamps unquoted. Both bounds are null unless the type was a date and the
      // value a RelativeDateRange.
      case RELATIVE_DATE_RANGE:
        formatSql.append(">= ").append(relativeStartDate);
        formatSql.append(" AND ");
        formatSql.append(propertyName).append(" < ").append(relativeEndDate);
        break;
      case VARIABALE_MATCH:
        formatSql.append("= ").append(propertyValue);
        break;
      case CUSTOM_VARIABALE_MATCH:
        formatSql.append("= ").append(propertyValue);
        break;
      // Any other operator is written as its enum constant name followed by the raw value.
      default:
        formatSql.append(opt).append(" ").append(propertyValue);
    }
    return formatSql.toString();
  }

  /**
   * String.valueOf turns null into the text null, and each single quote is doubled, so it's
   * becomes it''s.
   */
  private static String quoteLiteral(Object value) {
    return String.valueOf(value).replace("'", "''");
  }

  /**
   * Only String values are wrapped in quotes: the number 5 stays 5, while the string "5" becomes
   * '5'.
   */
  private static String formatComparedValue(Object value) {
    if (value instanceof String) {
      return "'" + quoteLiteral(value) + "'";
    }
    return String.valueOf(value);
  }

}
