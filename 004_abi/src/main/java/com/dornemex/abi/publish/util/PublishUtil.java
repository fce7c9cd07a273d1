/*
 * Static helpers for published objects: they mark ids with a fixed prefix and build SQL fragments
 * for source-type filtering and ordering. In each fragment an @T. placeholder becomes the caller's
 * table alias plus a dot, or is removed when no alias is given.
 */
package com.dornemex.abi.publish.util;

import com.dornemex.abi.util.StringUtils;

/**
 * 发布相关的公用类
 */
public class PublishUtil {

    public static final String PUBLISH_ID_PREFIX = "QingAnalysis-";

    /**
     * 对象id是否带有发布前缀
     */
    public static boolean isPublish(String id){
        // id must not be null, or startsWith throws NullPointerException; any id produced by
        // getPublishId returns true here.
        return id.startsWith(PUBLISH_ID_PREFIX);
    }

    /**
     * 给id加上发布前缀
     */
    public static String getPublishId(String id){
        return PUBLISH_ID_PREFIX + id;
    }

    /**
     * 生成用于来源类型过滤的sql语句,无权限时返回恒假条件
     *
     * @param sourceType     来源类型
     * @param hasPermission  是否有权限
     * @param parentTableAlias 表别名
     * */
    public static String generateSourceTypeConditionSql(String sourceType,boolean hasPermission,String parentTableAlias){
        if (!hasPermission){
            // This condition is always false, so the surrounding query returns no rows instead of
            // failing.
            return " AND 1=0 ";
        }
        String conditionSql;
        if ("dashboard".equals(sourceType)) {
            // 仪表板
            conditionSql = " AND @T.FSOURCE = 'dashboard' ";
        }else if ("moduleLonger".equals(sourceType)){
            // moduleLonger matches two source values; any other sourceType, null included, falls
            // to the last branch.
            conditionSql = " AND (@T.FSOURCE = 'bill' OR @T.FSOURCE = 'subject') ";
        }else {
            // 全部，排除extreport
            conditionSql = " AND @T.FSOURCE <> 'extreport' ";
        }

        parentTableAlias = StringUtils.isEmpty(parentTableAlias) ? "" : parentTableAlias+".";
        // Example: dashboard with alias p gives " AND p.FSOURCE = 'dashboard' "; with an empty
        // alias it gives " AND FSOURCE = 'dashboard' ".
        conditionSql = conditionSql.replaceAll("@T\\.",parentTableAlias);
        return conditionSql;
    }

    /**
     * 生成排序ORDER BY 拼接语句
     *
     * @param sortField 排序字段
     * @param sortOrder 排序方式
     * @param parentTableAlias 表别名
     * @return String
     */
    public static String generateSortConditionSql(String sortField,String sortOrder,String parentTableAlias){
        /*默认排序字段*/
        if (sortField == null || sortOrder == null) {
            // Both values are reset when either is null, so a given field with a null order still
            // sorts by creation time, descending.
            sortField = "createTime";
            sortOrder = "DESC";
        }

        StringBuilder sqlSortFieldAndOrder = new StringBuilder();

        /*1、order字段组装*/
        String sortFieldSql = null;
        if (sortField.equals("createTime")) {
            sortFieldSql = "@T.FCREATETIME";
        } else if(sortField.equals("name")){
            sortFieldSql = "@T.FNAME";
        } else {
            // Only createTime and name map to columns; any other field throws instead of reaching
            // the SQL.
            throw new IllegalArgumentException("Unknown sort field: " + sortField);
        }

        /*2、order方向组装*/
        if (sortOrder.equalsIgnoreCase("asc")) {
            sortOrder = "ASC";
        } else {
            // Any value other than asc, in any letter case, becomes DESC.
            sortOrder = "DESC";
        }

        /*3、拼装*/
        sqlSortFieldAndOrder.append(" ORDER BY ")
                .append(sortFieldSql)
                .append(" ")
                .append(sortOrder);

        /*4、表别名组装*/
        parentTableAlias = StringUtils.isEmpty(parentTableAlias) ? "" : parentTableAlias+".";
        String sqlWithOrder = sqlSortFieldAndOrder.toString();
        // Example: name, Asc and alias t give " ORDER BY t.FNAME ASC".
        sqlWithOrder = sqlWithOrder.replaceAll("@T\\.",parentTableAlias);
        return sqlWithOrder;
    }
}
