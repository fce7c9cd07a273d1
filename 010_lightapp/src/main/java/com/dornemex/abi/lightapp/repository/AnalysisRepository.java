/*
 * Reads and writes the analysis table, whose name TableHelper resolves from AnalysisDO, and turns
 * its rows into AnalysisDO or AnalysisBO objects. Each finder builds parameterized SQL and passes
 * an array of bound values, and that array must list values in the same order as the placeholders
 * appear. Full rows go through getDO. Narrower queries pass an IResultGetter that fills only the
 * columns they select, leaving the other fields at their defaults. Many queries skip logically
 * deleted rows by comparing FISDELETED with convertBoolToString(false), and paged or filtered
 * listings add sorting, SqlPageBuilder paging, or a view-type condition spliced in by
 * fixFilterType.
 */
package com.dornemex.abi.lightapp.repository;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.lightapp.context.ContextManager;
import com.dornemex.abi.lightapp.exception.PersistentModelParseException;
import com.dornemex.abi.lightapp.model.analysis.AnalysisBO;
import com.dornemex.abi.lightapp.model.analysis.AnalysisDO;
import com.dornemex.abi.lightapp.model.analysis.DisplayStyleEnum;
import com.dornemex.abi.lightapp.model.analysis.ProductType;
import com.dornemex.abi.lightapp.model.analysis.ViewTypeEnum;
import com.dornemex.abi.lightapp.repository.helper.IResultGetter;
import com.dornemex.abi.lightapp.repository.helper.TableHelper;
import com.dornemex.abi.lightapp.repository.sqlbuilder.SqlPageBuilder;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <b>描述：定义轻应用的仓库类
 * </b>
 */
public class AnalysisRepository extends AbstractRepository<AnalysisDO> {

    /**
     * Returns rows in one directory with the given deleted flag, split by view type. For appId
     * "qing_rpt" it keeps only rows whose FVIEWTYPE equals the stored form of ViewTypeEnum.RPT.
     * For any other appId, null included, it keeps every row whose view type differs from it. Both
     * branches bind the same third value, so only the comparison operator changes.
     */
    public List<AnalysisDO> findByDirectoryIdAndIsDeletedEquals(long directoryId, boolean isDeleted, String appId) {
        String sql = getSelectedSql() + "WHERE FDIRECTORYID = ? AND FISDELETED = ?";
        if ("qing_rpt".equals(appId)) {
            sql = sql + " AND FVIEWTYPE = ?";
        } else {
            sql = sql + " AND FVIEWTYPE != ?";
        }
        return  queryList(sql, new Object[] { directoryId, convertBoolToString(isDeleted), ViewTypeEnum.RPT
                .toPersistance() });
    }

    /**
     * Counts the rows that findByDirectoryIdAndOtherCondition pages through. It builds the same
     * WHERE clause in the same order, so the two methods must be changed together or the total
     * will not match the pages.
     */
    public Integer getOwnAnalysisPaginationCount(Long directoryId, String searchText, String currentType, String appId) {
        StringBuilder sqlBuilder = new StringBuilder();
        String selectClause = "SELECT COUNT(1) AS COUNT FROM t_abi_app_analysis A ";
        sqlBuilder.append(selectClause).append("WHERE FDIRECTORYID = ? AND FISDELETED = ?");
        List<Object> paramsList = new ArrayList<>();
        paramsList.add(directoryId);
        paramsList.add(convertBoolToString(false));
        // An explicit currentType wins over appId. With currentType set, only that view type is
        // counted, whatever appId is. Otherwise "qing_rpt" selects RPT rows and any other appId
        // excludes them.
        if (currentType != null) {
            sqlBuilder.append(" AND A.FVIEWTYPE = ?");
            paramsList.add(currentType);
        } else if ("qing_rpt".equals(appId)) {
            sqlBuilder.append(" AND A.FVIEWTYPE = ?");
            paramsList.add(ViewTypeEnum.RPT.toPersistance());
        } else {
            sqlBuilder.append(" AND A.FVIEWTYPE != ?");
            paramsList.add(ViewTypeEnum.RPT.toPersistance());
        }
        // A blank or whitespace-only search adds no condition. Otherwise both sides are
        // upper-cased for a case-insensitive contains match. For example, "sales" is bound as
        // "%SALES%" and matches a name such as "Q1 Sales Report".
        if (StringUtils.isNotBlank(searchText)) {
            sqlBuilder.append(" AND UPPER(A.FNAME) LIKE ?");
            paramsList.add("%" + searchText.toUpperCase() + "%");
        }
        // Values were added in the same order their placeholders were appended: directory id, the
        // deleted flag, the view type and, when present, the search pattern.
        Object[] params = paramsList.toArray();
        return query(sqlBuilder.toString(), params, new IResultGetter<Integer>() {

            @Override
            public Integer getResult(ResultSet rs) throws SQLException {
                return rs.getInt("COUNT");
            }
        });
    }

    /**
     * Returns one page of non-deleted analyses in a directory, filtered by view type and optional
     * name search exactly as getOwnAnalysisPaginationCount counts them. It then sorts and pages
     * the result.
     */
    public List<AnalysisDO> findByDirectoryIdAndOtherCondition(long directoryId, String searchText,
            String currentType, Integer pageSize, Integer offSet, String sortField, String sortOrder, String appId) {
        StringBuilder sqlBuilder = new StringBuilder();
        String selectClause = "SELECT A.FID, A.FNAME, A.FDIRECTORYID, A.FCREATETIME, A.FCREATORNAME, A.FPUBLISHID, A.FVIEWTYPE, A.FURL FROM t_abi_app_analysis A ";
        sqlBuilder.append(selectClause).append("WHERE FDIRECTORYID = ? AND FISDELETED = ?");
        List<Object> paramsList = new ArrayList<>();
        paramsList.add(directoryId);
        paramsList.add(convertBoolToString(false));
        if (currentType != null) {
            sqlBuilder.append(" AND A.FVIEWTYPE = ?");
            paramsList.add(currentType);
        } else if ("qing_rpt".equals(appId)) {
            sqlBuilder.append(" AND A.FVIEWTYPE = ?");
            paramsList.add(ViewTypeEnum.RPT.toPersistance());
        } else {
            sqlBuilder.append(" AND A.FVIEWTYPE != ?");
            paramsList.add(ViewTypeEnum.RPT.toPersistance());
        }
        if (StringUtils.isNotBlank(searchText)) {
            sqlBuilder.append(" AND UPPER(A.FNAME) LIKE ?");
            paramsList.add("%" + searchText.toUpperCase() + "%");
        }
        // Sort inputs are reduced to fixed SQL fragments, so caller text never reaches the ORDER
        // BY. Only "createTime" sorts by creation time, and anything else, null included, sorts by
        // name. Only an exact "DESC" sorts descending. For example, sortField "name" with
        // sortOrder "desc" produces "ORDER BY A.FNAME ASC".
        sortField = "createTime".equals(sortField) ? "A.FCREATETIME " : "A.FNAME ";
        sortOrder = "DESC".equals(sortOrder) ? "DESC" : "ASC";
        String sqlSortFieldAndOrder = " ORDER BY " + sortField + sortOrder;
        sqlBuilder.append(sqlSortFieldAndOrder);
        // Paging is applied after ORDER BY is appended, so offSet and pageSize select from the
        // already sorted rows.
        String sql = SqlPageBuilder.fixPageSql(sqlBuilder.toString(), offSet, pageSize);
        Object[] params = paramsList.toArray();
        return queryList(sql, params, new IResultGetter<AnalysisDO>() {

            @Override
            public AnalysisDO getResult(ResultSet rs) throws SQLException {
                // Only the eight selected columns are read. Fields such as update time,
                // description or union id stay unset on the returned objects.
                AnalysisDO analysisDO = new AnalysisDO();
                analysisDO.setId(rs.getLong("FID"));
                analysisDO.setName(rs.getString("FNAME"));
                analysisDO.setDirectoryId(rs.getLong("FDIRECTORYID"));
                analysisDO.setCreateTime(rs.getTimestamp("FCREATETIME"));
                analysisDO.setCreatorName(rs.getString("FCREATORNAME"));
                analysisDO.setPublishId(rs.getString("FPUBLISHID"));
                analysisDO.setViewType(ViewTypeEnum.fromPersistance(rs.getString("FVIEWTYPE")));
                analysisDO.setUrl(rs.getString("FURL"));
                return analysisDO;
            }
        });
    }

    /**
     * Counts every row in the directory with the given deleted flag, without any view-type split.
     */
    public int countByDirectoryIdAndIsDeletedEquals(long directoryId, boolean isDeleted) {
        String sql = "SELECT COUNT(1) AS FCOUNT FROM " +getTable() + " WHERE FDIRECTORYID = ? AND FISDELETED = ?";
        return query(sql, new Object[] { directoryId, convertBoolToString(isDeleted) }, new IResultGetter<Integer>() {

            @Override
            public Integer getResult(ResultSet rs) throws SQLException {
                return rs.getInt("FCOUNT");
            }
        });
    }

    /**
     * Lists a user's non-deleted demo analyses, most recently updated first.
     */
    public List<AnalysisDO> getDemoList(String unionId) {
        String sql = getSelectedSql() + "WHERE FUNIONID = ? AND FISDEMO = ? AND FISDELETED = ? ORDER BY FUPDATETIME DESC";
        return queryList(sql, new Object[] { unionId, convertBoolToString(true), convertBoolToString(false) });
    }

    /**
     * The name is bound as given, with no wildcards added. A caller wanting a partial match must
     * include % itself; otherwise LIKE behaves as an exact match. Only rows updated at or before
     * modifiedTime are returned, newest first.
     */
    public List<AnalysisDO> query(Long directoryId, String name, Date modifiedTime) {
        String sql = getSelectedSql()
                + "A WHERE A.FDIRECTORYID = ? AND A.FNAME LIKE ? AND A.FUPDATETIME <= ? "
                + "AND FISDELETED = ? ORDER BY A.FUPDATETIME DESC";
        return queryList(sql, new Object[]{ directoryId, name, modifiedTime, convertBoolToString(false) });
    }

    /**
     * Returns a single non-deleted analysis by id. The alias A is appended after the base select
     * text so the conditions can qualify columns with it.
     */
    public AnalysisDO findById(long id) {
        String sql = getSelectedSql() + "A WHERE A.FID = ? AND A.FISDELETED = ?";
        return query(sql, new Object[] { id, convertBoolToString(false) });
    }

    /**
     * Ids are bound first, matching the IN placeholders, and the deleted flag is bound last.
     * getQuestionStr receives the list size so the placeholder count matches the number of ids.
     */
    public List<AnalysisDO> findByIdIn(List<Long> ids) {
        String questionStr = getQuestionStr(ids.size());
        String sql = getSelectedSql() + "A WHERE A.FID IN (" + questionStr + ") AND A.FISDELETED = ?";
        List<Object> params = new ArrayList<>(ids);
        params.add(convertBoolToString(false));
        return queryList(sql, params.toArray());
    }

    /**
     * Returns the row even when it is logically deleted, unlike findById.
     */
    public AnalysisDO findByIdAndIgnoreIsDeleted(long id) {
        String sql = getSelectedSql() + "WHERE FID = ?";
        return query(sql, new Object[] { id });
    }

    /**
     * Returns every analysis in the directory, deleted or not.
     */
    public List<AnalysisDO> findByDirectoryIdIgnoreIsDeleted(long id) {
        String sql = getSelectedSql() + "WHERE FDIRECTORYID = ?";
        return queryList(sql, new Object[] { id });
    }

    /**
     * Same as findByDirectoryIdIgnoreIsDeleted, but over several directories, with the ids bound
     * in list order.
     */
    public List<AnalysisDO> findByDirectoryIdsIgnoreIsDeleted(List<Long> ids) {
        String sql = getSelectedSql() + "WHERE FDIRECTORYID IN (" + getQuestionStr(ids.size()) + ")";
        return queryList(sql, ids.toArray());
    }

    /**
     * Applies no deleted filter, so logically deleted analyses with these publish ids are
     * included.
     */
    public List<AnalysisDO> findByPublishIds(List<String> publishIds) {
        String sql = getSelectedSql() + "WHERE FPUBLISHID IN (" + getQuestionStr(publishIds.size()) + ")";
        return queryList(sql, publishIds.toArray());
    }

    /**
     * Applies no deleted filter either.
     */
    public AnalysisDO findByPublishId(String publishId) {
        String sql = getSelectedSql() + "WHERE FPUBLISHID = ?";
        return query(sql, new Object[]{ publishId });
    }

    /**
     * Matches publish id and owner together and skips deleted rows.
     */
    public AnalysisDO findByPublishIdAndUnionId(String publishId, String unionId) {
        String sql = getSelectedSql() + "A WHERE A.FPUBLISHID = ? AND A.FUNIONID = ? AND A.FISDELETED = ?";
        return query(sql, new Object[] { publishId, unionId, convertBoolToString(false) });
    }

    /**
     * Removes the row physically. logicDeleteById below keeps it and only flags it.
     */
    public void deleteById(long id) {
        String sql = "DELETE FROM " + getTable() + " WHERE FID = ?";
        execute(sql, new Object[] { id });
    }

    /**
     * Sets the deleted flag and stamps the update time with the current time. The row stays in the
     * table, so the IgnoreIsDeleted finders still return it.
     */
    public void logicDeleteById(long id) {
        String sql = "UPDATE " + getTable() + " SET FISDELETED = ?, FUPDATETIME = ?" + " WHERE FID = ?";
        Date now = new Date();
        execute(sql, new Object[] { convertBoolToString(true), now, id });
    }

    /**
     * Counts rows with exactly this name in the directory for the given deleted flag. The
     * comparison is an equality, not a pattern.
     */
    public int countByDirectoryIdAndNameAndIsDeleted(Long directoryId, String name, boolean isDeleted) {
        String sql = "SELECT COUNT(1) AS FCOUNT FROM " + getTable()
                + " WHERE FDIRECTORYID = ? AND FNAME = ? AND FISDELETED = ?";
        return query(sql, new Object[] { directoryId, name, convertBoolToString(isDeleted) },
                new IResultGetter<Integer>() {

                    @Override
                    public Integer getResult(ResultSet rs) throws SQLException {
                        return rs.getInt("FCOUNT");
                    }
                });
    }

    /**
     * Finds the user's non-deleted analyses in a directory chosen by space id and directory name.
     * Although the join is a LEFT JOIN, the WHERE conditions on D drop analyses without a matching
     * directory, so only joined rows come back.
     */
    public List<AnalysisDO> findOwnAnalysisByDirName(String unionId, String dirName) {
        String sql = getSelectedSql("A")
                + "LEFT JOIN " + "t_abi_app_directory" + " D ON A.FDIRECTORYID = D.FID " +
                "WHERE D.FSPACEID = ? AND D.FNAME = ? AND A.FISDELETED = ?";
        return queryList(sql, new Object[] { unionId, dirName, convertBoolToString(false) });
    }

    /**
     * Same lookup as the name-based overload, but the directory is matched by its FUNIONID and a
     * list of ids. The bound values follow that order: union id, each directory id, then the
     * deleted flag.
     */
    public List<AnalysisDO> findOwnAnalysisByDirName(String unionId, List<Long> directoryIds) {
        String sql = getSelectedSql("A")
                + "LEFT JOIN " + "t_abi_app_directory" + " D ON A.FDIRECTORYID = D.FID " +
                "WHERE D.FUNIONID = ? AND D.FID IN (" + getQuestionStr(directoryIds.size()) + ") AND A.FISDELETED = ?";
        List<Object> params = new ArrayList<>();
        params.add(unionId);
        params.addAll(directoryIds);
        params.add(convertBoolToString(false));
        return queryList(sql, params.toArray());
    }

    /**
     * Lists analyses shared with the user through t_abi_app_permpublish in the given directories.
     * unionId is bound twice. The first use excludes analyses the user owns (A.FUNIONID != ?), and
     * the second keeps only permission rows granted to that user (P.FUNIONID = ?).
     */
    public List<AnalysisBO> findPermissionAnalysisByDirName(String unionId, List<Long> directoryIds) {
        String sql =
                "SELECT A.FID, A.FCREATETIME, A.FUPDATETIME, A.FDIRECTORYID, A.FCREATORNAME, A.FPRODUCTTYPE," +
                        " A.FNAME, A.FSCHEMAID, A.FQSID, A.FPUBLISHID, A.FLAYOUTTYPE, A.FDESCRIPTION, A.FURL," +
                        " A.FLARGETHUMB, A.FISDEMO, A.FISDELETED, A.FVIEWTYPE, A.FUNIONID, A.FISLANDSCAPE," +
                        " A.FBOTTOMANNOTATION, A.FDISPLAYSTYLE, P.FCREATETIME AS FPERMISSIONCREATETIME " +
                        "FROM " + getTable() + " A " +
                        "LEFT JOIN " + "t_abi_app_directory" + " D ON A.FDIRECTORYID = D.FID " +
                        "LEFT JOIN " + "t_abi_app_permpublish" + " P ON A.FID = P.FANALYSISID " +
                        "WHERE A.FUNIONID != ? AND P.FUNIONID = ? AND D.FID IN ("
                        + getQuestionStr(directoryIds.size()) + ") AND A.FISDELETED = ?";
        List<Object> params = new ArrayList<>();
        params.add(unionId);
        params.add(unionId);
        params.addAll(directoryIds);
        params.add(convertBoolToString(false));
        return queryList(sql, params.toArray(), new IResultGetter<AnalysisBO>() {
            @Override
            public AnalysisBO getResult(ResultSet rs) throws SQLException {
                AnalysisBO analysisBO = new AnalysisBO();
                analysisBO.setId(rs.getLong("FID"));
                analysisBO.setCreateTime(rs.getTimestamp("FCREATETIME"));
                analysisBO.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
                analysisBO.setDirectoryId(rs.getLong("FDIRECTORYID"));
                analysisBO.setCreatorName(rs.getString("FCREATORNAME"));
                // A product type that fails to parse is logged and left unset, and the row is
                // still returned rather than failing the whole list.
                try {
                    analysisBO.setProductType(ProductType.fromPersistance(rs.getString("FPRODUCTTYPE")));
                } catch (PersistentModelParseException e) {
                    LogUtil.error(e.getMessage(), e);
                }
                analysisBO.setName(rs.getString("FNAME"));
                analysisBO.setSchemaId(rs.getString("FSCHEMAID"));
                analysisBO.setQsId(rs.getString("FQSID"));
                analysisBO.setPublishId(rs.getString("FPUBLISHID"));
                analysisBO.setLayoutType(rs.getString("FLAYOUTTYPE"));
                analysisBO.setDescription(rs.getString("FDESCRIPTION"));
                analysisBO.setUrl(rs.getString("FURL"));
                analysisBO.setLargeThumb(rs.getString("FLARGETHUMB"));
                analysisBO.setDemo(convertStringToBool(rs.getString("FISDEMO")));
                analysisBO.setDeleted(convertStringToBool(rs.getString("FISDELETED")));
                analysisBO.setViewType(ViewTypeEnum.fromPersistance(rs.getString("FVIEWTYPE")));
                analysisBO.setUnionId(rs.getString("FUNIONID"));
                analysisBO.setLandscape(convertStringToBool(rs.getString("FISLANDSCAPE")));
                analysisBO.setBottomAnnotation(rs.getString("FBOTTOMANNOTATION"));
                analysisBO.setDisplayStyle(DisplayStyleEnum.fromPersistance(rs.getString("FDISPLAYSTYLE")));
                // The permission's own creation time, read through its FPERMISSIONCREATETIME
                // alias, is kept separate from the analysis creation time set above.
                analysisBO.setPermissionCreateTime(rs.getTimestamp("FPERMISSIONCREATETIME"));
                return analysisBO;
            }
        });
    }

    /**
     * Name-based variant of the permission listing. Here the exclusion tests the directory's
     * FSPACEID against unionId rather than the analysis owner, and the directory is chosen by
     * name.
     */
    public List<AnalysisBO> findPermissionAnalysisByDirName(String unionId, String dirName) {
        String sql =
                "SELECT A.FID, A.FCREATETIME, A.FUPDATETIME, A.FDIRECTORYID, A.FCREATORNAME, A.FPRODUCTTYPE," +
                        " A.FNAME, A.FSCHEMAID, A.FQSID, A.FPUBLISHID, A.FLAYOUTTYPE, A.FDESCRIPTION, A.FURL," +
                        " A.FLARGETHUMB, A.FISDEMO, A.FISDELETED, A.FVIEWTYPE, A.FUNIONID, A.FISLANDSCAPE," +
                        " A.FBOTTOMANNOTATION, A.FDISPLAYSTYLE, P.FCREATETIME AS FPERMISSIONCREATETIME " +
                        "FROM " + getTable() + " A " +
                        "LEFT JOIN " + "t_abi_app_directory" + " D ON A.FDIRECTORYID = D.FID " +
                        "LEFT JOIN " + "t_abi_app_permpublish" + " P ON A.FID = P.FANALYSISID " +
                        "WHERE D.FSPACEID != ? AND P.FUNIONID = ? AND D.FNAME = ? AND A.FISDELETED = ?";
        return queryList(sql, new Object[] { unionId, unionId, dirName, convertBoolToString(false) }, new IResultGetter<AnalysisBO>() {
            @Override
            public AnalysisBO getResult(ResultSet rs) throws SQLException {
                AnalysisBO analysisBO = new AnalysisBO();
                analysisBO.setId(rs.getLong("FID"));
                analysisBO.setCreateTime(rs.getTimestamp("FCREATETIME"));
                analysisBO.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
                analysisBO.setDirectoryId(rs.getLong("FDIRECTORYID"));
                analysisBO.setCreatorName(rs.getString("FCREATORNAME"));
                try {
                    analysisBO.setProductType(ProductType.fromPersistance(rs.getString("FPRODUCTTYPE")));
                } catch (PersistentModelParseException e) {
                    LogUtil.error(e.getMessage(), e);
                }
                analysisBO.setName(rs.getString("FNAME"));
                analysisBO.setSchemaId(rs.getString("FSCHEMAID"));
                analysisBO.setQsId(rs.getString("FQSID"));
                analysisBO.setPublishId(rs.getString("FPUBLISHID"));
                analysisBO.setLayoutType(rs.getString("FLAYOUTTYPE"));
                analysisBO.setDescription(rs.getString("FDESCRIPTION"));
                analysisBO.setUrl(rs.getString("FURL"));
                analysisBO.setLargeThumb(rs.getString("FLARGETHUMB"));
                analysisBO.setDemo(convertStringToBool(rs.getString("FISDEMO")));
                analysisBO.setDeleted(convertStringToBool(rs.getString("FISDELETED")));
                analysisBO.setViewType(ViewTypeEnum.fromPersistance(rs.getString("FVIEWTYPE")));
                analysisBO.setUnionId(rs.getString("FUNIONID"));
                analysisBO.setLandscape(convertStringToBool(rs.getString("FISLANDSCAPE")));
                analysisBO.setBottomAnnotation(rs.getString("FBOTTOMANNOTATION"));
                analysisBO.setDisplayStyle(DisplayStyleEnum.fromPersistance(rs.getString("FDISPLAYSTYLE")));
                analysisBO.setPermissionCreateTime(rs.getTimestamp("FPERMISSIONCREATETIME"));
                return analysisBO;
            }
        });
    }

    /**
     * 更新文件夹ID
     * 
     * @param newDirectoryId
     * @param id
     */
    public void updateDirectoryId(long newDirectoryId, long id) {
        // Moving an analysis also refreshes FUPDATETIME to the current time.
        String sql = "UPDATE " + getTable() + " SET FDIRECTORYID = ?, FUPDATETIME = ? WHERE FID = ?";
        execute(sql, new Object[] { newDirectoryId, new Date(), id });
    }

    /**
     * Moves several analyses at once. The new directory id and the timestamp are bound before the
     * ids, in the order of the placeholders. The set's iteration order does not matter because all
     * ids sit in one IN list.
     */
    public void updateDirectoryId(long newDirectoryId, Set<Long> ids) {
        String sql = "UPDATE " + getTable() + " SET FDIRECTORYID = ?, FUPDATETIME = ? WHERE FID IN ("
                + getQuestionStr(ids.size()) + ")";
        List<Object> params = new ArrayList<>();
        params.add(newDirectoryId);
        params.add(new Date());
        params.addAll(ids);
        execute(sql, params.toArray());
    }

    /**
     * Returns the non-deleted demo analyses of every given user in one query. The bound values are
     * the union ids, then true for FISDEMO, then false for FISDELETED.
     */
    public List<AnalysisDO> findDemoMapByUnionIds(Set<String> unionIds) {
        String sql = getSelectedSql() + "WHERE FUNIONID IN (" + getQuestionStr(unionIds.size())
                + ") AND FISDEMO = ? AND FISDELETED = ?";
        List<Object> params = new ArrayList<>();
        params.addAll(unionIds);
        params.add(convertBoolToString(true));
        params.add(convertBoolToString(false));
        return queryList(sql, params.toArray());
    }

    /**
     * Only FID and FDIRECTORYID are selected and filled, so callers get an id-to-directory pairing
     * and nothing else.
     */
    public List<AnalysisDO> findDirMapByPublishIds(List<String> publishIds) {
        String sql = "SELECT FID, FDIRECTORYID FROM " + getTable() + " WHERE FPUBLISHID IN ("
                + getQuestionStr(publishIds.size()) + ") AND FISDELETED = ?";
        List<Object> params = new ArrayList<>(publishIds);
        params.add(convertBoolToString(false));
        return queryList(sql, params.toArray(), new IResultGetter<AnalysisDO>() {

            @Override
            public AnalysisDO getResult(ResultSet rs) throws SQLException {
                AnalysisDO analysisDO = new AnalysisDO();
                analysisDO.setId(rs.getLong("FID"));
                analysisDO.setDirectoryId(rs.getLong("FDIRECTORYID"));
                return analysisDO;
            }
        });
    }

    /**
     * Per-user counterpart of findByDirectoryIdAndIsDeletedEquals, with the same "qing_rpt" split
     * on ViewTypeEnum.RPT.
     */
    public List<AnalysisDO> findByUnionIdAndIsDeleted(String unionId, boolean isDeleted, String appId) {
        String sql = getSelectedSql() + "WHERE FUNIONID = ? AND FISDELETED = ?";
        if ("qing_rpt".equals(appId)) {
            sql = sql + " AND FVIEWTYPE = ?";
        } else {
            sql = sql + " AND FVIEWTYPE != ?";
        }
        return  queryList(sql, new Object[] { unionId, convertBoolToString(isDeleted), ViewTypeEnum.RPT
                .toPersistance() });
    }

    /**
     * 查询数据中心分析内容
     * 
     * @param dataCenterUUID
     * @param searchText
     * @return
     */
    public List<AnalysisDO> findAnalysisByDataCenterId(String dataCenterUUID, String searchText) {

        // Subquery that collects the directory ids linked to the data center with the given UUID
        // through the directory/data-center relation table.
        String subSql = "(SELECT T1.FDIRECTORYID FROM " + "t_abi_app_dir_dc_r"
                + " T1 INNER JOIN " + "t_abi_app_datacenter" +
                " T2 ON T1.FDATACENTERID = T2.FID WHERE T2.FDATACENTERUUID = ?)";

        // The deleted flags of both the analysis and its directory are inlined as literals from
        // convertBoolToString. That leaves only two placeholders: the name pattern and, inside the
        // subquery at the end, the UUID.
        String sql = getSelectedSql("T1") + " INNER JOIN " + "t_abi_app_directory" + " T2" + " ON T1" +
                ".FDIRECTORYID = T2.FID WHERE T1.FISDELETED = '" + convertBoolToString(false) + "' AND T2.FISDELETED " +
                "= '" + convertBoolToString(false) + "' AND UPPER(T1.FNAME) LIKE ?  AND T1.FDIRECTORYID IN " +
                subSql;
        // The pattern is bound before the UUID because the LIKE placeholder comes first in the
        // text. searchText must not be null because of toUpperCase. An empty string gives "%%",
        // which matches every non-null name.
        return queryList(sql, new Object[] { "%" + searchText.toUpperCase() + "%", dataCenterUUID });
    }

    /**
     * Selects analyses whose directory belongs to the given space and user type, with the same
     * "qing_rpt" view-type split as the other appId-aware finders.
     */
    public List<AnalysisDO> findBySpaceIdAndIsDeleted(String spaceId, String userType, boolean isDeleted, String appId) {
        String sql = getSelectedSql() + "WHERE FDIRECTORYID " +
                "IN (SELECT FID FROM " + "T_ABI_APP_DIRECTORY" + " WHERE FSPACEID = ? AND FUSERTYPE = ?) AND FISDELETED = " +
                "?";
        if ("qing_rpt".equals(appId)) {
            sql = sql + " AND FVIEWTYPE = ?";
        } else {
            sql = sql + " AND FVIEWTYPE != ?";
        }
        return queryList(sql, new Object[] { spaceId, userType, convertBoolToString(isDeleted),
                ViewTypeEnum.RPT.toPersistance() });
    }

    /**
     * Exact-name lookup inside one directory for the given deleted flag, returning a single
     * object.
     */
    public AnalysisDO findByDirectoryIdAndNameAndIsDeleted(long directoryId, String name, boolean isDeleted) {
        String sql = getSelectedSql() + "WHERE FDIRECTORYID = ? AND FNAME = ? AND FISDELETED = ?";
        return query(sql, new Object[] { directoryId, name, convertBoolToString(isDeleted) });
    }

    /**
     * No deleted filter is applied, so deleted demos are returned as well.
     */
    public List<AnalysisDO> findByUnionIdAndIsDemo(String unionId, boolean isDemo) {
        String sql = getSelectedSql() + "WHERE FUNIONID = ? AND FISDEMO = ?";
        return queryList(sql, new Object[]{ unionId, convertBoolToString(isDemo) });
    }

    public List<AnalysisDO> findByPublishIds(Set<String> publishIds) {
        // An empty or null set returns an empty list without querying, so no empty IN list is
        // built.
        if (CollectionUtils.isEmpty(publishIds)) {
            return Collections.emptyList();
        }
        // Only id, publish id, directory id and name are selected and filled on the returned
        // objects.
        String sql = "SELECT FID, FPUBLISHID, FDIRECTORYID, FNAME FROM " + getTable() + " WHERE FPUBLISHID IN (" +
                getQuestionStr(publishIds.size()) + ") AND FISDELETED = ?";
        List<Object> params = new ArrayList<>();
        params.addAll(publishIds);
        params.add(convertBoolToString(false));
        return queryList(sql, params.toArray(), new IResultGetter<AnalysisDO>() {
            @Override
            public AnalysisDO getResult(ResultSet rs) throws SQLException {
                AnalysisDO analysisDO = new AnalysisDO();
                analysisDO.setId(rs.getLong("FID"));
                analysisDO.setPublishId(rs.getString("FPUBLISHID"));
                analysisDO.setDirectoryId(rs.getLong("FDIRECTORYID"));
                analysisDO.setName(rs.getString("FNAME"));
                return analysisDO;
            }
        });
    }

    /**
     * Returns the publish ids of non-deleted analyses in the space and user type, leaving out
     * those stored in pushDirectoryId.
     */
    public List<String> findBySpaceIdAndTypeWithoutPush(String spaceId, String userType, long pushDirectoryId) {
        String sql = "SELECT A.FPUBLISHID FROM " + getTable() + " A " +
                "LEFT JOIN T_ABI_APP_DIRECTORY D ON A.FDIRECTORYID  = D.FID " +
                "WHERE D.FSPACEID = ? AND D.FUSERTYPE = ? AND A.FDIRECTORYID != ? AND A.FISDELETED = ?";
        return queryList(sql, new Object[]{ spaceId, userType, pushDirectoryId, convertBoolToString(false) }, new IResultGetter<String>() {
            @Override
            public String getResult(ResultSet rs) throws SQLException {
                return rs.getString("FPUBLISHID");
            }
        });
    }

    /**
     * 根据分析的发布id获取分析内容所在的文件夹名称
     * 
     * @param publishIds
     * @return
     */
    public List<Object[]> findDirNameByPublishIds(List<String> publishIds) {
        // The INNER JOIN drops analyses whose directory row is missing. The rows are ordered by
        // analysis id.
        String sql = "SELECT A.FID, A.FPUBLISHID, A.FDIRECTORYID, A.FNAME, A.FUNIONID, A.FVIEWTYPE, D.FNAME AS " +
                "FDIRECTORYNAME " +
                "FROM " + getTable() + " A " +
                "INNER JOIN " + "t_abi_app_directory" + " D ON A.FDIRECTORYID = D.FID " +
                "WHERE A.FPUBLISHID IN (" + getQuestionStr(publishIds.size()) + ") AND A.FISDELETED = ? ORDER BY A" +
                ".FID";
        List<Object> params = new ArrayList<>();
        params.addAll(publishIds);
        params.add(convertBoolToString(false));
        return queryList(sql, params.toArray(), new IResultGetter<Object[]>() {
            @Override
            public Object[] getResult(ResultSet rs) throws SQLException {
                // Each result is an untyped array with a fixed layout: 0 id (Long), 1 publish id,
                // 2 directory id (Long), 3 analysis name, 4 union id, 5 directory name, 6 raw
                // FVIEWTYPE string. Callers index by these positions, so reordering breaks them.
                Object[] result = new Object[7];
                result[0] = rs.getLong("FID");
                result[1] = rs.getString("FPUBLISHID");
                result[2] = rs.getLong("FDIRECTORYID");
                result[3] = rs.getString("FNAME");
                result[4] = rs.getString("FUNIONID");
                result[5] = rs.getString("FDIRECTORYNAME");
                result[6] = rs.getString("FVIEWTYPE");
                return result;
            }
        });
    }

    /**
     * Returns the names of the user's non-deleted analyses in the directory that start with the
     * given text.
     */
    public List<String> findByUnionIdAndDirectoryIdAndLikeName(String unionId, Long directoryId, String name) {
        String sql = "SELECT A.FNAME FROM " + getTable() + " A WHERE A.FUNIONID = ? AND A.FDIRECTORYID = ?"
                + " AND A.FISDELETED = ? AND A.FNAME LIKE ?";
        // Appending '%' makes a prefix match. For example, "Report" matches "Report" and
        // "Report(2)" but not "My Report".
        return queryList(sql, new Object[]{ unionId, directoryId, convertBoolToString(false), name + '%' }, new
                IResultGetter<String>() {
                    @Override
                    public String getResult(ResultSet rs) throws SQLException {
                        return rs.getString("FNAME");
                    }
                });
    }

    /**
     * Changes directory, name and owner only on a non-deleted row. Unlike updateDirectoryId, it
     * does not touch FUPDATETIME.
     */
    public void updateById(long id, long directoryId, String name, String unionId) {
        String sql = "UPDATE " + getTable() + " SET FDIRECTORYID = ?, FNAME = ?, FUNIONID = ? WHERE FID = ? AND " +
                "FISDELETED = ?";
        execute(sql, new Object[]{ directoryId, name, unionId, id, convertBoolToString(false)});
    }

    @Override
    protected AnalysisDO getDO(ResultSet rs) throws SQLException {
        AnalysisDO analysisDO = new AnalysisDO();
        analysisDO.setId(rs.getLong("FID"));
        analysisDO.setCreateTime(rs.getTimestamp("FCREATETIME"));
        analysisDO.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
        analysisDO.setDirectoryId(rs.getLong("FDIRECTORYID"));
        analysisDO.setCreatorName(rs.getString("FCREATORNAME"));
        try {
            analysisDO.setProductType(ProductType.fromPersistance(rs.getString("FPRODUCTTYPE")));
        } catch (PersistentModelParseException e) {
            // an unparseable product type is left unset
        }
        analysisDO.setName(rs.getString("FNAME"));
        // JDBC column labels are matched case-insensitively, so the lower-case label reads the
        // same FSCHEMAID column listed in getFields.
        analysisDO.setSchemaId(rs.getString("fschemaid"));
        analysisDO.setQsId(rs.getString("FQSID"));
        analysisDO.setPublishId(rs.getString("FPUBLISHID"));
        analysisDO.setLayoutType(rs.getString("FLAYOUTTYPE"));
        analysisDO.setDescription(rs.getString("FDESCRIPTION"));
        analysisDO.setUrl(rs.getString("FURL"));
        analysisDO.setLargeThumb(rs.getString("FLARGETHUMB"));
        analysisDO.setDemo(convertStringToBool(rs.getString("FISDEMO")));
        analysisDO.setDeleted(convertStringToBool(rs.getString("FISDELETED")));
        analysisDO.setViewType(ViewTypeEnum.fromPersistance(rs.getString("FVIEWTYPE")));
        analysisDO.setUnionId(rs.getString("FUNIONID"));
        analysisDO.setLandscape(convertStringToBool(rs.getString("FISLANDSCAPE")));
        analysisDO.setBottomAnnotation(rs.getString("FBOTTOMANNOTATION"));
        analysisDO.setDisplayStyle(DisplayStyleEnum.fromPersistance(rs.getString("FDISPLAYSTYLE")));
        return analysisDO;
    }

    @Override
    protected String[] getFields() {
        return new String[] { "FID","FCREATETIME","FUPDATETIME","FDIRECTORYID",
                "FCREATORNAME","FPRODUCTTYPE","FNAME","FSCHEMAID","FQSID",
                "FPUBLISHID","FLAYOUTTYPE","FDESCRIPTION","FURL","FLARGETHUMB",
                "FISDEMO","FISDELETED","FVIEWTYPE","FUNIONID","FISLANDSCAPE","FBOTTOMANNOTATION","FDISPLAYSTYLE"};
    }

    @Override
    protected Map<String, Object> getFieldValue(AnalysisDO analysisDO) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("FID",analysisDO.getId());
        result.put("FCREATETIME",analysisDO.getCreateTime());
        result.put("FUPDATETIME",analysisDO.getUpdateTime());
        result.put("FDIRECTORYID",analysisDO.getDirectoryId());
        result.put("FCREATORNAME",analysisDO.getCreatorName());
        result.put("FPRODUCTTYPE",analysisDO.getProductType().toPersistance());
        result.put("FNAME",analysisDO.getName());
        result.put("FSCHEMAID",analysisDO.getSchemaId());
        result.put("FQSID",analysisDO.getQsId());
        result.put("FPUBLISHID",analysisDO.getPublishId());
        result.put("FLAYOUTTYPE",analysisDO.getLayoutType());
        result.put("FDESCRIPTION",analysisDO.getDescription());
        result.put("FURL",analysisDO.getUrl());
        result.put("FLARGETHUMB",analysisDO.getLargeThumb());
        result.put("FISDEMO",convertBoolToString(analysisDO.isDemo()));
        result.put("FISDELETED",convertBoolToString(analysisDO.isDeleted()));
        result.put("FVIEWTYPE",analysisDO.getViewType().toPersistance());
        result.put("FUNIONID",analysisDO.getUnionId());
        result.put("FISLANDSCAPE",convertBoolToString(analysisDO.isLandscape()));
        result.put("FBOTTOMANNOTATION",analysisDO.getBottomAnnotation());
        result.put("FDISPLAYSTYLE",analysisDO.getDisplayStyle().toPersistance());
        return result;
    }

    @Override
    protected String getTable() {
        return TableHelper.getTableName(AnalysisDO.class);
    }

    /**
     * Counts non-deleted analyses across several directories. It can narrow by a filter type and
     * by a name search.
     */
    public Integer getAnalysisInfosCountByDirIds(List<Long> directoryIds, String searchText, String filterType) {
        String sql = "SELECT COUNT(1) AS COUNT FROM " + "t_abi_app_analysis" + " A " +
                     "WHERE A.FDIRECTORYID in (" + getQuestionStr(directoryIds.size()) + ") AND #1 A.FISDELETED = '"
                     + convertBoolToString(false) + "' ";
        // The #1 marker becomes a view-type condition ending in AND, or disappears, so the
        // following FISDELETED test stays valid SQL either way.
        sql = fixFilterType(sql, "#1", filterType);
        List<Object> params = new ArrayList<>();
        params.addAll(directoryIds);
        // Unlike the isNotBlank checks above, isNotEmpty means a whitespace-only search is still
        // applied. The pattern is bound after the directory ids because its placeholder is
        // appended last.
        if (StringUtils.isNotEmpty(searchText)) {
            searchText = searchText.toUpperCase();
            params.add("%" + searchText + "%");
            sql += " AND UPPER(A.FNAME) LIKE ?";
        }
        return query(sql, params.toArray(), new IResultGetter<Integer>() {

            @Override
            public Integer getResult(ResultSet rs) throws SQLException {
                return rs.getInt("COUNT");
            }
        });
    }

    /**
     * Page of analyses across several directories with the same filters as
     * getAnalysisInfosCountByDirIds. It also fills thumbnail and description.
     */
    public List<AnalysisDO> getAnalysisInfosByDirIds(List<Long> directoryIds, String searchText, String filterType,
                                                     Integer offset, Integer pageSize) {
        String sql = "SELECT A.FID, A.FNAME, A.FDIRECTORYID, A.FCREATETIME, A.FCREATORNAME, A.FPUBLISHID, A" +
                     ".FVIEWTYPE, A.FLARGETHUMB, A.FDESCRIPTION " +
                     "FROM " + "t_abi_app_analysis" + " A " +
                     "WHERE A.FDIRECTORYID in (" + getQuestionStr(directoryIds.size()) + ") AND #1 A.FISDELETED = " +
                     "'" + convertBoolToString(false) + "' ";
        sql = fixFilterType(sql, "#1", filterType);
        List<Object> params = new ArrayList<>();
        params.addAll(directoryIds);
        if (StringUtils.isNotEmpty(searchText)) {
            searchText = searchText.toUpperCase();
            params.add("%" + searchText + "%");
            sql += " AND UPPER(A.FNAME) LIKE ? ";
        }
        // Sorting by creation time, newest first, is appended before paging so each page is a
        // slice of that order.
        sql += " ORDER BY A.FCREATETIME DESC ";
        sql = SqlPageBuilder.fixPageSql(sql, offset, pageSize);
        return queryList(sql, params.toArray(), new IResultGetter<AnalysisDO>() {

            @Override
            public AnalysisDO getResult(ResultSet rs) throws SQLException {
                AnalysisDO analysisDO = new AnalysisDO();
                analysisDO.setId(rs.getLong("FID"));
                analysisDO.setName(rs.getString("FNAME"));
                analysisDO.setDirectoryId(rs.getLong("FDIRECTORYID"));
                analysisDO.setCreateTime(rs.getTimestamp("FCREATETIME"));
                analysisDO.setCreatorName(rs.getString("FCREATORNAME"));
                analysisDO.setPublishId(rs.getString("FPUBLISHID"));
                analysisDO.setViewType(ViewTypeEnum.fromPersistance(rs.getString("FVIEWTYPE")));
                analysisDO.setLargeThumb(rs.getString("FLARGETHUMB"));
                analysisDO.setDescription(rs.getString("FDESCRIPTION"));
                return analysisDO;
            }
        });
    }

    /**
     * Counts non-deleted analyses per directory for one data center, keyed by directory id as a
     * string. For example, two directories holding 3 and 1 matching analyses give {"12": 3, "15":
     * 1}. The derived table D keeps only non-deleted directories linked to the data center, and
     * the inner join with GROUP BY leaves out directories with no matching analysis.
     */
    public Map<String, Integer> getPublishCountAggPath(String dataCenterUUID, String searchText, String filterType)
            throws AbstractIntegratedException, SQLException {
        String sql = "SELECT A.FDIRECTORYID, COUNT(1) AS COUNT FROM " +
                     "  (" +
                     "SELECT D.FID " +
                     "     FROM " + "t_abi_app_datacenter" + " DC INNER JOIN " + "t_abi_app_dir_dc_r" + " DR ON DC.FID = DR.FDATACENTERID " +
                     "             INNER JOIN " + "t_abi_app_directory" + " D ON DR.FDIRECTORYID = D.FID " +
                     "     WHERE DC.FDATACENTERUUID = ? AND D.FISDELETED = '" + convertBoolToString(false) + "'" +
                     "   " +
                     ") D INNER JOIN " + "t_abi_app_analysis" + " A ON D.FID = A.FDIRECTORYID " +
                     "   WHERE #1 #2 A.FISDELETED = '" + convertBoolToString(false) + "' " +
                     "GROUP BY A.FDIRECTORYID";

        // Both markers must be replaced before running, or a literal #1 or #2 would stay in the
        // SQL. fixFilterType handles #1, and the branch below handles #2 in both cases.
        sql = fixFilterType(sql, "#1", filterType);
        List<Object> params = new ArrayList<>(2);
        params.add(dataCenterUUID);
        if (StringUtils.isNotEmpty(searchText)) {
            // The search condition goes inside the WHERE clause, after the view-type condition and
            // before the FISDELETED test. Its value is bound after the UUID, matching the
            // placeholder order.
            sql = sql.replace("#2", " UPPER(A.FNAME) LIKE ? AND ");
            searchText = searchText.toUpperCase();
            params.add("%" + searchText + "%");
        } else {
            sql = sql.replace("#2", "");
        }
        // This query uses the current context's IDBExecutor with a ResultHandler directly, so the
        // handler walks the result set itself instead of going through an IResultGetter.
        IDBExecutor dbExecutor = ContextManager.getCurrentDBExecutor();
        return dbExecutor.query(sql, params.toArray(), new ResultHandler<Map<String, Integer>>() {

            @Override
            public Map<String, Integer> handle(ResultSet rs) throws SQLException {
                Map<String, Integer> lappCount = new HashMap<>(10);
                // A repeated directory id would overwrite its entry, but GROUP BY yields each
                // directory once.
                while (rs.next()) {
                    lappCount.put(rs.getString("FDIRECTORYID"), rs.getInt("COUNT"));
                }
                return lappCount;
            }
        });
    }

    /**
     * Only the publish ids are bound. The deleted flag is inlined as a literal, and five fields
     * are filled on each result.
     */
    public List<AnalysisDO> getAnalysisInfosByPublishIds(List<String> publishIds) {
        String sql = "SELECT A.FID, A.FDIRECTORYID, A.FNAME, A.FPUBLISHID, A.FUNIONID " +
                "FROM " + "t_abi_app_analysis" + " A WHERE A.FPUBLISHID in (" + getQuestionStr(publishIds.size()) + ") AND " +
                "A.FISDELETED = '" + convertBoolToString(false) + "' ";
        return queryList(sql, publishIds.toArray(), new IResultGetter<AnalysisDO>() {

            @Override
            public AnalysisDO getResult(ResultSet rs) throws SQLException {
                AnalysisDO analysisDO = new AnalysisDO();
                analysisDO.setId(rs.getLong("FID"));
                analysisDO.setName(rs.getString("FNAME"));
                analysisDO.setDirectoryId(rs.getLong("FDIRECTORYID"));
                analysisDO.setPublishId(rs.getString("FPUBLISHID"));
                analysisDO.setUnionId(rs.getString("FUNIONID"));
                return analysisDO;
            }
        });
    }

    /**
     * Replaces every occurrence of the marker with a view-type condition chosen by filterType.
     * "ANALYSIS", "SQUARE", "DASHBOARD" and "REPORT" each map to one code, and "EXCLUDE_REPORT"
     * maps to an IN list of three codes. For example, "DASHBOARD" yields "A.FVIEWTYPE = '3' AND".
     */
    private String fixFilterType(String sql, String replaceChar, String filterType) {
        if ("ANALYSIS".equals(filterType)) {
            sql = sql.replace(replaceChar, "A.FVIEWTYPE = '1' AND");
        } else if ("SQUARE".equals(filterType)) {
            sql = sql.replace(replaceChar, "A.FVIEWTYPE = '2' AND");
        }
        else if ("DASHBOARD".equals(filterType)) {
            sql = sql.replace(replaceChar, "A.FVIEWTYPE = '3' AND");
        }
        else if ("REPORT".equals(filterType)) {
            sql = sql.replace(replaceChar, "A.FVIEWTYPE = '4' AND");
        }
        else if ("EXCLUDE_REPORT".equals(filterType)) {
            sql = sql.replace(replaceChar, "A.FVIEWTYPE IN ('1', '2', '3') AND");
        }
        else {
            // Null or unrecognized filter types remove the marker entirely, so no view-type
            // restriction is applied.
            sql = sql.replace(replaceChar, "");
        }
        return sql;
    }
}
