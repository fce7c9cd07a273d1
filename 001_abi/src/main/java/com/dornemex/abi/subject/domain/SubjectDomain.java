/*
 * Manages subjects and the directories that group them within a space, checking existence, name
 * clashes, parent cycles and nesting depth before it delegates storage to lazily created DAOs.
 * Cascading operations run in a fixed order: deleting a subject removes its resources, then its
 * resource directories, then the subject row, and copying a subject recreates the subject, then
 * its resource directory tree, then its resources. saveWithConfig and copySubject wrap their work
 * in one transaction from the shared tx object, and any failure there rolls everything back. Tree
 * builders group flat directory and subject lists by parent id, treating null as "", and walk them
 * from a synthetic root. Data-profile status reads profile, AI table config and table file rows
 * directly through dbExecutor.
 */
package com.dornemex.abi.subject.domain;

import com.dornemex.abi.ai.config.domain.AiDataQueryConfigDomain;
import com.dornemex.abi.ai.config.model.vo.SubjectConfigVO;
import com.dornemex.abi.collaborationspace.domain.CollaborationSpaceDomain;
import com.dornemex.abi.collaborationspace.model.CollaborationSpaceVO;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.resource.dao.IResourceDirectoryDao;
import com.dornemex.abi.resource.dao.impl.ResourceDirectoryDaoImpl;
import com.dornemex.abi.resource.domain.ResourceDomain;
import com.dornemex.abi.resource.exception.ResourceDirectoryNameDuplicateException;
import com.dornemex.abi.resource.exception.SubjectResourceManagementException;
import com.dornemex.abi.resource.model.ResourceDirectoryPO;
import com.dornemex.abi.resource.model.ResourceDirectoryVO;
import com.dornemex.abi.resource.model.ResourcePO;
import com.dornemex.abi.resource.model.ResourceVO;
import com.dornemex.abi.subject.dao.newabi.ISubjectDao;
import com.dornemex.abi.subject.dao.newabi.ISubjectDirectoryDao;
import com.dornemex.abi.subject.dao.newabi.impl.SubjectDaoImpl;
import com.dornemex.abi.subject.dao.newabi.impl.SubjectDirectoryDaoImpl;
import com.dornemex.abi.subject.exception.SubjectDirectoryDepthExceededException;
import com.dornemex.abi.subject.exception.SubjectDirectoryDuplicateNameException;
import com.dornemex.abi.subject.exception.SubjectDirectoryHasSubjectsException;
import com.dornemex.abi.subject.exception.SubjectDirectoryInvalidParentException;
import com.dornemex.abi.subject.exception.SubjectDirectoryNotFoundException;
import com.dornemex.abi.subject.exception.SubjectDuplicateNameException;
import com.dornemex.abi.subject.exception.SubjectManagementException;
import com.dornemex.abi.subject.exception.SubjectNotFoundException;
import com.dornemex.abi.subject.model.SpaceSubjectVO;
import com.dornemex.abi.subject.model.SubjectDetailConfigVO;
import com.dornemex.abi.subject.model.SubjectDirectoryPO;
import com.dornemex.abi.subject.model.SubjectDirectoryTreeVO;
import com.dornemex.abi.subject.model.SubjectDirectoryVO;
import com.dornemex.abi.subject.model.SubjectPO;
import com.dornemex.abi.subject.model.SubjectTreeVO;
import com.dornemex.abi.subject.model.SubjectVO;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 主题域服务类
 * <p>
 * 负责主题及主题目录的编排、事务控制与业务规则校验
 * </p>
 */
public class SubjectDomain {

    /**
     * Shared by every lazily created DAO and helper domain, and used directly for the data-profile
     * queries.
     */
    private IDBExecutor dbExecutor;
    private UserContext userContext;
    /**
     * Only the three-argument constructor sets this, so saveWithConfig and copySubject, which call
     * beginRequired, markRollback and end on it, need an instance built that way.
     */
    private ITransactionManagement tx;
    /**
     * This field and the helper fields below start null and are filled on first use by their
     * getters, so each instance keeps one of each.
     */
    private ISubjectDao dao;
    private ISubjectDirectoryDao directoryDao;
    private ResourceDomain resourceDomain;
    private IResourceDirectoryDao resourceDirectoryDao;
    private CollaborationSpaceDomain collaborationSpaceDomain;

    /**
     * Formats the profile update time written into SubjectConfigVO.dataProfileUpdatedAt.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Leaves tx null; fit only for calls that do not open a transaction here.
     */
    public SubjectDomain(UserContext userContext, IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
        this.userContext = userContext;
    }

    public SubjectDomain(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        this.dbExecutor = dbExecutor;
        this.userContext = userContext;
        this.tx = tx;
    }

    private ISubjectDao getDao() {
        if (dao == null) {
            dao = new SubjectDaoImpl(dbExecutor);
        }
        return dao;
    }

    private ISubjectDirectoryDao getDirectoryDao() {
        if (directoryDao == null) {
            directoryDao = new SubjectDirectoryDaoImpl(dbExecutor);
        }
        return directoryDao;
    }

    private AiDataQueryConfigDomain getAiDataQueryConfigDomain() {
        return AiDataQueryConfigDomain.getInstance(dbExecutor);
    }
    
    /**
     * The ResourceDomain receives this instance's tx, so resource deletes and copies join the same
     * transaction as the caller.
     */
    private ResourceDomain getResourceDomain() {
        if (resourceDomain == null) {
            resourceDomain = new ResourceDomain(userContext, dbExecutor);
            resourceDomain.setTx(tx);
        }
        return resourceDomain;
    }

    private IResourceDirectoryDao getResourceDirectoryDao() {
        if (resourceDirectoryDao == null) {
            resourceDirectoryDao = new ResourceDirectoryDaoImpl(dbExecutor);
        }
        return resourceDirectoryDao;
    }

    private CollaborationSpaceDomain getCollaborationSpaceDomain() {
        if (collaborationSpaceDomain == null) {
            collaborationSpaceDomain = new CollaborationSpaceDomain(tx, dbExecutor, userContext);
        }
        return collaborationSpaceDomain;
    }
    // ============ Subject 业务方法 ============

    public String saveOrUpdate(String spaceId, SubjectPO po) throws SubjectNotFoundException,
            SubjectDuplicateNameException, SubjectDirectoryNotFoundException, AbstractIntegratedException, SQLException {
        // The space id argument overrides any space id already set on po.
        po.setSpaceId(spaceId);
        // A non-empty id means an update: the row must exist, and every null name, description or
        // directory id is filled from the stored row, so callers may send only the fields they
        // change.
        if (!StringUtils.isEmpty(po.getId())) {
            SubjectPO existing = getDao().getById(po.getId());
            if (existing == null) {
                throw new SubjectNotFoundException("Subject不存在: " + po.getId());
            }
            if (po.getName() == null) {
                po.setName(existing.getName());
            }
            if (po.getDescription() == null) {
                po.setDescription(existing.getDescription());
            }
            if (po.getSubjectDirectoryId() == null) {
                po.setSubjectDirectoryId(existing.getSubjectDirectoryId());
            }
        }
        // Runs after the merge, so an update that omits the directory id still checks the stored
        // directory; an empty directory id (root level) skips the check.
        validateSubjectDirectoryExists(spaceId, po.getSubjectDirectoryId());
        // The creator is stamped only on insert, while the modifier is stamped on every save.
        if (StringUtils.isEmpty(po.getId())) {
            po.setCreatorId(userContext.getUserId());
        }
        po.setModifierId(userContext.getUserId());

        // On update the subject's own row is excluded, so keeping its current name is not a clash;
        // the check is scoped to the space and directory.
        String excludeId = StringUtils.isEmpty(po.getId()) ? null : po.getId();
        if (getDao().checkNameExist(spaceId, po.getSubjectDirectoryId(), po.getName(), excludeId)) {
            throw new SubjectDuplicateNameException("Subject名称已存在: " + po.getName());
        }

        // Returns the DAO's id, which on insert is the newly created subject id.
        return getDao().saveOrUpdateSubject(po);
    }

    private void validateSubjectDirectoryExists(String spaceId, String subjectDirectoryId)
            throws SubjectDirectoryNotFoundException, AbstractIntegratedException, SQLException {
        if (StringUtils.isEmpty(subjectDirectoryId)) {
            return;
        }
        SubjectDirectoryPO dir = getDirectoryDao().getById(spaceId, subjectDirectoryId);
        if (dir == null) {
            throw new SubjectDirectoryNotFoundException();
        }
    }

    /**
     * 新增或修改主题，同时保存配置
     *
     * @param po       主题对象
     * @param configVO 配置信息
     * @return 包含 subjectId 和 configId 的 Map
     * @throws AbstractIntegratedException 业务异常
     * @throws SubjectManagementException 操作异常
     */
    public Map<String, String> saveWithConfig(SubjectPO po, SubjectConfigVO configVO) 
            throws AbstractIntegratedException, SubjectManagementException {
        try {
            // The subject save and the config insert or update share one transaction; if either
            // fails, both are rolled back.
            tx.beginRequired();


            // 1. 保存主题
            String id = saveOrUpdate(po.getSpaceId(), po);
            // The config is bound to the saved subject id before it is written, so a new subject
            // and its new config are linked in one call.
            configVO.setSubjectId(id);
            // 2. 保存配置（新增或修改）
            SubjectConfigVO modVO;
            // An empty config id selects insert; otherwise the existing config is updated.
            if (StringUtils.isEmpty(configVO.getId())) {
                // 新增
                modVO= getAiDataQueryConfigDomain().insert(configVO);
      
            } else {
                // 修改
                modVO=getAiDataQueryConfigDomain().update(configVO);
       
            }
            

            // 3. 返回主题ID和配置ID
            Map<String, String> idMap = new HashMap<>(2);
            // The caller reads the result by the fixed keys "id" (subject) and "configId".
            idMap.put("id", id);
            idMap.put("configId", modVO.getId());
            return idMap;
        } catch (Exception e) {
            // Every failure, checked business exceptions included, marks the transaction for
            // rollback and is rethrown wrapped as SubjectManagementException; end always runs in
            // finally.
            tx.markRollback();
            throw new SubjectManagementException(e);
        } finally {
            tx.end();
        }
    }

    /**
     * 获取主题详情，包含配置信息
     *
     * @param id 主题ID
     * @return 包含配置信息的详情VO
     * @throws AbstractIntegratedException 业务异常
     */
    public SubjectDetailConfigVO getDetailWithConfig(String id) throws SQLException, AbstractIntegratedException, SubjectNotFoundException {
        SubjectPO po = getById(id);
        // A subject with no stored config still gets an empty config carrying its subject id, so
        // the detail is never built without a config.
        SubjectConfigVO configVO = getAiDataQueryConfigDomain().findBySubjectId(id);
        if (configVO == null) {
            configVO = new SubjectConfigVO();
            configVO.setSubjectId(id);
        }

        SubjectDetailConfigVO result = new SubjectDetailConfigVO();
        result.setModelVO(po.toVO());
        result.setConfigVO(configVO);
        // Runs after the config is attached to the result and sets the status fields on that same
        // config object.
        fillDataProfileStatus(configVO, id);
        return result;
    }

    /**
     * 查询主题数据画像状态，已创建但已过期也作为稳定状态返回。
     */
    private void fillDataProfileStatus(SubjectConfigVO configVO, final String subjectId) {
        // Status codes compared here: 0 is the default when no profile row exists, 2 is success,
        // and 4 is what a success becomes once it is older than the table files.
        final int statusNotBuilt = 0;
        final int statusSuccess = 2;
        final int statusExpired = 4;
        configVO.setDataProfileStatus(statusNotBuilt);
        try {
            dbExecutor.query("SELECT FSTATUS, FSTATUSMSG, FUPDATETIME FROM T_ABI_AI_DATA_PROFILE WHERE FSUBJECTID=?",
                    new Object[]{subjectId}, new ResultHandler<Void>() {
                        @Override
                        public Void handle(ResultSet rs) throws SQLException {
                            // Only the first profile row for the subject is read.
                            if (rs.next()) {
                                int status = rs.getInt("FSTATUS");
                                Date profileUpdatedTime = rs.getTimestamp("FUPDATETIME");
                                // Example: status 2, profile updated 10:00 and newest enabled
                                // table file 10:05 gives 4; with a newest file at 09:55 the status
                                // stays 2.
                                if (status == statusSuccess
                                        && isDataProfileExpired(subjectId, profileUpdatedTime)) {
                                    status = statusExpired;
                                }
                                configVO.setDataProfileStatus(status);
                                configVO.setDataProfileErrorMsg(rs.getString("FSTATUSMSG"));
                                if (profileUpdatedTime != null) {
                                    configVO.setDataProfileUpdatedAt(dateFormat.format(profileUpdatedTime));
                                }
                            }
                            return null;
                        }
                    });
        } catch (Exception e) {
            // Query failures are only logged, so detail loading never fails because of profile
            // status; the status stays 0 unless the row was already partly applied.
            LogUtil.warn("load data profile status failed, subjectId=" + subjectId + ", " + e.getMessage());
        }
    }

    /**
     * 判断数据画像是否已经过期：数据画像时间早于主题配置数据表文件最新修改时间。
     */
    private boolean isDataProfileExpired(String subjectId, Date profileUpdatedTime) {
        // A profile with no update time is never reported as expired.
        if (profileUpdatedTime == null) {
            return false;
        }
        Date latestDataTableFileTime = queryLatestDataTableFileTime(subjectId);
        // Uses a strict after: a file time equal to the profile time does not expire the profile,
        // and neither does having no file time at all.
        return latestDataTableFileTime != null && latestDataTableFileTime.after(profileUpdatedTime);
    }

    /**
     * 查询主题下已启用AI的数据表文件中最新文件时间。
     */
    private Date queryLatestDataTableFileTime(String subjectId) {
        final List<String> resourceIds = queryEnabledAiTableResourceIds(subjectId);
        // With no enabled AI tables there is nothing to compare, and the IN query below is never
        // built with an empty list.
        if (resourceIds.isEmpty()) {
            return null;
        }
        StringBuilder sql = new StringBuilder("SELECT FRESOURCEID, FCREATETIME, FMODIFIEDTIME FROM T_ABI_DATA_TABLE_FILE")
                .append(" WHERE FRESOURCEID IN (");
        // One placeholder per id: three ids produce "IN (?,?,?)" with params filled in the same
        // order.
        Object[] params = new Object[resourceIds.size()];
        for (int i = 0; i < resourceIds.size(); i++) {
            if (i > 0) {
                sql.append(",");
            }
            sql.append("?");
            params[i] = resourceIds.get(i);
        }
        sql.append(")");
        // A one-element array lets the anonymous handler write back the running maximum.
        final Date[] latest = new Date[1];
        try {
            dbExecutor.query(sql.toString(), params, new ResultHandler<Void>() {
                @Override
                public Void handle(ResultSet rs) throws SQLException {
                    while (rs.next()) {
                        Date modifiedTime = rs.getTimestamp("FMODIFIEDTIME");
                        // A file that was never modified counts by its creation time; rows with
                        // neither time are ignored.
                        if (modifiedTime == null) {
                            modifiedTime = rs.getTimestamp("FCREATETIME");
                        }
                        if (modifiedTime != null && (latest[0] == null || modifiedTime.after(latest[0]))) {
                            latest[0] = modifiedTime;
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            LogUtil.warn("load data table file modified time failed, subjectId=" + subjectId + ", " + e.getMessage());
        }
        // If the query fails partway, the maximum of the rows read so far is returned, or null if
        // none were read.
        return latest[0];
    }

    /**
     * 查询主题配置中已启用AI的数据表资源ID。
     */
    private List<String> queryEnabledAiTableResourceIds(String subjectId) {
        final List<String> resourceIds = new ArrayList<String>();
        try {
            dbExecutor.query("SELECT FTABLEID, FENABLED FROM T_ABI_AI_TABLE_CONFIG WHERE FSUBJECTID=?",
                    new Object[]{subjectId}, new ResultHandler<Void>() {
                        @Override
                        public Void handle(ResultSet rs) throws SQLException {
                            // The LinkedHashSet drops duplicate table ids and keeps first-seen
                            // order.
                            Set<String> uniqueResourceIds = new LinkedHashSet<String>();
                            while (rs.next()) {
                                // Disabled table configs are skipped, and so are blank table ids.
                                if (!rs.getBoolean("FENABLED")) {
                                    continue;
                                }
                                String resourceId = rs.getString("FTABLEID");
                                if (!StringUtils.isBlank(resourceId)) {
                                    uniqueResourceIds.add(resourceId);
                                }
                            }
                            // Ids are added only after the whole result set has been read, so a
                            // failure during the scan leaves the returned list empty.
                            resourceIds.addAll(uniqueResourceIds);
                            return null;
                        }
                    });
        } catch (Exception e) {
            LogUtil.warn("load ai table config failed, subjectId=" + subjectId + ", " + e.getMessage());
        }
        // Never null; empty when the subject has no enabled tables or when loading failed.
        return resourceIds;
    }

    public SubjectPO getById(String id) throws SubjectNotFoundException, AbstractIntegratedException, SQLException {
        SubjectPO po = getDao().getById(id);
        if (po == null) {
            throw new SubjectNotFoundException("Subject不存在: " + id);
        }
        return po;
    }
    public SubjectPO getByName(String spaceId, String name) throws AbstractIntegratedException, SQLException {
        return getDao().getByName(spaceId, name);
    }

    public List<SubjectVO> list(String spaceId, String subjectDirectoryId) throws AbstractIntegratedException, SQLException {
        return getDao().listSubjects(spaceId, subjectDirectoryId);
    }

    /**
     * 根据主题ID列表批量查询主题
     *
     * @param ids 主题ID列表
     * @return 主题列表，ID列表为空时返回空列表
     * @throws AbstractIntegratedException 业务异常
     * @throws SQLException               SQL异常
     */
    public List<SubjectVO> listSubjectsByIds(List<String> ids) throws AbstractIntegratedException, SQLException {
        // Null or empty input returns an empty list without a DAO call.
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }
        List<SubjectPO> poList = getDao().listByIds(ids);
        List<SubjectVO> voList = new ArrayList<>(poList.size());
        for (SubjectPO po : poList) {
            voList.add(po.toVO());
        }
        return voList;
    }

    /**
     * 批量查询当前用户可访问空间下的主题
     *
     * @return 按空间分组的主题列表
     * @throws AbstractIntegratedException 业务异常
     * @throws SQLException               SQL异常
     */
    public List<SpaceSubjectVO> listAccessibleSubjects() throws AbstractIntegratedException, SQLException {
        CollaborationSpaceDomain spaceDomain = getCollaborationSpaceDomain();
        // Asks the collaboration-space domain for the spaces visible to the current user, then
        // runs one subject query per space.
        List<CollaborationSpaceVO> spaces = spaceDomain.loadCollaborationSpaces(null, true, null, null);
        
        List<SpaceSubjectVO> result = new ArrayList<>();
        for (CollaborationSpaceVO space : spaces) {
            List<SubjectVO> subjects = getDao().listSubjects(space.getId(), null);
            // Spaces without subjects are left out of the result.
            if (subjects != null && !subjects.isEmpty()) {
                SpaceSubjectVO vo = new SpaceSubjectVO();
                vo.setSpaceId(space.getId());
                vo.setSpaceName(space.getName());
                vo.setSubjects(subjects);
                result.add(vo);
            }
        }
        
        return result;
    }

    /**
     * 删除主题
     * <p>
     * 删除主题时会级联删除主题下的所有资源和资源目录
     * </p>
     *
     * @param spaceId 空间 ID
     * @param id 主题 ID
     * @throws AbstractIntegratedException 业务异常
     * @throws SQLException SQL异常
     */
    public void delete(String spaceId, String id) throws AbstractIntegratedException, SQLException {
        // Resources go first, then resource directories, then the subject row; the two cascade
        // steps log and swallow their own errors, so the subject is still deleted when they fail.
        deleteAllResourcesUnderSubject(id);
        deleteAllResourceDirectoriesUnderSubject(id);
        getDao().deleteSubject(spaceId, id);
    }

    /**
     * 批量删除主题
     *
     * @param spaceId 空间 ID
     * @param ids 主题 ID 列表
     * @throws SQLException
     * @throws AbstractIntegratedException
     */
    public void batchDelete(String spaceId, List<String> ids) throws AbstractIntegratedException, SQLException {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // Deletes one at a time and opens no transaction itself; an exception stops the loop at
        // that id.
        for (String id : ids) {
            delete(spaceId, id);
        }
    }

    /**
     * 删除主题下的所有资源
     * <p>
     * 查询主题下的所有资源，按资源类型倒序排序后，调用统一的删除接口删除
     * </p>
     *
     * @param subjectId 主题 ID
     */
    private void deleteAllResourcesUnderSubject(String subjectId) {
        try {
            // 查询主题下的所有资源
            List<ResourceVO> allResources = getResourceDomain().listBySubjectId(subjectId);
            // Resources are removed in descending resource-type order, the reverse of the
            // ascending order copyAllResources uses to create them.
            if (allResources == null || allResources.isEmpty()) {
                return;
            }

            // 排序：按资源类型倒序
            allResources.sort(java.util.Comparator.comparing(ResourceVO::getResourceType).reversed());

            // 调用统一的删除接口删除每个资源
            for (ResourceVO resource : allResources) {
                // A failure on one resource is logged and the loop goes on with the rest.
                try {
                    getResourceDomain().delete(resource.getId());
                } catch (Exception e) {
                    LogUtil.error("删除主题[" + subjectId + "]下的资源[" + resource.getId() + "]失败", e);
                }
            }
        } catch (Exception e) {
            LogUtil.error("查询主题[" + subjectId + "]下的资源列表失败", e);
        }
    }

    /**
     * 删除主题下的所有资源目录
     *
     * @param subjectId 主题 ID
     */
    private void deleteAllResourceDirectoriesUnderSubject(String subjectId) {
        try {
            // 查询主题下的所有资源目录
            List<ResourceDirectoryVO> allDirs = getResourceDirectoryDao().findList(subjectId, null);
            if (allDirs == null || allDirs.isEmpty()) {
                return;
            }

            // 按ID批量删除目录
            List<String> dirIds = new ArrayList<>();
            // Collects every directory id of the subject so they can be removed in one deleteByIds
            // call.
            for (ResourceDirectoryVO dir : allDirs) {
                dirIds.add(dir.getId());
            }
            getResourceDirectoryDao().deleteByIds(dirIds);
        } catch (Exception e) {
            LogUtil.error("删除主题[" + subjectId + "]下的资源目录失败", e);
        }
    }

    public void move(String spaceId, String id, String targetDirectoryId) throws AbstractIntegratedException, SQLException, SubjectNotFoundException {
        // Only checks that the subject exists; unlike batchMove, no name check is made in the
        // target directory.
        getById(id);
        getDao().moveSubject(spaceId, id, targetDirectoryId);
    }

    /**
     * 批量移动主题
     * <p>
     * 仅当目标目录下存在同名主题时不允许移动。
     * </p>
     *
     * @param spaceId 空间ID
     * @param ids 主题ID列表
     * @param targetDirectoryId 目标目录 ID
     * @throws AbstractIntegratedException 业务异常
     * @throws SQLException SQL异常
     * @throws SubjectDuplicateNameException 目标目录下存在同名主题时抛出
     */
    public void batchMove(String spaceId, List<String> ids, String targetDirectoryId) throws AbstractIntegratedException, SQLException, SubjectDuplicateNameException {
        // Ids that match no stored subject are silently left out of allSubjects and so take no
        // further part.
        List<SubjectPO> allSubjects = getDao().listByIds(ids);
        // A null target is compared as "" (root), matching how a null current directory is read
        // below.
        String actualTargetDirId = (targetDirectoryId != null) ? targetDirectoryId : "";

        List<SubjectPO> movingSubjects = new ArrayList<>();
        Set<String> movingIdSet = new HashSet<>();
        for (SubjectPO subject : allSubjects) {
            String currentDirId = (subject.getSubjectDirectoryId() != null) ? subject.getSubjectDirectoryId() : "";
            // A subject already in the target directory of this space is skipped: it is neither
            // moved nor reported as failed.
            if (spaceId.equals(subject.getSpaceId()) && actualTargetDirId.equals(currentDirId)) {
                continue;
            }
            movingSubjects.add(subject);
            movingIdSet.add(subject.getId());
        }

        // Names already present in the target, minus subjects that are part of this move, are the
        // names that block a move.
        List<SubjectVO> targetSubjects = getDao().listSubjects(spaceId, actualTargetDirId);
        Set<String> targetNames = new HashSet<>();
        for (SubjectVO vo : targetSubjects) {
            if (!movingIdSet.contains(vo.getId())) {
                targetNames.add(vo.getName());
            }
        }

        List<String> movableIds = new ArrayList<>();
        List<SubjectPO> failedSubjects = new ArrayList<>();
        Set<String> movedNames = new HashSet<>();
        for (SubjectPO subject : movingSubjects) {
            // A subject fails if its name is taken in the target or by an earlier subject in this
            // same batch. Example: moving A "x", B "x" and C "y" into a directory holding "y"
            // moves A, fails B as a batch duplicate, and fails C.
            if (!targetNames.contains(subject.getName()) && movedNames.add(subject.getName())) {
                movableIds.add(subject.getId());
            } else {
                failedSubjects.add(subject);
            }
        }

        int movedCount = 0;
        if (!movableIds.isEmpty()) {
            // The movable subjects are moved in one call with the original, possibly null, target
            // id.
            getDao().batchMoveSubjects(spaceId, movableIds, targetDirectoryId);
            movedCount = movableIds.size();
        }

        if (!failedSubjects.isEmpty()) {
            // The exception is thrown after the partial move, and its message is the JSON summary,
            // so callers learn both how many moved and which failed.
            throw new SubjectDuplicateNameException(buildBatchMoveResultJson(movedCount, failedSubjects));
        }
    }

    /**
     * Builds JSON holding movedCount and a failedSubjects list of {id, name} entries.
     */
    private String buildBatchMoveResultJson(int movedCount, List<SubjectPO> failedSubjects) {
        List<Map<String, String>> failedList = new ArrayList<>();
        for (SubjectPO subject : failedSubjects) {
            Map<String, String> item = new HashMap<>(4);
            item.put("id", subject.getId());
            item.put("name", subject.getName());
            failedList.add(item);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("movedCount", movedCount);
        result.put("failedSubjects", failedList);
        return JsonUtil.encodeToString(result);
    }

    public void updateModifyDate(String id) throws AbstractIntegratedException, SQLException {
        getDao().updateModifyDate(id);
    }

    // ============ SubjectDirectory 业务方法 ============

    /**
     * 保存或更新主题目录
     *
     * @param spaceId 空间 ID
     * @param po 主题目录实体
     * @return 主题目录 ID
     * @throws SubjectDirectoryDuplicateNameException 目录名称重复
     * @throws SubjectDirectoryDepthExceededException 深度超出限制
     * @throws SubjectDirectoryInvalidParentException 不合法的父目录
     * @throws SubjectDirectoryNotFoundException      父级目录不存在
     * @throws SQLException                           SQL异常
     * @throws AbstractIntegratedException            业务异常
     */
    public String saveOrUpdateDirectory(String spaceId, SubjectDirectoryPO po) throws SubjectDirectoryDuplicateNameException,
            SubjectDirectoryDepthExceededException, SubjectDirectoryInvalidParentException, SubjectDirectoryNotFoundException, AbstractIntegratedException, SQLException {
        po.setSpaceId(spaceId);
        // An empty id means a new directory: its parent must exist and not be too deep. An update
        // also rejects the directory itself or any of its descendants as parent, which would
        // create a cycle.
        if (StringUtils.isEmpty(po.getId())) {
            validateParentDirectoryExists(spaceId, po.getParentId());
            validateDirectoryDepth(spaceId, po.getParentId());
            po.setCreatorId(userContext.getUserId());
            po.setModifierId(userContext.getUserId());
            return getDirectoryDao().saveDirectory(po);
        } else {
            // Both self and descendant checks run before the depth check, so the depth walk never
            // meets the cycle this update would create.
            validateParentNotSelf(po.getId(), po.getParentId());
            validateParentDirectoryExists(spaceId, po.getParentId());
            validateParentNotDescendant(spaceId, po.getId(), po.getParentId());
            validateDirectoryDepth(spaceId, po.getParentId());
            po.setModifierId(userContext.getUserId());
            getDirectoryDao().updateDirectory(po);
            return po.getId();
        }
    }

    private void validateParentDirectoryExists(String spaceId, String parentId)
            throws SubjectDirectoryNotFoundException, AbstractIntegratedException, SQLException {
        if (StringUtils.isEmpty(parentId)) {
            return;
        }
        SubjectDirectoryPO dir = getDirectoryDao().getById(spaceId, parentId);
        if (dir == null) {
            throw new SubjectDirectoryNotFoundException();
        }
    }

    private void validateParentNotDescendant(String spaceId, String id, String parentId)
            throws SubjectDirectoryInvalidParentException, AbstractIntegratedException, SQLException {
        String currentId = parentId;
        // Walks upward from the proposed parent; reaching the directory being updated means the
        // parent is one of its descendants. The walk ends at the root or at an ancestor that no
        // longer exists.
        while (!StringUtils.isEmpty(currentId)) {
            if (currentId.equals(id)) {
                throw new SubjectDirectoryInvalidParentException();
            }
            SubjectDirectoryPO dir = getDirectoryDao().getById(spaceId, currentId);
            if (dir == null) {
                break;
            }
            currentId = dir.getParentId();
        }
    }

    private void validateParentNotSelf(String id, String parentId) throws SubjectDirectoryInvalidParentException {
        if (!StringUtils.isEmpty(parentId) && parentId.equals(id)) {
            throw new SubjectDirectoryInvalidParentException();
        }
    }

    private void validateDirectoryDepth(String spaceId, String parentId)
            throws SubjectDirectoryDepthExceededException, AbstractIntegratedException, SQLException {
        // A root-level directory (empty parent) is always within the depth limit.
        if (StringUtils.isEmpty(parentId)) {
            return;
        }
        int parentDepth = calculateDirectoryDepth(spaceId, parentId);
        // calculateDirectoryDepth returns the parent's level plus one, so the limit allows parents
        // up to level 3 and new directories up to level 4.
        if (parentDepth > 4) {
            throw new SubjectDirectoryDepthExceededException();
        }
    }

    private int calculateDirectoryDepth(String spaceId, String directoryId) throws AbstractIntegratedException, SQLException {
        // Starts at 1 and adds one per existing ancestor. Example: a root-level directory P gives
        // 2, its child 3, a grandchild 4 and a great-grandchild 5, which the check above rejects.
        int depth = 1;
        String currentId = directoryId;
        while (!StringUtils.isEmpty(currentId)) {
            SubjectDirectoryPO dir = getDirectoryDao().getById(spaceId, currentId);
            if (dir == null) {
                break;
            }
            depth++;
            currentId = dir.getParentId();
        }
        return depth;
    }

    /**
     * 根据 ID 查询主题目录
     *
     * @param spaceId 空间 ID
     * @param id 主题目录 ID
     * @return 主题目录实体
     * @throws AbstractIntegratedException            业务异常
     * @throws SQLException                           SQL异常
     * @throws SubjectDirectoryNotFoundException      主题目录不存在
     */
    public SubjectDirectoryPO getDirectoryById(String spaceId, String id) throws AbstractIntegratedException, SQLException, SubjectDirectoryNotFoundException {
        SubjectDirectoryPO po = getDirectoryDao().getById(spaceId, id);
        if (po == null) {
            throw new SubjectDirectoryNotFoundException();
        }
        return po;
    }

    /**
     * 列出指定父级下的主题目录
     *
     * @param spaceId 空间 ID
     * @param parentId 父级目录ID，null表示查询根目录
     * @return 主题目录列表
     * @throws AbstractIntegratedException 业务异常
     * @throws SQLException                SQL异常
     */
    public List<SubjectDirectoryVO> listDirectories(String spaceId, String parentId) throws AbstractIntegratedException, SQLException {
        // A null parent is passed as "" so the DAO lists root-level directories.
        return getDirectoryDao().listByParent(spaceId, parentId != null ? parentId : "");
    }

    /**
     * 删除主题目录
     *
     * @param spaceId 空间 ID
     * @param id 主题目录 ID
     * @throws AbstractIntegratedException                     业务异常
     * @throws SQLException                                    SQL异常
     * @throws SubjectDirectoryNotFoundException               主题目录不存在
     * @throws SubjectDirectoryHasSubjectsException             主题目录下有主题时不允许删除
     */
    public void deleteDirectory(String spaceId, String id) throws AbstractIntegratedException, SQLException, SubjectDirectoryNotFoundException, SubjectDirectoryHasSubjectsException {
        getDirectoryById(spaceId, id);
        // Only subjects block deletion; the count is for this directory's id alone.
        int subjectCount = getDirectoryDao().countSubjectsByDirectory(spaceId, id);
        if (subjectCount > 0) {
            throw new SubjectDirectoryHasSubjectsException();
        }
        getDirectoryDao().deleteDirectory(spaceId, id);
    }

    /**
     * 批量删除主题目录
     *
     * @param spaceId 空间 ID
     * @param ids 主题目录 ID 列表
     * @throws AbstractIntegratedException                     业务异常
     * @throws SQLException                                    SQL异常
     * @throws SubjectDirectoryNotFoundException               主题目录不存在
     * @throws SubjectDirectoryHasSubjectsException             主题目录下有主题时不允许删除
     */
    public void batchDeleteDirectories(String spaceId, List<String> ids) throws AbstractIntegratedException, SQLException,
            SubjectDirectoryNotFoundException, SubjectDirectoryHasSubjectsException {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // Every id is checked before anything is deleted, so one missing directory or one holding
        // subjects aborts the whole batch with nothing removed.
        for (String id : ids) {
            getDirectoryById(spaceId, id);
            int subjectCount = getDirectoryDao().countSubjectsByDirectory(spaceId, id);
            if (subjectCount > 0) {
                throw new SubjectDirectoryHasSubjectsException();
            }
        }
        getDirectoryDao().deleteDirectories(spaceId, ids);
    }

    /**
     * 构建主题目录树
     *
     * @param spaceId 空间ID
     * @return 目录树结构
     * @throws AbstractIntegratedException 业务异常
     * @throws SQLException                SQL异常
     */
    public SubjectDirectoryTreeVO buildDirectoryTree(String spaceId) throws AbstractIntegratedException, SQLException {
        List<SubjectDirectoryVO> allDirectories = getDirectoryDao().listBySpaceId(spaceId);

        SubjectDirectoryTreeVO rootNode = new SubjectDirectoryTreeVO();
        // The root is a synthetic node with id "root" and name "all", not a stored directory.
        rootNode.setId("root");
        rootNode.setName("all");
        rootNode.setSpaceId(spaceId);

        Map<String, List<SubjectDirectoryVO>> parentIdMap = new HashMap<>();
        for (SubjectDirectoryVO dir : allDirectories) {
            // Null parent ids are grouped under "", the same key the recursion starts from, so
            // root-level directories hang off the synthetic root.
            String parentId = (dir.getParentId() != null) ? dir.getParentId() : "";
            parentIdMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(dir);
        }

        // Only directories reachable from "" through stored parent ids end up in the tree; those
        // whose parent is not in the list never get attached.
        buildDirectoryTreeRecursive(rootNode, parentIdMap, "");

        return rootNode;
    }

    private void buildDirectoryTreeRecursive(SubjectDirectoryTreeVO parentNode,
                                            Map<String, List<SubjectDirectoryVO>> parentIdMap,
                                            String parentId) {
        String actualParentId = (parentId != null) ? parentId : "";
        // Children keep the order in which the DAO returned them.
        List<SubjectDirectoryVO> children = parentIdMap.get(actualParentId);
        if (children == null || children.isEmpty()) {
            return;
        }

        for (SubjectDirectoryVO dir : children) {
            SubjectDirectoryTreeVO childNode = new SubjectDirectoryTreeVO();
            childNode.setId(dir.getId());
            childNode.setName(dir.getName());
            childNode.setSpaceId(dir.getSpaceId());
            childNode.setParentId(dir.getParentId());
            childNode.setCreateDate(dir.getCreateDate());
            childNode.setModifyDate(dir.getModifyDate());

            // Each child's subtree is filled before the child is added to its parent.
            buildDirectoryTreeRecursive(childNode, parentIdMap, dir.getId());

            parentNode.addChild(childNode);
        }
    }

    /**
     * 构建主题树，同时展示目录结构和主题数据
     *
     * @param spaceId 空间ID
     * @return 目录树结构，包含主题数据
     * @throws AbstractIntegratedException 业务异常
     * @throws SQLException                SQL异常
     */
    public SubjectTreeVO buildSubjectTree(String spaceId) throws AbstractIntegratedException, SQLException {
        List<SubjectDirectoryVO> allDirectories = getDirectoryDao().listBySpaceId(spaceId);
        List<SubjectVO> allSubjects = getDao().listSubjects(spaceId, null);

        SubjectTreeVO rootNode = new SubjectTreeVO();
        rootNode.setId("root");
        rootNode.setName("all");
        rootNode.setSpaceId(spaceId);

        // 构建父目录ID到子目录列表的映射
        Map<String, List<SubjectDirectoryVO>> parentIdMap = new HashMap<>();
        for (SubjectDirectoryVO dir : allDirectories) {
            String parentId = (dir.getParentId() != null) ? dir.getParentId() : "";
            parentIdMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(dir);
        }

        // 构建目录ID到主题列表的映射
        Map<String, List<SubjectVO>> subjectDirMap = new HashMap<>();
        for (SubjectVO subject : allSubjects) {
            // Subjects with no directory are keyed under "", so the recursion attaches them to the
            // synthetic root.
            String dirId = (subject.getSubjectDirectoryId() != null) ? subject.getSubjectDirectoryId() : "";
            subjectDirMap.computeIfAbsent(dirId, k -> new ArrayList<>()).add(subject);
        }

        // Subjects whose directory id matches no reachable directory are never attached.
        buildSubjectTreeRecursive(rootNode, parentIdMap, subjectDirMap, "");

        return rootNode;
    }

    private void buildSubjectTreeRecursive(SubjectTreeVO parentNode,
                                          Map<String, List<SubjectDirectoryVO>> parentIdMap,
                                          Map<String, List<SubjectVO>> subjectDirMap,
                                          String parentId) {
        String actualParentId = (parentId != null) ? parentId : "";

        // 递归构建子目录
        List<SubjectDirectoryVO> children = parentIdMap.get(actualParentId);
        if (children != null && !children.isEmpty()) {
            for (SubjectDirectoryVO dir : children) {
                SubjectTreeVO childNode = new SubjectTreeVO();
                childNode.setId(dir.getId());
                childNode.setName(dir.getName());
                childNode.setSpaceId(dir.getSpaceId());
                childNode.setParentId(dir.getParentId());
                childNode.setCreateDate(dir.getCreateDate());
                childNode.setModifyDate(dir.getModifyDate());

                buildSubjectTreeRecursive(childNode, parentIdMap, subjectDirMap, dir.getId());

                parentNode.addChild(childNode);
            }
        }

        // 添加当前目录下的主题数据
        List<SubjectVO> subjects = subjectDirMap.get(actualParentId);
        // A directory's subjects are added after its subdirectories.
        if (subjects != null && !subjects.isEmpty()) {
            for (SubjectVO subject : subjects) {
                parentNode.addSubjectData(subject);
            }
        }
    }

    /**
     * 检查主题是否存在
     *
     * @param subjectId 主题ID
     * @throws SubjectNotFoundException     主题不存在时抛出
     * @throws AbstractIntegratedException  其他业务异常
     * @throws SQLException                 SQL异常
     */
    public void checkSubjectExist(String subjectId) throws SubjectNotFoundException, AbstractIntegratedException, SQLException {
        // Throws the no-argument SubjectNotFoundException, unlike getById, whose message carries
        // the id.
        if (!getDao().existById(subjectId)) {
            throw new SubjectNotFoundException();
        }
    }

    // ============ 复制主题 ============

    /**
     * 复制主题，将已有主题复制为一个新主题
     *
     * @param sourceId          源主题ID
     * @param name              新主题名称，为空时使用源主题名称
     * @param targetSpaceId     目标空间ID，为空时使用源主题所在空间
     * @param targetSubjectDirectoryId 目标主题目录ID
     * @return 新主题ID
     * @throws SubjectManagementException 操作异常
     */
    public String copySubject(String sourceId, String name, String targetSpaceId, String targetSubjectDirectoryId)
            throws SubjectManagementException {
        try {
            // The new subject, its resource directories and its resources are created in one
            // transaction, so a failure at any step rolls back the whole copy.
            tx.beginRequired();

            SubjectPO source = getById(sourceId);

            // With no target space the copy goes into the source's own space.
            String actualSpaceId = StringUtils.isEmpty(targetSpaceId) ? source.getSpaceId() : targetSpaceId;

            // The target directory is checked in the target space, not the source space; an empty
            // directory id means root level.
            validateSubjectDirectoryExists(actualSpaceId, targetSubjectDirectoryId);

            String newName = StringUtils.isEmpty(name) ? source.getName() : name;

            // The copy is refused when the name already exists in the target directory, not
            // renamed.
            if (getDao().checkNameExist(actualSpaceId, targetSubjectDirectoryId, newName, null)) {
                throw new SubjectDuplicateNameException();
            }

            // Only name, description and directory are copied; with no id set, saveOrUpdate treats
            // the subject as new and stamps the current user as creator.
            SubjectPO newSubject = new SubjectPO();
            newSubject.setName(newName);
            newSubject.setDescription(source.getDescription());
            newSubject.setSubjectDirectoryId(targetSubjectDirectoryId);

            String newSubjectId = saveOrUpdate(actualSpaceId, newSubject);

            // Must run before copyAllResources, because the old-to-new directory id map it returns
            // is used to place each copied resource.
            Map<String, String> directoryIdMapping = copyAllResourceDirectories(sourceId, newSubjectId);

            copyAllResources(sourceId, newSubjectId, directoryIdMapping);

            return newSubjectId;
        } catch (Exception e) {
            // Any failure, the duplicate-name check included, rolls back and is rethrown wrapped
            // as SubjectManagementException.
            tx.markRollback();
            throw new SubjectManagementException(e);
        } finally {
            tx.end();
        }
    }

    /**
     * Returns the name unchanged when free; otherwise appends 1, 2, … until a free name is found,
     * for example "Sales" becomes "Sales1", then "Sales2".
     */
    private String resolveNonDuplicateSubjectName(String spaceId, String subjectDirectoryId, String name)
            throws AbstractIntegratedException, SQLException {
        if (!getDao().checkNameExist(spaceId, subjectDirectoryId, name, null)) {
            return name;
        }
        int suffix = 1;
        String candidateName = name + suffix;
        while (getDao().checkNameExist(spaceId, subjectDirectoryId, candidateName, null)) {
            suffix++;
            candidateName = name + suffix;
        }
        return candidateName;
    }

    private Map<String, String> copyAllResourceDirectories(String sourceSubjectId, String targetSubjectId)
            throws AbstractIntegratedException, SQLException, ResourceDirectoryNameDuplicateException {
        List<ResourceDirectoryVO> allDirs = getResourceDirectoryDao().findList(sourceSubjectId, null);
        if (allDirs == null || allDirs.isEmpty()) {
            return new HashMap<>();
        }

        // Groups the source directories by parent id, with null read as "", so the tree copy can
        // start from the root key.
        Map<String, List<ResourceDirectoryVO>> parentIdMap = new HashMap<>();
        for (ResourceDirectoryVO dir : allDirs) {
            String parentId = (dir.getParentId() != null) ? dir.getParentId() : "";
            parentIdMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(dir);
        }

        Map<String, String> idMapping = new HashMap<>();
        // idMapping is filled as directories are created and maps each source directory id to its
        // copy's id.
        copyDirectoryTreeRecursive(parentIdMap, "", targetSubjectId, idMapping);
        return idMapping;
    }

    private void copyDirectoryTreeRecursive(Map<String, List<ResourceDirectoryVO>> parentIdMap,
                                             String oldParentId, String targetSubjectId,
                                             Map<String, String> idMapping)
            throws AbstractIntegratedException, SQLException, ResourceDirectoryNameDuplicateException {
        List<ResourceDirectoryVO> children = parentIdMap.get(oldParentId);
        if (children == null || children.isEmpty()) {
            return;
        }

        for (ResourceDirectoryVO dir : children) {
            ResourceDirectoryPO newDir = new ResourceDirectoryPO();
            newDir.setName(dir.getName());
            newDir.setResourceType(dir.getResourceType());
            newDir.setSubjectId(targetSubjectId);
            // Parents are created before recursing into their children, so a child's parent is
            // always in idMapping; an unmapped parent falls back to "" (root).
            newDir.setParentId(StringUtils.isEmpty(oldParentId) ? "" : idMapping.getOrDefault(oldParentId, ""));
            newDir.setCreatorId(userContext.getUserId());
            newDir.setModifierId(userContext.getUserId());

            String newDirId = getResourceDirectoryDao().create(newDir);
            // Recorded before recursing, because the children created next look up this new id.
            idMapping.put(dir.getId(), newDirId);

            copyDirectoryTreeRecursive(parentIdMap, dir.getId(), targetSubjectId, idMapping);
        }
    }

    private void copyAllResources(String sourceSubjectId, String targetSubjectId,
                                   Map<String, String> directoryIdMapping)
            throws AbstractIntegratedException, SQLException, SubjectResourceManagementException {
        List<ResourceVO> allResources = getResourceDomain().listBySubjectId(sourceSubjectId);
        if (allResources == null || allResources.isEmpty()) {
            return;
        }

        // Resources are copied in ascending resource-type order, so lower-typed resources exist in
        // the new subject before higher-typed ones.
        allResources.sort(Comparator.comparing(ResourceVO::getResourceType));

        Map<String, String> resourceIdMapping = new HashMap<>();

        for (ResourceVO resource : allResources) {
            String oldDirId = resource.getResourceDirectoryId();
            // Resources with no directory, or whose directory was not copied, land at the root of
            // the new subject.
            String newDirId = StringUtils.isEmpty(oldDirId) ? "" : directoryIdMapping.getOrDefault(oldDirId, "");

            ResourcePO newResource =
                    getResourceDomain().copyResourceToSubject(
                            resource.getId(), targetSubjectId, newDirId, null, resourceIdMapping);
            // resourceIdMapping is passed to each copy and grows with each one, so every later
            // copy receives the new ids of all resources copied before it.
            resourceIdMapping.put(resource.getId(), newResource.getId());
        }
    }
}
