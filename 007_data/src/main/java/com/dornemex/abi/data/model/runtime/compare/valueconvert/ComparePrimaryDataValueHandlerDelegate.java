/*
 * Extends the base per-DataType value conversion so that STRING filter values are wrapped with SQL
 * LIKE wildcards according to the comparison operator given at construction. The string handler is
 * an inner class, so it reads the enclosing delegate's operator each time a value is converted.
 */
package com.dornemex.abi.data.model.runtime.compare.valueconvert;

import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.data.util.valueconvert.PrimaryDataValueHandlerDelegate;
import com.dornemex.abi.datasource.meta.DataType;

/**
 * 条件和基础数据类型转换委托类
 * 
 *
 */
public class ComparePrimaryDataValueHandlerDelegate extends PrimaryDataValueHandlerDelegate
{

    // 当前比较运算符
    private FilterItem.CompareOp op;

    public ComparePrimaryDataValueHandlerDelegate(DataType dataType, FilterItem.CompareOp op)
    {
        super(dataType);
        this.op = op;
        // Called after super(dataType) so the parent's valueHandlerMap exists; Map.put replaces
        // any STRING handler it already holds.
        this.initComparePrimaryDataValueHandlerMap();
    }

    // 初始化条件和基础值类型转换实例缓存
    protected final void initComparePrimaryDataValueHandlerMap()
    {
        valueHandlerMap.put(DataType.STRING, new CompareStringValueHandler());
    }

    public class CompareStringValueHandler extends PrimaryDataValueHandlerDelegate.StringValueHandler
    {

        public Object toDbFilterValue(Object runtimValue)
        {
            if (null == runtimValue) {
                return null;
            }
            // Non-null values are stringified first, so a number 12 with INCLUDE becomes "%12%".
            String strValue = String.valueOf(runtimValue);
            if (op != null) {
                switch (op) {
                    case START_WITH:
                    case NOT_START_WITH:
                        // For example "abc" becomes "abc%"; each NOT_ variant gets the same
                        // pattern as its positive form.
                        strValue += "%";
                        break;
                    case END_WITH:
                    case NOT_END_WITH:
                        strValue = "%" + strValue;
                        break;
                    case INCLUDE:
                    case NOT_INCLUDE:
                        strValue = "%" + strValue + "%";
                        break;
                    // A null operator or any other operator returns the string unmodified.
                    default:
                        break;
                }
            }
            return strValue;
        }

    }

}
