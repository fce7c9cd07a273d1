package com.dornemex.abi.lock.dao;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.lock.model.BizLockPO;

import java.sql.SQLException;
import java.util.List;

/**
 * @Description 业务锁（胖单据）数据访问层操作接口
 */
public interface IBizLockDao {

    /**
     * 增加锁
     * 
     * @param lock
     * @throws AbstractIntegratedException
     */
    void insertLock(BizLockPO lock) throws AbstractIntegratedException, SQLException;

    /**
     * 移除单据上的业务锁
     * 
     * @param bizId
     * @throws AbstractIntegratedException
     */
    void deleteLock(String bizId, String holderId) throws AbstractIntegratedException, SQLException;

    /**
     * 根据单据ID移除单据的业务锁，适用于单据上一个锁的情况
     * 
     * @param bizId
     * @throws AbstractIntegratedException
     */
    void deleteLockByBizId(String bizId) throws AbstractIntegratedException, SQLException;

    /**
     * 根据单据ID批量移除业务锁
     * 
     * @param bizIds
     * @throws AbstractIntegratedException
     */
    void deleteLockByBizIds(List<String> bizIds) throws AbstractIntegratedException, SQLException;

    /**
     * 根据单据ID及用户ID批量移除业务锁
     * 
     * @param bizIds
     * @throws AbstractIntegratedException
     */
    void deleteLocksByBizIds(List<String> bizIds, String userId) throws AbstractIntegratedException, SQLException;

    /**
     * 根据单据ID查询业务锁，适用于单据上一个锁的情况
     * 
     * @param bizId
     * @return
     * @throws AbstractIntegratedException
     */
    BizLockPO queryLock(String bizId) throws AbstractIntegratedException, SQLException;

    /**
     * 根据单据ID批量查询单据上的所有业务锁
     * 
     * @param bizIds
     * @return
     * @throws AbstractIntegratedException
     */
    List<BizLockPO> queryLocks(List<String> bizIds) throws AbstractIntegratedException, SQLException;

}
