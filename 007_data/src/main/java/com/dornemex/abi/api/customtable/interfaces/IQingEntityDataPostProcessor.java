/*
 * One call takes a single row's field map and returns the rows that take its place; an empty list
 * yields no rows.
 */
package com.dornemex.abi.api.customtable.interfaces;

import com.dornemex.abi.api.customtable.model.FieldData;

import java.util.List;
import java.util.Map;

/**
 * 实体数据后处理器：把一行数据拆成零到多行
 */
public interface IQingEntityDataPostProcessor {

    List<Map<String, FieldData>> process(Map<String, FieldData> rowFieldDatas);
}
