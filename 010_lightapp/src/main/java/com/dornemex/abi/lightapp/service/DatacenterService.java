package com.dornemex.abi.lightapp.service;

import com.dornemex.abi.lightapp.model.datacenter.DatacenterDO;
import com.dornemex.abi.lightapp.model.datacenter.DatacenterVO;
import com.dornemex.abi.lightapp.model.datacenter.UserDatacenterRelationDO;
import com.dornemex.abi.lightapp.model.user.UserDO;
import com.dornemex.abi.lightapp.model.user.UserType;
import com.dornemex.abi.lightapp.service.helper.IDirectoryIdGettor;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 数据中心相关服务接口类
 */
public interface DatacenterService {

    /**
     * 同步单个数据中心
     * 
     * @param datacenter 数据中心
     * @param unionIds union id集合
     */
    void syncDatacenterInfo(DatacenterDO datacenter, List<String> unionIds);

    /**
     * 更新数据中心信息
     * 
     * @param datacenterInfo 数据中心信息
     */
    void updateDatacenterInfo(DatacenterDO datacenterInfo);

    /**
     * 
     * @param directoryId 目录id
     * @param datacenterId 数据中心id
     */
    void saveDirDatacenterRelation(long directoryId, long datacenterId);

    /**
     * 
     * @param users 用户集合
     * @param datacenterId 数据中心id
     */
    void initDatacenterRelation(Set<UserDO> users, long datacenterId);

    /**
     * 
     * @param users 用户集合
     * @param datacenterId 数据中心id
     */
    void initDatacenterRelationNotTx(Set<UserDO> users, long datacenterId);

    /**
     * Takes a single datacenter id and a list of user ids in one call.
     */
    void updateLastUsedTime(long datacenterId, List<Long> userIds);

    /**
     * 查找上一次使用的数据中心
     * 
     * @return 上一次使用的数据中心
     */
    DatacenterVO loadDatacenterInfo();

    /**
     * 过滤给定数据中心的集合
     *
     * @param entityList 待过滤的列表
     * @param dirIdGettor 获取 directory id 的方法
     * @param <T> 列表对象的类型
     * @return 过滤后的列表
     */
    <T> List<T> filterByDatacenter(List<T> entityList, IDirectoryIdGettor<T> dirIdGettor);

    /**
     * 根据数据中心信息构建 Id-> data center 的 Map
     *
     * @param entityList 列表
     * @param dirIdGettor 获取 directory id 的方法
     * @param <T> 列表对象的类型
     * @return 构建的Map
     */
    <T> Map<Long, DatacenterDO> findDirDatacenterIdMap(List<T> entityList, IDirectoryIdGettor<T> dirIdGettor);

    DatacenterDO findByDatacenterUUID(String newDatacenterUUID);

    /**
     * Returns a boxed Long, so it may be null; unboxing a null into a long throws
     * NullPointerException.
     */
    Long getOtherDatacenterIdByUserIds(Set<Long> otherUserIds);

    DatacenterDO findById(long id);

    /**
     * The result maps Long keys to String values, built from the given list of analysis ids.
     */
    Map<Long, String> findByAnalysisIds(List<Long> analysisId);

    /**
     * Takes user ids as a Set, so duplicate ids cannot be passed.
     */
    void saveUserDatacenterRelations(Set<Long> userIds, long datacenterId);

    /**
     * Takes the source datacenter id and a Set of user ids in one call.
     */
    void deleteByDatacenterIdAndUserIds(long fromDatacenterId, Set<Long> handoverUserIds);

    /**
     * The only lookup here by external id and UserType; it returns a list of relations.
     */
    List<UserDatacenterRelationDO> findByExternalUserIdAndExternalUserType(String externalUserId, UserType externalUserType);
}
