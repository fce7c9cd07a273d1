/*
 * Holds five per-thread values for code that works row by row: a set of data-type strings, an
 * index, a row map, a row map with calculated values, and a row as an object array. Each value is
 * seen only by the thread that set it, and a getter returns null until its setter runs on that
 * thread or after its remove. Values stay with the thread until removed, so set calls need a
 * matching remove when threads are reused.
 */
package com.dornemex.abi.data.util;

import java.util.Map;
import java.util.Set;

public class ThreadCache
{
    private static final ThreadLocal<Set<String>> dataTypeSet = new ThreadLocal<Set<String>>();
    private static final ThreadLocal<Integer> index = new ThreadLocal<Integer>();
    private static final ThreadLocal<Map<String, Object>> row = new ThreadLocal<Map<String, Object>>();
    private static final ThreadLocal<Map<String, Object>> rowWithCalculate = new ThreadLocal<Map<String, Object>>();

    private static final ThreadLocal<Object[]> oneRowData = new ThreadLocal<Object[]>();

    public static Object[] getOneRowData()
    {
        return oneRowData.get();
    }

    public static void setOneRowData(Object[] v)
    {
        oneRowData.set(v);
    }

    public static Map<String, Object> getRowWithCalculate()
    {
        return rowWithCalculate.get();
    }

    public static void setRowWithCalculate(Map<String, Object> v)
    {
        rowWithCalculate.set(v);
    }

    public static Map<String, Object> getRow()
    {
        return row.get();
    }

    public static void setRow(Map<String, Object> v)
    {
        row.set(v);
    }

    public static Integer getIndex()
    {
        return index.get();
    }

    public static void setIndex(Integer v)
    {
        index.set(v);
    }

    public static Set<String> getDataTypeSet()
    {
        return dataTypeSet.get();
    }

    public static void setDataTypeSet(Set<String> set)
    {
        dataTypeSet.set(set);
    }

    public static void removeOneRowData()
    {
        oneRowData.remove();
    }

    public static void removeRowWithCalculate()
    {
        rowWithCalculate.remove();
    }

    public static void removeRow()
    {
        row.remove();
    }

    public static void removeIndex()
    {
        index.remove();
    }

    /**
     * Clears only the data-type set; the index, both row maps and the array row each need their
     * own remove call.
     */
    public static void remove()
    {
        dataTypeSet.remove();
    }

}
