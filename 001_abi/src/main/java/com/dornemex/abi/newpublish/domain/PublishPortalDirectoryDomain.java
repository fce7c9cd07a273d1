/*
 * Manages the directory tree that publish records are filed under within a space. One read turns
 * the space's flat directory rows into a nested tree. Three writes insert, rename or delete a row.
 * All data access goes through one DAO created lazily from the shared executor. Each write runs
 * between tx.beginRequired and tx.end, and any exception marks the transaction for rollback.
 * Parent links use the empty string for top level: saving turns a null parent into it, and tree
 * building groups null parents under it, so both sides agree.
 */
package com.dornemex.abi.newpublish.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.newpublish.dao.IPublishPortalDirectoryDao;
import com.dornemex.abi.newpublish.dao.impl.PublishPortalDirectoryDaoImpl;
import com.dornemex.abi.newpublish.exception.PublishPortalDirectoryManagementException;
import com.dornemex.abi.newpublish.model.PublishPortalDirectoryPO;
import com.dornemex.abi.newpublish.model.PublishPortalDirectoryTreeVO;
import com.dornemex.abi.newpublish.model.PublishPortalDirectoryVO;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 报表发布目录Domain
 * 处理报表发布目录的树构建、CRUD业务逻辑
 */
public class PublishPortalDirectoryDomain {

    /**
     * Transaction handle shared by the three write methods; each pairs beginRequired with end in
     * its own finally block.
     */
    private final ITransactionManagement tx;
    /**
     * Used only to build the DAO in getPublishPortalDirectoryDao.
     */
    private final IDBExecutor dbExecutor;
    /**
     * Supplies the current user id stamped as creator and modifier on writes.
     */
    private final UserContext userContext;

    /**
     * Stays null until the first call to getPublishPortalDirectoryDao, then is reused for the life
     * of this domain object, so read it through that getter rather than directly.
     */
    private IPublishPortalDirectoryDao directoryDao;

    public PublishPortalDirectoryDomain(UserContext userContext,
                                         IDBExecutor dbExecutor,
                                         ITransactionManagement tx) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
        this.tx = tx;
    }

    private IPublishPortalDirectoryDao getPublishPortalDirectoryDao() {
        if (directoryDao == null) {
            directoryDao = new PublishPortalDirectoryDaoImpl(dbExecutor);
        }
        return directoryDao;
    }

    /**
     * 构建空间下的完整目录树
     *
     * @param spaceId 空间ID
     * @return 目录树根节点
     */
    public PublishPortalDirectoryTreeVO buildDirectoryTree(String spaceId)
            throws AbstractIntegratedException, SQLException {
        // One query loads every directory row of the space; the tree is then assembled in memory
        // from this list with no further database calls.
        List<PublishPortalDirectoryVO> allDirectories =
                getPublishPortalDirectoryDao().findBySpace(spaceId);

        // 构建虚拟根节点
        PublishPortalDirectoryTreeVO rootNode = new PublishPortalDirectoryTreeVO();
        // The root is synthetic, not a stored row, with fixed id and name and no parent id, so
        // callers get a node even when the space has no directories.
        rootNode.setId("root");
        rootNode.setName("all");
        rootNode.setSpaceId(spaceId);

        // 建立 parentId → children 映射
        Map<String, List<PublishPortalDirectoryVO>> parentIdMap = new HashMap<>();
        for (PublishPortalDirectoryVO dir : allDirectories) {
            // Null and empty parent ids share the "" key, which is the key the recursion starts
            // from, so both kinds of row become top-level children of the root. A row whose parent
            // id names a directory not in this list is never reached from the root and is left out
            // of the result.
            String parentId = dir.getParentId() != null ? dir.getParentId() : "";
            parentIdMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(dir);
        }

        // 递归构建子树
        buildTreeRecursive(rootNode, parentIdMap, "");

        return rootNode;
    }

    private void buildTreeRecursive(PublishPortalDirectoryTreeVO parentNode,
                                     Map<String, List<PublishPortalDirectoryVO>> parentIdMap,
                                     String parentId) {
        // Each level's children come from one map lookup, and their order follows the order of the
        // DAO list.
        String actualParentId = parentId != null ? parentId : "";
        List<PublishPortalDirectoryVO> children = parentIdMap.get(actualParentId);
        if (children == null || children.isEmpty()) {
            return;
        }

        for (PublishPortalDirectoryVO dir : children) {
            PublishPortalDirectoryTreeVO childNode = new PublishPortalDirectoryTreeVO();
            childNode.setId(dir.getId());
            childNode.setName(dir.getName());
            childNode.setParentId(dir.getParentId());
            childNode.setSpaceId(dir.getSpaceId());
            childNode.setCreateTime(dir.getCreateTime());
            childNode.setModifiedTime(dir.getModifiedTime());

            // 递归处理子节点
            buildTreeRecursive(childNode, parentIdMap, dir.getId());

            parentNode.addChild(childNode);
        }
    }

    /**
     * 新增目录
     *
     * @param spaceId  空间ID
     * @param name     目录名称
     * @param parentId 父目录ID（为空表示根级别）
     * @return 新目录ID
     */
    public String saveDirectory(String spaceId, String name, String parentId)
            throws Exception {
        try {
            // Both validations and the insert run after beginRequired and before end, so a failed
            // check throws before anything is inserted and the catch marks the rollback.
            tx.beginRequired();

            // A null parent is stored as "", the same value buildDirectoryTree treats as top
            // level.
            String actualParentId = parentId != null ? parentId : "";

            // 如果有父目录，校验父目录是否存在
            validateParentExists(actualParentId, spaceId);

            // 如果有父目录，校验层级深度不超过限制
            validateDepth(actualParentId, spaceId);

            String userId = userContext.getUserId();

            PublishPortalDirectoryPO po = new PublishPortalDirectoryPO();
            po.setName(name);
            po.setParentId(actualParentId);
            po.setSpaceId(spaceId);
            // The same user id is written as both creator and modifier of the new row.
            po.setCreatorId(userId);
            po.setModifierId(userId);

            // Returns whatever id the DAO's insert yields for the new row.
            return getPublishPortalDirectoryDao().insert(po);
        } catch (Exception e) {
            // Any exception, checked or not, marks the transaction for rollback and is rethrown
            // unchanged; end in finally runs on both success and failure.
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    /**
     * 更新目录名称
     *
     * @param id    目录ID
     * @param name  新名称
     * @param spaceId 空间ID
     */
    public void updateDirectory(String id, String name, String spaceId)
            throws Exception {
        try {
            tx.beginRequired();

            // The lookup is scoped to spaceId, so an id from another space gets the same notFound
            // as an id that does not exist.
            PublishPortalDirectoryVO existing =
                    getPublishPortalDirectoryDao().findByIdAndSpace(id, spaceId);
            if (existing == null) {
                throw PublishPortalDirectoryManagementException.notFound();
            }

            PublishPortalDirectoryPO po = new PublishPortalDirectoryPO();
            po.setId(id);
            po.setName(name);
            // Space and parent are copied from the stored row, so this method only renames and
            // never moves a directory to another parent or space.
            po.setSpaceId(existing.getSpaceId());
            po.setParentId(existing.getParentId());
            po.setModifierId(userContext.getUserId());

            getPublishPortalDirectoryDao().update(po);
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    /**
     * 删除目录
     *
     * @param id      目录ID
     * @param spaceId 空间ID
     */
    public void deleteDirectory(String id, String spaceId)
            throws Exception {
        try {
            tx.beginRequired();

            PublishPortalDirectoryVO existing =
                    getPublishPortalDirectoryDao().findByIdAndSpace(id, spaceId);
            if (existing == null) {
                throw PublishPortalDirectoryManagementException.notFound();
            }

            // 校验是否有子目录
            int childCount = getPublishPortalDirectoryDao().countChildren(id, spaceId);
            if (childCount > 0) {
                throw PublishPortalDirectoryManagementException.hasChildren();
            }

            // 校验是否有关联的发布记录
            int recordCount = getPublishPortalDirectoryDao().countRecordsByDirectory(id, spaceId);
            if (recordCount > 0) {
                throw PublishPortalDirectoryManagementException.hasRecords();
            }

            getPublishPortalDirectoryDao().delete(id, spaceId);
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    /**
     * 校验父目录是否存在于当前空间
     */
    private void validateParentExists(String parentId, String spaceId)
            throws PublishPortalDirectoryManagementException, AbstractIntegratedException, SQLException {
        // An empty or null parent means top level and needs no lookup.
        if (StringUtils.isEmpty(parentId)) {
            return;
        }
        PublishPortalDirectoryVO dir =
                getPublishPortalDirectoryDao().findByIdAndSpace(parentId, spaceId);
        if (dir == null) {
            throw PublishPortalDirectoryManagementException.notFound("父目录不存在或不属于当前空间");
        }
    }

    /**
     * 校验目录层级深度
     * 当前目录深度 = 父目录深度 + 1，超过最大深度时拒绝
     */
    private void validateDepth(String parentId, String spaceId)
            throws PublishPortalDirectoryManagementException, AbstractIntegratedException, SQLException {
        if (StringUtils.isEmpty(parentId)) {
            // 无父目录，深度为1，不超限
            return;
        }
        // Example: a top-level parent gives 2, its child 3 and the next 4, so new directories may
        // go under the first three levels, a parent at the fourth level gives 5 and is rejected,
        // and the tree stops at four levels.
        int parentDepth = calculateDepth(parentId, spaceId);
        if (parentDepth > 4) {
            throw PublishPortalDirectoryManagementException.depthExceeded();
        }
    }

    /**
     * 计算目录的层级深度（从上层目录到自身）
     */
    private int calculateDepth(String directoryId, String spaceId)
            throws AbstractIntegratedException, SQLException {
        // Depth is 1 plus the number of directories found walking up the parentId links,
        // directoryId itself included. The walk ends at an empty parent id or at the first id not
        // found in this space, and that id is not counted.
        int depth = 1;
        String currentId = directoryId;
        while (!StringUtils.isEmpty(currentId)) {
            PublishPortalDirectoryVO dir =
                    getPublishPortalDirectoryDao().findByIdAndSpace(currentId, spaceId);
            if (dir == null) {
                break;
            }
            depth++;
            currentId = dir.getParentId();
        }
        return depth;
    }
}
