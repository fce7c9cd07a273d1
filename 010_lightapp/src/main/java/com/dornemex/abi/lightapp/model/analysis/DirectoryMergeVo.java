/*
 * A directory node that merges same-named trees into one and records in ids the id of each node
 * folded into it. mergeTrees groups roots by name and calls merge, which walks the children
 * recursively, matches nodes by name and grafts unmatched subtrees in place.
 */
package com.dornemex.abi.lightapp.model.analysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 目录树
 * 
 */
public class DirectoryMergeVo extends DirectoryDO {

    /**
     * 合并进来的目录ID
     */
    private Set<String> ids;

    private String externalUserType;

    public Set<String> getIds() {
        return ids;
    }

    public void setIds(Set<String> ids) {
        this.ids = ids;
    }



    public String getExternalUserType() {
        return externalUserType;
    }

    public void setExternalUserType(String externalUserType) {
        this.externalUserType = externalUserType;
    }



    /**
     * Ids are kept as strings in a set, so a repeated id is stored once.
     */
    public void addDirId(String id) {
        // id可能为数字以外的字符串
        if (this.ids == null) {
            ids = new HashSet<>();
        }
        ids.add(id);
    }


    /**
     * A linear scan that returns the first child with that name; children are cast to
     * DirectoryMergeVo, so the tree must be built from this type throughout.
     */
    private DirectoryMergeVo findChild(String childName) {
        for (DirectoryDO child : this.getChildren()) {
            if (childName.equals(child.getName())) {
                return (DirectoryMergeVo) child;
            }
        }
        return null;
    }

    /**
     * 递归合并目录树,树Node通过name判断相等
     *
     * @param other         要合并的树的根
     */
    public void merge(DirectoryMergeVo other) {
        if (other == null) {
            return;
        }
        // 追加 ID（可能为数字以外的字符串）
        this.addDirId(String.valueOf(other.getId()));

        // 递归合并子树
        List<DirectoryDO> otherChildren = other.getChildren();
        // Each child of other either merges into the same-named child here or is added as is; an
        // added node is the same object still listed in other's tree, not a copy.
        for(DirectoryDO directoryDo : otherChildren) {
            DirectoryMergeVo otherChild = (DirectoryMergeVo)directoryDo;
            DirectoryMergeVo myChild = findChild(otherChild.getName());
            if (myChild != null) {
                // 存在同名子节点，继续递归合并
                myChild.merge(otherChild);
            } else {
                // 不存在则直接添加
                this.getChildren().add(otherChild);
            }
        }
    }

    /**
     * 合并多个树（自动处理重复的根节点）
     *
     * @param trees 多个树的根列表
     * @return 合并后的根列表
     */
    public static List<DirectoryMergeVo> mergeTrees(List<DirectoryMergeVo> trees) {
        if (trees == null || trees.isEmpty()) {
            return Collections.emptyList();
        }

        // Roots are keyed by name in a HashMap, so the returned order need not follow the input
        // order.
        Map<String, DirectoryMergeVo> mergedRoots = new HashMap<>(); // key:根节点名称

        for (DirectoryMergeVo tree : trees) {
            if (tree == null) {
                continue;
            }
            String rootName = tree.getName();
            // 如果根已存在，就递归合并树结构（merge 内部会追加 ID）
            mergedRoots.compute(rootName, (k, existingRoot) -> {
                // The first tree seen for a name becomes the kept root and is changed in place by
                // later merges; its own id is not added here. Example: roots A(1), A(2), B(3) give
                // two roots, and A gains id "2".
                if (existingRoot == null) {
                    return tree;
                } else {
                    existingRoot.merge(tree);
                    return existingRoot;
                }
            });
        }
        return new ArrayList<>(mergedRoots.values());
    }
}
