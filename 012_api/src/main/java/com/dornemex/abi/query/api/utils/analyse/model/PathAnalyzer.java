package com.dornemex.abi.query.api.utils.analyse.model;

import com.dornemex.abi.datasource.meta.DSMetaRelation;

import java.util.List;

/**
 * 分析表间路径的特征
 */
public class PathAnalyzer {

    /**
     * 判断维度是否可以下推到事实表
     *
     * @param fromTable 起始表
     * @param path      Join路径
     * @return 是否可以下推
     */
    private static boolean canPushDownDimension(String fromTable, List<JoinEdge> path) {
        // An empty path allows push-down. findShortestPath also returns an empty path for equal or
        // unreachable tables.
        if (path == null || path.isEmpty()) {
            return true;
        }

        String currentTable = fromTable;
        // Every edge must allow push-down in the direction the path is walked from fromTable.
        for (JoinEdge edge : path) {
            if (!canPushDownFrom(edge, currentTable)) {
                return false;
            }
            currentTable = getNextTable(currentTable, edge);
        }
        return true;
    }

    /**
     * 判断从指定表通过此边能否下推
     *
     * @param edge      Join边
     * @param fromTable 源表
     * @return 是否可以下推
     */
    private static boolean canPushDownFrom(JoinEdge edge, String fromTable) {
        // An edge not touching the current table breaks the walk, so push-down is refused.
        if (edge.notInvolvesTable(fromTable)) {
            return false;
        }

        DSMetaRelation.DSMetaRelationType relationType = edge.getRelationType();
        // oneToOne is accepted in both directions.
        if (relationType == DSMetaRelation.DSMetaRelationType.oneToOne) {
            return true;
        }

        // The table reached must be the "one" side of the relation in the walking direction.
        if (edge.getLeftTable().equals(fromTable)) {
            // 从左表到右表，只有N:1可以下推
            return relationType == DSMetaRelation.DSMetaRelationType.nToOne;
        } else {
            // 从右表到左表，只有1:N可以下推
            return relationType == DSMetaRelation.DSMetaRelationType.oneToN;
        }
    }

    /**
     * 直接判断两表之间的最短路径是否可以下推维度
     *
     * @param fromTable 起始表
     * @param toTable   目标表
     * @param joinGraph 连接关系图
     * @return 是否可以下推
     */
    public static boolean canPushDownDimension(String fromTable, String toTable, JoinGraph joinGraph) {
        List<JoinEdge> path = joinGraph.findShortestPath(fromTable, toTable);
        return canPushDownDimension(fromTable, path);
    }

    /**
     * 判断是否为一对一关系
     */
    public static boolean isOneToOneRelation(String fromTable, String toTable, JoinGraph joinGraph) {
        List<JoinEdge> path = joinGraph.findShortestPath(fromTable, toTable);
        // An empty path, from equal or unreachable tables, counts as not one-to-one.
        // canPushDownDimension returns true for the same case.
        if (path == null || path.isEmpty()) {
            return false;
        }

        for (JoinEdge edge : path) {
            // Direction is ignored, and every edge must be oneToOne.
            if (edge.getRelationType() != DSMetaRelation.DSMetaRelationType.oneToOne) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取边的另一端表
     */
    public static String getNextTable(String current, JoinEdge edge) {
        // Returns the left table whenever current is not the left table, even if current is on
        // neither end.
        return edge.getLeftTable().equals(current)
                ? edge.getRightTable()
                : edge.getLeftTable();
    }

    /**
     * 判断Join路径中是否存在1:N（一对多）关系
     *
     * @param mainTable 主表
     * @param path      Join路径
     * @return 是否存在一对多关系
     */
    public static boolean hasOneToManyJoin(String mainTable, List<JoinEdge> path) {
        if (path == null || path.isEmpty()) {
            return false;
        }

        String current = mainTable;

        for (JoinEdge edge : path) {
            // 检查当前边是否是从当前表出发的一对多
            if (isOneToManyFrom(current, edge)) {
                return true;
            }

            // 移动到下一个表
            current = getNextTable(current, edge);
        }

        return false;
    }

    /**
     * 判断路径中是否存在可能将行裁剪截断的JOIN
     */
    public static boolean hasNonRetainingJoin(String mainTable, List<JoinEdge> path) {
        if (path == null || path.isEmpty()) {
            return false;
        }

        // Every edge's join type is read, walking the path from the main table.
        String current = mainTable;

        for (JoinEdge edge : path) {
            DSMetaRelation.DSMetaJoinType joinType = edge.getJoinType();

            // A full join keeps the rows of both sides.
            if (joinType == DSMetaRelation.DSMetaJoinType.FullJoin) {
                // keeps rows
            } else if (joinType == DSMetaRelation.DSMetaJoinType.InnerJoin) {
                return true;
            } else if (joinType == DSMetaRelation.DSMetaJoinType.LeftJoin) {
                // A left join keeps left rows, so rows are cut only when the current table is on the
                // right. With current table B and A LEFT JOIN B, the result is true.
                if (edge.getRightTable().equals(current)) {
                    return true;
                }
            } else if (joinType == DSMetaRelation.DSMetaJoinType.RightJoin) {
                if (edge.getLeftTable().equals(current)) {
                    return true;
                }
            }

            // 移动到下一个表
            current = getNextTable(current, edge);
        }

        // Any other join type counts as keeping rows.
        return false;
    }

    /**
     * 判断边是否是从指定表出发的一对多关系
     *
     * @param fromTable 源表
     * @param edge      Join边
     * @return 是否是从该表出发的一对多关系
     */
    private static boolean isOneToManyFrom(String fromTable, JoinEdge edge) {
        if (edge.notInvolvesTable(fromTable)) {
            return false;
        }

        // 当fromTable是左表时，只有1:N是一对多
        if (edge.getLeftTable().equals(fromTable)) {
            return edge.getRelationType() == DSMetaRelation.DSMetaRelationType.oneToN;
        } else {
            // 当fromTable是右表时，只有N:1是从右表出发的一对多
            return edge.getRelationType() == DSMetaRelation.DSMetaRelationType.nToOne;
        }
    }
}
