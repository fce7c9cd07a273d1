package com.dornemex.abi.table.dao;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.data.model.designtime.CalcField;

import java.sql.SQLException;
import java.util.List;

/**
 * 表级计算字段访问接口
 *
 */
public interface ICalcFieldDao {

    /**
     * 保存计算字段集合（删除旧记录后批量插入）
     */
    void saveCalcFields(String resourceId, List<CalcField> calcFields)
            throws AbstractIntegratedException, SQLException;

    /**
     * 根据 resourceId 查询所有计算字段
     */
    List<CalcField> queryByResourceId(String resourceId)
            throws AbstractIntegratedException, SQLException;

    /**
     * 根据 resourceId 删除所有计算字段
     */
    void deleteByResourceId(String resourceId)
            throws AbstractIntegratedException, SQLException;

    /**
     * 添加单个计算字段
     */
    void addCalcField(String resourceId, CalcField calcField)
            throws AbstractIntegratedException, SQLException;
}
