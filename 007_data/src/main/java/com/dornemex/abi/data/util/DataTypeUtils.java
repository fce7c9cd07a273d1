/*
 * Guesses the Java type name for a text value, trying date formats first, then numbers, then
 * booleans, and falling back to String.
 */
package com.dornemex.abi.data.util;

import com.dornemex.abi.data.util.formate.DateFormateHelper;
import com.dornemex.abi.data.util.formate.DateFormateMatchResult;

import java.math.BigDecimal;
import java.util.regex.Pattern;

public class DataTypeUtils {
  /**
   * Whole integers with an optional minus and no leading zeros: "-12" and "0" match, "012" does
   * not.
   */
  private static Pattern IntegerPattern = Pattern.compile("^-?([1-9]\\d*|0)$");

  public static boolean isInteger(String v) {
    return IntegerPattern.matcher(v).matches();
  }

  /**
   * Decimals containing a point, plus plain 0; "1.50" matches and "1" does not, which is why
   * callers also test isInteger.
   */
  private static Pattern NumericPattern = Pattern.compile("^-?([1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*|0?\\.0+|0)$");

  public static boolean isNumeric(String v) {
    return NumericPattern.matcher(v).matches();
  }

  public static boolean tryToBoolean(String v) {
    if ("true".equalsIgnoreCase(v) || "false".equalsIgnoreCase(v)) {
      return true;
    }
    return false;
  }

  public static String getDataTypeClassName(String strValue) {
      DateFormateMatchResult matchResult = DateFormateHelper.executeMatch(strValue);
      if (matchResult.isSucceed()) {
        return matchResult.isHasTime() ? "java.sql.Time" : "java.util.Date";
      } else if (isNumeric(strValue) || isInteger(strValue)) {
        // Normalises first, so "5.00" becomes "5" and is typed Long, while "123.4500" becomes
        // "123.45" and is typed Double.
        strValue = new BigDecimal(strValue).stripTrailingZeros().toPlainString();
        int dotIndex = strValue.lastIndexOf('.');
        // More than 16 characters before the point, sign included, gives String.
        if(dotIndex > 16){
          return "java.lang.String";
        }
        if (isInteger(strValue)) {
          double value = Double.parseDouble(strValue);
          // Range check done in double: a 20-digit integer exceeds Long.MAX_VALUE and becomes
          // String.
          if (value > Long.MAX_VALUE * 1.0d || value < Long.MIN_VALUE * 1.0d) {
            return "java.lang.String";
          } else {
            return "java.lang.Long";
          }
        } else {
          return "java.lang.Double";
        }
      } else if (tryToBoolean(strValue)) {
        return "java.lang.Boolean";
      } else {
        return "java.lang.String";
      }
  }

}
