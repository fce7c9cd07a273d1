package com.dornemex.abi.data.domain.source.api;

import com.dornemex.abi.data.model.runtime.api.APITable;

import java.util.List;

/**
 * 程序数据集的数据提供者：实现类由类名加载（需有无参构造），提供表结构、总行数及分页数据
 */
public interface ITableDataProvider {

    /**
     * @return 表结构
     */
    APITable getTableStructure();

    /**
     * @param pageNo         页码，从1开始
     * @param pageSize       每页行数
     * @param selectedFields 以逗号分隔的字段名，每行的值按此顺序排列
     * @return 数据行
     */
    List<Object[]> getData(Integer pageNo, Integer pageSize, String selectedFields);

    /**
     * @return 总行数
     */
    Long getRowCount();
}
