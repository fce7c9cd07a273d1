/*
 * Manages publish records. A chart or dashboard resource gets one publish row per source id and
 * source type, and each place it is published to, either a portal directory or an app menu, is a
 * record row that points at that publish id. Creating or refreshing a record copies the source's
 * content and references under the publish id as a snapshot, all in one transaction, and
 * isContentChanged and isReferenceChanged compare that snapshot with the live source. A thumbnail
 * is then stored in a second transaction whose failures are only logged. Deleting records removes
 * their permissions and menu rows; once no record of a publish id is left, it also removes the
 * snapshot, the publish row and the thumbnail files.
 */
package com.dornemex.abi.newpublish.domain;

import com.dornemex.abi.chart.dao.ChartContentDao;
import com.dornemex.abi.chart.model.ChartModelUtil;
import com.dornemex.abi.collaborationspace.domain.CollaborationSpaceDomain;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.core.model.analysis.IQingModel;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.domain.AbstractDomain;
import com.dornemex.abi.domain.ExportDomain;
import com.dornemex.abi.domain.SquareExecuteDomain;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.FileResourceInfo;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.ResourceFromType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.newdashboard.dao.DashboardContentDao;
import com.dornemex.abi.newdashboard.model.DashboardModel;
import com.dornemex.abi.newdashboard.model.ReferenceTypeEnum;
import com.dornemex.abi.newpublish.dao.IPublishDao;
import com.dornemex.abi.newpublish.dao.IPublishPortalDirectoryDao;
import com.dornemex.abi.newpublish.dao.IPublishRecordDao;
import com.dornemex.abi.newpublish.dao.impl.PublishDaoImpl;
import com.dornemex.abi.newpublish.dao.impl.PublishPortalDirectoryDaoImpl;
import com.dornemex.abi.newpublish.dao.impl.PublishRecordDaoImpl;
import com.dornemex.abi.newpublish.domain.support.PublishDataSourceCreatorFactory;
import com.dornemex.abi.newpublish.exception.PublishRecordManagementException;
import com.dornemex.abi.newpublish.model.DataPortalWithRecordTreeVO;
import com.dornemex.abi.newpublish.model.PermissionTypeEnum;
import com.dornemex.abi.newpublish.model.PublishAppMenuPO;
import com.dornemex.abi.newpublish.model.PublishAppMenuVO;
import com.dornemex.abi.newpublish.model.PublishOperPermissionPO;
import com.dornemex.abi.newpublish.model.PublishPO;
import com.dornemex.abi.newpublish.model.PublishPermissionPO;
import com.dornemex.abi.newpublish.model.PublishPortalDirectoryVO;
import com.dornemex.abi.newpublish.model.PublishRecordPO;
import com.dornemex.abi.newpublish.model.PublishRecordQuery;
import com.dornemex.abi.newpublish.model.PublishRecordTypeEnum;
import com.dornemex.abi.newpublish.model.PublishRecordVO;
import com.dornemex.abi.newpublish.model.ValueTextPair;
import com.dornemex.abi.reference.domain.ReferenceDomain;
import com.dornemex.abi.reference.model.ReferencePO;
import com.dornemex.abi.reference.model.ReferenceVO;
import com.dornemex.abi.resource.domain.ResourceDomain;
import com.dornemex.abi.resource.exception.SubjectResourceNotFoundException;
import com.dornemex.abi.resource.model.ResourcePO;
import com.dornemex.abi.resource.model.ResourceType;
import com.dornemex.abi.resource.model.ResourceVO;
import com.dornemex.abi.subject.dao.newabi.ISubjectDao;
import com.dornemex.abi.subject.dao.newabi.ISubjectDirectoryDao;
import com.dornemex.abi.subject.dao.newabi.impl.SubjectDaoImpl;
import com.dornemex.abi.subject.dao.newabi.impl.SubjectDirectoryDaoImpl;
import com.dornemex.abi.subject.model.SubjectDirectoryVO;
import com.dornemex.abi.subject.model.SubjectPO;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.pagination.PaginationRequestData;
import com.dornemex.abi.util.pagination.PaginationUtil;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * 发布记录领域服务
 *
 * <p>发布记录管理入口</p>
 */
public class PublishRecordDomain {
    // 缩略图尺寸
    private static final int DEFAULT_THUMBNAIL_WIDTH = 360;
    /**
     * Together with the width, this sets the 360x240 PNG that renderChartThumbnail requests from
     * the export domain. Uploaded images are copied byte for byte by saveThumbnail and are not
     * resized by this code.
     */
    private static final int DEFAULT_THUMBNAIL_HEIGHT = 240;
    // ---- 引用表可枚举字段的常量定义 ----
    private static final String REF_SOURCE_TYPE_PUBLISH = "1";
    /**
     * Reference rows whose source is the design-time resource carry this value. Snapshot rows
     * owned by a publish id carry REF_SOURCE_TYPE_PUBLISH instead. Keeping both sets apart lets
     * isReferenceChanged compare them, and only the publish-side set is ever rewritten or deleted
     * here.
     */
    private static final String REF_SOURCE_TYPE_RESOURCE = "0";
    /**
     * Ref type of the anchor row that refreshReferenceSnapshot inserts, pointing from the publish
     * id back to its source. isReferenceChanged drops rows of this type before comparing, because
     * the design side never has such a row.
     */
    public static final String PUBLISH = "PUBLISH";
    // ---- 成员定义区 ----
    private final UserContext userContext;
    /**
     * The same executor is passed to every lazily built DAO and domain below, so all of them issue
     * their statements through one executor instance.
     */
    private final IDBExecutor dbExecutor;
    /**
     * Used in a begin, markRollback-on-exception, end-in-finally pattern by every transactional
     * method here. The thumbnail step opens its own round only after the main round has ended.
     */
    private final ITransactionManagement tx;
    // ---- 懒加载成员 ----
    private IPublishDao publishDao;
    /**
     * Each lazy field stays null until its getter first runs, and the instance built then is
     * reused for the life of this domain object.
     */
    private IPublishRecordDao publishRecordDao;
    private IPublishPortalDirectoryDao portalDirectoryDao;
    private ReferenceDomain referenceDomain;
    private ResourceDomain resourceDomain;
    private ChartContentDao chartContentDao;
    private DashboardContentDao dashboardContentDao;
    private ISubjectDao subjectDao;
    private ISubjectDirectoryDao subjectDirectoryDao;
    private PublishPermDomain publishPermDomain;
    private PublishAppMenuDomain publishAppMenuDomain;
    private ExportDomain exportDomain;
    private CollaborationSpaceDomain collaborationSpaceDomain;
    // ---- 目标位置类型常量 ----
    private static final String TARGET_TYPE_PORTAL = "0";
    /**
     * The target type decides where a record lives. Portal records keep a directory id. App-menu
     * records store an empty directory id plus a separate menu-location row keyed by record id.
     * doCreateRecord rejects any other value.
     */
    private static final String TARGET_TYPE_APP_MENU = "1";

    // ---- 构造函数 ----
    public PublishRecordDomain(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        // Only stores the collaborators; nothing is queried here, so construction is cheap and
        // DAOs appear on demand.
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
        this.tx = tx;
    }

    // ---- 懒加载方法区 ----
    private IPublishDao getPublishDao() {
        // All getters follow this pattern: build the collaborator once with the shared executor on
        // first call, then return the cached instance.
        if (publishDao == null) {
            publishDao = new PublishDaoImpl(dbExecutor);
        }
        return publishDao;
    }

    private IPublishRecordDao getPublishRecordDao() {
        if (publishRecordDao == null) {
            publishRecordDao = new PublishRecordDaoImpl(dbExecutor);
        }
        return publishRecordDao;
    }

    private IPublishPortalDirectoryDao getPublishPortalDirectoryDao() {
        if (portalDirectoryDao == null) {
            portalDirectoryDao = new PublishPortalDirectoryDaoImpl(dbExecutor);
        }
        return portalDirectoryDao;
    }

    private ReferenceDomain getReferenceDomain() {
        if (referenceDomain == null) {
            referenceDomain = new ReferenceDomain(dbExecutor);
        }
        return referenceDomain;
    }

    private ResourceDomain getResourceDomain() {
        if (resourceDomain == null) {
            // Unlike the plain DAOs, the resource domain also receives the user context.
            resourceDomain = new ResourceDomain(userContext, dbExecutor);
        }
        return resourceDomain;
    }

    /**
     * 图表内容DAO
     */
    private ChartContentDao getChartContentDao() {
        if (chartContentDao == null) {
            chartContentDao = new ChartContentDao(dbExecutor);
        }
        return chartContentDao;
    }

    /**
     * 仪表盘内容DAO
     */
    private DashboardContentDao getDashboardContentDao() {
        if (dashboardContentDao == null) {
            dashboardContentDao = new DashboardContentDao(dbExecutor);
        }
        return dashboardContentDao;
    }

    private ISubjectDao getSubjectDao() {
        if (subjectDao == null) {
            subjectDao = new SubjectDaoImpl(dbExecutor);
        }
        return subjectDao;
    }

    private ISubjectDirectoryDao getSubjectDirectoryDao() {
        if (subjectDirectoryDao == null) {
            subjectDirectoryDao = new SubjectDirectoryDaoImpl(dbExecutor);
        }
        return subjectDirectoryDao;
    }

    private PublishPermDomain getPublishPermDomain() {
        if (publishPermDomain == null) {
            // The permission domain is handed the same transaction handle as this class, as is the
            // app-menu domain below.
            publishPermDomain = new PublishPermDomain(userContext, dbExecutor, tx);
        }
        return publishPermDomain;
    }

    private PublishAppMenuDomain getPublishAppMenuDomain() {
        if (publishAppMenuDomain == null) {
            publishAppMenuDomain = new PublishAppMenuDomain(userContext, dbExecutor, tx);
        }
        return publishAppMenuDomain;
    }

    private CollaborationSpaceDomain getCollaborationSpaceDomain() {
        if (collaborationSpaceDomain == null) {
            collaborationSpaceDomain = new CollaborationSpaceDomain(tx, dbExecutor, userContext);
        }
        return collaborationSpaceDomain;
    }

    private ExportDomain getExportDomain() {
        if (exportDomain == null) {
            // Unlike the other collaborators, the export domain is built with no constructor
            // arguments.
            exportDomain = new ExportDomain();
        }
        return exportDomain;
    }

    // ---- 业务方法区 ----

    /**
     * 检查指定资源是否已存在发布记录
     * <p>通过 (source_id, source_type) 查询 t_publish，存在则返回 true</p>
     *
     * @param sourceId   来源资源ID
     * @param sourceType 来源类型
     * @return true-已发布，false-未发布
     * @throws AbstractIntegratedException 集成异常
     * @throws SQLException                SQL异常
     */
    public boolean hasPublishRecord(String sourceId, String sourceType)
            throws AbstractIntegratedException, SQLException {
        // findOrCreatePublish reuses an existing row instead of inserting a second one, and
        // cleanupPublishIfEmpty drops the row once its last record is deleted. So true here means
        // the source currently has at least one publish location.
        PublishPO publish = getPublishDao().findBySource(sourceId, sourceType);
        return publish != null;
    }

    /**
     * 根据来源资源ID查询对应的发布位置列表
     *
     * @param sourceId 来源资源ID
     * @param spaceId  协作空间ID
     * @return 发布位置列表（含展示字段和权限详情）
     * @throws AbstractIntegratedException 集成异常
     * @throws SQLException                SQL异常
     */
    public List<PublishRecordVO> listPublishRecordBySourceId(String sourceId, String spaceId)
            throws AbstractIntegratedException, SQLException {
        // Filters by source and space. Passing false to fillDisplayFields skips the extra publish,
        // resource, subject and directory lookups of fillPublishSource. Records still receive
        // their publish path, publisher name and formatted times.
        PublishRecordQuery query = new PublishRecordQuery();
        query.setSourceId(sourceId);
        query.setSpaceId(spaceId);
        List<PublishRecordVO> list = getPublishRecordDao().find(query);
        fillDisplayFields(list, spaceId, false);
        fillPermissionDetail(list);
        return list;
    }

    /**
     * 根据目标位置和目录分页加载发布记录
     *
     * @param spaceId    协作空间ID
     * @param targetType 发布位置类型：0-公开门户，1-应用菜单
     * @param directoryId 目录ID
     * @param searchText 搜索关键字（可选）
     * @param sortField 排序字段
     * @param sortOrder 排序方式
     * @param targetPage 目标页码
     * @param pageSize   每页条数
     * @param type       资源类型过滤
     * @return 分页数据 Map：data, totalRow, targetPage, pageSize
     * @throws AbstractIntegratedException 集成异常
     * @throws SQLException                SQL异常
     */
    public Map<String, Object> loadPublishRecordByDirectoryPagination(
            String spaceId, String targetType, String directoryId, String searchText,
            String sortField, String sortOrder,
            int targetPage, int pageSize, String type)
            throws AbstractIntegratedException, SQLException {

        // ---- 构造查询条件 ----
        PublishRecordQuery query = new PublishRecordQuery();
        query.setSpaceId(spaceId);
        query.setTargetType(targetType);
        query.setDirectoryId(directoryId);
        query.setSearchText(searchText);
        query.setSortField(sortField);
        query.setSortOrder(sortOrder);
        query.setType(type);

        // ---- 计算分页 ----
        int totalRow = getPublishRecordDao().count(query);
        // Counting first lets PaginationUtil clamp the requested page against the real total. The
        // corrected page size and offset, not the raw arguments, are what go into the query.
        PaginationRequestData paginationData =
            PaginationUtil.getCorrectRequestData(totalRow, targetPage, pageSize);

        // ---- 查询数据 ----
        List<PublishRecordVO> list = new ArrayList<>();
        // With zero rows, the find query and all display enrichment are skipped, and an empty list
        // is returned together with the corrected paging values.
        if (paginationData.getTotalRow().intValue() > 0) {
            query.setPageSize(paginationData.getPageSize());
            query.setOffset(paginationData.getOffSet());
            list = getPublishRecordDao().find(query);
            fillDisplayFields(list, spaceId, true);
            fillPermissionDetail(list);
        }

        return buildPageResult(list, paginationData);
    }

    /**
     * 根据发布记录ID查询所属发布ID
     *
     * @param recordId 发布记录ID
     * @return 发布ID，不存在返回null
     * @throws SQLException                SQL异常
     * @throws AbstractIntegratedException 集成异常
     */
    public String queryPublishIdByRecordId(String recordId)
            throws SQLException, AbstractIntegratedException {
        // Plain delegation. Several methods below start by mapping a record id to its publish id
        // here, and they treat null as not published.
        return getPublishRecordDao().queryPublishIdByRecordId(recordId);
    }

    /**
     * 根据发布记录ID获取详情
     * @param recordId 发布记录ID
     * @return 发布记录详情（含权限用户/角色展示字段），不存在返回null
     * @throws AbstractIntegratedException 集成异常
     * @throws SQLException                SQL异常
     */
    public PublishRecordVO getPublishRecordDetail(String recordId, String spaceId)
            throws AbstractIntegratedException, SQLException {
        // findById is scoped by space as well as id, so a record from another space comes back as
        // null rather than being shown.
        PublishRecordVO record = getPublishRecordDao().findById(recordId, spaceId);
        if (record != null) {
            // 填充权限字段和展示字段
            List<PublishRecordVO> singleList = new ArrayList<>();
            // The record is wrapped in a one-element list so the batched fill helpers can be
            // reused. Passing true also fills the publish source and the publish content time.
            singleList.add(record);
            fillDisplayFields(singleList, spaceId, true);
            fillPermissionDetail(singleList);
            // 应用菜单类型：填充菜单定位信息
            if (TARGET_TYPE_APP_MENU.equals(record.getTargetType())) {
                // Only app-menu records have a menu-location row. It is mapped back to a VO so an
                // editor can display and resubmit the cloud, app and menu ids.
                PublishAppMenuPO menuPO = getPublishAppMenuDomain().findAppMenuByRecordId(recordId);
                if (menuPO != null) {
                    record.setAppMenuPath(mapAppMenuPOToVO(menuPO));
                }
            }
        }
        return record;
    }

    /**
     * 获取已发布记录的默认表ID
     *
     * @param recordId 发布记录ID
     * @return 默认表ID，无对应引用时返回null
     * @throws AbstractIntegratedException 集成异常
     * @throws SQLException                SQL异常
     */
    public String getPublishedDefaultTableId(String recordId)
            throws AbstractIntegratedException, SQLException {
        // Resolution goes from record id to publish id to the TABLE references whose source is
        // that publish id. refreshReferenceSnapshot writes those rows by copying the source's
        // references.
        String publishId = queryPublishIdByRecordId(recordId);
        if (publishId == null) {
            return null;
        }
        List<ReferenceVO> refs = getReferenceDomain().queryBySourceIdAndRefType(
                publishId, ReferenceTypeEnum.TABLE.name());
        if (refs == null || refs.isEmpty()) {
            return null;
        }
        // When several TABLE references exist, the first one in the order the reference domain
        // returns them is used as the default table.
        return refs.get(0).getRefToId();
    }

    /**
     * 根据发布记录ID查询所有操作权限类型及对应的无权限设置值
     *
     * @param recordId 发布记录ID
     * @return 操作类型 → 无权限设置值（为空时取 0）
     * @throws AbstractIntegratedException 集成异常
     * @throws SQLException                SQL异常
     */
    public Map<String, Integer> queryOperPermsByRecordId(String recordId)
            throws AbstractIntegratedException, SQLException {
        // A null noAuthValue is stored as 0, so callers never unbox null. For example, rows (t1,
        // null) and (t2, 1) give {t1=0, t2=1}. If two rows share a type, the later row wins.
        Map<String, Integer> result = new HashMap<>();
        List<PublishOperPermissionPO> operPerms = getPublishPermDomain().queryOperPerms(recordId);
        if (operPerms == null || operPerms.isEmpty()) {
            return result;
        }
        for (PublishOperPermissionPO po : operPerms) {
            Integer noAuthValue = po.getNoAuthValue();
            result.put(po.getType(), noAuthValue == null ? 0 : noAuthValue);
        }
        return result;
    }

    // ---- 发布结果内容加载区 ----

    /**
     * 加载发布记录的图表内容
     *
     * @param recordId 发布记录ID
     * @return 图表模型，记录或内容不存在返回null
     * @throws Exception 权限不足或内容加载失败
     */
    public ModelBook loadPublishedChartContent(String recordId)
            throws Exception {
        // USE access of the current user is checked before anything is read. The private variant
        // below does the same load without the check.
        checkAccessPermission(recordId);
        return loadPublishedChartContentInternal(recordId);
    }

    /**
     * 加载发布记录的图表内容（无权限校验，供Domain内部调用）
     *
     * @param recordId 发布记录ID
     * @return 图表模型，记录或内容不存在返回null
     * @throws Exception 内容加载失败
     */
    private ModelBook loadPublishedChartContentInternal(String recordId)
            throws Exception {
        String publishId = queryPublishIdByRecordId(recordId);
        if (publishId == null) {
            return null;
        }
        // Chart bytes are read by publish id, so this returns the snapshot copied at publish or
        // refresh time, not the live design. Null means there is no chart snapshot under that id.
        byte[] byteContent = getChartContentDao().loadContent(publishId);
        if (byteContent == null) {
            return null;
        }
        // The stored bytes are turned back into a ModelBook. renderChartThumbnail takes its first
        // page from it.
        return ChartModelUtil.byteToSchemaModel(byteContent);
    }

    /**
     * 统一权限校验方法（USE 权限：用户 + 角色）
     * <p>从 userContext 取当前用户 ID 参与权限校验。</p>
     *
     * @param recordId 发布记录ID
     * @throws AbstractIntegratedException 集成异常
     * @throws SQLException                SQL异常
     * @throws PublishRecordManagementException 权限不足时抛出
     */
    public void checkAccessPermission(String recordId)
            throws AbstractIntegratedException, SQLException, PublishRecordManagementException {
        // A null context produces a null user id, which is still passed on. The permission domain
        // alone decides whether that id has access.
        String userId = userContext != null ? userContext.getUserId() : null;
        // A false result becomes a permission-denied exception, so callers such as
        // loadPublishedChartContent never see partial results.
        if (!getPublishPermDomain().hasAccessPermission(recordId, userId)) {
            throw PublishRecordManagementException.permissionDenied();
        }
    }

    /**
     * 查询画布内可发布的资源列表
     * <p>只返回图表（chart）和仪表盘（dashboard）两类资源，其他资源类型不在可发布范围内。</p>
     *
     * @param subjectId 画布ID
     * @param spaceId   协作空间ID
     * @return 可发布资源列表
     * @throws SQLException                SQL异常
     * @throws AbstractIntegratedException 集成异常
     */
    public List<ResourceVO> listPublishableResources(String subjectId, String spaceId)
            throws SQLException, AbstractIntegratedException {
        // Charts come first and then dashboards, each in the order the resource domain returns
        // them. Other resource types under the canvas are never queried.
        List<ResourceVO> charts = getResourceDomain()
                .listBySubjectIdAndResourceType(subjectId, ResourceType.CHART);
        List<ResourceVO> dashboards = getResourceDomain()
                .listBySubjectIdAndResourceType(subjectId, ResourceType.DASHBOARD);
        // The list is pre-sized to the combined count so the two addAll calls do not regrow it.
        List<ResourceVO> result = new ArrayList<>(charts.size() + dashboards.size());
        result.addAll(charts);
        result.addAll(dashboards);
        return result;
    }

    /**
     * 保存发布记录（新建发布位置或发布到新位置）
     *
     * <p>业务流程（事务内完成元数据收集和落库）：</p>
     * <ol>
     *   <li>重名校验</li>
     *   <li>查找或创建发布主记录；插入发布位置记录（按 targetType 保存目录或菜单定位）</li>
     *   <li>刷新内容快照与引用快照</li>
     *   <li>保存访问权限和操作权限</li>
     * </ol>
     * <p>事务外执行缩略图保存 + 更新 image_path（独立事务），避免事务持有资源过久。</p>
     * <p>缩略图保存失败不影响主流程（已落库的发布记录），异常会被捕获并记录日志。</p>
     *
     * @param spaceId  协作空间ID
     * @param vo       发布记录 VO
     * @return 新建记录的 publishId（key="publishId"）和 recordId（key="recordId"）
     * @throws Exception 业务或系统异常
     */
    public Map<String, String> savePublishRecord(String spaceId, PublishRecordVO vo) throws Exception {
        String sourceId = vo.getSourceId();
        String imagePath = vo.getImagePath();
        // ---- 事务内：元数据收集与落库 ----
        // 事务仅覆盖数据库操作，文件渲染/落盘统一在事务外执行。
        Map<String, String> result;
        // Declared outside the try so values computed inside the transaction are still available
        // after tx.end() for the thumbnail step.
        ResourceType thumbnailResourceType;
        List<PublishRecordVO> thumbnailRecords;
        try {
            // Name checking, record insert, both snapshots and permissions all run in this one
            // transaction, so any failure rolls them back together.
            tx.beginRequired();
            String sourceType = vo.getSourceType();

            String name = vo.getName();
            String targetType = vo.getTargetType();
            String directoryId = vo.getDirectoryId();
            // A null description is stored as an empty string. doCreateRecord applies the same
            // default again.
            String description = vo.getDescription() != null ? vo.getDescription() : "";
            String userId = userContext.getUserId();
            Date now = new Date();
            PublishAppMenuVO appMenuVO = vo.getAppMenuPath();

            // ---- 1. 重名校验 ----
            if (checkPublishRecordNameDuplicate(spaceId, targetType,
                    directoryId != null ? directoryId : "", name, "")) {
                // Uniqueness is scoped to space, target type and directory. A null directory is
                // checked as "" because doCreateRecord stores portal records that way. "" is
                // passed as the exclude id because a new record has no id to exclude yet.
                throw PublishRecordManagementException.nameDuplicate();
            }

            // ---- 2. 查找或创建发布主记录 ----
            result = doCreateRecord(sourceId, sourceType, name, targetType, directoryId,
                    description, spaceId, imagePath, userId, now, appMenuVO);
            // When the source was already published, the snapshots are refreshed under the
            // existing publish id. Publishing to a new location therefore also updates the content
            // that every existing location of that source shows.
            String publishId = result.get("publishId");
            refreshContentSnapshot(sourceId, publishId);
            refreshReferenceSnapshot(sourceId, publishId);

            // ---- 3. 保存权限 ----
            savePermsFromVO(result.get("recordId"), vo);

            // ---- 收集缩略图保存所需的元数据，供事务外使用 ----
            thumbnailResourceType = resolveResourceType(sourceId);
            // Records are fetched only when a thumbnail will be produced: when an image was
            // uploaded, or when the source is a chart that can be rendered. findSameSourceRecords
            // does not filter by space, so every location of the publish id is included. For a
            // dashboard with no upload this stays null, and saveThumbnailSafely then does nothing.
            thumbnailRecords = (imagePath != null && !imagePath.isEmpty())
                    || thumbnailResourceType == ResourceType.CHART
                    ? findSameSourceRecords(publishId)
                    : null;
        } catch (Exception e) {
            // Any failure marks the transaction for rollback and rethrows it. end() in finally
            // closes the transaction on both paths, so the thumbnail step after the block is never
            // reached after a failure.
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
        // ---- 落库完成，事务外执行缩略图保存 ----
        saveThumbnailSafely(thumbnailRecords, thumbnailResourceType, imagePath);
        // saveThumbnailSafely swallows thumbnail errors, so both ids are returned even when no
        // image was stored.
        return result;
    }

    /**
     * 校验发布记录名称是否重复
     *
     * @param spaceId      协作空间ID
     * @param targetType   发布位置类型：0-公开门户，1-应用菜单（校验作用域）
     * @param directoryId  目录ID
     * @param name         待校验的记录名称
     * @param excludeId    排除的记录ID（编辑时排除自身，新建传空字符串）
     * @return true-重名，false-不重名
     * @throws Exception 系统异常
     */
    public boolean checkPublishRecordNameDuplicate(String spaceId, String targetType,
                                                     String directoryId, String name, String excludeId) throws Exception {
        // The exclude id lets an edit keep its own name. The DAO applies the same space,
        // target-type and directory scope that the save and update paths pass in.
        return getPublishRecordDao().checkNameExists(
                spaceId, targetType, directoryId, name, excludeId);
    }

    /**
     * 检测原始来源的图表或仪表盘内容与发布位置内容是否一致
     * <p>已发布内容：{@code sourceId - sourceType} 查询 t_publish 获得 publishId，
     * {@code publishId - sourceType=1} 查询引用表。</p>
     * <p>原始内容：{@code sourceId - sourceType=0} 直接从引用表查询。</p>
     *
     * @param sourceId 来源资源ID
     * @param sourceType 来源类型
     * @param spaceId 协作空间ID
     * @return true-有差异，false-无差异
     */
    public boolean checkPublishContentChanged(String sourceId, String sourceType, String spaceId) throws Exception {
        try {
            // This method only reads, yet it is wrapped in a transaction. The early return for an
            // unpublished source still passes through finally, so end() runs on every path.
            tx.beginRequired();
            // ---- 1. 查询 t_publish 获得 publishId ----
            PublishPO publish = getPublishDao().findBySource(sourceId, sourceType);
            if (publish == null) {
                // 未发布 → 无差异
                return false;
            }
            // The publish id is the key under which both the content snapshot and the publish-side
            // references were stored.
            String publishId = publish.getId();

            // ---- 2. 识别 sourceId 对应的资源类型 ----
            ResourceType resourceType = resolveResourceType(sourceId);
            // resolveResourceType already throws when the resource row is missing. A null here
            // therefore means the stored type code maps to no ResourceType.
            if (resourceType == null) {
                throw PublishRecordManagementException.notFound("无法识别资源类型: " + sourceId);
            }

            // ★ 先检查内容差异，再检查引用差异——尽早返回，避免不必要的查询
            return isContentChanged(sourceId, publishId, resourceType)
                    || isReferenceChanged(sourceId, publishId);
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    /**
     * 识别资源类型（图表/仪表盘）
     */
    private ResourceType resolveResourceType(String sourceId) throws Exception {
        // Used by the change check and by both write paths to decide whether a thumbnail can be
        // rendered. A missing resource throws instead of returning null.
        ResourcePO resource = getResourceDomain().getById(sourceId);
        if (resource == null) {
            throw PublishRecordManagementException.notFound(
                    "资源不存在: " + sourceId);
        }
        // fromCode maps the stored code to a ResourceType. checkPublishContentChanged rejects a
        // null result; the save and refresh paths just pass it on.
        return ResourceType.fromCode(resource.getType());
    }

    /**
     * 内容比较：图表对比内容字节数组，仪表盘对比模型的 XML 字节数组
     */
    private boolean isContentChanged(String resourceId, String publishId, ResourceType resourceType)
            throws AbstractIntegratedException, SQLException {
        // Arrays.equals treats two nulls as equal. So a source and a snapshot that both lack
        // content count as unchanged, while content on only one side counts as a change.
        if (resourceType == ResourceType.CHART) {
            byte[] designBytes = getChartContentDao().loadContent(resourceId);
            byte[] publishBytes = getChartContentDao().loadContent(publishId);
            return !Arrays.equals(designBytes, publishBytes);
        }
        else if (resourceType == ResourceType.DASHBOARD) {
            // Dashboards are compared through their XML serialization rather than raw stored
            // bytes, with a missing model on either side treated as null.
            DashboardModel designModel = getDashboardContentDao().loadModel(resourceId);
            DashboardModel publishModel = getDashboardContentDao().loadModel(publishId);
            byte[] designBytes = designModel != null ? designModel.toXmlByte() : null;
            byte[] publishBytes = publishModel != null ? publishModel.toXmlByte() : null;
            return !Arrays.equals(designBytes, publishBytes);
        }
        // Types other than chart and dashboard report no content change. The reference comparison
        // still runs for them.
        return false;
    }

    /**
     * 引用差异比较：对比原始来源和已发布位置的引用信息
     * <p>按 (ref_to_id, full_path, ref_type, sub_id) 四元组集合对比，
     * 引用的 ID 不同或字段组合不同均视为差异。已发布端排除快照时插入的 PUBLISH 基准行。</p>
     *
     * @param sourceId   来源资源ID（原始内容）
     * @param publishId  发布ID（发布内容）
     * @throws AbstractIntegratedException 集成异常
     * @throws SQLException                SQL异常
     * @return true-引用有差异，false-引用无差异
     */
    private boolean isReferenceChanged(String sourceId, String publishId)
            throws AbstractIntegratedException, SQLException {
        // ---- 1. 加载原始来源的引用信息（sourceType=0） ----
        List<ReferencePO> designRefs = getReferenceDomain()
                .queryBySourceIdAndSourceType(sourceId, REF_SOURCE_TYPE_RESOURCE);

        // ---- 2. 加载已发布内容的引用信息（sourceType=1） ----
        List<ReferencePO> publishRefs = getReferenceDomain()
                .queryBySourceIdAndSourceType(publishId, REF_SOURCE_TYPE_PUBLISH);

        // ---- 3. 集合对比（排除 ref_type=PUBLISH 基准行，按四元组对比，忽略其他字段如 id） ----
        Set<String> designRefKeys = buildRefKeySet(designRefs);
        // Example: design refs {T1|a|TABLE|x} and snapshot refs {the PUBLISH row, T1|a|TABLE|x}
        // give equal key sets once the PUBLISH row is dropped, so nothing changed. Because sets
        // are compared, duplicate rows and row order do not count.
        List<ReferencePO> publishDepsOnly = publishRefs.stream()
                .filter(ref -> !PUBLISH.equals(ref.getRefType()))
                .collect(Collectors.toList());
        Set<String> publishRefKeys = buildRefKeySet(publishDepsOnly);
        // Ids and other columns play no part, because only the four-field keys are compared.
        return !designRefKeys.equals(publishRefKeys);
    }

    /**
     * Builds one string per row from ref_to_id, full_path, ref_type and sub_id, joined by "|". A
     * null field becomes "", so a null and an empty field give the same key.
     */
    private Set<String> buildRefKeySet(List<ReferencePO> refs) {
        Set<String> keys = new HashSet<>(refs.size());
        for (ReferencePO ref : refs) {
            // refreshReferenceSnapshot copies these four fields verbatim, so a fresh snapshot
            // yields exactly the design key set.
            String key = (ref.getRefToId() != null ? ref.getRefToId() : "") + "|"
                    + (ref.getFullPath() != null ? ref.getFullPath() : "") + "|"
                    + (ref.getRefType() != null ? ref.getRefType() : "") + "|"
                    + (ref.getSubId() != null ? ref.getSubId() : "");
            keys.add(key);
        }
        return keys;
    }

    /**
     * 编辑发布记录
     * <p>只修改名称、目录、备注，应用菜单类型可更新菜单定位，资源内容不更新，权限由参数决定</p>
     *
     * @param spaceId 协作空间ID
     * @param vo      发布记录 VO
     * @throws Exception 业务或系统异常
     */
    public void updatePublishRecord(String spaceId, PublishRecordVO vo) throws Exception {
        try {
            tx.beginRequired();
            String recordId = vo.getId();
            String name = vo.getName();
            String directoryId = vo.getDirectoryId();
            String description = vo.getDescription() != null ? vo.getDescription() : "";
            String userId = userContext.getUserId();

            // ---- 1. 校验记录存在 ----
            PublishRecordVO record = requireRecordById(recordId, spaceId);

            // ---- 2. 目录校验（仅 targetType=0 需要校验目录是否存在且属于当前空间） ----
            String targetType = record.getTargetType();
            // This stays "" for app-menu records. updateInfo then stores an empty directory, and
            // the duplicate check uses the same empty scope that doCreateRecord stored.
            String finalDirectoryId = "";
            if (TARGET_TYPE_PORTAL.equals(targetType)) {
                // A null directory in the request keeps the current one, while "" moves the record
                // to the portal root. Only a non-empty id is looked up, and it must belong to the
                // given space.
                finalDirectoryId = directoryId != null ? directoryId
                        : (record.getDirectoryId() != null ? record.getDirectoryId() : "");
                // The root needs no lookup, since no directory row represents it.
                if (!finalDirectoryId.isEmpty()) {
                    PublishPortalDirectoryVO directory = getPublishPortalDirectoryDao()
                            .findByIdAndSpace(finalDirectoryId, spaceId);
                    if (directory == null) {
                        throw PublishRecordManagementException.paramInvalid("目录不存在或不属于当前空间");
                    }
                }
            }

            // ---- 3. 重名校验 ----
            if (checkPublishRecordNameDuplicate(record.getSpaceId(), targetType, finalDirectoryId, name, recordId)) {
                throw PublishRecordManagementException.nameDuplicate();
            }

            // ---- 4. 更新名称/目录/备注 ----
            getPublishRecordDao().updateInfo(recordId, name, finalDirectoryId, description, userId, spaceId);

            // ---- 5. 应用菜单定位更新（targetType=1 时更新菜单定位） ----
            PublishAppMenuVO appMenuVO = vo.getAppMenuPath();
            // The menu location changes only when the request carries one; otherwise the saved
            // location stays. For portal records any supplied location is ignored.
            if (TARGET_TYPE_APP_MENU.equals(targetType) && appMenuVO != null) {
                // The same validation as on create runs before the update, so a location without a
                // cloud or app id is rejected and the whole edit rolls back.
                validateAppMenuVO(appMenuVO);
                updateAppMenuFromVO(recordId, appMenuVO);
            }

            // ---- 6. 更新权限（users/roles/noOperValueMap 任一不为 null 时触发） ----
            savePermsFromVO(recordId, vo);
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    /**
     * 将来源资源的最新内容刷新到其所有发布位置
     * <p>按 sourceId + sourceType 查找 t_publish 获取 publishId，更新该 publishId 下所有 t_publish_record
     * 及 t_publish 的修改人和修改时间，并刷新内容快照与引用快照。</p>
     * <p>事务结束后在事务外执行缩略图保存（与新建流程一致）。</p>
     *
     * @param sourceId   来源资源ID
     * @param sourceType 来源类型
     * @param spaceId    协作空间ID
     * @param imagePath  来源资源的最新缩略图路径
     * @return 被刷新的发布记录数量
     * @throws Exception 系统异常
     */
    public int refreshPublishRecordBySource(String sourceId, String sourceType, String spaceId, String imagePath) throws Exception {
        int recordCount = 0;
        // Kept outside the try for the thumbnail step. The records are filtered by spaceId, so the
        // thumbnail step updates the image paths of this space's records only.
        List<PublishRecordVO> records = null;
        ResourceType resourceType = null;
        try {
            tx.beginRequired();
            String userId = userContext.getUserId();

            // 1. 按 sourceId + sourceType 查找 t_publish → publishId
            PublishPO publish = getPublishDao().findBySource(sourceId, sourceType);
            if (publish == null) {
                // Returning inside the try still runs finally. Nothing was written yet, and the
                // thumbnail step is skipped.
                return 0;
            }
            String publishId = publish.getId();

            // 2. 查询该 publishId 下的所有 t_publish_record
            PublishRecordQuery query = new PublishRecordQuery();
            query.setPublishId(publishId);
            query.setSpaceId(spaceId);
            records = getPublishRecordDao().find(query);
            // When the source has records only in other spaces, this returns 0 and no snapshot is
            // refreshed.
            if (records.isEmpty()) {
                return 0;
            }

            // 3. 更新所有 record 的 modifier_id 和 modified_time
            getPublishRecordDao().updateModifierAndTimeByPublishId(publishId, userId);

            // 4. 更新 t_publish 的 modifier_id 和 modified_time
            getPublishDao().updateModifierAndTime(publishId, userId);

            // 5. 备份 content
            refreshContentSnapshot(sourceId, publishId);

            // 6. 备份 reference：插入 PUBLISH 基准行并复制来源资源的引用到已发布位置
            refreshReferenceSnapshot(sourceId, publishId);

            // 7. 收集缩略图保存所需的元数据，供事务外使用
            resourceType = resolveResourceType(sourceId);

            // Set only after every step has succeeded. A failure rethrows before this point, so
            // the count never reports a partial refresh.
            recordCount = records.size();
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }

        // ---- 落库完成，事务外执行缩略图保存，与新建流程一致 ----
        if (recordCount > 0) {
            // Unlike the save path, this is also called for dashboards. With no image path and a
            // non-chart type, saveThumbnailSafely simply does nothing.
            saveThumbnailSafely(records, resourceType, imagePath);
        }

        return recordCount;
    }

    /**
     * 批量删除发布记录
     * <p>删除发布记录位置时三个对象的删除策略：</p>
     * <ul>
     *   <li>t_publish_record：完全清理，每条发布位置独立</li>
     *   <li>t_publish：同源多个位置时仅断开关联，所有位置删除后才物理删除</li>
     *   <li>t_reference：随 t_publish 一并删除</li>
     * </ul>
     *
     * @param recordIds 发布记录ID列表（为空时不处理）
     * @param spaceId   空间ID，记录须属于该空间
     * @throws Exception 业务或系统异常
     */
    public void batchDeletePublishRecord(List<String> recordIds, String spaceId) throws Exception {
        // A null or empty list returns before any transaction is opened.
        if (recordIds == null || recordIds.isEmpty()) {
            return;
        }
        try {
            tx.beginRequired();
            doBatchDeletePublishRecord(recordIds, spaceId);
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    /**
     * 批量删除发布记录 - 无事务变体
     * <p>供外层已持有事务的调用方使用，内部不管理事务。</p>
     *
     * @param recordIds 发布记录ID列表（为空时不处理）
     * @param spaceId   空间ID，记录须属于该空间
     * @throws Exception 业务或系统异常
     */
    public void batchDeletePublishRecordWithoutTx(List<String> recordIds, String spaceId) throws Exception {
        // The caller must already own a transaction. Exceptions propagate without being marked for
        // rollback here, so the caller decides what happens to its transaction.
        if (recordIds == null || recordIds.isEmpty()) {
            return;
        }
        doBatchDeletePublishRecord(recordIds, spaceId);
    }

    /**
     * 删除 spaceId 下所有发布记录
     * <p>仅由外层事务处理，内部不再管理事务。</p>
     * <p>先查询 spaceId 下所有 recordIds，再调用 {@link #batchDeletePublishRecordWithoutTx(List, String)}，
     * 使附属数据一并清理。</p>
     *
     * @param spaceId 协作空间ID
     * @throws Exception 业务或系统异常
     */
    public void batchDeletePublishRecordWithoutTx(String spaceId) throws Exception {
        // A null or empty space id is treated as nothing to delete, rather than being passed on to
        // the DAO.
        if (spaceId == null || spaceId.isEmpty()) {
            return;
        }
        // The ids found here go through the same existence and space checks again in
        // doBatchDeletePublishRecord.
        List<String> recordIds = getPublishRecordDao().findIdsBySpaceId(spaceId);
        if (recordIds.isEmpty()) {
            return;
        }
        batchDeletePublishRecordWithoutTx(recordIds, spaceId);
    }

    // ---- 发布记录删除实现 ----

    /**
     * 批量删除发布记录 - 核心实现
     * <p>删除流程：校验 → 级联清理(权限/菜单) → 删除记录行 → 调用 cleanupPublishIfEmpty
     * 检测同 publishId 下是否已无剩余记录，无则级联删除引用/内容/发布主记录（同源多位置场景仅断开关联，最后一个位置删除时才物理删除）。</p>
     * <p><b>图片文件清理</b>：先收集所有需要清理的图片路径（删除DB记录前），等记录删除完成后统一删除文件。</p>
     *
     * @param recordIds 发布记录ID列表（非空，调用方保证）
     * @param spaceId   空间ID，记录须属于该空间
     * @throws Exception 业务或系统异常
     */
    private void doBatchDeletePublishRecord(List<String> recordIds, String spaceId) throws Exception {
        // ---- 1. 查询全部记录并校验存在性 ----
        List<PublishRecordVO> records = getPublishRecordDao().findByIds(recordIds);
        // The check compares distinct found ids with distinct requested ids, so duplicate input
        // ids do not cause a false not-found. For example, input [a, a, b] with only a found
        // reports [b], in input order.
        Set<String> foundIds = new HashSet<>();
        for (PublishRecordVO record : records) {
            foundIds.add(record.getId());
        }
        Set<String> inputIdSet = new LinkedHashSet<>(recordIds);
        if (foundIds.size() < inputIdSet.size()) {
            List<String> missingIds = new ArrayList<>();
            for (String id : inputIdSet) {
                if (!foundIds.contains(id)) {
                    missingIds.add(id);
                }
            }
            throw PublishRecordManagementException.notFound("发布记录不存在: " + missingIds);
        }

        // ---- 2. 空间校验 ----
        // 收集待删除记录对应的 publishId 集合和应用菜单类型记录ID
        Set<String> publishIds = new HashSet<>();
        List<String> appMenuRecordIds = new ArrayList<>();
        // 收集所有需要清理的图片路径（在删除 DB 记录之前）
        Map<String, Set<String>> publishIdToImagePaths = new HashMap<>();
        // The whole batch is validated before any delete. One record from another space aborts the
        // call before any row is removed.
        for (PublishRecordVO record : records) {
            // 空间校验
            if (!spaceId.equals(record.getSpaceId())) {
                throw PublishRecordManagementException.paramInvalid(
                        "记录不属于当前空间: " + record.getId());
            }
            // Several records can share one publish id. The set lets each publish row be checked
            // for cleanup only once.
            publishIds.add(record.getPublishId());
            if (TARGET_TYPE_APP_MENU.equals(record.getTargetType())) {
                appMenuRecordIds.add(record.getId());
            }
            // ★ 按 publishId 收集图片路径，去重后只删除一次
            String imagePath = record.getImagePath();
            // Paths are collected now because step 4 deletes the rows that hold them. They become
            // files to delete only if their publish row is removed as well, because records that
            // remain under the same publish id may still point at the image.
            if (imagePath != null && !imagePath.isEmpty()) {
                Set<String> paths = publishIdToImagePaths.computeIfAbsent(
                        record.getPublishId(), k -> new LinkedHashSet<>());
                paths.add(imagePath);
            }
        }

        // ---- 3. 清理关联数据（权限和应用菜单）----
        getPublishPermDomain().deletePermsByRecordIds(recordIds);
        // Permission and menu rows are deleted before the record rows. The menu delete receives
        // only app-menu ids, and that list may be empty.
        getPublishAppMenuDomain().batchDeleteAppMenuByRecordIds(appMenuRecordIds);

        // ---- 4. 删除发布记录 ----
        getPublishRecordDao().batchDelete(recordIds);

        // ---- 5. 检测同 publishId 下是否还有剩余记录 ----
        //    剩余记录为空时级联删除引用/内容/发布主记录，同时收集图片路径。
        Set<String> pathsToDelete = new LinkedHashSet<>();
        // Runs after the record delete, so the remaining-record count sees the batch as already
        // gone.
        for (String publishId : publishIds) {
            cleanupPublishIfEmpty(publishId, spaceId, publishIdToImagePaths.get(publishId), pathsToDelete);
        }

        // ---- 6. 删除图片文件 ----
        deleteThumbnailFiles(pathsToDelete);
    }

    // ---- 内部私有方法区 ----

    /**
     * 从请求 VO 构建访问权限 PO 列表
     * <p>users 和 roles 中的所有条目均视为有权限。</p>
     */
    private List<PublishPermissionPO> buildPermissionPOs(String recordId, PublishRecordVO vo) {
        // Each entry gets its own random id, and all entries share one creation time. Only the
        // value of each pair is stored, not its text, and duplicate entries produce duplicate
        // rows.
        List<PublishPermissionPO> result = new ArrayList<>();
        Date now = new Date();

        // ---- 收集 users ----
        if (vo.getUsers() != null) {
            for (ValueTextPair user : vo.getUsers()) {
                PublishPermissionPO po = new PublishPermissionPO();
                po.setId(UUID.randomUUID().toString());
                po.setRecordId(recordId);
                po.setViewerId(user.getValue());
                po.setType(PermissionTypeEnum.USER.getType());
                po.setCreateTime(now);
                result.add(po);
            }
        }

        // ---- 收集 roles ----
        if (vo.getRoles() != null) {
            for (ValueTextPair role : vo.getRoles()) {
                PublishPermissionPO po = new PublishPermissionPO();
                po.setId(UUID.randomUUID().toString());
                po.setRecordId(recordId);
                po.setViewerId(role.getValue());
                po.setType(PermissionTypeEnum.ROLE.getType());
                po.setCreateTime(now);
                result.add(po);
            }
        }

        return result;
    }

    /**
     * 从请求 VO 的 noOperValueMap 构建操作权限 PO 列表
     * <p>按传入的 key（权限类型）逐条生成，不截断。</p>
     */
    private List<PublishOperPermissionPO> buildOperPermissionPOs(String recordId, PublishRecordVO vo) {
        List<PublishOperPermissionPO> result = new ArrayList<>();
        if (vo.getNoOperValueMap() != null) {
            for (Map.Entry<String, Integer> entry : vo.getNoOperValueMap().entrySet()) {
                PublishOperPermissionPO po = new PublishOperPermissionPO();
                po.setId(UUID.randomUUID().toString());
                po.setRecordId(recordId);
                po.setType(entry.getKey());
                // Values are copied as given, including null. Unlike queryOperPermsByRecordId,
                // nothing is defaulted here.
                po.setNoAuthValue(entry.getValue());
                result.add(po);
            }
        }
        return result;
    }

    /**
     * 从 VO 构建权限并保存
     * <p>users、roles、noOperValueMap 均为 null 时不触发保存（用于区分「未传递」和「显式空列表」）。</p>
     */
    private void savePermsFromVO(String recordId, PublishRecordVO vo)
            throws AbstractIntegratedException, SQLException {
        // Example: a request with users=[] and with roles and the map both null still reaches
        // savePerms, with two empty permission lists. A request with all three null leaves the
        // stored permissions untouched.
        if (vo.getUsers() == null && vo.getRoles() == null && vo.getNoOperValueMap() == null) {
            return;
        }
        List<PublishPermissionPO> perms = buildPermissionPOs(recordId, vo);
        List<PublishOperPermissionPO> operPerms = buildOperPermissionPOs(recordId, vo);
        getPublishPermDomain().savePerms(recordId, perms, operPerms);
    }

    /**
     * 从 VO 构建应用菜单 PO 并保存
     */
    private void saveAppMenuFromVO(String recordId, PublishAppMenuVO appMenuVO)
            throws AbstractIntegratedException, SQLException {
        PublishAppMenuPO po = new PublishAppMenuPO();
        po.setRecordId(recordId);
        po.setCloudId(appMenuVO.getCloudId());
        po.setCloudNumber(appMenuVO.getCloudNumber());
        po.setAppId(appMenuVO.getAppId());
        po.setAppNumber(appMenuVO.getAppNumber());
        po.setAppMenuId(appMenuVO.getAppMenuId());
        po.setAppMenuNumber(appMenuVO.getAppMenuNumber());
        po.setAppMenuId2(appMenuVO.getAppMenuId2());
        po.setAppMenuNumber2(appMenuVO.getAppMenuNumber2());
        getPublishAppMenuDomain().saveAppMenu(po);
    }

    /**
     * 从 VO 更新应用菜单定位路径
     */
    private void updateAppMenuFromVO(String recordId, PublishAppMenuVO appMenuVO)
            throws AbstractIntegratedException, SQLException {
        // Builds the same PO as saveAppMenuFromVO but calls updateAppMenuPath. It is used only on
        // an existing app-menu record.
        PublishAppMenuPO po = new PublishAppMenuPO();
        po.setRecordId(recordId);
        po.setCloudId(appMenuVO.getCloudId());
        po.setCloudNumber(appMenuVO.getCloudNumber());
        po.setAppId(appMenuVO.getAppId());
        po.setAppNumber(appMenuVO.getAppNumber());
        po.setAppMenuId(appMenuVO.getAppMenuId());
        po.setAppMenuNumber(appMenuVO.getAppMenuNumber());
        po.setAppMenuId2(appMenuVO.getAppMenuId2());
        po.setAppMenuNumber2(appMenuVO.getAppMenuNumber2());
        getPublishAppMenuDomain().updateAppMenuPath(po);
    }

    /**
     * 刷新引用快照：先插入 PUBLISH 基准行，再复制来源资源的引用信息到已发布位置（sourceType=1）
     * <p>原始来源的引用为 sourceType=0，已发布快照的引用为 sourceType=1，
     * 两者对比即可检测引用差异。</p>
     *
     * @param sourceId   来源资源ID（图表/仪表盘）
     * @param publishId  发布ID（t_publish 主键）
     */
    private void refreshReferenceSnapshot(String sourceId, String publishId)
            throws AbstractIntegratedException, SQLException {
        // ---- 1. 读取当前来源的引用（原始设计态，sourceType=0） ----
        List<ReferencePO> sourceRefs = getReferenceDomain()
                .queryBySourceIdAndSourceType(sourceId, REF_SOURCE_TYPE_RESOURCE);

        // ---- 2. 删除旧的已发布快照引用（sourceType=1） ----
        getReferenceDomain().deleteBySourceIdAndSourceType(publishId, REF_SOURCE_TYPE_PUBLISH);

        // ---- 3. 构建新记录：PUBLISH 基准行 + 所有复制引用行 ----
        // PUBLISH 基准行始终插入，指向原始 sourceId
        List<ReferencePO> publishRefs = new ArrayList<>(sourceRefs.size() + 1);
        // The base row keeps a link from the snapshot back to its source id. Its full path is left
        // unset.
        ReferencePO publishRef = new ReferencePO();
        publishRef.setSourceId(publishId);
        publishRef.setSourceType(REF_SOURCE_TYPE_PUBLISH);
        publishRef.setRefToId(sourceId);
        publishRef.setRefType(PUBLISH);
        // The base row gets a single space as its sub id. It never takes part in a comparison,
        // because isReferenceChanged filters it out by ref type.
        publishRef.setSubId(" ");
        publishRefs.add(publishRef);

        // 其余引用行逐条复制（字段与原始一致，sourceType 改为 1）
        for (ReferencePO srcRef : sourceRefs) {
            ReferencePO copy = new ReferencePO();
            copy.setSourceId(publishId);
            copy.setSourceType(REF_SOURCE_TYPE_PUBLISH);
            copy.setRefToId(srcRef.getRefToId());
            copy.setFullPath(srcRef.getFullPath());
            copy.setRefType(srcRef.getRefType());
            copy.setSubId(srcRef.getSubId());
            publishRefs.add(copy);
        }
        // Old snapshot rows are deleted before this insert, so repeated refreshes replace the
        // snapshot instead of piling rows up. The list always holds at least the base row.
        getReferenceDomain().batchInsert(publishRefs);
    }

    /**
     * 刷新内容快照：将来源资源（图表/仪表盘）的内容备份到已发布位置
     * <p>仅处理图表（chart_content）和仪表盘（dashboard_content）两类资源。</p>
     *
     * @param resourceId 来源资源ID
     * @param publishId  发布ID
     */
    private void refreshContentSnapshot(String resourceId, String publishId)
            throws AbstractIntegratedException, SQLException {
        // ---- 内容同步：图表 ----
        getChartContentDao().copyContent(resourceId, publishId, "1");

        // ---- 内容同步：仪表盘 ----
        DashboardModel dsbModel = getDashboardContentDao().loadModel(resourceId);
        // The chart copy above runs whatever the source type, passing the flag "1". The dashboard
        // model is saved only when one loads for the source. The method never looks at the
        // resource type itself.
        if (dsbModel != null) {
            getDashboardContentDao().save(publishId, dsbModel, "1");
        }
    }

    /**
     * 删除发布内容（清理 chart_content / dashboard_content 中关联的内容行）
     *
     * @param publishId 发布ID（t_publish 主键）
     * @throws AbstractIntegratedException 集成异常
     * @throws SQLException                SQL异常
     */
    private void deleteContentSnapshot(String publishId)
            throws AbstractIntegratedException, SQLException {
        // ---- 清理图表内容快照 ----
        getChartContentDao().deleteContent(publishId);
        // ---- 清理仪表盘内容快照 ----
        getDashboardContentDao().deleteContent(publishId);
    }

    /**
     * 根据 recordId 加载发布记录，不存在时抛出 NOT_FOUND 异常
     */
    private PublishRecordVO requireRecordById(String recordId, String spaceId)
            throws AbstractIntegratedException, SQLException, PublishRecordManagementException {
        // findById is scoped by space, so a record from another space is reported as not found
        // rather than being edited.
        PublishRecordVO record = getPublishRecordDao().findById(recordId, spaceId);
        if (record == null) {
            throw PublishRecordManagementException.notFound(
                    "发布记录不存在: " + recordId);
        }
        return record;
    }

    /**
     * 构建分页结果 Map
     */
    private Map<String, Object> buildPageResult(List<PublishRecordVO> data,
                                                PaginationRequestData paginationData) {
        // The map holds four keys: data, totalRow, targetPage and pageSize. The paging values are
        // the corrected ones from PaginationUtil, not the raw request.
        Map<String, Object> result = new HashMap<>(4);
        result.put("data", data);
        result.put("totalRow", paginationData.getTotalRow());
        result.put("targetPage", paginationData.getTargetPage());
        result.put("pageSize", paginationData.getPageSize());
        return result;
    }

    /**
     * 若同 publishId 下已无剩余发布记录，则手动级联删除引用/内容/发布主记录。
     * <p><b>图片文件收集</b>：将该 publishId 下被删除记录的图片路径加入 {@code pathsToDelete}，
     * 供外层统一删除文件。</p>
     *
     * @param publishId     发布主记录ID
     * @param spaceId       当前空间ID
     * @param imagePaths    该 publishId 下被删除记录的图片路径集合（可为null）
     * @param pathsToDelete 待删除的图片路径集合
     */
    private void cleanupPublishIfEmpty(String publishId, String spaceId, Set<String> imagePaths,
                                       Set<String> pathsToDelete) throws AbstractIntegratedException, SQLException {
        PublishRecordQuery remainingQuery = new PublishRecordQuery();
        remainingQuery.setPublishId(publishId);
        // The query sets only the publish id, so the count includes any records the current batch
        // did not delete.
        int remainingCount = getPublishRecordDao().count(remainingQuery);
        // Only when no record of this publishId is left in any space are the snapshot references,
        // content and t_publish row removed; while any location remains, deleting a record only
        // unlinks that location.
        if (remainingCount == 0) {
            // ---- 级联删除1：t_reference ----
            getReferenceDomain().deleteBySourceIdAndSourceType(publishId, REF_SOURCE_TYPE_PUBLISH);
            // ---- 级联删除2：chart_content / dashboard_content ----
            deleteContentSnapshot(publishId);
            // ---- 级联删除3：t_publish ----
            getPublishDao().delete(publishId);
            // ---- 收集图片路径 ----
            if (imagePaths != null) {
                // Only paths gathered from the deleted batch are queued for deletion. Records
                // already gone before this call contribute nothing.
                pathsToDelete.addAll(imagePaths);
            }
        }
    }

    /**
     * 查找或创建发布主记录：按 (sourceId, sourceType) 查 t_publish，不存在则新建。
     *
     * @param sourceId   来源资源ID
     * @param sourceType 来源类型
     * @param userId     当前操作人ID
     * @param now        当前时间
     * @return           publishId — t_publish 主记录ID
     */
    private String findOrCreatePublish(String sourceId, String sourceType,
                                       String userId, Date now) throws Exception {
        // A second publish of the same source reuses the existing id. All its locations then share
        // one content snapshot, one reference snapshot and one thumbnail.
        PublishPO existingPublish = getPublishDao().findBySource(sourceId, sourceType);
        if (existingPublish != null) {
            return existingPublish.getId();
        }
        // A new publish row gets a random UUID, with creator and modifier both set to the current
        // user and both times set to now.
        String publishId = UUID.randomUUID().toString();
        PublishPO publishPO = new PublishPO();
        publishPO.setId(publishId);
        publishPO.setSourceId(sourceId);
        publishPO.setSourceType(sourceType);
        publishPO.setCreatorId(userId);
        publishPO.setModifierId(userId);
        publishPO.setCreateTime(now);
        publishPO.setModifiedTime(now);
        getPublishDao().insert(publishPO);
        return publishId;
    }

    /**
     * 执行创建记录逻辑：目录/菜单定位校验 → insert t_publish_record → 菜单定位保存
     * <p>内容快照与引用快照由外层事务内直接调用 {@link #refreshContentSnapshot} 与
     * {@link #refreshReferenceSnapshot} 完成,缩略图保存由外层事务外独立处理。</p>
     *
     * @param sourceId    来源资源ID
     * @param sourceType  来源类型
     * @param name        记录名称
     * @param targetType  发布位置类型：0-公开门户，1-应用菜单
     * @param directoryId 目录ID（targetType=0 有效，可空）
     * @param description 发布说明
     * @param spaceId     协作空间ID
     * @param imagePath   缩略图路径（可空）
     * @param userId      当前操作人ID
     * @param now         当前时间
     * @param appMenuVO   应用菜单定位（targetType=1 时必填）
     * @return 包含 publishId 和 recordId 的 Map
     */
    private Map<String, String> doCreateRecord(String sourceId, String sourceType,
                                                String name, String targetType, String directoryId,
                                                String description, String spaceId, String imagePath,
                                                String userId, Date now,
                                                PublishAppMenuVO appMenuVO) throws Exception {
        // ---- 查找或创建发布主记录 ----
        String publishId = findOrCreatePublish(sourceId, sourceType, userId, now);

        // ---- 创建发布位置记录 ----
        String recordId = UUID.randomUUID().toString();
        // The record row holds the location-specific data: name, target, directory, description,
        // image path, space and type. The content stays with the publish id.
        PublishRecordPO recordPO = new PublishRecordPO();
        recordPO.setId(recordId);
        recordPO.setPublishId(publishId);
        recordPO.setName(name);
        recordPO.setTargetType(targetType);
        recordPO.setImagePath(imagePath != null ? imagePath : "");
        recordPO.setDescription(description != null ? description : "");
        recordPO.setSpaceId(spaceId);
        recordPO.setCreatorId(userId);
        recordPO.setModifierId(userId);
        recordPO.setCreateTime(now);
        recordPO.setModifiedTime(now);
        // Throws paramInvalid for a missing or unsupported source before the record insert. A
        // publish row just created by findOrCreatePublish is then undone by the caller's rollback.
        recordPO.setType(resolveRecordType(sourceId));

        // 根据目标位置类型设置目录或菜单定位
        if (TARGET_TYPE_PORTAL.equals(targetType)) {
            // For portal records, a null directory is stored as "", which places the record at the
            // portal root.
            recordPO.setDirectoryId(directoryId != null ? directoryId : "");
        } else if (TARGET_TYPE_APP_MENU.equals(targetType)) {
            // Runs before the insert, so a location without a cloud or app id leaves no record row
            // behind.
            validateAppMenuVO(appMenuVO);
            recordPO.setDirectoryId("");
        } else {
            throw PublishRecordManagementException.paramInvalid(
                    "暂不支持的发布位置类型: " + targetType);
        }
        getPublishRecordDao().insert(recordPO);

        // 应用菜单路径保存（在 recordId 确定后）
        if (TARGET_TYPE_APP_MENU.equals(targetType)) {
            // Saved after the insert because the menu row is keyed by the new record id.
            saveAppMenuFromVO(recordId, appMenuVO);
        }

        Map<String, String> result = new HashMap<>(2);
        result.put("publishId", publishId);
        result.put("recordId", recordId);
        return result;
    }

    /**
     * 应用菜单定位校验：appMenuVO 必填，cloudId/appId 不可为空
     */
    private void validateAppMenuVO(PublishAppMenuVO appMenuVO)
            throws PublishRecordManagementException {
        // Only the cloud id and the app id are required. Both menu ids and all the number fields
        // are optional.
        if (appMenuVO == null) {
            throw PublishRecordManagementException.paramInvalid("发布到应用菜单时必须指定菜单定位信息");
        }
        if (StringUtils.isEmpty(appMenuVO.getCloudId())) {
            throw PublishRecordManagementException.paramInvalid("应用菜单定位缺少云ID");
        }
        if (StringUtils.isEmpty(appMenuVO.getAppId())) {
            throw PublishRecordManagementException.paramInvalid("应用菜单定位缺少应用ID");
        }
    }

    /**
     * 批量填充展示字段（发布人、创建/修改时间、发布来源、公开门户发布路径或应用菜单发布路径）
     * <p>用户名通过 IntegratedHelper 批量查询。</p>
     *
     * @param records   发布记录列表
     * @param spaceId   协作空间ID（填充公开门户发布路径时使用）
     * @param fillPublishSource 是否填充发布来源（发布来源展示依赖额外查询，不需要时跳过）
     */
    private void fillDisplayFields(List<PublishRecordVO> records, String spaceId, boolean fillPublishSource)
            throws AbstractIntegratedException, SQLException {
        // Null or empty input returns at once, so callers can pass query results without checking
        // them.
        if (records == null || records.isEmpty()) {
            return;
        }

        // ---- 填充发布位置路径（公开门户：目录路径；应用菜单：名称路径） ----
        fillPublishPath(records, spaceId);

        // ---- 批量查询用户名（modifier_id = 发布人） ----
        Set<String> modifierIds = new HashSet<>();
        // The publisher shown is the last modifier, not the creator. Ids are deduplicated so the
        // user-name lookup is made once per batch.
        for (PublishRecordVO record : records) {
            if (record.getModifierId() != null && !record.getModifierId().isEmpty()) {
                modifierIds.add(record.getModifierId());
            }
        }
        Map<String, String> userNameMap = new HashMap<>();
        if (!modifierIds.isEmpty()) {
            userNameMap = IntegratedHelper.getUserNamesByUserIds(new ArrayList<>(modifierIds));
        }

        for (PublishRecordVO record : records) {
            // 发布人
            String name = userNameMap.get(record.getModifierId());
            // A record whose modifier has no resolved name keeps whatever publisher value it
            // already had.
            if (name != null) {
                record.setPublisher(name);
            }
        }

        // ---- 格式化时间（修改时间为空时取创建时间） ----
        for (PublishRecordVO record : records) {
            if (record.getCreateTime() != null) {
                record.setFormattedCreateTime(formatDate(record.getCreateTime()));
            }
            // Example: createTime 09:00 with a null modifiedTime gives both formatted fields the
            // 09:00 value.
            Date modifiedTime = record.getModifiedTime() != null
                    ? record.getModifiedTime() : record.getCreateTime();
            if (modifiedTime != null) {
                record.setFormattedModifiedTime(formatDate(modifiedTime));
            }
        }

        // ---- 填充发布来源和发布内容更新时间（可选，发布来源展示依赖额外查询，不需要时跳过） ----
        if (fillPublishSource) {
            fillPublishSource(records, spaceId);
        }
    }

    /**
     * 填充权限详情：将 permissionTarget 设置为概要字符串，
     * 同时将 users 和 roles 的 viewerId 转换为 ValueTextPair（含名称），
     * 并将 noOperValueMap 填充到 VO。
     * <p>用户名和角色名通过 IntegratedHelper 查询，未查到时以 ID 代替。</p>
     */
    private void fillPermissionDetail(List<PublishRecordVO> records)
            throws AbstractIntegratedException, SQLException {
        // Null or empty input returns before any permission query is made.
        if (records == null || records.isEmpty()) {
            return;
        }

        List<String> recordIds = new ArrayList<>(records.size());
        for (PublishRecordVO record : records) {
            recordIds.add(record.getId());
        }

        // ---- 批量查询访问权限（按记录分组） ----
        Map<String, List<PublishPermissionPO>> permMap = getPublishPermDomain().queryAccessPerms(recordIds);

        // ---- 批量查询操作权限（按记录分组） ----
        Map<String, List<PublishOperPermissionPO>> operPermMap =
                getPublishPermDomain().queryOperPerms(recordIds);

        // ---- 第一轮：收集所有 viewerId，按 recordId 分桶 ----
        Set<String> allUserIds = new LinkedHashSet<>();
        Set<String> allRoleIds = new LinkedHashSet<>();
        Map<String, List<String>> recordUserIds = new HashMap<>();
        Map<String, List<String>> recordRoleIds = new HashMap<>();
        // The work is done in two passes. The first sorts viewer ids into per-record buckets and
        // collects distinct ids, so names are fetched once per batch. The second builds the named
        // pairs.
        for (PublishRecordVO record : records) {
            String recordId = record.getId();
            List<String> userIds = new ArrayList<>();
            List<String> roleIds = new ArrayList<>();
            List<PublishPermissionPO> perms = permMap.get(recordId);
            if (perms != null) {
                for (PublishPermissionPO po : perms) {
                    if (PermissionTypeEnum.USER.getType().equals(po.getType())) {
                        userIds.add(po.getViewerId());
                        allUserIds.add(po.getViewerId());
                    } else if (PermissionTypeEnum.ROLE.getType().equals(po.getType())) {
                        roleIds.add(po.getViewerId());
                        allRoleIds.add(po.getViewerId());
                    }
                }
            }
            recordUserIds.put(recordId, userIds);
            recordRoleIds.put(recordId, roleIds);
            // permissionTarget 概要字符串
            if (roleIds.isEmpty() && userIds.isEmpty()) continue;
            // Example: one role and two users give "1个角色，2个用户". A record with neither keeps its
            // previous permissionTarget because of the continue above. Permission types other than
            // user and role are ignored.
            record.setPermissionTarget(
                    roleIds.size() + "个角色，" + userIds.size() + "个用户");
        }

        // ---- 按 id 集合统一查询名称 ----
        // 用户名映射：viewerId → 用户名
        Map<String, String> userNameMap = allUserIds.isEmpty()
                ? new HashMap<>()
                : IntegratedHelper.getUserNamesByUserIds(new ArrayList<>(allUserIds));
        // 角色名映射：viewerId → roleName（getRoleName 返回 null 时 fallback 到 id）
        Map<String, String> roleNameMap = new HashMap<>();
        // Role names are fetched one call per distinct role id. An unresolved name falls back to
        // the id itself.
        for (String roleId : allRoleIds) {
            String roleName = IntegratedHelper.getRoleName(roleId);
            roleNameMap.put(roleId, roleName != null ? roleName : roleId);
        }

        // ---- 第二轮：填充 users/roles（含名称），构建 noOperValueMap ----
        for (PublishRecordVO record : records) {
            String recordId = record.getId();

            // users — userName 优先展示，无则 fallback 到 id
            List<String> userIds = recordUserIds.get(recordId);
            // The first pass stores a list for every record, possibly an empty one, so this lookup
            // never returns null.
            List<ValueTextPair> users = new ArrayList<>(userIds.size());
            for (String userId : userIds) {
                ValueTextPair pair = new ValueTextPair();
                pair.setValue(userId);
                String name = userNameMap.get(userId);
                pair.setText(name != null ? name : userId);
                users.add(pair);
            }
            record.setUsers(users);

            // roles — roleName 优先展示，无则 fallback 到 id
            List<String> roleIds = recordRoleIds.get(recordId);
            List<ValueTextPair> roles = new ArrayList<>(roleIds.size());
            for (String roleId : roleIds) {
                ValueTextPair pair = new ValueTextPair();
                pair.setValue(roleId);
                // The text comes from roleNameMap, which already holds the id whenever the name
                // was not found.
                pair.setText(roleNameMap.get(roleId));
                roles.add(pair);
            }
            record.setRoles(roles);

            // noOperValueMap — 从 operPermMap 构建，type→noAuthValue
            Map<String, Integer> noOperValueMap = new HashMap<>();
            List<PublishOperPermissionPO> operPerms = operPermMap.get(recordId);
            if (operPerms != null) {
                for (PublishOperPermissionPO po : operPerms) {
                    // Unlike queryOperPermsByRecordId, a null noAuthValue stays null here.
                    noOperValueMap.put(po.getType(), po.getNoAuthValue());
                }
            }
            record.setNoOperValueMap(noOperValueMap);
        }
    }

    /**
     * 填充发布来源和发布内容更新时间
     * <p>来源数据通过 t_publish 的 publishId 关联：</p>
     * <ul>
     *   <li>publishSource → source_id → 资源名称 → 画布名称 → 画布所属目录路径 + 画布名称 + 资源名称</li>
     *   <li>formattedPublishModifiedTime → t_publish 的 modifiedTime（缺失时取记录的 createTime）</li>
     * </ul>
     */
    private void fillPublishSource(List<PublishRecordVO> records, String spaceId)
            throws AbstractIntegratedException, SQLException {
        // ---- 收集 publishId ----
        Set<String> publishIds = records.stream()
                .map(PublishRecordVO::getPublishId)
                .filter(id -> id != null)
                .collect(Collectors.toSet());

        // ---- 批量查询 t_publish 获取 sourceId 和 modifiedTime ----
        Map<String, String> publishToSourceMap = new HashMap<>();
        Map<String, Date> publishModifiedTimeMap = new HashMap<>();
        // The chain runs publish id → source id → resource name and subject → subject name and
        // directory. Each level is queried in one batch and skipped when empty.
        if (!publishIds.isEmpty()) {
            List<PublishPO> publishList = getPublishDao()
                    .findByIds(new ArrayList<>(publishIds));
            for (PublishPO p : publishList) {
                if (p.getSourceId() != null) {
                    publishToSourceMap.put(p.getId(), p.getSourceId());
                }
                if (p.getModifiedTime() != null) {
                    publishModifiedTimeMap.put(p.getId(), p.getModifiedTime());
                }
            }
        }

        // ---- 查询 sourceId → 资源名称 + 资源所属 subjectId ----
        Set<String> sourceIds = new HashSet<>(publishToSourceMap.values());
        Map<String, String> resourceNameMap = new HashMap<>();
        Map<String, String> resourceSubjectIdMap = new HashMap<>();
        if (!sourceIds.isEmpty()) {
            List<ResourcePO> resourceList = getResourceDomain()
                    .listByIds(new ArrayList<>(sourceIds));
            for (ResourcePO r : resourceList) {
                resourceNameMap.put(r.getId(), r.getName());
                // Resources with a null or empty subject id get no subject entry, and their source
                // text then shows only the resource name.
                if (r.getSubjectId() != null && !r.getSubjectId().isEmpty()) {
                    resourceSubjectIdMap.put(r.getId(), r.getSubjectId());
                }
            }
        }

        // ---- 查询画布名称 + 画布 subjectDirectoryId ----
        Set<String> subjectIds = new HashSet<>(resourceSubjectIdMap.values());
        Map<String, String> subjectNameMap = new HashMap<>();
        Map<String, String> subjectDirIdMap = new HashMap<>();
        if (!subjectIds.isEmpty()) {
            List<SubjectPO> subjectList = getSubjectDao()
                    .listByIds(new ArrayList<>(subjectIds));
            for (SubjectPO s : subjectList) {
                subjectNameMap.put(s.getId(), s.getName());
                subjectDirIdMap.put(s.getId(), s.getSubjectDirectoryId());
            }
        }

        // ---- 加载当前空间所有目录（用于构建画布所属目录路径） ----
        Map<String, SubjectDirectoryVO> allDirMap = new HashMap<>();
        // Subject directories are loaded for the given space only. A canvas whose directory is not
        // found there gets an empty directory path.
        if (spaceId != null && !spaceId.isEmpty()) {
            List<SubjectDirectoryVO> dirs = getSubjectDirectoryDao().listBySpaceId(spaceId);
            for (SubjectDirectoryVO dir : dirs) {
                allDirMap.put(dir.getId(), dir);
            }
        }

        // ---- 填充 publishSource：{subjectDirectoryPath}/{subjectName}/{resourceName} ----
        for (PublishRecordVO record : records) {
            // Example: directories Root→Sales, subject Q1 and resource Revenue give
            // "Root/Sales/Q1/Revenue". With no directory path the result is "Q1/Revenue", and with
            // an unknown subject just "Revenue". An unknown source or resource leaves
            // publishSource unset.
            String sourceId = publishToSourceMap.get(record.getPublishId());
            if (sourceId == null) {
                continue;
            }
            String resourceName = resourceNameMap.get(sourceId);
            if (resourceName == null) {
                continue;
            }
            String subjectId = resourceSubjectIdMap.get(sourceId);
            String subjectName = subjectNameMap.get(subjectId);
            if (subjectName == null) {
                record.setPublishSource(resourceName); // 画布未找到，仅展示资源名称
                continue;
            }
            String dirPath = buildSubjectDirectoryPath(subjectDirIdMap.get(subjectId), allDirMap);
            if (dirPath.isEmpty()) {
                record.setPublishSource(subjectName + "/" + resourceName);
            } else {
                record.setPublishSource(dirPath + "/" + subjectName + "/" + resourceName);
            }
        }

        // ---- 填充 formattedPublishModifiedTime ----
        for (PublishRecordVO record : records) {
            // The record's createTime is used only when the publish row had no modified time, or
            // was not found at all.
            Date publishModifiedTime = publishModifiedTimeMap.getOrDefault(
                    record.getPublishId(), record.getCreateTime());
            if (publishModifiedTime != null) {
                record.setFormattedPublishModifiedTime(formatDate(publishModifiedTime));
            }
        }
    }

    /**
     * 填充发布位置路径（publish_path）：区分 targetType 展示。
     * targetType=0（公开门户）：显示从根到所在目录的目录路径。
     * targetType=1（应用菜单）：显示 {@code cloudName/appName/appMenuName(/appMenuName)} 名称路径。
     *
     * @param records 发布记录列表
     * @param spaceId 协作空间ID
     */
    private void fillPublishPath(List<PublishRecordVO> records, String spaceId)
            throws AbstractIntegratedException, SQLException {
        if (records == null || records.isEmpty()) {
            return;
        }
        // 分离 portal 和 appMenu 记录
        List<PublishRecordVO> portalRecords = new ArrayList<>();
        List<PublishRecordVO> appMenuRecords = new ArrayList<>();
        // Records with a target type other than portal or app menu get no publish path.
        for (PublishRecordVO record : records) {
            if (TARGET_TYPE_PORTAL.equals(record.getTargetType())) {
                portalRecords.add(record);
            } else if (TARGET_TYPE_APP_MENU.equals(record.getTargetType())) {
                appMenuRecords.add(record);
            }
        }
        // ---- 公开门户：查目录树构建目录路径 ----
        if (!portalRecords.isEmpty()) {
            fillPortalPublishPath(portalRecords, spaceId);
        }
        // ---- 应用菜单：查应用菜单定位构建名称路径 ----
        if (!appMenuRecords.isEmpty()) {
            fillAppMenuPathText(appMenuRecords);
        }
    }

    /**
     * 填充公开门户发布路径（targetType=0），查目录树构建目录路径。
     *
     * @param records 门户类型发布记录列表
     * @param spaceId 协作空间ID
     */
    private void fillPortalPublishPath(List<PublishRecordVO> records, String spaceId)
            throws AbstractIntegratedException, SQLException {
        if (records.isEmpty()) {
            return;
        }
        // ---- 查询当前空间所有数据门户目录，构建 id→VO 映射 ----
        List<PublishPortalDirectoryVO> allDirs = getPublishPortalDirectoryDao().findBySpace(spaceId);
        // One query loads every portal directory of the space, so building paths for any number of
        // records needs no further lookups.
        Map<String, PublishPortalDirectoryVO> dirMap = new HashMap<>(allDirs.size());
        for (PublishPortalDirectoryVO dir : allDirs) {
            dirMap.put(dir.getId(), dir);
        }
        // ---- 为每条记录构建目录路径（缓存避免重复计算） ----
        Map<String, String> publishPathCache = new HashMap<>();
        for (PublishRecordVO record : records) {
            String directoryId = record.getDirectoryId();
            if (directoryId == null || directoryId.isEmpty()) {
                continue;
            }
            // Records in the same directory reuse the cached path, and that includes an empty
            // string cached for an unknown directory.
            String publishPath = publishPathCache.get(directoryId);
            if (publishPath == null) {
                publishPath = buildPortalPublishPath(directoryId, dirMap);
                publishPathCache.put(directoryId, publishPath);
            }
            record.setPublishPath(publishPath);
        }
    }

    /**
     * 从叶子目录向上追溯到根节点，构建门户发布路径（名称用「/」拼接）。
     *
     * @param directoryId 叶子目录ID
     * @param dirMap      该空间所有目录 id→VO 映射
     * @return 目录路径，目录未找到时返回空字符串
     */
    private String buildPortalPublishPath(String directoryId, Map<String, PublishPortalDirectoryVO> dirMap) {
        List<String> names = new ArrayList<>();
        String currentId = directoryId;
        while (currentId != null && !currentId.isEmpty()) {
            PublishPortalDirectoryVO dir = dirMap.get(currentId);
            if (dir == null) {
                break;
            }
            // Names are inserted at the front while walking from leaf to root. Example: C (parent
            // B), B (parent A) and A (no parent) give "A/B/C". A missing directory stops the walk,
            // so an unknown leaf gives "".
            names.add(0, dir.getName());
            currentId = dir.getParentId();
        }
        return String.join("/", names);
    }

    /**
     * 填充应用菜单发布路径文本，存入 PublishRecordVO.publishPath。
     *
     * @param records 应用菜单类型发布记录列表
     */
    private void fillAppMenuPathText(List<PublishRecordVO> records)
            throws AbstractIntegratedException, SQLException {
        if (records.isEmpty()) {
            return;
        }
        // ---- 收集 recordIds，批量查询应用菜单定位 ----
        List<String> recordIds = new ArrayList<>(records.size());
        for (PublishRecordVO record : records) {
            recordIds.add(record.getId());
        }
        List<PublishAppMenuPO> menuList = getPublishAppMenuDomain().findAppMenuByRecordIds(recordIds);
        // ---- recordId → PublishAppMenuPO 映射 ----
        Map<String, PublishAppMenuPO> menuMap = new HashMap<>(menuList.size());
        // When several menu rows share a record id, the last one returned wins.
        for (PublishAppMenuPO po : menuList) {
            menuMap.put(po.getRecordId(), po);
        }
        // ---- 缓存 cloudName/appName/appMenuName，避免重复查询 ----
        Map<String, String> nameCache = new HashMap<>();
        // ---- 为每条记录构建 publishPath ----
        for (PublishRecordVO record : records) {
            // App-menu records with no menu row are left without a publish path.
            PublishAppMenuPO menu = menuMap.get(record.getId());
            if (menu == null) {
                continue;
            }
            String publishPath = buildAppMenuPublishPath(menu, nameCache);
            record.setPublishPath(publishPath);
        }
    }

    /**
     * 构建应用菜单发布路径字符串：{@code cloudName/appName/menuName(/menuName2)}
     * <p>名称未解析到的片段不加入路径。</p>
     *
     * @param menu      应用菜单定位记录
     * @param nameCache 名称缓存（避免同一 cloudId/appId/menuId 重复调用集成接口）
     * @return 路径文本
     */
    private String buildAppMenuPublishPath(PublishAppMenuPO menu, Map<String, String> nameCache) {
        // Example: with cloud, app and first-menu names resolved and an empty menu2 id, the path
        // is "CloudName/AppName/MenuName". Segments whose name did not resolve are omitted rather
        // than left blank.
        String appId = menu.getAppId();
        List<String> segments = new ArrayList<>(4);
        appendMenuPathSegment(segments, nameCache, "cloud", menu.getCloudId(), appId);
        appendMenuPathSegment(segments, nameCache, "app", appId, appId);
        appendMenuPathSegment(segments, nameCache, "menu", menu.getAppMenuId(), appId);
        appendMenuPathSegment(segments, nameCache, "menu2", menu.getAppMenuId2(), appId);
        return String.join("/", segments);
    }

    /**
     * 追加路径片段（跳过空 ID，名称未解析到时跳过该片段）。
     *
     * @param segments  路径片段列表
     * @param nameCache 名称缓存
     * @param type      类型：cloud / app / menu / menu2
     * @param id        对应ID
     * @param appId     应用ID（查询菜单名称时使用）
     */
    private void appendMenuPathSegment(List<String> segments, Map<String, String> nameCache,
                                        String type, String id, String appId) {
        if (id == null || id.isEmpty()) {
            return;
        }
        // The key is prefixed with the type, so a cloud and an app with the same id are cached
        // separately. Menu names are cached by type and menu id only, even though they are looked
        // up together with the app id.
        String cacheKey = type + ":" + id;
        String name = nameCache.get(cacheKey);
        if (name == null) {
            switch (type) {
                case "cloud":
                    name = IntegratedHelper.queryCloudName(id);
                    break;
                case "app":
                    name = IntegratedHelper.queryAppName(id);
                    break;
                default:
                    name = IntegratedHelper.queryAppMenuName(appId, id);
                    break;
            }
            // An unresolved name is cached as "" so the lookup is not repeated within the batch,
            // and it is then left out of the path.
            name = name != null ? name : "";
            nameCache.put(cacheKey, name);
        }
        if (!name.isEmpty()) {
            segments.add(name);
        }
    }

    /**
     * 将 PublishAppMenuPO 映射为 PublishAppMenuVO
     */
    private PublishAppMenuVO mapAppMenuPOToVO(PublishAppMenuPO po) {
        PublishAppMenuVO vo = new PublishAppMenuVO();
        vo.setCloudId(po.getCloudId());
        vo.setCloudNumber(po.getCloudNumber());
        vo.setAppId(po.getAppId());
        vo.setAppNumber(po.getAppNumber());
        vo.setAppMenuId(po.getAppMenuId());
        vo.setAppMenuNumber(po.getAppMenuNumber());
        vo.setAppMenuId2(po.getAppMenuId2());
        vo.setAppMenuNumber2(po.getAppMenuNumber2());
        return vo;
    }

    /**
     * 构建画布所属目录路径：从 subjectDirectoryId 沿 parentId 向上追溯到根目录。
     * <p>返回从根到画布所在目录的路径（名称用「/」拼接）。如果 dirId 无效或目录未找到，返回空字符串。</p>
     */
    private String buildSubjectDirectoryPath(String directoryId, Map<String, SubjectDirectoryVO> dirMap) {
        if (directoryId == null || directoryId.isEmpty()) {
            return "";
        }
        List<String> names = new ArrayList<>();
        String currentId = directoryId;
        // At most ten levels are followed. A canvas nested eleven directories deep shows only its
        // ten innermost directory names.
        int maxDepth = 10; // ★ 防无限循环
        while (currentId != null && !currentId.isEmpty() && maxDepth-- > 0) {
            SubjectDirectoryVO dir = dirMap.get(currentId);
            if (dir == null) {
                break;
            }
            names.add(0, dir.getName());
            currentId = dir.getParentId();
        }
        return names.isEmpty() ? "" : String.join("/", names);
    }

    /**
     * 根据来源资源的类型解析为发布记录类型编码
     * <p>资源不存在或类型不支持时抛 PARAM_INVALID。</p>
     *
     * @param sourceId 来源资源ID
     * @return 发布记录类型编码
     * @throws AbstractIntegratedException 集成异常
     * @throws SQLException SQL异常
     * @throws PublishRecordManagementException 资源不存在或类型不支持时抛出
     * @throws SubjectResourceNotFoundException 资源未找到
     */
    private String resolveRecordType(String sourceId)
            throws AbstractIntegratedException, SQLException, PublishRecordManagementException, SubjectResourceNotFoundException {
        ResourcePO resource = getResourceDomain().getById(sourceId);
        if (resource == null) {
            throw PublishRecordManagementException.paramInvalid("来源资源不存在: " + sourceId);
        }
        // The publish-record type enum is a separate mapping from ResourceType. A resource type it
        // does not know is rejected here even if ResourceType.fromCode would accept it.
        PublishRecordTypeEnum recordType = PublishRecordTypeEnum.fromType(resource.getType());
        if (recordType == null) {
            throw PublishRecordManagementException.paramInvalid("不支持的资源类型: " + resource.getType());
        }
        return recordType.getCode();
    }

    /**
     * 格式化 Date → yyyy-MM-dd  HH:mm:ss
     */
    private String formatDate(Date date) {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe. The
        // pattern has two spaces between date and time, and the JVM default time zone applies.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        return sdf.format(date);
    }

    // ---- 我的数据门户展示区 ----

    /**
     * 构建当前用户可访问的数据门户树（我的数据门户）
     * <p>按当前用户、所属角色和已授权协作空间查询可访问的发布记录，
     * 再向上追溯门户目录层级，构建树结构并合并同名目录后返回。</p>
     *
     * @return 数据门户树根节点（id="root", name="all"），如果无可访问记录返回只有根节点的空树
     * @throws AbstractIntegratedException 集成异常
     * @throws SQLException 数据库异常
     */
    public DataPortalWithRecordTreeVO buildAccessibleDataPortalTree() throws AbstractIntegratedException, SQLException {
        // Access combines the user id, the user's role ids and the collaboration spaces the user
        // is authorized for. The DAO applies them all in one query.
        String userId = userContext.getUserId();

        // 查询用户角色ID列表
        Set<String> roleIds = IntegratedHelper.getUserRoleIds(userId);

        // 查询用户已授权的协作空间ID集合
        Set<String> spaceIds = getCollaborationSpaceDomain().queryAuthorizedCollaborationSpaceIds();

        // 查询所有可访问的发布记录
        List<PublishRecordVO> accessibleRecords = getPublishRecordDao()
            .findAccessibleDataPortalRecords(userId, roleIds, spaceIds);

        // 根节点
        DataPortalWithRecordTreeVO rootNode = new DataPortalWithRecordTreeVO();
        rootNode.setId("root");
        rootNode.setName("all");
        rootNode.setNodeType("directory");

        // With no accessible records, only the bare root node is returned, with no directory
        // nodes.
        if (accessibleRecords == null || accessibleRecords.isEmpty()) {
            return rootNode;
        }

        // 收集所有有发布记录的目录ID
        Set<String> directoryIds = new LinkedHashSet<>();
        // Only directories that directly hold an accessible record seed the climb. Their ancestors
        // are added in the loop below.
        for (PublishRecordVO record : accessibleRecords) {
            String dirId = record.getDirectoryId();
            if (dirId != null && !dirId.isEmpty()) {
                directoryIds.add(dirId);
            }
        }

        // 逐层向上查询这些目录及其所有祖先目录
        List<PublishPortalDirectoryVO> allDirs = new ArrayList<>();
        // A breadth-first climb: each round fetches the pending ids in one query and queues only
        // parents not yet seen. collectedIds stops refetching, so even a cycle in parent links
        // ends the loop.
        Set<String> collectedIds = new HashSet<>(directoryIds);
        Set<String> toQuery = new LinkedHashSet<>(directoryIds);

        while (!toQuery.isEmpty()) {
            List<PublishPortalDirectoryVO> dirs = getPublishPortalDirectoryDao()
                .findByIds(new ArrayList<>(toQuery));
            allDirs.addAll(dirs);
            toQuery.clear();
            for (PublishPortalDirectoryVO dir : dirs) {
                String parentId = dir.getParentId();
                if (parentId != null && !parentId.isEmpty() && !collectedIds.contains(parentId)) {
                    collectedIds.add(parentId);
                    toQuery.add(parentId);
                }
            }
        }

        // 构建父ID到子目录的映射
        Map<String, List<PublishPortalDirectoryVO>> parentIdMap = new HashMap<>();
        for (PublishPortalDirectoryVO dir : allDirs) {
            // Top-level directories with a null parent are grouped under "", where the recursive
            // build starts. A directory whose parent never loaded is not reachable from the root
            // and so is not attached.
            String parentId = dir.getParentId() != null ? dir.getParentId() : "";
            List<PublishPortalDirectoryVO> list = parentIdMap.get(parentId);
            if (list == null) {
                list = new ArrayList<>();
                parentIdMap.put(parentId, list);
            }
            list.add(dir);
        }

        // 递归构建目录树
        buildDataPortalTreeRecursive(rootNode, parentIdMap, "");

        // 按可访问的目录记录进行分类
        Map<String, List<PublishRecordVO>> recordByDirMap = new HashMap<>();
        // Records without a directory are attached directly to the root node.
        List<PublishRecordVO> rootRecords = new ArrayList<>();
        for (PublishRecordVO record : accessibleRecords) {
            String dirId = record.getDirectoryId();
            if (dirId != null && !dirId.isEmpty()) {
                List<PublishRecordVO> list = recordByDirMap.get(dirId);
                if (list == null) {
                    list = new ArrayList<>();
                    recordByDirMap.put(dirId, list);
                }
                list.add(record);
            } else {
                rootRecords.add(record);
            }
        }

        // 建立目录ID到树节点的映射，后将对应发布记录加入
        Map<String, DataPortalWithRecordTreeVO> dirNodeMap = new HashMap<>();
        buildDirNodeIndex(rootNode, dirNodeMap);

        // 将发布记录添加到各目录节点
        for (Map.Entry<String, List<PublishRecordVO>> entry : recordByDirMap.entrySet()) {
            // Records whose directory did not end up in the tree are dropped without notice.
            DataPortalWithRecordTreeVO dirNode = dirNodeMap.get(entry.getKey());
            if (dirNode != null) {
                for (PublishRecordVO record : entry.getValue()) {
                    dirNode.addChild(convertRecordToTreeNode(record));
                }
            }
        }

        // 根目录下的发布记录直接添加到根节点
        for (PublishRecordVO record : rootRecords) {
            rootNode.addChild(convertRecordToTreeNode(record));
        }

        // 合并同一父目录下的同名目录
        mergeSameNameDirectories(rootNode);

        // The result holds directory nodes and record nodes, with same-name sibling directories
        // already merged.
        return rootNode;
    }

    /**
     * 查询发布记录基本信息
     * @param recordId 发布记录ID
     * @return 发布记录信息（含展示字段）；不存在返回null
     * @throws AbstractIntegratedException 集成异常
     * @throws SQLException 数据库异常
     */
    public PublishRecordVO getPublishRecordBasicInfo(String recordId) throws AbstractIntegratedException, SQLException {
        // findByRecordId takes no space, so the display fields are filled using the record's own
        // space. The publish source is not filled.
        PublishRecordVO record = getPublishRecordDao().findByRecordId(recordId);
        if (record == null) {
            return null;
        }
        // 填充展示字段
        List<PublishRecordVO> singleList = new ArrayList<>();
        singleList.add(record);
        fillDisplayFields(singleList, record.getSpaceId(), false);
        return record;
    }

    /**
     * 递归合并同名目录：同一父目录下存在同名目录时，合并为一个。
     */
    private void mergeSameNameDirectories(DataPortalWithRecordTreeVO node) {
        // Merging runs after the records are attached, so records inside a duplicate directory
        // move under the first directory of that name. Example: two "Sales" directories under the
        // root, each holding one record, become one "Sales" holding two records.
        if (node == null || node.getChildren() == null || node.getChildren().isEmpty()) {
            return;
        }
        // 收集同名目录并合并
        Map<String, DataPortalWithRecordTreeVO> dirByName = new LinkedHashMap<>();
        List<DataPortalWithRecordTreeVO> newChildren = new ArrayList<>();
        for (DataPortalWithRecordTreeVO child : node.getChildren()) {
            if ("directory".equals(child.getNodeType())) {
                String name = child.getName() != null ? child.getName() : "";
                DataPortalWithRecordTreeVO existing = dirByName.get(name);
                // A later same-name sibling is dropped from the children, and its own children
                // move under the first sibling.
                if (existing == null) {
                    dirByName.put(name, child);
                    newChildren.add(child);
                } else {
                    // 合并子级到已存在的同名目录
                    if (child.getChildren() != null) {
                        for (DataPortalWithRecordTreeVO grandChild : child.getChildren()) {
                            existing.addChild(grandChild);
                        }
                    }
                }
            } else {
                newChildren.add(child);
            }
        }
        // The merged node is recursed into, so its combined children are merged in turn.
        node.setChildren(newChildren);
        // 递归处理子目录
        for (DataPortalWithRecordTreeVO child : newChildren) {
            if ("directory".equals(child.getNodeType())) {
                mergeSameNameDirectories(child);
            }
        }
    }

    /**
     * 递归构建数据门户目录树
     */
    private void buildDataPortalTreeRecursive(DataPortalWithRecordTreeVO parentNode, Map<String, List<PublishPortalDirectoryVO>> parentIdMap, String parentId) {
        String actualParentId = parentId != null ? parentId : "";
        List<PublishPortalDirectoryVO> children = parentIdMap.get(actualParentId);
        if (children == null || children.isEmpty()) {
            return;
        }
        for (PublishPortalDirectoryVO dir : children) {
            DataPortalWithRecordTreeVO childNode = new DataPortalWithRecordTreeVO();
            childNode.setId(dir.getId());
            childNode.setName(dir.getName());
            childNode.setParentId(dir.getParentId());
            childNode.setNodeType("directory");
            childNode.setCreateTime(dir.getCreateTime());
            // Children are built before being attached, so each directory node is complete when
            // added. The recursion depth equals the directory depth.
            buildDataPortalTreeRecursive(childNode, parentIdMap, dir.getId());
            parentNode.addChild(childNode);
        }
    }

    /**
     * 递归建立目录ID到树节点的映射索引
     */
    private void buildDirNodeIndex(DataPortalWithRecordTreeVO node, Map<String, DataPortalWithRecordTreeVO> dirNodeMap) {
        // Only directory nodes with a non-null id are indexed. The synthetic root is included
        // under its id "root".
        if ("directory".equals(node.getNodeType()) && node.getId() != null) {
            dirNodeMap.put(node.getId(), node);
        }
        if (node.getChildren() != null) {
            for (DataPortalWithRecordTreeVO child : node.getChildren()) {
                buildDirNodeIndex(child, dirNodeMap);
            }
        }
    }

    /**
     * 将PublishRecordVO转换为DataPortalWithRecordTreeVO树节点
     */
    private DataPortalWithRecordTreeVO convertRecordToTreeNode(PublishRecordVO record) {
        // Record nodes carry their publish id and image path so the client can open the record and
        // show its thumbnail without another lookup.
        DataPortalWithRecordTreeVO node = new DataPortalWithRecordTreeVO();
        node.setId(record.getId());
        node.setName(record.getName());
        node.setNodeType("record");
        node.setPublishId(record.getPublishId());
        node.setImagePath(record.getImagePath());
        node.setDescription(record.getDescription());
        node.setType(record.getType());
        node.setCreatorId(record.getCreatorId());
        node.setCreateTime(record.getCreateTime());
        return node;
    }

    /**
     * 在单独的事务中安全保存缩略图：
     * <ol>
     *   <li>tx.beginRequired()</li>
     *   <li>有上传图片时：拷贝上传图片为缩略图 + 更新发布记录</li>
     *   <li>无上传图片且来源为图表时：渲染图表缩略图 + 保存缩略图 + 更新发布记录</li>
     *   <li>渲染/保存失败时 markRollback，记录 ERROR 日志（不抛出），不影响主流程</li>
     *   <li>tx.end()</li>
     * </ol>
     */
    private void saveThumbnailSafely(List<PublishRecordVO> records, ResourceType resourceType, String imagePath) {
        try {
            tx.beginRequired();

            // ---- 优先使用上传图片 ----
            if (imagePath != null && !imagePath.isEmpty()) {
                // An uploaded image wins even for charts, so no rendering happens when one is
                // supplied.
                saveThumbnail(records, imagePath, TempFileType.UPLOAD, resourceType);
                // Returning inside the try still runs finally, so end() closes this second
                // transaction.
                return;
            }

            // ---- 无上传缩略图：图表走渲染生成 ----
            if (resourceType == ResourceType.CHART) {
                // A null file means rendering was skipped because there was no table reference, no
                // records or no chart content. Nothing is saved in that case.
                IFile exportFile = renderChartThumbnail(records);
                if (exportFile != null) {
                    try {
                        saveThumbnail(records, exportFile.getName(), TempFileType.EXPORT, ResourceType.CHART);
                    } finally {
                        try {
                            // The EXPORT temp file is deleted whether or not saving succeeded. A
                            // failed delete is only logged, so it cannot hide a save error.
                            exportFile.delete();
                        } catch (Exception ex) {
                            LogUtil.warn("[thumbnail] failed to delete EXPORT temp file: "
                                    + exportFile.getName());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Every failure ends here as a logged error, including a permission denial while
            // loading content or a page that is not a SquareModel. The exception is not rethrown,
            // so the caller's result is returned as usual.
            tx.markRollback();
            LogUtil.error("[thumbnail] 缩略图保存失败，不影响发布流程。resourceType="
                    + resourceType, e);
        } finally {
            tx.end();
        }
    }

    /**
     * 查找同一 publishId 下所有发布记录（用于缩略图批量更新）
     */
    private List<PublishRecordVO> findSameSourceRecords(String publishId) throws Exception {
        // No space filter is set, so records of every space under this publish id are returned.
        PublishRecordQuery query = new PublishRecordQuery();
        query.setPublishId(publishId);
        return getPublishRecordDao().find(query);
    }

    // ---- 缩略图保存方法区 ----

    /**
     * 渲染图表缩略图（无上传缩略图时渲染图表生成缩略图）
     *
     * <p>核心流程：</p>
     * <ol>
     *   <li>获取默认表ID，不存在则跳过</li>
     *   <li>加载 publish content → 获取 ModelBook → Meta + ModelPage → IQingModel</li>
     *   <li>预处理：prepareForExecuting</li>
     *   <li>类型校验：仅支持 SquareModel，其他抛 IllegalArgumentException</li>
     *   <li>创建数据源创建器与 SquareExecuteDomain，设置 I18nContext</li>
     *   <li>导出图片：调用 ExportDomain.doExportSquareImage 生成 PNG 到 EXPORT 临时文件</li>
     * </ol>
     *
     * <p>异常在 {@link #saveThumbnailSafely} 中统一捕获，不影响发布主流程。</p>
     *
     * @param records 同源发布记录列表（第一条为锚定记录）
     * @return 渲染生成的 EXPORT 临时文件句柄；记录为空、无默认表或无图表内容时返回 null。
     *         调用方负责在保存完成后调用 {@link IFile#delete()} 清理临时文件。
     * @throws Exception 渲染异常（由调用方统一捕获处理）
     */
    private IFile renderChartThumbnail(List<PublishRecordVO> records) throws Exception {
        // Null or empty input yields null without any query.
        if (records == null || records.isEmpty()) {
            return null;
        }

        // All records share one publish id, so the first one stands for the batch. Its default
        // table and chart snapshot serve every location.
        String anchorRecordId = records.get(0).getId();
        // ---- 1. 获取默认表ID，若不存在则跳过缩略图生成 ----
        String tableId = getPublishedDefaultTableId(anchorRecordId);
        // A chart with no TABLE reference in its snapshot cannot be bound to data, so rendering is
        // skipped and logged.
        if (tableId == null) {
            LogUtil.info("[thumbnail] no table reference, skip batch of " + records.size());
            return null;
        }

        // ---- 2. 加载 ModelBook（含访问权限校验） ----
        ModelBook modelBook =
                loadPublishedChartContent(anchorRecordId);
        // This goes through the permission-checked loader, so the current user must have access to
        // the anchor record. A denial throws and is caught in saveThumbnailSafely.
        if (modelBook == null) {
            LogUtil.warn("[thumbnail] no chart content for record " + anchorRecordId);
            return null;
        }

        // ---- 3. 获取 Meta 和第一个 ModelPage ----
        Meta meta = modelBook.getMeta();
        // Only the first page is rendered. prepareForExecuting runs on that page before the type
        // check below.
        ModelBook.ModelPage currentPage =
                modelBook.getPages().get(0);

        // ---- 4. 获取页面模型 ----
        IQingModel currentModel = currentPage.getModel();

        // ---- 5. 执行前预处理 ----
        ModelBook.ModelPage.prepareForExecuting(
                meta, currentModel, currentPage.getPreferences());

        // ---- 6. 校验模型类型 ----
        if (!(currentModel instanceof SquareModel)) {
            // Thrown after preparation, which names the actual model class in the log written by
            // saveThumbnailSafely.
            throw new IllegalArgumentException("当前仅支持 SquareModel，实际类型: "
                    + currentModel.getClass().getSimpleName());
        }
        SquareModel squareModel =
                (SquareModel) currentModel;

        // ---- 7. 创建数据源创建器 ----
        AbstractDomain.IDataSourceCreator dsc =
                PublishDataSourceCreatorFactory.create(userContext, dbExecutor, tableId);

        // ---- 8. 创建 SquareExecuteDomain，设置 I18nContext ----
        SquareExecuteDomain executeDomain = new SquareExecuteDomain(dsc);
        // The data source is built from the publish's default table, and labels are rendered in
        // the current user's locale context.
        executeDomain.setI18nContext(userContext.getIi18nContext());

        // ---- 9. 创建 EXPORT 临时文件 ----
        IFile exportFile = FileFactory.newTempFile(TempFileType.EXPORT);

        // ---- 10. 导出 PNG 图片到 EXPORT 临时文件 ----
        getExportDomain().doExportSquareImage(
                DEFAULT_THUMBNAIL_WIDTH,
                DEFAULT_THUMBNAIL_HEIGHT,
                exportFile,
                squareModel,
                executeDomain,
                "png"
        );

        // exportFile 由调用方负责 delete
        return exportFile;
    }

    /**
     * 将来源文件持久化为缩略图，返回新的 imagePath
     *
     * <p>imagePath 的最终路径由 {@link IFile#getName()} 决定，不预先指定。
     * 来源文件通过 {@link FileFactory#newFileVisitor(TempFileType, String)} 创建
     * {@link IFileVisitor}，再通过 {@link FileFactory#copy(IFileVisitor, IFile, boolean)}
     * 拷贝到新创建的持久化文件。</p>
     *
     * @param records        同源发布记录列表（非空，第一条为锚定记录）
     * @param sourceFileName 来源文件名
     * @param sourceFileType 来源文件类型（TempFileType.EXPORT 或 TempFileType.UPLOAD）
     * @param resourceType   资源类型，用于生成显示名
     * @return 持久化后的新 imagePath
     * @throws Exception 文件操作异常（由调用方统一捕获处理）
     */
    private String saveThumbnail(List<PublishRecordVO> records, String sourceFileName, TempFileType sourceFileType,
                                 ResourceType resourceType) throws Exception {
        if (records == null || records.isEmpty()) {
            throw PublishRecordManagementException.paramInvalid("同源发布记录为空");
        }

        // The first record's publish id and space are used for the file's metadata. The file is
        // keyed by publish id, so one file serves every location of that source.
        PublishRecordVO anchor = records.get(0);
        String publishId = anchor.getPublishId();

        // ---- 1. 创建 FileResourceInfo，设置文件关联信息 ----
        FileResourceInfo info = new FileResourceInfo();
        // 按 publishId 关联，同源多发布共享同一份缩略图
        info.setFromId(publishId);
        // The file is registered as a card thumbnail linked to the publish id and owned by the
        // current user.
        info.setFromType(ResourceFromType.CARDTHUMBNAIL);
        info.setFileType(PersistentFileType.CARD_THUMBNAIL);
        info.setUserId(userContext.getUserId());
        info.setSpaceId(anchor.getSpaceId());
        // 按 resourceType 和 publishId 生成显示名，便于按文件名定位卡片类型和发布记录
        String thumbnailPrefix = resourceType.name().toLowerCase();
        // Example: a chart with publish id P gets the display name "publish-chart-thumbnail-P".
        info.setDisplayName("publish-" + thumbnailPrefix + "-thumbnail-" + publishId);

        // ---- 2. 创建目标 PersistentFile ----
        IFile persistentFile = FileFactory.newPersistentFile(userContext, info, PersistentFileType.CARD_THUMBNAIL);

        // ---- 3. 创建来源 IFileVisitor 并拷贝 ----
        IFileVisitor sourceVisitor = FileFactory.newFileVisitor(sourceFileType, sourceFileName);

        // The source is read through a visitor over the temp file of the given type, UPLOAD or
        // EXPORT. The final name is known only after the copy.
        FileFactory.copy(sourceVisitor, persistentFile, true);

        // ---- 4. 取新 imagePath ----
        String newImagePath = persistentFile.getName();

        // ---- 5. 批量更新同源所有记录的 imagePath ----
        List<String> recordIds = new ArrayList<>(records.size());
        // Old paths are collected except the new one, so the new file is never deleted. Example:
        // records with paths X, X and Y and a new path Z queue X and Y, once each.
        Set<String> oldImagePaths = new LinkedHashSet<>();
        for (PublishRecordVO r : records) {
            recordIds.add(r.getId());
            String oldImagePath = r.getImagePath();
            if (oldImagePath != null && !oldImagePath.isEmpty()
                    && !oldImagePath.equals(newImagePath)) {
                oldImagePaths.add(oldImagePath);
            }
        }
        // 数据库先更新，物理删除放最后，DB 失败时已持久化文件需清理
        try {
            getPublishRecordDao().batchUpdateImage(recordIds, newImagePath, userContext.getUserId());
        } catch (Exception e) {
            // DB 更新失败，清理已持久化的文件，避免成为孤儿文件。
            deleteThumbnailFileQuietly(newImagePath);
            // The new file is removed before rethrowing, so a failed update leaves the old paths
            // and files in place.
            throw e;
        }
        // DB 更新成功后才物理删除旧缩略图
        deleteThumbnailFiles(oldImagePaths);
        // Old files are deleted only after the rows point at the new path.
        return newImagePath;
    }

    /**
     * 静默删除指定路径的缩略图文件。
     * <p>失败仅打印日志不抛异常，避免掩盖原始异常。</p>
     */
    private void deleteThumbnailFileQuietly(String path) {
        // A null or empty path is skipped.
        if (path == null || path.isEmpty()) {
            return;
        }
        try {
            // Any failure is logged together with the path and then swallowed, so a cleanup error
            // never replaces the exception that triggered it.
            FileFactory.newFileUpdater(userContext, PersistentFileType.CARD_THUMBNAIL, path).deleteIgnoreUserId();
        } catch (Exception e) {
            LogUtil.error("deleteThumbnailFileQuietly failed for: " + path, e);
        }
    }

    /**
     * 逐个删除缩略图文件。
     * <p>删除失败仅打印日志不抛异常，避免影响主流程。</p>
     *
     * @param paths 待删除的 imagePath 集合（去重后）
     */
    private void deleteThumbnailFiles(Set<String> paths) {
        // A null or empty set is skipped. Each path is deleted on its own, so one failure does not
        // stop the rest.
        if (paths == null || paths.isEmpty()) {
            return;
        }
        for (String path : paths) {
            deleteThumbnailFileQuietly(path);
        }
    }
}
