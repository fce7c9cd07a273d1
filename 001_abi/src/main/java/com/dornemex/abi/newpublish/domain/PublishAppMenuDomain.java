/*
 * Builds a cloud, app, menu and sub-menu tree for a publish space from the distinct menu paths
 * stored with publish records. It also passes save, update, delete and lookup calls for a record's
 * menu path straight to the DAO. The tree is built in three steps. buildFlatNodes turns each path
 * row into up to four typed nodes, deduplicated by prefixed id and named through IntegratedHelper.
 * buildAppMenuTree groups those nodes by parent id. buildTreeRecursive then attaches them under a
 * synthetic root, starting from the empty parent id. The DAO is created on first use over the
 * shared executor.
 */
package com.dornemex.abi.newpublish.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.newpublish.dao.IPublishAppMenuDao;
import com.dornemex.abi.newpublish.dao.impl.PublishAppMenuDaoImpl;
import com.dornemex.abi.newpublish.model.PublishAppMenuPO;
import com.dornemex.abi.newpublish.model.PublishAppMenuTreeVO;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 发布应用菜单domain
 */
public class PublishAppMenuDomain {

    private final UserContext userContext;
    private final IDBExecutor dbExecutor;
    private final ITransactionManagement tx;
    /**
     * Null until the first call to getPublishAppMenuDao.
     */
    private IPublishAppMenuDao publishAppMenuDao;

    public PublishAppMenuDomain(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
        this.tx = tx;
    }

    private IPublishAppMenuDao getPublishAppMenuDao() {
        if (publishAppMenuDao == null) {
            publishAppMenuDao = new PublishAppMenuDaoImpl(dbExecutor);
        }
        return publishAppMenuDao;
    }

    /**
     * 根据发布空间ID构建应用菜单树
     * 树结构：根节点 -> 云 -> 应用 -> 菜单 -> 子菜单
     *
     * @param spaceId 发布空间ID
     * @return 应用菜单树根节点
     * @throws AbstractIntegratedException 平台异常
     * @throws SQLException SQL异常
     */
    public PublishAppMenuTreeVO buildAppMenuTree(String spaceId) throws AbstractIntegratedException, SQLException {
        // 查询发布记录中所有不重复的菜单路径
        List<PublishAppMenuPO> menuPaths = getPublishAppMenuDao().findDistinctMenuPathsBySpace(spaceId);

        // 构建树节点
        List<PublishAppMenuTreeVO> flatNodes = buildFlatNodes(menuPaths);

        // 转换为树形结构
        PublishAppMenuTreeVO rootNode = new PublishAppMenuTreeVO();
        // The root never enters parentIdMap. Its children are the nodes stored under the
        // empty-string key.
        rootNode.setId("root");
        rootNode.setName("all");
        rootNode.setType("root");

        // 构建父子关系映射
        Map<String, List<PublishAppMenuTreeVO>> parentIdMap = new HashMap<>();
        for (PublishAppMenuTreeVO node : flatNodes) {
            // A null parent id is treated the same as the empty one that buildFlatNodes gives
            // top-level nodes.
            String parentId = node.getParentId() != null ? node.getParentId() : "";
            // Within each child list, order follows flatNodes, which in turn follows the order of
            // the DAO rows.
            parentIdMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(node);
        }

        // 递归构建树
        buildTreeRecursive(rootNode, parentIdMap, "");

        return rootNode;
    }

    /**
     * 构建平面节点列表
     */
    private List<PublishAppMenuTreeVO> buildFlatNodes(List<PublishAppMenuPO> menuPaths) {
        List<PublishAppMenuTreeVO> flatNodes = new ArrayList<>();
        // 用于去重的Set，key为节点id
        Set<String> processedIds = new LinkedHashSet<>();

        for (PublishAppMenuPO path : menuPaths) {
            String cloudId = path.getCloudId();
            String appId = path.getAppId();
            String appMenuId = path.getAppMenuId();
            String appMenuId2 = path.getAppMenuId2();

            // 云节点id前缀为cloud:
            String cloudNodeId = "cloud:" + cloudId;
            // 去重
            if (!StringUtils.isEmpty(cloudId) && processedIds.add(cloudNodeId)) {
                PublishAppMenuTreeVO cloudNode = new PublishAppMenuTreeVO();
                cloudNode.setId(cloudNodeId);
                // 查询云名称
                cloudNode.setName(IntegratedHelper.queryCloudName(cloudId));
                cloudNode.setParentId("");
                cloudNode.setType("cloud");
                flatNodes.add(cloudNode);
            }

            // 应用节点id前缀为app:
            String appNodeId = "app:" + appId;
            // 去重
            if (!StringUtils.isEmpty(appId) && processedIds.add(appNodeId)) {
                PublishAppMenuTreeVO appNode = new PublishAppMenuTreeVO();
                appNode.setId(appNodeId);
                // 查询应用名称
                appNode.setName(IntegratedHelper.queryAppName(appId));
                // An app without a cloud is attached directly under the root.
                appNode.setParentId(StringUtils.isEmpty(cloudId) ? "" : cloudNodeId);
                appNode.setType("app");
                flatNodes.add(appNode);
            }

            // 菜单节点id前缀为menu:
            String menuNodeId = "menu:" + appMenuId;
            // 去重
            if (!StringUtils.isEmpty(appMenuId) && processedIds.add(menuNodeId)) {
                PublishAppMenuTreeVO menuNode = new PublishAppMenuTreeVO();
                menuNode.setId(menuNodeId);
                // 查询应用菜单名称
                menuNode.setName(IntegratedHelper.queryAppMenuName(appId, appMenuId));
                // The menu's parent is always this row's app node id, even when appId is empty.
                menuNode.setParentId(appNodeId);
                menuNode.setType("menu");
                flatNodes.add(menuNode);
            }

            // 子菜单节点id前缀为menu2:
            String menu2NodeId = "menu2:" + appMenuId2;
            // 去重
            if (!StringUtils.isEmpty(appMenuId2) && processedIds.add(menu2NodeId)) {
                PublishAppMenuTreeVO menu2Node = new PublishAppMenuTreeVO();
                menu2Node.setId(menu2NodeId);
                // 查询子菜单名称
                menu2Node.setName(IntegratedHelper.queryAppMenuName(appId, appMenuId2));
                menu2Node.setParentId(menuNodeId);
                menu2Node.setType("menu2");
                flatNodes.add(menu2Node);
            }
        }

        return flatNodes;
    }

    /**
     * 递归构建树形结构
     *
     * @param parentNode 父节点
     * @param parentIdMap 父节点id到子节点列表的映射
     * @param parentId 父节点id
     */
    private void buildTreeRecursive(PublishAppMenuTreeVO parentNode, Map<String, List<PublishAppMenuTreeVO>> parentIdMap, String parentId) {
        // A null parentId is treated as the root key.
        String actualParentId = parentId != null ? parentId : "";
        List<PublishAppMenuTreeVO> children = parentIdMap.get(actualParentId);
        if (children == null || children.isEmpty()) {
            return;
        }

        // The walk is depth-first: each child's subtree is finished before the child is added.
        // Parents always have a higher-level prefix, so the recursion is at most four levels deep.
        for (PublishAppMenuTreeVO childNode : children) {
            // 递归构建子节点的子树
            buildTreeRecursive(childNode, parentIdMap, childNode.getId());
            parentNode.addChild(childNode);
        }
    }

    /**
     * 保存发布应用菜单
     */
    public String saveAppMenu(PublishAppMenuPO po) throws AbstractIntegratedException, SQLException {
        return getPublishAppMenuDao().insert(po);
    }

    /**
     * 更新发布应用菜单路径
     */
    public void updateAppMenuPath(PublishAppMenuPO po) throws AbstractIntegratedException, SQLException {
        getPublishAppMenuDao().updateMenuPath(po);
    }

    /**
     * 根据发布记录ID列表批量删除发布应用菜单
     */
    public void batchDeleteAppMenuByRecordIds(List<String> recordIds) throws AbstractIntegratedException, SQLException {
        // Unlike the batch methods in PublishPermDomain, there is no null or empty guard here. The
        // list reaches the DAO as given.
        getPublishAppMenuDao().batchDeleteByRecordIds(recordIds);
    }

    /**
     * 根据发布记录ID查询发布应用菜单
     */
    public PublishAppMenuPO findAppMenuByRecordId(String recordId) throws AbstractIntegratedException, SQLException {
        return getPublishAppMenuDao().findByRecordId(recordId);
    }

    /**
     * 根据发布记录ID列表批量查询发布应用菜单
     */
    public List<PublishAppMenuPO> findAppMenuByRecordIds(List<String> recordIds) throws AbstractIntegratedException, SQLException {
        return getPublishAppMenuDao().findByRecordIds(recordIds);
    }
}
