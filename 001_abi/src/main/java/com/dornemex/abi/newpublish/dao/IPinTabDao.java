package com.dornemex.abi.newpublish.dao;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.newpublish.model.PinTabPO;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * 个人常用的数据访问对象
 *
 */
public interface IPinTabDao {

    /**
     * 批量插入
     *
     * @param pins
     * @throws AbstractIntegratedException
     */
    void batchInsert(List<PinTabPO> pins) throws AbstractIntegratedException, SQLException;

    /**
     * 根据 fuserid 查询个人标注列表
     * <p>
     * 按 FORDER 升序排列，确保返回有序结果
     *
     * @param fuserid 用户ID
     * @return 个人标注列表
     * @throws AbstractIntegratedException
     */
    List<PinTabPO> findByUser(String fuserid) throws AbstractIntegratedException, SQLException;

    /**
     * 根据 fuserid 删除全部个人标注
     *
     * @param fuserid 用户ID
     * @throws AbstractIntegratedException
     */
    void deleteByUser(String fuserid) throws AbstractIntegratedException, SQLException;

    /**
     * 根据 fuserid 和 frefid 删除指定个人标注
     *
     * @param fuserid 用户ID
     * @param frefid  引用ID（发布数据ID）
     * @throws AbstractIntegratedException
     */
    void deleteByUserAndRef(String fuserid, String frefid) throws AbstractIntegratedException, SQLException;

    /**
     * 根据数据ID批量获取名称映射
     * <p>
     * 仅查询 FTARGETTYPE='0'（数据）的记录，用于补充个人标注的名称
     *
     * @param refIds 发布数据ID集合
     * @return Map (key=FREFID, value=FNAME)
     * @throws AbstractIntegratedException
     */
    Map<String, String> findPublishRecordNames(List<String> refIds) throws AbstractIntegratedException, SQLException;

}
