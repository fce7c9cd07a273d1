package com.dornemex.abi.chart.dao;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.data.model.designtime.CalcField;

import java.sql.SQLException;
import java.util.List;

/**
 * 计算字段 DAO 接口。
 */
public interface ICalcFieldDao {

    /**
     * 批量保存计算字段。
     */
    void saveCalcFields(String chartId, List<CalcField> calcFields) throws AbstractIntegratedException, SQLException;

    /**
     * 按数据源资源ID查询计算字段列表。
     */
    List<CalcField> queryByResourceId(String resourceId) throws AbstractIntegratedException, SQLException;

    /**
     * 删除指定数据源资源下的所有计算字段。
     */
    void deleteByResourceId(String resourceId) throws AbstractIntegratedException, SQLException;

    /**
     * 新增单个计算字段。
     */
    void addCalcField(String resourceId, CalcField calcField) throws AbstractIntegratedException, SQLException;

    /**
     * 按ID删除单个计算字段。
     */
    void deleteCalcField(String calcFieldId) throws AbstractIntegratedException, SQLException;

    /**
     * 按ID更新单个计算字段。
     */
    void updateCalcField(CalcField calcField) throws AbstractIntegratedException, SQLException;
}
