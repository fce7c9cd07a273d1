/*
 * Manages subject resources: it creates, updates, deletes, moves, copies and names them, and
 * builds them into a typed directory tree for display. Each public operation reads and writes
 * through lazily created DAOs that share one database executor. Work on a resource's content goes
 * to the content operator registered for its type. The delete path that has an operator and
 * copyResourceWithTx both run inside the transaction manager set by setTx, so setTx must be called
 * before them. saveOrUpdateWithoutTx and the plain copy methods leave transaction boundaries to
 * the caller. Every create or update through saveOrUpdateWithoutTx ends by logging the resource as
 * the current user's last edited one in its subject.
 */
package com.dornemex.abi.resource.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.lock.domain.BizLockDomain;
import com.dornemex.abi.lock.model.BizLockTypeEnum;
import com.dornemex.abi.lock.model.BizLockVO;
import com.dornemex.abi.newpublish.dao.IPublishDao;
import com.dornemex.abi.newpublish.dao.impl.PublishDaoImpl;
import com.dornemex.abi.operationlog.dao.IBizOperationLogDao;
import com.dornemex.abi.operationlog.dao.enums.BizOperationEnum;
import com.dornemex.abi.operationlog.dao.impl.BizOperationLogDaoImpl;
import com.dornemex.abi.resource.dao.IResourceDao;
import com.dornemex.abi.resource.dao.IResourceDirectoryDao;
import com.dornemex.abi.resource.dao.impl.ResourceDaoImpl;
import com.dornemex.abi.resource.dao.impl.ResourceDirectoryDaoImpl;
import com.dornemex.abi.resource.exception.ResourceDirectoryNotFoundException;
import com.dornemex.abi.resource.exception.SubjectResourceDuplicateNameException;
import com.dornemex.abi.resource.exception.SubjectResourceManagementException;
import com.dornemex.abi.resource.exception.SubjectResourceNoDatasourceException;
import com.dornemex.abi.resource.exception.SubjectResourceNoDatasourceForAnalysisException;
import com.dornemex.abi.resource.exception.SubjectResourceNotFoundException;
import com.dornemex.abi.resource.model.ResourceDirectoryVO;
import com.dornemex.abi.resource.model.ResourcePO;
import com.dornemex.abi.resource.model.ResourceTreeItemVO;
import com.dornemex.abi.resource.model.ResourceTreeNodeVO;
import com.dornemex.abi.resource.model.ResourceType;
import com.dornemex.abi.resource.model.ResourceVO;
import com.dornemex.abi.resource.model.SubjectChartVO;
import com.dornemex.abi.resource.operator.ResourceContentOperator;
import com.dornemex.abi.resource.operator.ResourceOperatorRegistry;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 资源领域服务
 *
 * <p>负责资源的核心业务逻辑，包括资源的增删改查、移动、重命名等操作。
 * 同时负责协调各类型资源的内容操作（通过 ResourceContentOperator 接口）。
 */
public class ResourceDomain {
    
    /**
     * Every lazily created DAO uses this executor, and content operators receive it too, so all of
     * them issue SQL through the same executor.
     */
    private final IDBExecutor dbExecutor;
    /**
     * Supplies the current user ID for audit fields, for lock ownership checks and for last-edited
     * logging.
     */
    private final UserContext userContext;
    /**
     * Null until setTx is called. delete (when an operator exists) and copyResourceWithTx call it
     * directly, and it is also handed to content operators and to BizLockDomain.
     */
    private ITransactionManagement tx;
    /**
     * Created on first use by getDao and reused for the life of this object. The three DAO fields
     * below follow the same lazy pattern.
     */
    private IResourceDao dao;
    private IResourceDirectoryDao resourceDirectoryDao;
    private IBizOperationLogDao bizOperationLogDao;
    private IPublishDao publishDao;
    
    /**
     * Only the user context and executor are required here. DAOs are built on demand and the
     * transaction manager is injected separately.
     */
    public ResourceDomain(UserContext userContext, IDBExecutor dbExecutor) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
    }
    
    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }
    
    private IResourceDao getDao() {
        if (dao == null) {
            dao = new ResourceDaoImpl(dbExecutor);
        }
        return dao;
    }
    
    private IResourceDirectoryDao getResourceDirectoryDao() {
        if (resourceDirectoryDao == null) {
            resourceDirectoryDao = new ResourceDirectoryDaoImpl(dbExecutor);
        }
        return resourceDirectoryDao;
    }
    
    private IBizOperationLogDao getBizOperationLogDao() {
        if (bizOperationLogDao == null) {
            bizOperationLogDao = new BizOperationLogDaoImpl(dbExecutor);
        }
        return bizOperationLogDao;
    }
    
    private IPublishDao getPublishDao() {
        if (publishDao == null) {
            publishDao = new PublishDaoImpl(dbExecutor);
        }
        return publishDao;
    }
    
    /**
     * 保存资源（不含内容）
     */
    private String saveResource(ResourcePO po) throws SubjectResourceDuplicateNameException,
            AbstractIntegratedException, SQLException {
        // 设置审计字段
        po.setCreatorId(userContext.getUserId());
        // On a new record the modifier is the same user as the creator. Both values overwrite
        // whatever the caller put on the PO.
        po.setModifierId(userContext.getUserId());
        // Two separate new Date() calls, so create time and modified time can differ by a few
        // milliseconds.
        po.setCreateTime(new Date());
        po.setModifiedTime(new Date());
        // The new ID is returned rather than set on the PO, so callers such as copyResource set it
        // back themselves.
        return getDao().saveResource(po);
    }
    
    /**
     * 更新资源信息（不含内容）
     */
    private void updateResource(ResourcePO po) throws SubjectResourceDuplicateNameException,
            SubjectResourceNotFoundException, AbstractIntegratedException, SQLException {
        ResourcePO existing = getDao().getById(po.getId());
        // This extra read rejects unknown IDs and also supplies stored values for fields the
        // caller left null.
        if (existing == null) {
            throw new SubjectResourceNotFoundException();
        }
        // 如果请求未提供 subjectId 或 type，使用数据库中的值
        if (po.getSubjectId() == null) {
            po.setSubjectId(existing.getSubjectId());
        }
        if (po.getType() == null) {
            po.setType(existing.getType());
        }
        // 设置审计字段（创建人/创建时间由调用方设置）
        po.setModifierId(userContext.getUserId());
        // Creator ID and create time are not set here. saveOrUpdateWithGenerateName copies them
        // from the stored row before calling in.
        po.setModifiedTime(new Date());
        getDao().updateResource(po);
    }
    
    /**
     * 根据ID获取资源信息
     */
    public ResourcePO getById(String id) throws SubjectResourceNotFoundException, AbstractIntegratedException,
            SQLException {
        ResourcePO po = getDao().getById(id);
        // Turns the DAO's null into SubjectResourceNotFoundException, so callers of this method
        // never receive null.
        if (po == null) {
            throw new SubjectResourceNotFoundException();
        }
        return po;
    }
    
    /**
     * 根据主题id、资源类型code、资源名称 查询资源是否存在
     */
    public ResourcePO findBySubjectAndTypeAndName(String subjectId, String resourceType, String name) throws AbstractIntegratedException,
            SQLException {
        // Unlike getById, this raises no exception for a missing match and returns the DAO result
        // as is.
        return getDao().findBySubjectAndTypeAndName(subjectId, resourceType, name);
    }
    
    /**
     * 根据主题ID查询资源列表
     */
    public List<ResourceVO> listBySubjectId(String subjectId) throws AbstractIntegratedException, SQLException {
        List<ResourceVO> resources = getDao().listBySubjectId(subjectId);
        // Names are filled in place on the returned VOs, using one batched user lookup for the
        // whole list.
        fillUserNames(resources);
        return resources;
    }
    
    /**
     * 根据资源目录ID查询资源列表
     */
    public List<ResourceVO> listByDirectoryId(String resourceDirectoryId) throws AbstractIntegratedException, SQLException {
        List<ResourceVO> resources = getDao().listByDirectoryId(resourceDirectoryId);
        fillUserNames(resources);
        return resources;
    }
    
    /**
     * 批量填充用户名称
     */
    private void fillUserNames(List<ResourceVO> resources) {
        // Null or empty lists return at once, so no user lookup runs with no IDs.
        if (resources == null || resources.isEmpty()) {
            return;
        }
        // 收集所有创建人和修改人ID
        Set<String> userIds = new HashSet<>();
        // The set removes duplicates, so a user who created or modified many resources is looked
        // up only once. Empty IDs are skipped.
        for (ResourceVO vo : resources) {
            if (!StringUtils.isEmpty(vo.getCreatorId())) {
                userIds.add(vo.getCreatorId());
            }
            if (!StringUtils.isEmpty(vo.getModifierId())) {
                userIds.add(vo.getModifierId());
            }
        }
        // If no resource carries a creator or modifier ID, no lookup is made and every name stays
        // unset.
        if (userIds.isEmpty()) {
            return;
        }
        //批量查询用户名称
        Map<String, String> userNameMap = IntegratedHelper.getUserNamesByUserIds(new ArrayList<>(userIds));
        //填充用户名称
        for (ResourceVO vo : resources) {
            // Creator and modifier names come from the same map, keyed by the raw IDs stored on
            // each VO.
            vo.setCreatorName(userNameMap.get(vo.getCreatorId()));
            vo.setModifierName(userNameMap.get(vo.getModifierId()));
        }
    }

    /**
     * 根据主题ID和资源类型查询资源列表
     */
    public List<ResourceVO> listBySubjectIdAndResourceType(String subjectId, ResourceType resourceType) throws AbstractIntegratedException, SQLException {
        // Unlike listBySubjectId, this method does not fill creator or modifier names.
        return getDao().listBySubjectIdAndType(subjectId, resourceType);
    }
    
    /**
     * 删除资源（级联删除内容）
     * 存在内容操作类时，内容清理与资源删除在同一事务中执行
     */
    public void delete(String id) throws SubjectResourceNotFoundException, AbstractIntegratedException,
            SQLException {
        // 1. 获取资源信息
        ResourcePO po = getDao().getById(id);
        // A missing resource fails before any operator lookup, so no transaction is opened and
        // nothing is deleted.
        if (po == null) {
            throw new SubjectResourceNotFoundException();
        }
        
        // 2. 获取对应类型的操作类，执行内容清理
        ResourceContentOperator operator = ResourceOperatorRegistry.getOperator(ResourceType.fromCode(po.getType()));
        // Content cleanup and the row delete share one transaction. If either throws, the unit is
        // marked for rollback and the error is rethrown, and end() runs in finally on every path.
        if (operator != null) {
            try {
                tx.beginRequired();
                operator.deleteContent(po, userContext, dbExecutor, tx);
                getDao().delete(id);
            } catch (Exception e) {
                tx.markRollback();
                // Rethrowing the caught Exception compiles because Java's precise rethrow limits
                // it to the checked exceptions the try block can throw, and this method declares
                // those.
                throw e;
            } finally {
                tx.end();
            }
        } else {
            // 如果没有对应的操作类，直接删除资源记录
            getDao().delete(id);
        }
    }
    
    /**
     * 移动资源到指定目录
     *
     * @param id 资源 ID
     * @param targetDirectoryId 目标目录 ID（为空表示移动到根目录）
     * @throws SubjectResourceNotFoundException 资源不存在
     * @throws ResourceDirectoryNotFoundException 目标目录不存在
     * @throws AbstractIntegratedException 系统异常
     * @throws SQLException 数据库异常
     */
    public void moveResource(String id, String targetDirectoryId) throws SubjectResourceNotFoundException,
            ResourceDirectoryNotFoundException, AbstractIntegratedException, SQLException {
        // 校验资源存在
        getById(id);

        // 校验目标目录存在（如果不是根目录）
        validateResourceDirectoryExists(targetDirectoryId);

        // 执行移动操作，将 null 转换为空字符串
        String actualDirectoryId = StringUtils.isEmpty(targetDirectoryId) ? "" : targetDirectoryId;
        // A null or empty target is stored as the empty string, which the tree builder treats as
        // root level. Both the resource and the target directory were checked above, and each
        // raises its own not-found exception.
        getDao().moveResource(id, actualDirectoryId, userContext.getUserId());
    }

    /**
     * 校验资源目录是否存在
     *
     * @param resourceDirectoryId 目录 ID
     * @throws ResourceDirectoryNotFoundException 目录不存在
     */
    private void validateResourceDirectoryExists(String resourceDirectoryId) throws ResourceDirectoryNotFoundException,
            AbstractIntegratedException, SQLException {
        // 空值表示根目录，无需校验
        if (StringUtils.isEmpty(resourceDirectoryId)) {
            return;
        }
        // Any non-null row from findById counts as existing. Its subject and type are not compared
        // with those of the resource being moved.
        if (getResourceDirectoryDao().findById(resourceDirectoryId) == null) {
            throw new ResourceDirectoryNotFoundException();
        }
    }

    /**
     * 校验数据分析资源必须已存在数据源
     *
     * @param subjectId 主题 ID
     * @param resourceType 资源类型
     * @throws SubjectResourceNoDatasourceForAnalysisException 无数据源
     */
    private void validateDataTypeResourceRequired(String subjectId, String resourceType)
            throws AbstractIntegratedException, SQLException, SubjectResourceManagementException {
        // There are three cases. Data sources pass unchecked. Data analysis needs at least one
        // data-source resource in the subject. Every other type needs at least one data-type
        // resource. Each failing case raises its own exception.
        ResourceType type = ResourceType.fromCode(resourceType);

        // 数据源资源不需要校验，它是被校验的目标
        if (type == ResourceType.DATA_SOURCE) {
            return;
        }

        // 如果是数据分析且主题下没有数据源资源时报错
        if (type == ResourceType.DATA_ANALYSIS) {
            // Returning after this check keeps data analysis from also going through the broader
            // data-type check below.
            if (!getDao().hasDataSourceResource(subjectId)) {
                throw new SubjectResourceNoDatasourceForAnalysisException();
            }
            return;
        }

        // 其他类型资源都需要校验是否存在数据类型资源
        if (!getDao().hasDataTypeResource(subjectId)) {
            throw new SubjectResourceNoDatasourceException();
        }
    }
    
    /**
     * 保存资源（不含事务管理，调用方负责事务）
     */
    public String saveOrUpdateWithoutTx(ResourcePO po) throws AbstractIntegratedException, SubjectResourceManagementException, SQLException {
        String id;

        // A null or blank ID selects the create path, and any other ID is treated as an update.
        // For example, an ID of "  " trims to empty, so a new resource is created.
        if (po.getId() == null || po.getId().trim().isEmpty()) {
            // 校验：非数据源类型在创建时需要检查数据源依赖
            validateDataTypeResourceRequired(po.getSubjectId(), po.getType());
            // The dependency check runs only on create, so updating an existing resource never
            // fails for lack of data resources.
            id = saveResource(po);
        } else {
            // 获取原资源名称（用于判断是否需要通知内容操作器重命名）
            ResourcePO existing = getDao().getById(po.getId());
            // The old name must be read before updateResource writes the new one. If the row is
            // missing, oldName is null here and updateResource then throws not-found.
            String oldName = existing != null ? existing.getName() : null;

            // 更新资源信息（内部会查询并保护 subjectId/type）
            updateResource(po);

            // On update, id is the caller's ID. The last-edited entry recorded below uses po's
            // subject, which updateResource fills from the stored row when the caller left it
            // null.
            id = po.getId();

            // 如果名称变化，通知内容操作器进行内部处理
            String newName = po.getName();
            // The rename is forwarded only when both names are non-null and differ. For example,
            // "Sales" to "Sales Q2" calls the operator, while an update carrying a null name does
            // not. existing is always non-null when oldName is non-null.
            if (newName != null && oldName != null && !newName.equals(oldName)) {
                ResourceContentOperator operator = ResourceOperatorRegistry.getOperator(ResourceType.fromCode(existing.getType()));
                if (operator != null) {
                    // The operator receives the tx field as it stands, which is null unless setTx
                    // was called.
                    operator.rename(id, newName, dbExecutor, tx);
                }
            }

        }

        //记录最后一次编辑的资源
        saveLastEditedResource(id, po.getSubjectId());

        return id;
    }

    /**
     * 构建资源树形结构
     *
     * @param subjectId 主题 ID
     * @param resourceType 资源类型（null 表示构建所有类型的资源树）
     * @param filterEmptyFolders 是否过滤空文件夹
     * @return 资源树节点列表（返回指定类型或所有类型的资源节点列表）
     * @throws AbstractIntegratedException 系统异常
     * @throws SQLException 数据库异常
     */
    public List<ResourceTreeNodeVO> buildResourceTree(String subjectId, ResourceType resourceType, boolean filterEmptyFolders)
            throws AbstractIntegratedException, SQLException {
        // The whole tree comes from two bulk reads (directories and resources) plus two batched
        // status reads. The recursive building below makes no further DAO calls, so database cost
        // does not grow with the number of nodes.
        List<ResourceTreeNodeVO> result = new ArrayList<>();
        // 获取所有资源目录（根据指定类型或查询所有类型）
        String resourceTypeCode = resourceType != null ? resourceType.getCode() : null;
        // A null resourceType sends a null code, which per this method's contract asks for
        // directories of every type.
        List<ResourceDirectoryVO> allDirectories = getResourceDirectoryDao().findList(subjectId, resourceTypeCode);
        // 获取指定类型或所有类型的资源
        List<ResourceVO> allResources = resourceType != null
            ? getDao().listBySubjectIdAndType(subjectId, resourceType)
            : getDao().listBySubjectId(subjectId);
        // 按资源类型分组目录和资源
        Map<String, List<ResourceDirectoryVO>> directoriesByType = allDirectories.stream()
                .collect(Collectors.groupingBy(ResourceDirectoryVO::getResourceType));
        // Collectors.groupingBy throws NullPointerException for a null key, so every directory and
        // resource must carry a type code. These codes are the keys buildTreeNodeForType looks up.
        Map<String, List<ResourceVO>> resourcesByType = allResources.stream()
                .collect(Collectors.groupingBy(ResourceVO::getResourceType));

        // 批量查询锁信息和发布状态，避免循环 DB 调用
        Map<String, BizLockVO> lockMap = new HashMap<>();
        Set<String> publishedSet = new HashSet<>();
        // With no resources, both status queries are skipped, since there are no IDs to pass.
        if (!allResources.isEmpty()) {
            List<String> allResourceIds = allResources.stream()
                    .map(ResourceVO::getId)
                    .collect(Collectors.toList());

            // 批量查询锁信息
            BizLockDomain bizLockDomain = new BizLockDomain(userContext, dbExecutor, tx);
            // Only edit-resource locks are read. Each lock is keyed by its business ID, which is
            // matched against resource IDs. If two locks share a bizId, the later one in the list
            // wins.
            List<BizLockVO> locks = bizLockDomain.getLockInfos(
                    BizLockTypeEnum.EDIT_RESOURCE.getCode(), allResourceIds);
            for (BizLockVO lock : locks) {
                lockMap.put(lock.getBizId(), lock);
            }

            // 批量查询发布状态
            publishedSet = getPublishDao().findPublishedSourceIds(allResourceIds);
        }

        // 三层结构：数据 → 类型目录 → 资源，其他 → 类型目录
        {
            // 数据类型资源：合并为一个"数据"目录
            ResourceTreeNodeVO dataRootNode = new ResourceTreeNodeVO();
            // The "数据" group has no ID and no type code. It only gathers one child node per data
            // type, and calculateTotal runs after all children are attached so its totals include
            // them.
            dataRootNode.setName("数据");
            dataRootNode.setResourceType(null);

            for (ResourceType dataType : ResourceType.getDataTypes()) {
                ResourceTreeNodeVO typeNode = buildTreeNodeForType(dataType.getCode(), directoriesByType, resourcesByType, lockMap, publishedSet);
                dataRootNode.addChild(typeNode);
            }

            dataRootNode.calculateTotal();
            result.add(dataRootNode);
        }

        // 构建其他资源类型的树节点（每个类型是一个独立的根节点）
        for (ResourceType otherType : ResourceType.getOtherTypes()) {
            // Each non-data type becomes its own top-level node, added after the data group. The
            // result order is therefore the data group first, then the order of getOtherTypes.
            ResourceTreeNodeVO rootNode = buildTreeNodeForType(otherType.getCode(), directoriesByType, resourcesByType, lockMap, publishedSet);
            result.add(rootNode);
        }

        // 过滤空文件夹
        if (filterEmptyFolders) {
            // Filtering runs after calculateTotal, so totals are not recomputed. It can also drop
            // a whole top-level node, including the data group, when nothing beneath it holds a
            // resource.
            result = filterEmptyNodes(result);
        }

        return result;
    }

    /**
     * 递归过滤空文件夹
     */
    private List<ResourceTreeNodeVO> filterEmptyNodes(List<ResourceTreeNodeVO> nodes) {
        // Works bottom-up: children are filtered before the node itself is judged, so a folder
        // whose subfolders are all empty is removed too. For example, if A contains only an empty
        // B, B is removed, A is left with no children and no resources, and A is removed.
        if (nodes == null) {
            return null;
        }
        // Removal goes through the iterator so the list is pruned in place during iteration. The
        // list must therefore be modifiable, and the same list instance is returned.
        Iterator<ResourceTreeNodeVO> it = nodes.iterator();
        while (it.hasNext()) {
            ResourceTreeNodeVO node = it.next();
            if (node.getChildren() != null) {
                node.setChildren(filterEmptyNodes(node.getChildren()));
            }
            // 如果无子节点且无资源，从父节点移除
            boolean hasChildren = node.getChildren() != null && !node.getChildren().isEmpty();
            boolean hasResources = node.getResources() != null && !node.getResources().isEmpty();
            if (!hasChildren && !hasResources) {
                it.remove();
            }
        }
        return nodes;
    }
    
    /**
     * 自动添加后缀生成不重复名称（内部方法，用于百分百成功的场景）
     * <p>
     * 此方法用于已存在原名称冲突的情况（如名称已存在(从1开始添加) 名称_1 -> 名称_2）
     * 因此会一直递增直到找到不重复的名称，调用方无需处理异常
     *
     * @param originalName 原始名称
     * @return 不重复的名称（名称已存在时使用 名称_1 -> 名称_2 的格式）
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    private String generateSuffixName(String subjectId, String resourceType, String originalName)
            throws AbstractIntegratedException, SQLException {
        // Suffixes start at 1 and rise by one for each taken name, with one existence query per
        // candidate. For example, if "Report_1" and "Report_2" exist, the third query finds
        // "Report_3" free. No resource is excluded here, so a resource being renamed counts as a
        // conflict for suffixed names.
        int suffix = 1;
        String candidateName = originalName + "_" + suffix;
        while (getDao().checkNameExist(subjectId, resourceType, candidateName, null)) {
            suffix++;
            candidateName = originalName + "_" + suffix;
        }
        return candidateName;
    }

    /**
     * 获取不重复的资源名称（排除指定资源，用于重命名等场景）
     * <p>
     * 如果原始名称不重复，直接返回；否则自动添加后缀生成不重复名称。
     * 调用方无需处理重名异常。
     * </p>
     *
     * @param id 要排除的资源 ID（重命名时传入当前资源 ID）
     * @param subjectId 主题 ID
     * @param resourceType 资源类型
     * @param name 原始名称
     * @return 不重复的名称
     * @throws AbstractIntegratedException
     * @throws SQLException 数据库异常
     */
    public String resolveNonDuplicateName(String id, String subjectId, String resourceType, String name)
            throws AbstractIntegratedException, SQLException {
        // The plain name is checked with id excluded, so a resource keeping its own name gets it
        // back unchanged. The suffix search starts only on a clash. The copy methods pass null
        // because the copy has no ID yet.
        if (!getDao().checkNameExist(subjectId, resourceType, name, id)) {
            return name;
        }
        return generateSuffixName(subjectId, resourceType, name);
    }

    /**
     * 批量检查资源名称是否重复
     * <p>
     * 逐条检查 (subjectId, resourceType, name) 是否与同主题下、同类型的其他资源重复，
     * 并检测当前批次内部是否存在同名资源。
     *
     * @param resources 待检查资源列表
     * @return 每条资源的检查结果 Map 列表，包含 id, resourceName, duplicate 字段
     */
    public List<Map<String, Object>> batchCheckDuplicateNames(List<ResourceVO> resources)
            throws AbstractIntegratedException, SQLException {
        // Results keep the input order, with one map per input resource.
        List<Map<String, Object>> results = new ArrayList<>(resources.size());
        //用于检测同名资源（按 "subjectId|resourceType|name" 维度）
        Set<String> checkedNames = new HashSet<>();

        for (ResourceVO vo : resources) {
            //用于判断同名资源
            String groupKey = vo.getSubjectId() + "|" + vo.getResourceType() + "|" + vo.getResourceName();
            boolean duplicate;
            //同名资源
            if (!checkedNames.add(groupKey)) {
                duplicate = true;
            } else {
                //查询数据库中是否存在同名资源,排除自身
                String excludeId = StringUtils.isEmpty(vo.getId()) ? null : vo.getId();
                duplicate = getDao().checkNameExist(vo.getSubjectId(), vo.getResourceType(), vo.getResourceName(), excludeId);
            }

            // Each result map carries exactly three keys: id, resourceName and duplicate.
            // duplicate is stored as a boxed Boolean.
            Map<String, Object> item = new HashMap<>(4);
            item.put("id", vo.getId());
            item.put("resourceName", vo.getResourceName());
            item.put("duplicate", duplicate);
            results.add(item);
        }

        return results;
    }

    /**
     * 查询主题下所有有数据源的图表列表
     *
     * @param subjectId 主题 ID
     * @return 有数据源的图表列表
     * @throws SQLException 数据库异常
     * @throws AbstractIntegratedException 系统异常
     */
    public List<SubjectChartVO> listChartsWithDataSource(String subjectId) throws SQLException, AbstractIntegratedException {
        // Pass-through: the DAO query itself selects only charts that have a data source.
        return getDao().listChartsWithDataSource(subjectId);
    }
    
    /**
     * 构建单个类型的资源树节点
     *
     * @param typeCode 资源类型代码
     * @param directoriesByType 按类型分组的目录映射
     * @param resourcesByType 按类型分组的资源映射
     * @param lockMap 锁信息预取映射（bizId -> BizLockVO）
     * @param publishedSet 已发布资源 ID 集合
     * @return 资源树节点
     */
    private ResourceTreeNodeVO buildTreeNodeForType(String typeCode,
            Map<String, List<ResourceDirectoryVO>> directoriesByType,
            Map<String, List<ResourceVO>> resourcesByType,
            Map<String, BizLockVO> lockMap,
            Set<String> publishedSet) {
        // A code that fromCode cannot resolve still gets a node named "未知", so unknown types are
        // shown rather than dropped.
        ResourceType type = ResourceType.fromCode(typeCode);
        String typeName = type != null ? type.getName() : "未知";

        ResourceTreeNodeVO rootNode = new ResourceTreeNodeVO();
        rootNode.setName(typeName);
        rootNode.setResourceType(typeCode);

        // Types with no directories or resources get empty lists. They produce an empty node that
        // filterEmptyNodes can later remove.
        List<ResourceDirectoryVO> typeDirectories = directoriesByType.getOrDefault(typeCode, new ArrayList<>());
        List<ResourceVO> typeResources = resourcesByType.getOrDefault(typeCode, new ArrayList<>());

        // 处理根级别资源
        List<ResourceTreeItemVO> topLevelItems = typeResources.stream()
            .filter(r -> r.getResourceDirectoryId() == null || r.getResourceDirectoryId().isEmpty())
            .map(r -> toTreeItemVO(r, lockMap, publishedSet))
            .collect(Collectors.toList());
        // Resources with a null or empty directory ID sit directly on the type node.
        // buildDirectoryTree also groups them under "" but never turns that group into a node, so
        // each appears exactly once.
        rootNode.setResources(topLevelItems);

        // 构建目录树
        List<ResourceTreeNodeVO> dirRootNodes = buildDirectoryTree(
            typeDirectories, typeResources, lockMap, publishedSet);

        for (ResourceTreeNodeVO node : dirRootNodes) {
            rootNode.addChild(node);
        }

        // Totals are computed only after both the top-level resources and the directory subtrees
        // are attached.
        rootNode.calculateTotal();

        return rootNode;
    }

    /**
     * 构建目录树
     *
     * @param directories 目录列表
     * @param allResources 所有资源列表
     * @param lockMap 锁信息预取映射（bizId -> BizLockVO）
     * @param publishedSet 已发布资源 ID 集合
     * @return 树节点列表（根节点）
     */
    private List<ResourceTreeNodeVO> buildDirectoryTree(List<ResourceDirectoryVO> directories,
            List<ResourceVO> allResources,
            Map<String, BizLockVO> lockMap,
            Set<String> publishedSet) {
        // 构建 parentId -> 子目录列表 的映射
        Map<String, List<ResourceDirectoryVO>> parentIdMap = new HashMap<>();
        // Null and empty parent IDs fall into the same "" group, so both count as top-level
        // directories.
        for (ResourceDirectoryVO dir : directories) {
            // 根目录的 parentId 为 null，归为 "" 分组
            String parentId = dir.getParentId() != null ? dir.getParentId() : "";
            parentIdMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(dir);
        }

        // 构建 directoryId -> 资源列表 的映射
        Map<String, List<ResourceVO>> resourceDirMap = new HashMap<>();
        for (ResourceVO res : allResources) {
            // 根级别资源的 resourceDirectoryId 可能为 null，归为 "" 分组
            String dirId = res.getResourceDirectoryId() != null ? res.getResourceDirectoryId() : "";
            // Resources are indexed by directory so convertToTreeNode can fetch each folder's
            // contents with one map lookup.
            resourceDirMap.computeIfAbsent(dirId, k -> new ArrayList<>()).add(res);
        }

        // 从根目录开始递归构建树
        List<ResourceTreeNodeVO> rootNodes = new ArrayList<>();

        // 获取根目录的子目录（parentId 为 null 或空字符串）
        List<ResourceDirectoryVO> rootDirectories = parentIdMap.get("");
        // Only directories reachable from the "" group are built. A directory whose parent is not
        // in the list never appears in the tree, and neither do the resources inside it.
        if (rootDirectories != null) {
            for (ResourceDirectoryVO dir : rootDirectories) {
                ResourceTreeNodeVO node = convertToTreeNode(dir, parentIdMap, resourceDirMap, lockMap, publishedSet);
                rootNodes.add(node);
            }
        }

        return rootNodes;
    }

    /**
     * 递归将目录转换为树节点 VO
     *
     * @param dir 当前目录
     * @param parentIdMap parentId -> 子目录列表 的映射
     * @param resourceDirMap directoryId -> 资源列表 的映射
     * @param lockMap 锁信息预取映射（bizId -> BizLockVO）
     * @param publishedSet 已发布资源 ID 集合
     * @return 树节点（包含递归构建的子节点）
     */
    private ResourceTreeNodeVO convertToTreeNode(ResourceDirectoryVO dir,
            Map<String, List<ResourceDirectoryVO>> parentIdMap,
            Map<String, List<ResourceVO>> resourceDirMap,
            Map<String, BizLockVO> lockMap,
            Set<String> publishedSet) {
        // Copies identity fields from the directory row. The parent ID keeps its raw value, which
        // may be null for top-level directories.
        ResourceTreeNodeVO node = new ResourceTreeNodeVO();
        node.setId(dir.getId());
        node.setName(dir.getName());
        node.setResourceType(dir.getResourceType());
        node.setParentId(dir.getParentId());

        // 设置该目录下的资源
        String dirId = dir.getId();
        List<ResourceVO> dirResources = resourceDirMap.get(dirId);
        // A directory with no resources leaves the node's resources unset rather than set to an
        // empty list. filterEmptyNodes treats both the same way.
        if (dirResources != null) {
            List<ResourceTreeItemVO> itemList = new ArrayList<>();
            for (ResourceVO res : dirResources) {
                itemList.add(toTreeItemVO(res, lockMap, publishedSet));
            }
            node.setResources(itemList);
        }

        // 递归构建子目录
        List<ResourceDirectoryVO> children = parentIdMap.get(dirId);
        // Recursion depth follows directory nesting, and each child subtree is built fully before
        // it is added to its parent.
        if (children != null) {
            for (ResourceDirectoryVO childDir : children) {
                ResourceTreeNodeVO childNode = convertToTreeNode(childDir, parentIdMap, resourceDirMap, lockMap, publishedSet);
                node.addChild(childNode);
            }
        }

        return node;
    }

    /**
     * 将 ResourceVO 转换为 ResourceTreeItemVO（含锁状态和发布状态，均使用批量预取数据）
     *
     * @param res 资源视图对象
     * @param lockMap 锁信息预取映射（bizId -> BizLockVO）
     * @param publishedSet 已发布资源 ID 集合
     * @return 资源树项视图对象
     */
    private ResourceTreeItemVO toTreeItemVO(ResourceVO res, Map<String, BizLockVO> lockMap,
            Set<String> publishedSet) {
        // Lock and publish status come only from the maps prefetched in buildResourceTree, so
        // building items makes no DAO calls.
        ResourceTreeItemVO item = ResourceTreeItemVO.fromResourceVO(res);

        // 从批量预取的锁映射中获取锁信息（无 DB 调用）
        BizLockVO lock = lockMap.get(res.getId());
        // Any lock record found marks the item locked. lockBySelf reflects isUserAcquiredLock on
        // the lock VO, and holder ID and name come from the same record.
        if (lock != null) {
            item.setLock(true);
            item.setLockUserId(lock.getHolderId());
            item.setLockUserName(lock.getHolderName());
            item.setLockBySelf(lock.isUserAcquiredLock());
        }

        // 发布状态（从批量预取的集合中判断）
        item.setPublished(publishedSet.contains(res.getId()));

        return item;
    }
    
    /**
     * 保存资源（自动生成默认名称）
     * <p>
     * 适用于没有自定义资源名称的场景，系统会自动根据资源类型的 defaultNamePrefix 生成默认名称。
     *
     * @param po 资源持久化对象
     * @return 资源ID
     * @throws SubjectResourceManagementException 资源管理异常
     * @throws SQLException 数据库异常
     * @throws AbstractIntegratedException 系统异常
     */
    public String saveOrUpdateWithGenerateName(ResourcePO po) throws SubjectResourceManagementException, SQLException, AbstractIntegratedException {
        // 设置审计字段
        if (po.getId() == null || po.getId().trim().isEmpty()) {
            // On create, the current user and time become the creator fields. saveResource later
            // sets the same user again along with a fresh time.
            po.setCreatorId(userContext.getUserId());
            po.setCreateTime(new Date());
        } else {
            ResourcePO existing = getDao().getById(po.getId());
            // On update, the creator fields are copied from the stored row so the update keeps
            // them. If the row is missing, nothing is copied and saveOrUpdateWithoutTx later fails
            // with not-found.
            if (existing != null) {
                po.setCreatorId(existing.getCreatorId());
                po.setCreateTime(existing.getCreateTime());
            }
        }
        po.setModifierId(userContext.getUserId());
        // Only an empty name is replaced. The type's default prefix is used as is when free, and
        // suffixed otherwise: if prefix P is taken, the name becomes P_1. The type code must
        // resolve through fromCode before the prefix can be read.
        po.setModifiedTime(new Date());


        // 1. 没有名称时, 生成默认名称
        if (StringUtils.isEmpty(po.getName())) {
            // 使用主题 ID、资源类型、名称排除自身进行重名检查
            po.setName(this.resolveNonDuplicateName(
                    po.getId(),
                    po.getSubjectId(), po.getType(), ResourceType.fromCode(po.getType()).getDefaultNamePrefix()));
        }
        
        // 调用无事务方法保存
        return saveOrUpdateWithoutTx(po);
    }
    
    /**
     * 复制资源（在指定目录中）- 带事务
     *
     * @param sourceId 源资源 ID
     * @param targetDirectoryId 目标目录 ID
     * @param name 新资源名称（为空则使用源资源名称）
     * @return 复制后的资源 PO（包含新 ID）
     * @throws SubjectResourceManagementException 复制失败
     * @throws SQLException 数据库异常
     * @throws AbstractIntegratedException 系统异常
     */
    public ResourcePO copyResourceWithTx(String sourceId, String targetDirectoryId, String name) throws SubjectResourceManagementException, SubjectResourceDuplicateNameException, SQLException, AbstractIntegratedException {
        // One transaction covers the name check and the whole copy, so a failure while copying
        // content also rolls back the new resource row. The return inside try still passes through
        // finally, which ends the transaction.
        try {
            this.tx.beginRequired();

            //重名校验（主题 + 资源类型 + 名称 唯一）
            if (!StringUtils.isEmpty(name)) {
                // 先获取源资源以取得 subjectId
                ResourcePO sourceResource = getById(sourceId);
                // An explicit name must be free in the source's subject and type. Otherwise the
                // copy is refused rather than suffixed. An empty name skips this check, and
                // copyResource suffixes the source name instead.
                if (getDao().checkNameExist(sourceResource.getSubjectId(), sourceResource.getType(), name, null)) {
                    throw new SubjectResourceDuplicateNameException();
                }
            }
            return copyResource(sourceId, targetDirectoryId, name);
        } catch (Exception e) {
            this.tx.markRollback();
            throw e;
        } finally {
            this.tx.end();
        }
    }

    /**
     * 复制资源（在指定目录中）
     */
    public ResourcePO copyResource(String sourceId, String targetDirectoryId, String name)
            throws SubjectResourceManagementException, AbstractIntegratedException, SQLException {
        // 1. 获取源资源信息
        ResourcePO sourceResource = getById(sourceId);

        // 2. 处理名称冲突
        String subjectId  = sourceResource.getSubjectId();
        // An empty name falls back to the source's name, which the source already uses in the same
        // subject and type, so such a copy normally ends up suffixed. For example, copying "Sales"
        // yields "Sales_1" if that name is free.
        String baseName = StringUtils.isEmpty(name) ? sourceResource.getName() : name;
        // 使用主题ID、资源类型和新名称进行重复检查
        String newName = this.resolveNonDuplicateName(null, subjectId, sourceResource.getType(), baseName);

        // 3. 创建新资源并复制内容元数据
        ResourcePO newResource = new ResourcePO();
        // Only directory, type, name and subject are set. The ID stays empty so
        // saveOrUpdateWithoutTx takes the create path, which runs the data-dependency check and
        // records the copy as last edited.
        newResource.setResourceDirectoryId(targetDirectoryId);
        newResource.setType(sourceResource.getType());
        newResource.setName(newName);
        newResource.setSubjectId(subjectId);

        String newResourceId = saveOrUpdateWithoutTx(newResource);
        // The generated ID is set back on the PO before the operator runs, because copyContent
        // receives this object as its target.
        newResource.setId(newResourceId);

        // 4. 通过操作器执行复制内容（通过 ResourceContentOperator 抽象异构逻辑）
        ResourceContentOperator copier = ResourceOperatorRegistry.getOperator(ResourceType.fromCode(sourceResource.getType()));

        // Types without a registered operator get a record-only copy with no content.
        if (copier != null) {
            copier.copyContent(sourceResource, newResource, userContext, dbExecutor, tx);
        }

        return newResource;
    }
    
    /**
     * 复制资源到目标主题（支持资源ID重新映射）
     * <p>
     * 内容复制交给对应类型的内容操作器，引用的资源ID在映射表中存在时使用新ID替代。
     *
     * @param sourceId 源资源ID
     * @param targetSubjectId 目标主题ID（为空则使用源资源主题）
     * @param targetDirectoryId 目标资源目录ID
     * @param name 新资源名称（为空则使用源资源名称）
     * @param resourceIdMapping 资源ID映射（旧ID -> 新ID）
     * @return 复制后的资源PO
     * @throws SubjectResourceManagementException 复制失败
     * @throws AbstractIntegratedException 系统异常
     * @throws SQLException 数据库异常
     * @see ResourceContentOperator#copyContentWithRemapping(ResourcePO, ResourcePO, UserContext, IDBExecutor, ITransactionManagement, Map)
     */
    public ResourcePO copyResourceToSubject(String sourceId, String targetSubjectId, String targetDirectoryId,
                                            String name, Map<String, String> resourceIdMapping)
            throws SubjectResourceManagementException, AbstractIntegratedException, SQLException {
        // 1. 获取源资源信息
        ResourcePO sourceResource = getById(sourceId);

        // 2. 确定目标主题ID
        String actualSubjectId = StringUtils.isEmpty(targetSubjectId) ? sourceResource.getSubjectId() : targetSubjectId;

        // 3. 处理名称冲突
        String baseName = StringUtils.isEmpty(name) ? sourceResource.getName() : name;
        // Uniqueness is checked in the target subject. For example, copying "Sales" into another
        // subject that has no "Sales" keeps the name unchanged.
        String newName = this.resolveNonDuplicateName(null, actualSubjectId, sourceResource.getType(), baseName);

        // 4. 创建新资源并复制内容元数据
        ResourcePO newResource = new ResourcePO();
        newResource.setResourceDirectoryId(targetDirectoryId);
        newResource.setType(sourceResource.getType());
        newResource.setName(newName);
        // Saving under actualSubjectId applies the data-dependency check to the target subject, so
        // for non-data-source types the target must already hold the required data resources.
        newResource.setSubjectId(actualSubjectId);

        String newResourceId = saveOrUpdateWithoutTx(newResource);
        newResource.setId(newResourceId);

        // 5. 通过操作器执行复制内容（通过映射表获取新ID替代旧ID）
        ResourceContentOperator copier = ResourceOperatorRegistry.getOperator(ResourceType.fromCode(sourceResource.getType()));

        if (copier != null) {
            // resourceIdMapping is handed over unchanged. This method neither reads it nor adds
            // the new ID it just created.
            copier.copyContentWithRemapping(sourceResource, newResource, userContext, dbExecutor, tx, resourceIdMapping);
        }

        return newResource;
    }
    
    /**
     * 校验资源是否存在
     */
    public void checkResourcePermission(String resourceId) throws AbstractIntegratedException, SQLException, SubjectResourceManagementException {
        // 获取资源信息
        ResourcePO resourcePO = getById(resourceId);
        
        // 检查资源是否存在
        if (resourcePO == null) {
            throw new SubjectResourceNotFoundException();
        }
        
    }

    /**
     * 保存最后一次编辑资源
     */
    public void saveLastEditedResource(String resourceId, String subjectId) throws AbstractIntegratedException, SQLException, SubjectResourceNotFoundException {

        // 如果未传入主题ID，从资源记录中获取
        if (StringUtils.isEmpty(subjectId)) {
            // The stored subject is looked up only when the caller passes none. A missing resource
            // then raises not-found instead of logging against an empty subject.
            ResourcePO existing = getDao().getById(resourceId);
            if (existing == null) {
                throw new SubjectResourceNotFoundException();
            }
            subjectId = existing.getSubjectId();
        }

        // 记录最后编辑资源操作日志
        getBizOperationLogDao().saveOrUpdateLog(userContext.getUserId(), subjectId, resourceId,
                BizOperationEnum.LAST_SAVE_OR_UPDATE_RESOURCE);
    }

    /**
     * 查询最后一次编辑资源
     *
     * @param subjectId 主题ID
     * @return 资源信息，未找到日志、日志内容为空或资源记录已删除时返回空对象
     * @throws AbstractIntegratedException
     * @throws SQLException
     * @throws SubjectResourceNotFoundException
     */
    public ResourceVO getLastEditedResource(String subjectId) throws AbstractIntegratedException, SQLException, SubjectResourceNotFoundException {

        // 查询保存或更新资源操作日志
        String resourceId = getBizOperationLogDao().getBizContent(userContext.getUserId(), subjectId, BizOperationEnum.LAST_SAVE_OR_UPDATE_RESOURCE);


        // 无日志，返回空对象
        if (StringUtils.isEmpty(resourceId)) {
            // Returns an empty ResourceVO rather than null, both when no entry exists and when the
            // logged resource has since been deleted. Callers can tell these cases apart only by
            // its unset fields, such as the ID.
            return new ResourceVO();
        }

        // 资源记录可能已被删除，查不到则返回空对象
        ResourcePO resource = getDao().getById(resourceId);

        if (resource == null) {
            return new ResourceVO();
        }

        return resource.toVO();

    }

    /**
     * 批量查询资源（按 ID 列表）
     *
     * @param ids 资源ID列表
     * @return 资源列表
     * @throws AbstractIntegratedException 系统异常
     * @throws SQLException 数据库异常
     */
    public List<ResourcePO> listByIds(List<String> ids) throws AbstractIntegratedException, SQLException {
        // Direct pass-through to the DAO. IDs with no matching row are not reported here.
        return getDao().listByIds(ids);
    }
}
