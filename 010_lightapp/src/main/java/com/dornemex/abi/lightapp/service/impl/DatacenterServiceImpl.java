/*
 * Keeps datacenters and two kinds of link: directory to datacenter and user to datacenter.
 * syncDatacenterInfo is the main write path. It saves the datacenter, then links the directories
 * of the given published analyses and the users of those analyses, all in one transaction.
 * loadDatacenterInfo picks the user's current datacenter and stores it in the shared user context.
 * filterByDatacenter and getOtherDatacenterIdByUserIds read that context value, so they only
 * narrow by datacenter after it has been set. Repositories and services are built lazily by the
 * private getters.
 */
package com.dornemex.abi.lightapp.service.impl;

import com.dornemex.abi.lightapp.context.ContextManager;
import com.dornemex.abi.lightapp.context.TXManageHelper;
import com.dornemex.abi.lightapp.model.analysis.AnalysisDO;
import com.dornemex.abi.lightapp.model.config.ConfigDO;
import com.dornemex.abi.lightapp.model.datacenter.DatacenterBO;
import com.dornemex.abi.lightapp.model.datacenter.DatacenterDO;
import com.dornemex.abi.lightapp.model.datacenter.DatacenterVO;
import com.dornemex.abi.lightapp.model.datacenter.DirDatacenterRelationDO;
import com.dornemex.abi.lightapp.model.datacenter.DisplayMode;
import com.dornemex.abi.lightapp.model.datacenter.UserDatacenterRelationDO;
import com.dornemex.abi.lightapp.model.user.UserDO;
import com.dornemex.abi.lightapp.model.user.UserType;
import com.dornemex.abi.lightapp.repository.AnalysisRepository;
import com.dornemex.abi.lightapp.repository.DatacenterRepository;
import com.dornemex.abi.lightapp.repository.DirDatacenterRepository;
import com.dornemex.abi.lightapp.repository.UserDatacenterRepository;
import com.dornemex.abi.lightapp.service.ConfigService;
import com.dornemex.abi.lightapp.service.DatacenterService;
import com.dornemex.abi.lightapp.service.UserService;
import com.dornemex.abi.lightapp.service.helper.IDirectoryIdGettor;
import com.dornemex.abi.lightapp.thirdapp.AbstractUserContext;
import com.dornemex.abi.lightapp.util.BeanUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 数据集服务：数据集、目录与数据集的关联、用户与数据集的关联
 */
public class DatacenterServiceImpl implements DatacenterService {

    private DatacenterRepository datacenterRepository;

    private DirDatacenterRepository dirDatacenterRepository;

    private UserDatacenterRepository userDatacenterRepository;

    private AnalysisRepository analysisRepository;

    private UserService userService;

    private ConfigService configService;

    /**
     * Created on first use and reused after that; every getter below follows the same pattern.
     */
    private DatacenterRepository getDatacenterRepository() {
        if (datacenterRepository == null) {
            datacenterRepository = new DatacenterRepository();
        }
        return datacenterRepository;
    }

    private DirDatacenterRepository getDirDatacenterRepository() {
        if (dirDatacenterRepository == null) {
            dirDatacenterRepository = new DirDatacenterRepository();
        }
        return dirDatacenterRepository;
    }

    private UserDatacenterRepository getUserDatacenterRepository() {
        if (userDatacenterRepository == null) {
            userDatacenterRepository = new UserDatacenterRepository();
        }
        return userDatacenterRepository;
    }

    private AnalysisRepository getAnalysisRepository() {
        if (analysisRepository == null) {
            analysisRepository = new AnalysisRepository();
        }
        return analysisRepository;
    }

    private UserService getUserService() {
        if (userService == null) {
            userService = new UserServiceImpl();
        }
        return userService;
    }

    private ConfigService getConfigService() {
        if (configService == null) {
            configService = new ConfigServiceImpl();
        }
        return configService;
    }

    /**
     * 保存数据集，并把发布分析所在的目录、分析的用户关联到数据集
     */
    @Override
    public void syncDatacenterInfo(DatacenterDO datacenter, List<String> publishIds) {
        // Every exit, including the early return, passes through finally and ends the transaction.
        // Any failure marks it for rollback and is rethrown unchecked, so the datacenter save is
        // undone along with the links.
        try {
            TXManageHelper.beginRequired();
            long datacenterId = saveOrUpdateDatacenter(datacenter);
            if (publishIds == null || publishIds.isEmpty()) {
                return;
            }
            // A set, so several analyses in one directory give only one relation.
            Set<Long> directoryIds = new HashSet<Long>();
            for (AnalysisDO analysisDO : getAnalysisRepository().findDirMapByPublishIds(publishIds)) {
                directoryIds.add(analysisDO.getDirectoryId());
            }
            // Directories already linked to this datacenter are skipped to avoid rewriting them.
            // saveDirDatacenterRelation would also move a directory away from any other
            // datacenter.
            Set<Long> relatedDirIds = new HashSet<Long>(getDirDatacenterRepository().findByDatacenterId(datacenterId));
            for (Long directoryId : directoryIds) {
                if (!relatedDirIds.contains(directoryId)) {
                    saveDirDatacenterRelation(directoryId, datacenterId);
                }
            }
            // Uses the non-transactional variant because the transaction is already open here.
            initDatacenterRelationNotTx(getUserService().findAllUserDOByPublishIds(publishIds), datacenterId);
        } catch (Exception e) {
            TXManageHelper.markRollback();
            throw new RuntimeException(e);
        } finally {
            TXManageHelper.end();
        }
    }

    /**
     * Matches on datacenter UUID. A new datacenter has its incoming id cleared before the first
     * save. For an existing one, only the account name and a non-null product type are copied; all
     * other stored fields are kept. Returns the id that saveOrUpdate reports.
     */
    private long saveOrUpdateDatacenter(DatacenterDO datacenter) {
        DatacenterDO existed = getDatacenterRepository().findByDatacenterUUID(datacenter.getDatacenterUUID());
        if (existed == null) {
            datacenter.setId(0);
            return getDatacenterRepository().saveOrUpdate(datacenter);
        }
        existed.setAccountName(datacenter.getAccountName());
        if (datacenter.getProductType() != null) {
            existed.setProductType(datacenter.getProductType());
        }
        return getDatacenterRepository().saveOrUpdate(existed);
    }

    @Override
    public void updateDatacenterInfo(DatacenterDO datacenterInfo) {
        // Only updates; an unknown UUID is silently ignored and never creates a datacenter.
        DatacenterDO existed = getDatacenterRepository().findByDatacenterUUID(datacenterInfo.getDatacenterUUID());
        if (existed != null) {
            saveOrUpdateDatacenter(datacenterInfo);
        }
    }

    @Override
    public void saveDirDatacenterRelation(long directoryId, long datacenterId) {
        // Removing every existing link of the directory first means a directory is linked to at
        // most one datacenter; the latest call wins.
        getDirDatacenterRepository().deleteByDirectoryId(directoryId);
        DirDatacenterRelationDO relationDO = new DirDatacenterRelationDO();
        relationDO.setDirectoryId(directoryId);
        relationDO.setDatacenterId(datacenterId);
        getDirDatacenterRepository().saveOrUpdate(relationDO);
    }

    @Override
    public void initDatacenterRelation(Set<UserDO> users, long datacenterId) {
        try {
            TXManageHelper.beginRequired();
            initDatacenterRelationNotTx(users, datacenterId);
        } catch (Exception e) {
            TXManageHelper.markRollback();
            throw new RuntimeException(e);
        } finally {
            TXManageHelper.end();
        }
    }

    @Override
    public void initDatacenterRelationNotTx(Set<UserDO> users, long datacenterId) {
        Set<Long> userIds = new HashSet<Long>();
        for (UserDO userDO : users) {
            userIds.add(userDO.getId());
        }
        saveUserDatacenterRelations(userIds, datacenterId);
    }

    /**
     * 当前关联记为刚使用
     */
    @Override
    public void updateLastUsedTime(long datacenterId, List<Long> userIds) {
        getUserDatacenterRepository().updateLastUsedTime(datacenterId);
    }

    /**
     * 当前用户关联的数据集，最近使用的为当前数据集
     */
    @Override
    public DatacenterVO loadDatacenterInfo() {
        // Matches relations by external user id and type, not by unionId.
        AbstractUserContext userContext = ContextManager.get().getUserContext();
        List<UserDatacenterRelationDO> relations = findByExternalUserIdAndExternalUserType(
                userContext.getExternalUserId(), userContext.getExternalUserType());
        List<DatacenterBO> datacenterBOs = new ArrayList<DatacenterBO>();
        DatacenterBO current = null;
        for (UserDatacenterRelationDO relation : relations) {
            DatacenterDO datacenterDO = getDatacenterRepository().findById(relation.getDatacenterId());
            // Relations whose datacenter no longer exists are dropped from both the list and the
            // current choice.
            if (datacenterDO == null) {
                continue;
            }
            DatacenterBO datacenterBO = new DatacenterBO();
            BeanUtils.copyProperties(datacenterDO, datacenterBO);
            datacenterBO.setLastUsedTime(relation.getLastUsedTime());
            datacenterBO.setUserDatacenterRelationId(relation.getId());
            datacenterBOs.add(datacenterBO);
            // Current starts as the first relation. A later one replaces it when that one has a
            // time and the current has none or an earlier one. Example: A (no time), B (10:00), C
            // (09:00) gives A, then B, and C stays out. Ties keep the earlier entry because after
            // is strict.
            if (current == null || (datacenterBO.getLastUsedTime() != null && (current.getLastUsedTime() == null
                    || datacenterBO.getLastUsedTime().after(current.getLastUsedTime())))) {
                current = datacenterBO;
            }
        }
        DatacenterVO datacenterVO = new DatacenterVO();
        datacenterVO.setDatacenterBOs(datacenterBOs);
        datacenterVO.setCurrentDatacenterBO(current);
        // 0 datacenters gives NONE, exactly 1 gives SHOW_ALL, and 2 or more give SHOW_LAST_USED.
        datacenterVO.setDisplayMode(datacenterBOs.isEmpty() ? DisplayMode.NONE
                : datacenterBOs.size() == 1 ? DisplayMode.SHOW_ALL : DisplayMode.SHOW_LAST_USED);
        ConfigDO configDO = getConfigService().findByUnionId(userContext.getUnionId());
        if (configDO != null) {
            datacenterVO.setVisitedViewType(configDO.getVisitedViewType());
        }
        // The context datacenter is only set here, and only when one was found; with no relations
        // the old context value is left untouched.
        if (current != null) {
            userContext.setDatacenterDO(current);
        }
        return datacenterVO;
    }

    /**
     * 当前上下文有数据集时只保留该数据集关联目录下的数据
     */
    @Override
    public <T> List<T> filterByDatacenter(List<T> entityList, IDirectoryIdGettor<T> dirIdGettor) {
        DatacenterDO datacenterDO = ContextManager.get().getUserContext().getDatacenterDO();
        // With no current datacenter, the same list object is returned unfiltered. Otherwise a new
        // list is built that keeps the input order.
        if (datacenterDO == null || entityList == null) {
            return entityList;
        }
        Set<Long> dirIds = new HashSet<Long>(getDirDatacenterRepository().findByDatacenterId(datacenterDO.getId()));
        List<T> result = new ArrayList<T>();
        for (T data : entityList) {
            if (dirIds.contains(dirIdGettor.getDirectoryId(data))) {
                result.add(data);
            }
        }
        return result;
    }

    @Override
    public <T> Map<Long, DatacenterDO> findDirDatacenterIdMap(List<T> entityList, IDirectoryIdGettor<T> dirIdGettor) {
        Map<Long, DatacenterDO> result = new HashMap<Long, DatacenterDO>();
        Set<Long> dirIds = new HashSet<Long>();
        for (T entity : entityList) {
            dirIds.add(dirIdGettor.getDirectoryId(entity));
        }
        // Skips the query when there are no directory ids.
        if (dirIds.isEmpty()) {
            return result;
        }
        // Row layout: [0] datacenter id, [1] account name, [2] directory id.
        for (Object[] row : getDirDatacenterRepository().findDatacenterByDirectoryIdIn(dirIds)) {
            DatacenterDO datacenterDO = new DatacenterDO();
            datacenterDO.setId((Long) row[0]);
            datacenterDO.setAccountName((String) row[1]);
            result.put((Long) row[2], datacenterDO);
        }
        return result;
    }

    @Override
    public DatacenterDO findByDatacenterUUID(String newDatacenterUUID) {
        return getDatacenterRepository().findByDatacenterUUID(newDatacenterUUID);
    }

    /**
     * 这些用户关联的、当前数据集以外的一个数据集，没有时为null
     */
    @Override
    public Long getOtherDatacenterIdByUserIds(Set<Long> otherUserIds) {
        if (otherUserIds == null || otherUserIds.isEmpty()) {
            return null;
        }
        DatacenterDO current = ContextManager.get().getUserContext().getDatacenterDO();
        // Returns the first relation, in repository order, that points outside the current
        // datacenter. When there is no current datacenter, the first relation of any kind is
        // returned.
        for (UserDatacenterRelationDO relation : getUserDatacenterRepository().findByUserIdIn(otherUserIds)) {
            if (current == null || relation.getDatacenterId() != current.getId()) {
                return relation.getDatacenterId();
            }
        }
        return null;
    }

    @Override
    public DatacenterDO findById(long id) {
        return getDatacenterRepository().findById(id);
    }

    /**
     * 分析id到其目录所属数据集名称
     */
    @Override
    public Map<Long, String> findByAnalysisIds(List<Long> analysisIds) {
        Map<Long, String> result = new HashMap<Long, String>();
        if (analysisIds == null || analysisIds.isEmpty()) {
            return result;
        }
        List<AnalysisDO> analysisDOs = getAnalysisRepository().findByIdIn(analysisIds);
        Map<Long, DatacenterDO> dirMap = findDirDatacenterIdMap(analysisDOs, new IDirectoryIdGettor<AnalysisDO>() {
            @Override
            public long getDirectoryId(AnalysisDO data) {
                return data.getDirectoryId();
            }
        });
        // Analyses whose directory is not linked to any datacenter are left out of the map instead
        // of mapping to null.
        for (AnalysisDO analysisDO : analysisDOs) {
            DatacenterDO datacenterDO = dirMap.get(analysisDO.getDirectoryId());
            if (datacenterDO != null) {
                result.put(analysisDO.getId(), datacenterDO.getAccountName());
            }
        }
        return result;
    }

    @Override
    public void saveUserDatacenterRelations(Set<Long> userIds, long datacenterId) {
        // Adds only missing links. Existing links are left untouched, so their last used time is
        // not refreshed.
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        Set<Long> existed = new HashSet<Long>();
        for (UserDatacenterRelationDO relation : getUserDatacenterRepository().findByDatacenterIdAndUserIdIn(datacenterId, userIds)) {
            existed.add(relation.getUserId());
        }
        // All links created in one call share this timestamp.
        Date now = new Date();
        for (Long userId : userIds) {
            if (existed.contains(userId)) {
                continue;
            }
            UserDatacenterRelationDO relation = new UserDatacenterRelationDO();
            relation.setUserId(userId);
            relation.setDatacenterId(datacenterId);
            relation.setLastUsedTime(now);
            getUserDatacenterRepository().saveOrUpdate(relation);
        }
    }

    @Override
    public void deleteByDatacenterIdAndUserIds(long fromDatacenterId, Set<Long> handoverUserIds) {
        getUserDatacenterRepository().deleteByDatacenterIdAndUserIds(fromDatacenterId, handoverUserIds);
    }

    @Override
    public List<UserDatacenterRelationDO> findByExternalUserIdAndExternalUserType(String externalUserId, UserType externalUserType) {
        // externalUserType must not be null, because toPersistance is called on it directly.
        return getUserDatacenterRepository().findByExternalUserIdAndExternalUserType(externalUserId,
                externalUserType.toPersistance());
    }
}
