/*
 * Serves the dashboard designer. It builds the tree of charts a user can place on a dashboard,
 * loads and saves dashboard models together with their reference rows, groups a dashboard's charts
 * by data table, and copies chart resources. Its collaborators (the content DAO and the resource,
 * chart and directory domains) are created on first use and cached. They share the user context,
 * transaction manager and executor given to the constructor. loadResourceList passes chart and
 * directory lists to buildChartTree, which groups, sorts and indexes them once; buildDirNode then
 * recurses over directories and toChartVO turns each chart into a leaf. saveModel and copyChart
 * each run in one transaction that is marked for rollback on any exception and always ended in
 * finally.
 */
package com.dornemex.abi.newdashboard.domain;

import com.google.common.collect.Lists;
import com.dornemex.abi.chart.domain.ChartDomain;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.newdashboard.dao.DashboardContentDao;
import com.dornemex.abi.newdashboard.model.AbstractResourceVO;
import com.dornemex.abi.newdashboard.model.DashboardChartVO;
import com.dornemex.abi.newdashboard.model.DashboardModel;
import com.dornemex.abi.newdashboard.model.DashboardResourceVO;
import com.dornemex.abi.newdashboard.model.ReferenceMap;
import com.dornemex.abi.newdashboard.model.ReferenceTypeEnum;
import com.dornemex.abi.newdashboard.model.components.BaseComponent;
import com.dornemex.abi.newdashboard.model.components.Chart;
import com.dornemex.abi.reference.model.ReferencePO;
import com.dornemex.abi.resource.domain.ResourceDirectoryDomain;
import com.dornemex.abi.resource.domain.ResourceDomain;
import com.dornemex.abi.resource.exception.SubjectResourceManagementException;
import com.dornemex.abi.resource.model.ResourceDirectoryVO;
import com.dornemex.abi.resource.model.ResourcePO;
import com.dornemex.abi.resource.model.ResourceType;
import com.dornemex.abi.resource.model.SubjectChartVO;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 仪表板设计器服务。
 */
public class DashboardDesignDomain extends AbstractDashboardCDomain {
    private UserContext userContext;
    private ITransactionManagement tx;
    /**
     * These four fields start null and are filled by the matching private getter on its first
     * call, then reused for the life of this instance.
     */
    private DashboardContentDao dao;
    private ResourceDomain resourceDomain;
    private ChartDomain chartDomain;
    private ResourceDirectoryDomain resourceDirectoryDomain;

    /**
     * 构造函数。
     *
     * @param userContext 用户上下文
     * @param tx          事务管理器
     * @param dbExecutor  数据库执行器
     */
    public DashboardDesignDomain(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor) {
        super(dbExecutor);
        this.userContext = userContext;
        this.tx = tx;
    }

    /**
     * 获取 DashboardContentDao 实例。
     *
     * @return DashboardContentDao 实例
     */
    private DashboardContentDao getDashboardContentDao() {
        if (dao == null) {
            dao = new DashboardContentDao(dbExecutor);
        }
        return dao;
    }

    /**
     * 获取 ResourceDomain 实例。
     *
     * @return ResourceDomain 实例
     */
    private ResourceDomain getResourceDomain() {
        if (resourceDomain == null) {
            resourceDomain = new ResourceDomain(userContext, dbExecutor);
            // ResourceDomain takes the transaction manager by setter, unlike the other
            // collaborators, which take it in their constructors. It is set here once, before the
            // instance is cached.
            resourceDomain.setTx(tx);
        }
        return resourceDomain;
    }

    /**
     * 获取 ChartDomain 实例。
     *
     * @return ChartDomain 实例
     */
    private ChartDomain getChartDomain() {
        if (chartDomain == null) {
            chartDomain = new ChartDomain(tx, dbExecutor, userContext);
        }
        return chartDomain;
    }

    /**
     * 获取 ResourceDirectoryDomain 实例。
     *
     * @return ResourceDirectoryDomain 实例
     */
    private ResourceDirectoryDomain getResourceDirectoryDomain() {
        if (resourceDirectoryDomain == null) {
            resourceDirectoryDomain = new ResourceDirectoryDomain(tx, dbExecutor, userContext);
        }
        return resourceDirectoryDomain;
    }

    /**
     * 加载数据源下用户有权限的图表资源目录树。
     *
     * @param subjectId 主题 ID
     * @param dsbId 仪表盘 ID
     * @return DashboardResourceVO
     */
    public DashboardResourceVO loadResourceList(String subjectId, String dsbId) throws SQLException, AbstractIntegratedException {
        DashboardResourceVO dashboardResourceVO = new DashboardResourceVO();

        // 1. 查询数据源下用户有权限的图表列表
        List<SubjectChartVO> subjectChartVOS = getResourceDomain().listChartsWithDataSource(subjectId);

        // 2. 收集所有图表 ID，批量查询绑定的数据表 ID（避免 N+1 查询）
        List<String> chartIds = new ArrayList<String>(subjectChartVOS.size());
        // chartIds has the same order and size as subjectChartVOS. The single batched lookup
        // returns a chart ID to table ID map, and charts missing from that map get no tableId
        // entry in toChartVO.
        for (SubjectChartVO item : subjectChartVOS) {
            chartIds.add(item.getResourceId());
        }
        Map<String, String> tableIdMap = getReferenceDomain().queryTableIdByChartResourceId(chartIds);

        // 3. 查询数据源下所有资源目录
        List<ResourceDirectoryVO> chartDirectories = getResourceDirectoryDomain().listChartDirectories(subjectId, ResourceType.CHART.getCode());

        // 4. 构建树形结构
        List<AbstractResourceVO> chartTree = buildChartTree(subjectChartVOS, dsbId, tableIdMap, chartDirectories);
        // Only the chart tree is built. The report tree set next is always a new empty list, so
        // callers get non-null lists for both trees.
        dashboardResourceVO.setChartTree(chartTree);

        // 报表树返回空列表
        dashboardResourceVO.setReportTree(new ArrayList<AbstractResourceVO>(0));
        return dashboardResourceVO;
    }

    /**
     * 构建图表资源树形结构。
     *
     * <p>根据 resourceDirectoryId 构建树形结构：
     * <ul>
     *   <li>有目录 ID：构建 ResourceDirectoryVO 目录节点（目录下可嵌套子目录和图表）</li>
     *   <li>无目录 ID：直接返回 DashboardChartVO 图表节点（目录为空的直接放在根位置）</li>
     * </ul>
     *
     * <p>排序规则：按创建时间降序排列（最新的在前面）
     *
     * <p>性能优化：使用 Map 缓存建立父子索引，O(n) 构建树
     *
     * @param subjectChartVOS   图表列表
     * @param dsbId             仪表盘 ID
     * @param tableIdMap        图表ID -> 数据表ID 映射（批量查询结果）
     * @param allDirectories    所有资源目录
     * @return 树形结构列表
     */
    private List<AbstractResourceVO> buildChartTree(List<SubjectChartVO> subjectChartVOS, String dsbId, Map<String, String> tableIdMap, List<ResourceDirectoryVO> allDirectories) {
        // ==================== 第 1 步：按目录分组图表 O(n) ====================
        Map<String, List<SubjectChartVO>> chartsByDirId = new HashMap<String, List<SubjectChartVO>>();
        List<SubjectChartVO> rootChartItems = new ArrayList<SubjectChartVO>(8);

        // Charts with a null or empty directory ID go straight to the root list, and all others
        // are grouped by directory ID. Example: A(d1), B(no dir), C(d1) give rootChartItems [B]
        // and chartsByDirId {d1: [A, C]}.
        for (SubjectChartVO item : subjectChartVOS) {
            String dirId = item.getResourceDirectoryId();
            if (StringUtils.isEmpty(dirId)) {
                rootChartItems.add(item);
                continue;
            }
            List<SubjectChartVO> group = chartsByDirId.get(dirId);
            if (group == null) {
                group = new ArrayList<SubjectChartVO>(8);
                chartsByDirId.put(dirId, group);
            }
            group.add(item);
        }

        // ==================== 第 1.5 步：处理数据一致性问题 ====================
        // 创建有效目录 ID 集合，用于快速查找
        Set<String> allDirIds = new HashSet<String>();
        // allDirIds is also reused in step 3.3 to find directories whose parent is missing.
        for (ResourceDirectoryVO dir : allDirectories) {
            allDirIds.add(dir.getId());
        }

        // 将目录 ID 不存在的图表收集到 rootChartItems 中（数据一致性问题）
        List<String> orphanedDirIds = new ArrayList<String>();
        // IDs are collected first and removed in a second loop, because removing from
        // chartsByDirId while iterating its keySet would throw ConcurrentModificationException.
        // This merge must come before step 2 so the moved charts are sorted together with the
        // other root charts.
        for (String dirId : chartsByDirId.keySet()) {
            if (!allDirIds.contains(dirId)) {
                orphanedDirIds.add(dirId);
            }
        }

        for (String dirId : orphanedDirIds) {
            // The key came from the map, so remove returns its non-null list. That list is
            // appended whole to the root charts.
            rootChartItems.addAll(chartsByDirId.remove(dirId));
        }

        // ==================== 第 2 步：统一排序图表（只做一次）====================
        final Comparator<SubjectChartVO> chartTimeDesc = new Comparator<SubjectChartVO>() {
            @Override
            public int compare(SubjectChartVO a, SubjectChartVO b) {
                return compareTimestampDesc(a.getCreateTime(), b.getCreateTime());
            }
        };

        // Every chart list is sorted exactly once here, so buildDirNode and step 5 can append
        // charts in order without sorting again. Collections.sort is stable, so charts with equal
        // create times keep their input order.
        for (List<SubjectChartVO> group : chartsByDirId.values()) {
            Collections.sort(group, chartTimeDesc);
        }
        Collections.sort(rootChartItems, chartTimeDesc);

        // ==================== 第 3 步：建立目录父子索引并统一排序 ====================
        Map<String, List<ResourceDirectoryVO>> childDirsByParent = new HashMap<String, List<ResourceDirectoryVO>>();

        // 3.1 先按 parentId 分组建索引
        for (ResourceDirectoryVO dir : allDirectories) {
            // parentId 为 null 时统一归到 "" 分组
            String parentId = (dir.getParentId() != null) ? dir.getParentId() : "";
            // A parentId of "" lands in the same group as a null one, so both count as top-level
            // directories.
            List<ResourceDirectoryVO> siblings = childDirsByParent.get(parentId);
            if (siblings == null) {
                siblings = new ArrayList<ResourceDirectoryVO>();
                childDirsByParent.put(parentId, siblings);
            }
            siblings.add(dir);
        }

        // 3.2 统一排序子目录列表（避免递归中重复排序）
        final Comparator<ResourceDirectoryVO> dirTimeDesc = new Comparator<ResourceDirectoryVO>() {
            @Override
            public int compare(ResourceDirectoryVO a, ResourceDirectoryVO b) {
                return compareDateDesc(a.getCreateTime(), b.getCreateTime());
            }
        };

        // Each sibling list is sorted once, newest first with null dates last, and buildDirNode
        // later reads the lists in that order.
        for (List<ResourceDirectoryVO> siblings : childDirsByParent.values()) {
            Collections.sort(siblings, dirTimeDesc);
        }

        // 3.3 处理父目录 ID 不在集合中的情况（数据一致性问题：父目录被删除但子目录仍在）
        // 将这些悬空的目录当作根目录处理
        List<String> danglingParentIds = new ArrayList<String>();
        // This uses the same collect-then-remove pattern as step 1.5. Example: directory X has
        // parentId p9, and p9 is not in allDirectories; X is moved into the "" group and shown at
        // the top level.
        for (String parentId : childDirsByParent.keySet()) {
            // 保留根目录标识 "" 和存在的目录 ID
            if (!"".equals(parentId) && !allDirIds.contains(parentId)) {
                danglingParentIds.add(parentId);
            }
        }

        for (String danglingParentId : danglingParentIds) {
            // The "" group is created on demand, because every directory may have a non-empty
            // parent ID and no root group may exist yet.
            List<ResourceDirectoryVO> rootList = childDirsByParent.get("");
            if (rootList == null) {
                rootList = new ArrayList<ResourceDirectoryVO>();
                childDirsByParent.put("", rootList);
            }
            rootList.addAll(childDirsByParent.remove(danglingParentId));
        }

        // 对根目录列表重新排序（因为添加了悬空目录的数据）
        if (!danglingParentIds.isEmpty()) {
            // Appending the moved directories breaks the newest-first order, so the root list is
            // sorted again. The "" entry surely exists here because the loop above created it if
            // needed.
            Collections.sort(childDirsByParent.get(""), dirTimeDesc);
        }

        // ==================== 第 4 步：递归构建目录节点 ====================
        Set<String> visited = new HashSet<String>();
        // visited is shared across all root directories, so a directory already built in this tree
        // is not built again from another branch.
        List<AbstractResourceVO> rootDirNodes = new ArrayList<AbstractResourceVO>();

        // rootDirs is null when no directory has a null, empty or dangling parent. In that case
        // only root-level charts are returned.
        List<ResourceDirectoryVO> rootDirs = childDirsByParent.get("");
        if (rootDirs != null) {
            for (ResourceDirectoryVO dir : rootDirs) {
                com.dornemex.abi.newdashboard.model.ResourceDirectoryVO node = buildDirNode(dir, childDirsByParent, chartsByDirId, dsbId, tableIdMap, visited);
                if (node != null) {
                    rootDirNodes.add(node);
                }
            }
        }

        // ==================== 第 5 步：合并结果（不重复排序）====================
        List<AbstractResourceVO> result = new ArrayList<AbstractResourceVO>(rootDirNodes.size() + rootChartItems.size());
        // Directory nodes always come before root-level charts. Both lists are already
        // newest-first, so no final sort runs, and the capacity equals the exact number of
        // possible entries.
        result.addAll(rootDirNodes);
        for (SubjectChartVO chartItem : rootChartItems) {
            result.add(toChartVO(chartItem, dsbId, tableIdMap));
        }

        return result;
    }

    /**
     * 递归构建目录节点（避免重复排序）。
     *
     * @param dir 目录
     * @param childDirsByParent 父 ID -> 子目录列表（已排序）
     * @param chartsByDirId 目录 ID -> 图表列表（已排序）
     * @param dsbId 仪表盘 ID
     * @param tableIdMap 图表 ID -> 数据表 ID 映射
     * @param visited 循环引用检测集合
     * @return 目录节点，空目录返回 null
     */
    private com.dornemex.abi.newdashboard.model.ResourceDirectoryVO buildDirNode(ResourceDirectoryVO dir, Map<String, List<ResourceDirectoryVO>> childDirsByParent, Map<String, List<SubjectChartVO>> chartsByDirId, String dsbId, Map<String, String> tableIdMap, Set<String> visited) {
        // 循环引用检测（防止栈溢出）
        if (!visited.add(dir.getId())) {
            // visited.add returns false for an ID already seen, so a repeated directory yields
            // null and recursion around a parent cycle stops instead of overflowing the stack.
            return null;
        }

        List<AbstractResourceVO> children = new ArrayList<AbstractResourceVO>();

        // 1. 添加子目录（递归）
        List<ResourceDirectoryVO> subDirs = childDirsByParent.get(dir.getId());
        // Subdirectories are added before the directory's own charts, and both lists arrive
        // already sorted from buildChartTree.
        if (subDirs != null) {
            for (ResourceDirectoryVO subDir : subDirs) {
                com.dornemex.abi.newdashboard.model.ResourceDirectoryVO childNode = buildDirNode(subDir, childDirsByParent, chartsByDirId, dsbId, tableIdMap, visited);
                if (childNode != null) {
                    children.add(childNode);
                }
            }
        }

        // 2. 添加图表（已排序，不需要再排序）
        List<SubjectChartVO> charts = chartsByDirId.get(dir.getId());
        if (charts != null) {
            for (SubjectChartVO chart : charts) {
                children.add(toChartVO(chart, dsbId, tableIdMap));
            }
        }

        // 3. 剪枝：子目录和图表都为空则不构建
        if (children.isEmpty()) {
            // Pruning works bottom-up. A directory holding only empty subdirectories gets null
            // from every child call and is dropped too, so only directories with at least one
            // chart somewhere below them appear.
            return null;
        }

        // 4. 构建目录节点
        com.dornemex.abi.newdashboard.model.ResourceDirectoryVO node = new com.dornemex.abi.newdashboard.model.ResourceDirectoryVO();
        // The fully qualified type is the dashboard model's ResourceDirectoryVO. It is a different
        // class from the imported resource-model ResourceDirectoryVO used as input.
        node.setId(dir.getId());
        node.setName(dir.getName());
        node.setChildren(children);

        return node;
    }

    /**
     * 将 SubjectChartVO 转换为 DashboardChartVO。
     *
     * @param item 图表数据项
     * @param dsbId 仪表盘 ID
     * @param tableIdMap 图表 ID -> 数据表 ID 映射（批量查询结果）
     * @return DashboardChartVO
     */
    private static DashboardChartVO toChartVO(SubjectChartVO item, String dsbId, Map<String, String> tableIdMap) {
        // Every chart node carries the same dsbId. Its reference points at the chart's own
        // resource ID with type CHART.
        DashboardChartVO chartVO = new DashboardChartVO();
        chartVO.setId(item.getResourceId());
        chartVO.setDsbId(dsbId);
        chartVO.setName(item.getResourceName());
        chartVO.setDataSourceName(item.getDataSourceName());

        ReferenceMap referenceMap = new ReferenceMap();
        referenceMap.setRefToId(item.getResourceId());
        referenceMap.setRefType(ReferenceTypeEnum.CHART.name());
        // 从批量查询结果中获取数据表 ID
        String tableId = tableIdMap.get(item.getResourceId());
        // "tableId" is added only when the batch lookup found one, so a chart with no bound table
        // has no such key in its ref map.
        if (tableId != null) {
            referenceMap.put("tableId", tableId);
        }
        chartVO.setRef(referenceMap);

        return chartVO;
    }

    /**
     * 比较 Timestamp 类型的时间（降序，最新的在前）。
     * 处理空值：null 值排在后面。
     *
     * @param a 第一个时间戳
     * @param b 第二个时间戳
     * @return 比较结果
     */
    private static int compareTimestampDesc(Timestamp a, Timestamp b) {
        // Nulls sort last and non-null values sort newest first, because b.compareTo(a) reverses
        // the natural order. Example: [10:00, null, 12:00] sorts to [12:00, 10:00, null].
        if (a == null && b == null) {
            return 0;
        }
        if (a == null) {
            return 1;  // null 排在后面
        }
        if (b == null) {
            return -1; // null 排在后面
        }
        return b.compareTo(a);  // 降序
    }

    /**
     * 比较 Date 类型的时间（降序，最新的在前）。
     * 处理空值：null 值排在后面。
     *
     * @param a 第一个日期
     * @param b 第二个日期
     * @return 比较结果
     */
    private static int compareDateDesc(Date a, Date b) {
        // This keeps the same ordering rules as compareTimestampDesc, applied to the Date create
        // times of directories.
        if (a == null && b == null) {
            return 0;
        }
        if (a == null) {
            return 1;  // null 排在后面
        }
        if (b == null) {
            return -1; // null 排在后面
        }
        return b.compareTo(a);  // 降序
    }

    /**
     * 加载仪表板模型。
     *
     * @param dsbId 仪表板 ID
     * @return DashboardModel
     */
    public DashboardModel loadModel(String dsbId) throws AbstractIntegratedException, SQLException, XmlParsingException, IOException {
        DashboardModel dashboardModel = getDashboardContentDao().loadModel(dsbId);
        // When the DAO returns null, that null is passed back to the caller as is and
        // fillChartTableId is skipped.
        if (dashboardModel == null) {
            return null;
        }
        fillChartTableId(dashboardModel);
        return dashboardModel;
    }

    /**
     * 获取仪表板中所有图表的数据表引用，按数据表分组。
     * 同时返回目标图表所使用的数据表 ID，用于前端判断同源数据表。
     *
     * @param dashboardId 仪表板 ID
     * @param sourceChartId 目标图表资源 ID
     * @return 数据表引用列表（含分组信息与同源标记）
     */
    public Map<String, Object> getDashboardTableReferences(String dashboardId, String sourceChartId)
            throws AbstractIntegratedException, SQLException, XmlParsingException, IOException {
        // The model is loaded through loadModel, including its fillChartTableId step, before any
        // table ID is read from chart props.
        DashboardModel dashboardModel = loadModel(dashboardId);

        // With no model, the caller still gets both keys: an empty tableGroups list and
        // hasSameSource false.
        if (dashboardModel == null) {
            Map<String, Object> empty = new HashMap<String, Object>(4);
            empty.put("tableGroups", Collections.<Map<String, Object>>emptyList());
            empty.put("hasSameSource", false);
            return empty;
        }

        List<Chart> charts = new ArrayList<Chart>(8);
        collectCharts(dashboardModel.getComponentsTree(), charts);

        Set<String> tableIds = new LinkedHashSet<String>();
        // The LinkedHashSet drops duplicate table IDs, so the name lookup below receives each ID
        // only once.
        for (Chart chart : charts) {
            String tableId = getChartTableId(chart);
            if (StringUtils.isNotEmpty(tableId)) {
                tableIds.add(tableId);
            }
        }

        Map<String, String> tableNameMap = new HashMap<String, String>(tableIds.size());
        // This is skipped when no chart has a table, so no query runs with an empty ID list.
        if (!tableIds.isEmpty()) {
            List<ResourcePO> resources = getResourceDomain().listByIds(new ArrayList<String>(tableIds));
            for (ResourcePO resourcePO : resources) {
                tableNameMap.put(resourcePO.getId(), resourcePO.getName());
            }
        }

        // 查询目标图表使用的表 ID（从 ReferenceDomain 获取）
        String sourceTableId = null;
        // The source table comes from stored references, not from this dashboard's model. As a
        // result, sourceChartId does not have to be placed on this dashboard.
        if (StringUtils.isNotEmpty(sourceChartId)) {
            Map<String, String> sourceTableMap = getReferenceDomain().queryTableIdByChartResourceId(
                    java.util.Collections.singletonList(sourceChartId));
            sourceTableId = sourceTableMap.get(sourceChartId);
        }

        // For each table, this keeps the first chart found in depth-first order of the component
        // tree. Later charts that use the same table are skipped.
        Map<String, String> tableIdToSampleChartId = new LinkedHashMap<String, String>();
        for (Chart chart : charts) {
            String tableId = getChartTableId(chart);
            if (StringUtils.isEmpty(tableId) || tableIdToSampleChartId.containsKey(tableId)) {
                continue;
            }
            tableIdToSampleChartId.put(tableId, chart.getRefToId());
        }

        Set<String> uniqueTableIds = tableIdToSampleChartId.keySet();
        List<Map<String, Object>> tableGroups = new ArrayList<Map<String, Object>>(uniqueTableIds.size());
        for (String tableId : uniqueTableIds) {
            Map<String, Object> group = new LinkedHashMap<String, Object>(4);
            group.put("tableId", tableId);
            // When listByIds returned no resource for the table, its ID is used as the display
            // name.
            group.put("tableName", tableNameMap.getOrDefault(tableId, tableId));
            // This is false whenever sourceChartId is empty or its table lookup returned nothing.
            boolean sameSource = StringUtils.isNotEmpty(sourceTableId) && sourceTableId.equals(tableId);
            group.put("sameSource", sameSource);
            group.put("sampleChartId", tableIdToSampleChartId.get(tableId));
            tableGroups.add(group);
        }

        // 先展示同源表，再按表名排序，保证前端展示稳定
        tableGroups.sort(new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> left, Map<String, Object> right) {
                // Example: groups Sales(false), orders(true) and Budget(false) sort to orders,
                // Budget, Sales. Names are compared ignoring case, and List.sort is stable, so
                // equal names keep their first-seen order.
                boolean leftSame = Boolean.TRUE.equals(left.get("sameSource"));
                boolean rightSame = Boolean.TRUE.equals(right.get("sameSource"));
                if (leftSame != rightSame) {
                    return leftSame ? -1 : 1;
                }
                String leftName = String.valueOf(left.get("tableName"));
                String rightName = String.valueOf(right.get("tableName"));
                return leftName.compareToIgnoreCase(rightName);
            }
        });

        // This ends up true only when the source chart's table is also used by some chart on this
        // dashboard.
        boolean hasSameSource = false;
        for (Map<String, Object> group : tableGroups) {
            if (Boolean.TRUE.equals(group.get("sameSource"))) {
                hasSameSource = true;
                break;
            }
        }

        Map<String, Object> result = new HashMap<String, Object>(4);
        result.put("tableGroups", tableGroups);
        result.put("hasSameSource", hasSameSource);
        return result;
    }

    /**
     * Walks the tree depth first and adds each chart before its descendants. Recursion also
     * continues below charts, so charts nested in any component are collected.
     */
    private static void collectCharts(List<BaseComponent> components, List<Chart> charts) {
        if (components == null) {
            return;
        }
        for (BaseComponent component : components) {
            if (component instanceof Chart) {
                charts.add((Chart) component);
            }
            collectCharts(component.getChildren(), charts);
        }
    }

    /**
     * Reads props.data.ref.tableId and returns null if any level is missing or not a Map. A
     * non-string tableId is returned through toString, and the unchecked casts are why the warning
     * is suppressed.
     */
    @SuppressWarnings("unchecked")
    private static String getChartTableId(Chart chart) {
        Map<String, Object> props = chart.getProps();
        if (props == null) {
            return null;
        }

        Object dataObj = props.get("data");
        if (!(dataObj instanceof Map)) {
            return null;
        }
        Object refObj = ((Map<String, Object>) dataObj).get("ref");
        if (!(refObj instanceof Map)) {
            return null;
        }
        Object tableIdObj = ((Map<String, Object>) refObj).get("tableId");
        return tableIdObj == null ? null : tableIdObj.toString();
    }

    /**
     * 保存仪表板模型。
     *
     * @param dsbId 仪表板 ID
     * @param model 仪表板模型
     * @throws AbstractIntegratedException 集成异常
     * @throws SQLException                SQL 异常
     */
    public void saveModel(String dsbId, DashboardModel model) throws AbstractIntegratedException, SQLException {
        // The content save, the deletion of old reference rows and the insertion of new ones share
        // one transaction. Deleting first means the dashboard's rows for source type "0" are
        // replaced rather than added to.
        try {
            tx.beginRequired();

            // 保存模型
            getDashboardContentDao().save(dsbId, model, "0");

            // 保存引用关系
            getReferenceDomain().deleteBySourceIdAndSourceType(dsbId, "0");
            List<ReferencePO> referencePOList = getReferencePOS(dsbId, model);
            getReferenceDomain().batchInsert(referencePOList);
        } catch (Exception e) {
            // On any exception, the transaction is marked for rollback and the exception is
            // rethrown unchanged. The finally block calls tx.end on both success and failure.
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    /**
     * 加载图表模型。
     *
     * @param referenceMap 引用映射
     * @return ModelBook
     * @throws PersistentModelParseException      模型解析异常
     * @throws PersistentModelTooModernException  模型版本过新异常
     * @throws SQLException                       SQL 异常
     * @throws AbstractIntegratedException        集成异常
     */
    public ModelBook loadChartModel(ReferenceMap referenceMap) throws PersistentModelParseException, PersistentModelTooModernException, SQLException, AbstractIntegratedException {
        // Only refToId is used; any other entries in referenceMap are ignored.
        String chartResourceId = referenceMap.getRefToId();
        return getChartDomain().loadChartContent(chartResourceId);
    }

    /**
     * 构建引用 PO 列表。
     *
     * @param dsbId 仪表板 ID
     * @param model 仪表板模型
     * @return 引用 PO 列表
     */
    private static List<ReferencePO> getReferencePOS(String dsbId, DashboardModel model) {
        // references must be non-null. Each reference becomes one row with source ID dsbId and
        // source type "0", the same pair that saveModel and deleteModelWithoutTx delete by, and
        // its uid is stored as subId.
        List<ReferenceMap> references = model.getReferences();
        List<ReferencePO> referencePOList = new ArrayList<ReferencePO>(references.size());
        for (ReferenceMap reference : references) {
            ReferencePO referencePO = new ReferencePO();
            referencePO.setRefToId(reference.getRefToId());
            referencePO.setFullPath(reference.getRefToFullPath());
            referencePO.setRefType(reference.getRefType());
            referencePO.setSourceId(dsbId);
            referencePO.setSourceType("0");
            referencePO.setSubId(reference.getUid());
            referencePOList.add(referencePO);
        }
        return referencePOList;
    }

    /**
     * 删除仪表板模型（无事务）。
     *
     * @param dsbId 仪表板 ID
     * @throws AbstractIntegratedException 集成异常
     * @throws SQLException                SQL 异常
     */
    public void deleteModelWithoutTx(String dsbId) throws AbstractIntegratedException, SQLException {
        // No transaction is started here. A caller that needs the content and reference deletions
        // to succeed or fail together must supply one.
        try {
            // 删除模型
            getDashboardContentDao().deleteContent(dsbId);
            // 删除引用关系
            getReferenceDomain().deleteBySourceIdAndSourceType(dsbId, "0");
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 复制图表资源。
     *
     * @param dsbId        仪表板 ID
     * @param referenceMap 引用映射
     * @return DashboardChartVO
     * @throws AbstractIntegratedException 集成异常
     * @throws SQLException                SQL 异常
     * @throws SubjectResourceManagementException 主题资源管理异常
     */
    public DashboardChartVO copyChart(String dsbId, ReferenceMap referenceMap) throws AbstractIntegratedException, SQLException, SubjectResourceManagementException {
        String chartResourceId = referenceMap.getRefToId();

        // The source resource is read before the transaction only to get its directory ID, so the
        // copy is placed in the same directory as the original.
        ResourcePO sourcePO = getResourceDomain().getById(chartResourceId);

        try {
            tx.beginRequired();
            ResourcePO newResourcePO = getResourceDomain().copyResource(chartResourceId, sourcePO.getResourceDirectoryId(), null);

            DashboardChartVO dashboardChartVO = new DashboardChartVO();
            dashboardChartVO.setId(newResourcePO.getId());
            dashboardChartVO.setName(newResourcePO.getName());
            ReferenceMap newRef = new ReferenceMap();
            newRef.setRefToId(newResourcePO.getId());
            newRef.setRefType(ReferenceTypeEnum.CHART.name());
            // The table ID is queried for the new resource ID inside the same transaction, right
            // after copyResource. Whatever the lookup yields is stored under "tableId".
            String tableId = getReferenceDomain().queryTableIdByChartResourceId(Lists.newArrayList(newResourcePO.getId())).get(newResourcePO.getId());
            newRef.put("tableId", tableId);
            dashboardChartVO.setRef(newRef);
            return dashboardChartVO;
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }


}
