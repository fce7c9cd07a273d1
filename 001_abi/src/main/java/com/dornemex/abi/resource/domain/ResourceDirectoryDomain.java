/*
 * Applies directory rules on top of IResourceDirectoryDao. It builds an in-memory tree for one
 * subject and resource type, and wraps create, update and delete in a transaction with depth,
 * cycle and non-empty checks. Each write method calls tx.beginRequired first, calls
 * tx.markRollback when a checked failure escapes, and calls tx.end in finally. The hierarchy
 * checks walk directories one findById or findByParentId call at a time, so their cost grows with
 * the number of nodes visited. The user id from UserContext is recorded as creator and modifier.
 */
package com.dornemex.abi.resource.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.resource.dao.IResourceDirectoryDao;
import com.dornemex.abi.resource.dao.impl.ResourceDirectoryDaoImpl;
import com.dornemex.abi.resource.exception.ResourceDirectoryDepthExceededException;
import com.dornemex.abi.resource.exception.ResourceDirectoryHasResourcesException;
import com.dornemex.abi.resource.exception.ResourceDirectoryManagementException;
import com.dornemex.abi.resource.exception.ResourceDirectoryNameDuplicateException;
import com.dornemex.abi.resource.exception.ResourceDirectoryNotFoundException;
import com.dornemex.abi.resource.model.ResourceDirectoryPO;
import com.dornemex.abi.resource.model.ResourceDirectoryTreeVO;
import com.dornemex.abi.resource.model.ResourceDirectoryVO;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceDirectoryDomain {
    
    private ITransactionManagement tx;
    private IDBExecutor dbExecutor;
    private UserContext userContext;
    private IResourceDirectoryDao resourceDirectoryDao;

    public ResourceDirectoryDomain(ITransactionManagement tx, IDBExecutor dbExecutor, UserContext userContext) {
        this.tx = tx;
        this.dbExecutor = dbExecutor;
        this.userContext = userContext;
    }

    /**
     * Creates the DAO on first use, sharing this domain's dbExecutor.
     */
    private IResourceDirectoryDao getResourceDirectoryDao() {
        if (resourceDirectoryDao == null) {
            resourceDirectoryDao = new ResourceDirectoryDaoImpl(dbExecutor);
        }
        return resourceDirectoryDao;
    }

    /**
     * Loads all directories of the subject and type in one query and links them into a tree in
     * memory. resourceType must be non-empty.
     */
    public ResourceDirectoryTreeVO buildDirectoryTree(String subjectId, String resourceType)
            throws AbstractIntegratedException, SQLException {
        if (StringUtils.isEmpty(resourceType)) {
            throw new IllegalArgumentException("资源类型不能为空");
        }

        List<ResourceDirectoryVO> allDirectories = getResourceDirectoryDao().findList(subjectId, resourceType);
        // This synthetic root, with id "root" and name "all", holds the top-level directories and
        // is never stored.
        ResourceDirectoryTreeVO rootNode = new ResourceDirectoryTreeVO();
        rootNode.setId("root");
        rootNode.setName("all");
        rootNode.setSubjectId(subjectId);
        rootNode.setResourceType(resourceType);

        // Groups directories by parent id. A null parent is mapped to "", so null and empty
        // parents both count as top-level.
        Map<String, List<ResourceDirectoryVO>> parentIdMap = new HashMap<>();
        for (ResourceDirectoryVO dir : allDirectories) {
            String parentId = dir.getParentId() != null ? dir.getParentId() : "";
            parentIdMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(dir);
        }

        // Recursion starts from the "" group. A directory whose parent is not among the loaded
        // rows is never attached. Within each parent, children keep findList's newest-first order.
        buildDirectoryTreeRecursive(rootNode, parentIdMap, "");
        return rootNode;
    }

    /**
     * Copies the VO into a PO with the current user as creator and modifier, checks depth, and
     * inserts. The duplicate-name check runs inside the DAO's create.
     */
    public String create(ResourceDirectoryVO resourceDirectoryVO)
            throws AbstractIntegratedException, SQLException, ResourceDirectoryNameDuplicateException,ResourceDirectoryDepthExceededException {
        try {
            tx.beginRequired();
            String userId = userContext.getUserId();
            ResourceDirectoryPO resourceDirectoryPO = new ResourceDirectoryPO();
            resourceDirectoryPO.setParentId(resourceDirectoryVO.getParentId());
            resourceDirectoryPO.setName(resourceDirectoryVO.getName());
            resourceDirectoryPO.setResourceType(resourceDirectoryVO.getResourceType());
            resourceDirectoryPO.setSubjectId(resourceDirectoryVO.getSubjectId());
            resourceDirectoryPO.setCreatorId(userId);
            resourceDirectoryPO.setModifierId(userId);
            // The depth check runs before the insert, so an over-deep parent leaves no row behind.
            validateDirectoryDepth(resourceDirectoryVO.getParentId());
            return getResourceDirectoryDao().create(resourceDirectoryPO);
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
           throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    /**
     * Moves or renames a directory after rejecting cycles and over-deep results, and returns the
     * directory's id.
     */
    public String update(ResourceDirectoryVO resourceDirectoryVO)
            throws AbstractIntegratedException, SQLException, ResourceDirectoryNameDuplicateException,ResourceDirectoryDepthExceededException {
        try {
            tx.beginRequired();
            String userId = userContext.getUserId();
            String resourceDirectoryId = resourceDirectoryVO.getId();
            
            ResourceDirectoryPO resourceDirectoryPO = new ResourceDirectoryPO();
            resourceDirectoryPO.setId(resourceDirectoryId);
            resourceDirectoryPO.setParentId(resourceDirectoryVO.getParentId());
            resourceDirectoryPO.setName(resourceDirectoryVO.getName());
            resourceDirectoryPO.setResourceType(resourceDirectoryVO.getResourceType());
            resourceDirectoryPO.setSubjectId(resourceDirectoryVO.getSubjectId());
            resourceDirectoryPO.setModifierId(userId);
            
            String parentId = resourceDirectoryVO.getParentId();
            // Walks up from the new parent. For example, with C under B under A, moving A under C
            // visits C, B, then A, finds A and rejects the move.
            if (isSelfOrDescendant(resourceDirectoryId, parentId)) {
                throw new IllegalArgumentException("不能将目录移动到自身或其子目录下");
            }
            // Moving to top level (empty parent) skips the depth check. Otherwise the parent's
            // depth plus this directory's subtree height must not exceed 4. For example, parent
            // depth 3 plus height 2 gives 5 and is rejected.
            if (!StringUtils.isEmpty(parentId)
                    && calculateDirectoryDepth(parentId) + calculateSubtreeHeight(resourceDirectoryId) > 4) {
                throw new ResourceDirectoryDepthExceededException();
            }
            getResourceDirectoryDao().update(resourceDirectoryPO);
            return resourceDirectoryId;
        } catch (AbstractIntegratedException|SQLException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    /**
     * Deletes a directory and all of its descendants, but only when none of them contains a
     * resource.
     */
    public boolean deleteResourceDirectory(String resourceDirectoryId)
            throws AbstractIntegratedException, ResourceDirectoryManagementException {
        try {
            tx.beginRequired();
            ResourceDirectoryVO directory = getResourceDirectoryDao().findById(resourceDirectoryId);
            if (directory == null) {
                throw new ResourceDirectoryNotFoundException();
            }
            List<String> idsToDelete = new ArrayList<>();
            // Collects the directory's own id plus every descendant id.
            collectAllDirectoryIds(resourceDirectoryId, idsToDelete);
            // Counts resources across the whole subtree under the directory's own subject. A
            // single resource blocks the entire delete.
            int resourceCount = getResourceDirectoryDao().countResourceByDirectoryIds(directory.getSubjectId(), idsToDelete);
            if (resourceCount > 0) {
                throw new ResourceDirectoryHasResourcesException();
            }
            getResourceDirectoryDao().deleteByIds(idsToDelete);
            return true;
        } catch (SQLException e) {
            tx.markRollback();
            throw new ResourceDirectoryManagementException(e);
        }catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    /**
     * Returns true if candidateId is directoryId or one of its descendants. It follows parent ids
     * upward from the candidate and returns false on reaching an empty parent or an id with no
     * row.
     */
    private boolean isSelfOrDescendant(String directoryId, String candidateId)
            throws AbstractIntegratedException, SQLException {
        String currentId = candidateId;
        while (!StringUtils.isEmpty(currentId)) {
            if (currentId.equals(directoryId)) {
                return true;
            }
            ResourceDirectoryVO dir = getResourceDirectoryDao().findById(currentId);
            if (dir == null) {
                return false;
            }
            currentId = dir.getParentId();
        }
        return false;
    }

    /**
     * A leaf has height 0. A directory with a child that itself has a child has height 2. Each
     * level issues one findByParentId per directory.
     */
    private int calculateSubtreeHeight(String directoryId) throws AbstractIntegratedException, SQLException {
        int height = 0;
        List<ResourceDirectoryVO> children = getResourceDirectoryDao().findByParentId(directoryId);
        if (children != null) {
            for (ResourceDirectoryVO child : children) {
                height = Math.max(height, calculateSubtreeHeight(child.getId()) + 1);
            }
        }
        return height;
    }

    /**
     * Adds ids in pre-order, so each parent id comes before its children's ids.
     */
    private void collectAllDirectoryIds(String parentId, List<String> ids) throws AbstractIntegratedException, SQLException {
        ids.add(parentId); 
        List<ResourceDirectoryVO> children = getResourceDirectoryDao().findByParentId(parentId);
        if (children != null && !children.isEmpty()) {
            for (ResourceDirectoryVO child : children) {
                collectAllDirectoryIds(child.getId(), ids);
            }
        }
    }

    /**
     * Each child's own subtree is filled in before the child is attached to its parent node.
     */
    private void buildDirectoryTreeRecursive(ResourceDirectoryTreeVO parentNode, Map<String, List<ResourceDirectoryVO>> parentIdMap, String parentId) {
        String actualParentId = parentId != null ? parentId : "";
        
        List<ResourceDirectoryVO> children = parentIdMap.get(actualParentId);
        if (children == null || children.isEmpty()) {
            return;
        }

        for (ResourceDirectoryVO dir : children) {
            ResourceDirectoryTreeVO childNode = new ResourceDirectoryTreeVO();
            childNode.setId(dir.getId());
            childNode.setName(dir.getName());
            childNode.setParentId(dir.getParentId());
            childNode.setResourceType(dir.getResourceType());
            childNode.setSubjectId(dir.getSubjectId());
            childNode.setCreateTime(dir.getCreateTime());
            childNode.setModifiedTime(dir.getModifiedTime());

            buildDirectoryTreeRecursive(childNode, parentIdMap, dir.getId());
            parentNode.addChild(childNode);
        }
    }

    /**
     * Rejects a new child when the parent's depth exceeds 4. An empty parent means top level and
     * needs no check.
     */
    private void validateDirectoryDepth(String parentId) 
            throws ResourceDirectoryDepthExceededException, AbstractIntegratedException, SQLException {
        if (StringUtils.isEmpty(parentId)) {
            return;
        }
        int parentDepth = calculateDirectoryDepth(parentId);
        // For example, a parent with three stored ancestors has depth 5 and is rejected.
        if (parentDepth > 4) {
            throw new ResourceDirectoryDepthExceededException();
        }
    }

    /**
     * Starts at 1 and adds one for each stored directory on the chain upward from directoryId. A
     * top-level directory gives 2, and an id with no row gives 1.
     */
    private int calculateDirectoryDepth(String directoryId) 
            throws AbstractIntegratedException, SQLException {
        int depth = 1;
        String currentId = directoryId;
        while (!StringUtils.isEmpty(currentId)) {
            ResourceDirectoryVO dir = getResourceDirectoryDao().findById(currentId);
            if (dir == null) {
                break;
            }
            depth++;
            currentId = dir.getParentId();
        }
        return depth;
    }

    /**
     * Returns the flat list without building a tree. Unlike buildDirectoryTree, an empty resource
     * type is allowed, in which case findList skips the type filter.
     */
    public List<ResourceDirectoryVO> listChartDirectories(String subjectId, String resourceType) throws SQLException, AbstractIntegratedException {
        return getResourceDirectoryDao().findList(subjectId, resourceType);
    }
}
