package com.dornemex.abi.codelibrary.dao;

import com.dornemex.abi.codelibrary.exception.CodeLibException;
import com.dornemex.abi.codelibrary.exception.ErrorCode;
import com.dornemex.abi.codelibrary.model.CodeCategoryPO;
import com.dornemex.abi.codelibrary.model.CodeCategoryVO;
import com.dornemex.abi.codelibrary.model.CodePO;
import com.dornemex.abi.codelibrary.model.CodeVO;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class manages the CRUD, data loading and querying operations of the Code Library.
 */
public class CodeLibDao {

    // Represents the maximum level of the Code Category.
    private static final Integer MAX_CATEGORY_LEVEL = 4;

    /**
     * Stands for the root as a parent ID. Top-level categories are stored with FPARENTID set to
     * this single space, and queryCodeByFullPath starts its walk from it. It is blank, so the
     * parent walks stop when they reach it.
     */
    private static final String BLANK = " ";

    /**
     * The fields to sort the code entry.
     */
    private static Map<String, String> CODE_SORT_FIELD_MAP = new HashMap<String, String>(6);
    static {
        // Maps request-side sort names to T_ABI_CODELIB_INFO column names. loadAllCategoryWithCode
        // uses only the mapped values when building ORDER BY.
        CODE_SORT_FIELD_MAP.put("displayName", "FDISPLAYNAME");
        CODE_SORT_FIELD_MAP.put("updateTime", "FUPDATETIME");
    }

    private final IDBExecutor dbExecutor;

    public CodeLibDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * Inserts a Code Library entry.
     *
     * @param codePO the Code Library entry
     * @throws AbstractException if an error occurs
     * @throws SQLException if an error occurs
     */
    public void insertCode(CodePO codePO) throws AbstractException, SQLException {
        // Checks if the display name of the Code Library entry exists.
        boolean codeExists = checkDataExists("SELECT 1 FROM T_ABI_CODELIB_INFO WHERE FDISPLAYNAME = ?", codePO.getDisplayName());
        // Display names must be unique across the whole code table, not just within one category.
        if (codeExists) {
            throw new CodeLibException(ErrorCode.CODE_DUPLICATED);
        }

        // A caller-supplied ID is kept, and a new ID is generated only when it is empty. Either
        // way the ID is written back to codePO for the caller.
        codePO.setId(StringUtils.isEmpty(codePO.getId()) ?
                dbExecutor.genStringId("T_ABI_CODELIB_INFO") : codePO.getId());
        int index = 0;
        // The parameter order must match the column list in the INSERT below.
        final Object[] params = new Object[9];
        params[index++] = codePO.getId();
        params[index++] = codePO.getDisplayName();
        params[index++] = codePO.getDescription();
        params[index++] = codePO.getPath();
        params[index++] = codePO.getCategoryId();
        params[index++] = codePO.getCreatorId();
        params[index++] = codePO.getModifierId();
        params[index++] = codePO.getCreateTime();
        params[index] = codePO.getUpdateTime();
        dbExecutor.execute("INSERT INTO T_ABI_CODELIB_INFO (FID, FDISPLAYNAME, FDESCRIPTION, FPATH, FCATEGORYID, FCREATORID, FMODIFIERID, FCREATETIME, FUPDATETIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                params);
    }

    /**
     * Deletes a Code Library entry by the ID.
     *
     * @param codeId the ID of the Code Library entry
     * @throws AbstractIntegratedException if an error occurs
     * @throws SQLException if an error occurs
     */
    public void deleteCode(String codeId) throws AbstractIntegratedException, SQLException {
        dbExecutor.execute("DELETE FROM T_ABI_CODELIB_INFO WHERE FID = ?", new Object[] {codeId});
    }

    /**
     * Deletes Code Library entries by the IDs.
     *
     * @param codeIds the IDs of the Code Library entries
     * @throws AbstractIntegratedException if an error occurs
     * @throws SQLException if an error occurs
     */
    public void batchDeleteCode(List<String> codeIds) throws AbstractIntegratedException,
            SQLException {
        // Builds one placeholder per ID, so the array passed below must have exactly
        // codeIds.size() elements.
        InSqlConditionBuilder inSqlbuilder = new InSqlConditionBuilder(codeIds.size());
        String sql = "DELETE FROM T_ABI_CODELIB_INFO WHERE " + inSqlbuilder.build("FID");
        dbExecutor.execute(sql, codeIds.toArray());
    }

    /**
     * Updates a Code Library entry.
     *
     * @param codePO the Code Library entry
     * @throws AbstractException if an error occurs
     * @throws SQLException if an error occurs
     */
    public void updateCode(CodePO codePO) throws AbstractException, SQLException {
        // Checks if the display name of the Code Library entry exists.
        boolean codeExists = checkDataExists("SELECT 1 FROM T_ABI_CODELIB_INFO WHERE FDISPLAYNAME = ? AND FID != ?",
                codePO.getDisplayName(), codePO.getId());
        // The entry's own row is excluded by FID, so saving an entry with its unchanged name does
        // not count as a duplicate.
        if (codeExists) {
            throw new CodeLibException(ErrorCode.CODE_DUPLICATED);
        }

        int index = 0;
        // The parameter order follows the SET list, with the ID last for the WHERE clause.
        // FCREATORID and FCREATETIME are never changed here.
        final Object[] params = new Object[7];
        params[index++] = codePO.getDisplayName();
        params[index++] = codePO.getDescription();
        params[index++] = codePO.getPath();
        params[index++] = codePO.getCategoryId();
        params[index++] = codePO.getModifierId();
        params[index++] = codePO.getUpdateTime();
        params[index] = codePO.getId();
        dbExecutor.execute("UPDATE T_ABI_CODELIB_INFO SET FDISPLAYNAME = ?, FDESCRIPTION = ?, FPATH = ?, FCATEGORYID = ?, FMODIFIERID = ?, FUPDATETIME = ? WHERE FID = ?",
                params);
    }

    /**
     * Builds a Code Category entry using the ResultSet.
     *
     * @param rs the ResultSet used to build the Code Category entry
     * @return a Code Category entry
     */
    private CodeCategoryVO buildCategoryVO(ResultSet rs) throws SQLException {
        CodeCategoryVO categoryVO = new CodeCategoryVO();
        categoryVO.setId(rs.getString("FID"));
        categoryVO.setName(rs.getString("FNAME"));
        categoryVO.setParentId(rs.getString("FPARENTID"));
        // getInt returns 0 when FORDERID is SQL NULL.
        categoryVO.setOrderId(rs.getInt("FORDERID"));
        categoryVO.setCreatorId(rs.getString("FCREATORID"));
        categoryVO.setModifierId(rs.getString("FMODIFIERID"));
        categoryVO.setCreateTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FCREATETIME")));
        categoryVO.setUpdateTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FUPDATETIME")));

        return categoryVO;
    }

    /**
     * Builds a Code Library entry using the ResultSet.
     *
     * @param rs the ResultSet used to build the Code Library entry
     * @return a Code Library entry
     */
    private CodeVO buildCodeVO(ResultSet rs) throws SQLException {
        CodeVO codeVO = new CodeVO();
        codeVO.setId(rs.getString("FID"));
        codeVO.setDisplayName(rs.getString("FDISPLAYNAME"));
        codeVO.setDescription(rs.getString("FDESCRIPTION"));
        codeVO.setPath(rs.getString("FPATH"));
        codeVO.setCategoryId(rs.getString("FCATEGORYID"));
        codeVO.setCreatorId(rs.getString("FCREATORID"));
        codeVO.setModifierId(rs.getString("FMODIFIERID"));
        codeVO.setCreateTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FCREATETIME")));
        codeVO.setUpdateTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FUPDATETIME")));

        return codeVO;
    }

    /**
     * Queries a Code Library entry by the ID of the Code Library entry.
     *
     * @param codeId the ID of the Code Library entry
     * @return a Code Library entry
     * @throws AbstractIntegratedException if an error occurs
     * @throws SQLException if an error occurs
     */
    public CodeVO queryCodeById(String codeId) throws AbstractIntegratedException, SQLException {
        return dbExecutor.query("SELECT FID, FDISPLAYNAME, FDESCRIPTION, FPATH, FCATEGORYID, FCREATORID, FMODIFIERID, FCREATETIME, FUPDATETIME FROM T_ABI_CODELIB_INFO WHERE FID = ?",
                new Object[] {codeId}, new ResultHandler<CodeVO>() {
            @Override
            public CodeVO handle(ResultSet rs) throws SQLException {
                // Only the first row is read. A missing entry gives null.
                if (!rs.next()) {
                    return null;
                }

                return buildCodeVO(rs);
            }
        });
    }

    /**
     * Queries a list of Code Library entries by the IDs of the Code Library entries.
     *
     * @param codeIdList the IDs of the Code Library entries
     * @return a list of Code Library entries
     * @throws AbstractIntegratedException if an error occurs
     * @throws SQLException if an error occurs
     */
    public List<CodeVO> queryCodeByIds(final List<String> codeIdList) throws AbstractIntegratedException, SQLException {
        // An empty or null list returns at once without querying. The IN condition is never built
        // with zero placeholders here.
        if (CollectionUtils.isEmpty(codeIdList)) {
            return Collections.emptyList();
        }
        InSqlConditionBuilder inSqlbuilder = new InSqlConditionBuilder(codeIdList.size());
        String querySql = "SELECT FID, FDISPLAYNAME, FDESCRIPTION, FPATH, FCATEGORYID, FCREATORID, FMODIFIERID, FCREATETIME, FUPDATETIME FROM T_ABI_CODELIB_INFO WHERE "
                + inSqlbuilder.build("FID");
        return dbExecutor.query(querySql, codeIdList.toArray(), new ResultHandler<List<CodeVO>>() {

            @Override
            public List<CodeVO> handle(ResultSet rs) throws SQLException {
                // IDs with no matching row are simply missing from the result. The order is
                // whatever the database returns.
                List<CodeVO> codeVOList = new ArrayList<CodeVO>(codeIdList.size());
                while (rs.next()) {
                    codeVOList.add(buildCodeVO(rs));
                }

                return codeVOList;
            }

        });
    }

    /**
     * Queries a Code Library entry by the display name of the Code Library entry.
     *
     * @param displayName the display name of the Code Library entry
     * @return a Code Library entry
     * @throws AbstractIntegratedException if an error occurs
     * @throws SQLException if an error occurs
     */
    public CodeVO queryCodeByName(String displayName) throws AbstractIntegratedException, SQLException {
        return dbExecutor.query("SELECT FID, FDISPLAYNAME, FDESCRIPTION, FPATH, FCATEGORYID, FCREATORID, FMODIFIERID, FCREATETIME, FUPDATETIME FROM T_ABI_CODELIB_INFO WHERE FDISPLAYNAME = ?",
                new Object[] {displayName}, new ResultHandler<CodeVO>() {
            @Override
            public CodeVO handle(ResultSet rs) throws SQLException {
                // insertCode and updateCode keep display names unique, so at most one row is
                // expected. Only the first row is used.
                if (!rs.next()) {
                    return null;
                }

                return buildCodeVO(rs);
            }
        });
    }

    /**
     * Queries a Code Library entry by the display name of the Code Library entry and the Category ID.
     *
     * @param categoryId the Category ID
     * @param displayName the display name of the Code Library entry
     * @return a Code Library entry
     * @throws AbstractIntegratedException if an error occurs
     * @throws SQLException if an error occurs
     */
    public CodeVO queryCodeByCategoryIdAndName(String categoryId, String displayName) throws AbstractIntegratedException, SQLException {
        return dbExecutor.query("SELECT FID, FDISPLAYNAME, FDESCRIPTION, FPATH, FCATEGORYID, FCREATORID, FMODIFIERID, FCREATETIME, FUPDATETIME FROM T_ABI_CODELIB_INFO WHERE FCATEGORYID = ? AND FDISPLAYNAME = ?",
                new Object[] {categoryId, displayName}, new ResultHandler<CodeVO>() {
            @Override
            public CodeVO handle(ResultSet rs) throws SQLException {
                if (!rs.next()) {
                    return null;
                }

                return buildCodeVO(rs);
            }
        });
    }

    /**
     * Inserts a Code Category entry.
     *
     * @param categoryPO the Code Category entry
     * @throws AbstractException if an error occurs
     * @throws SQLException if an error occurs
     */
    public void insertCategory(CodeCategoryPO categoryPO) throws AbstractException, SQLException {
        // Checks if the name of the Code Category contains the '/'.
        String parentId = StringUtils.isBlank(categoryPO.getParentId()) ? BLANK : categoryPO.getParentId();
        // Category names are joined with "/" to form a code's full path. A name containing "/"
        // would make that path ambiguous.
        if (categoryPO.getName().contains("/")) {
            throw new CodeLibException(ErrorCode.CATEGORY_NAME_INVALID);
        }

        // Checks if the name of a Code Category entry exists.
        boolean categoryExists = checkCodeCategoryExists(parentId, null, categoryPO.getName());
        // The name must be unique among siblings under the same parent. The same name may still
        // appear under different parents.
        if (categoryExists) {
            throw new CodeLibException(ErrorCode.CATEGORY_DUPLICATED);
        }

        // Checks the category level. The level of the Code Category entry mustn't exceed 4.
        if (getCategoryLevel(parentId) >= MAX_CATEGORY_LEVEL) {
            // The parent's level is checked before inserting. A parent at level 3 still accepts a
            // child at level 4, but a parent at level 4 is rejected. So a category chain is never
            // deeper than MAX_CATEGORY_LEVEL.
            throw new CodeLibException(ErrorCode.CATEGORY_LEVEL_EXCEEDED);
        }

        // A caller-supplied ID is kept, and a new one is generated only when the ID is empty.
        categoryPO.setId(StringUtils.isEmpty(categoryPO.getId()) ?
                dbExecutor.genStringId("T_ABI_CODELIB_CATEGORY") : categoryPO.getId());
        int index = 0;
        // Create and update times both get the same server time. Any times set on categoryPO are
        // ignored.
        Date now = new Date();
        final Object[] params = new Object[7];
        params[index++] = categoryPO.getId();
        params[index++] = categoryPO.getName();
        params[index++] = parentId;
        params[index++] = categoryPO.getCreatorId();
        params[index++] = categoryPO.getModifierId();
        params[index++] = now;
        params[index] = now;
        dbExecutor.execute("INSERT INTO T_ABI_CODELIB_CATEGORY (FID, FNAME, FPARENTID, FCREATORID, FMODIFIERID, FCREATETIME, FUPDATETIME) VALUES (?, ?, ?, ?, ?, ?, ?)",
                params);
    }

    /**
     * Deletes a Code Category entry.
     *
     * @param categoryId the ID of the Code Category entry
     * @throws AbstractException if an error occurs
     * @throws SQLException if an error occurs
     */
    public void deleteCategory(String categoryId) throws AbstractException, SQLException {
        // If the Code Category entry has child categories, then it mustn't be deleted.
        // If the Code Category entry has Code Library entries, then it mustn't be deleted.
        boolean existsCodeCategory = checkDataExists("SELECT 1 FROM T_ABI_CODELIB_INFO WHERE FCATEGORYID = ? UNION SELECT 1 FROM T_ABI_CODELIB_CATEGORY WHERE FPARENTID = ?",
                categoryId, categoryId);
        // A single row from either branch of the UNION blocks the delete. One row means the
        // category holds a code or has a child category.
        if (existsCodeCategory) {
            throw new CodeLibException(ErrorCode.DELETE_NON_EMPTY_CATEGORY_NOT_ALLOWED);
        }
        dbExecutor.execute("DELETE FROM T_ABI_CODELIB_CATEGORY WHERE FID = ?", new Object[] {categoryId});
    }

    /**
     * Updates a Code Category entry.
     *
     * @param parentId the ID of the parent Code Category entry
     * @param categoryId the ID of the Code Category entry
     * @param name the new name of the Code Category entry
     * @param modifierId the ID of the modifier of the Code Category entry
     * @throws AbstractException if an error occurs
     * @throws SQLException if an error occurs
     */
    public void updateCategory(String parentId, String categoryId, String name, String modifierId)
            throws AbstractException, SQLException {
        // Checks if the name of the Code Category entry contains / characters.
        if (name.contains("/")) {
            throw new CodeLibException(ErrorCode.CATEGORY_NAME_INVALID);
        }

        // Checks if the name of a Code Category entry exists.
        boolean categoryExists = checkCodeCategoryExists(parentId, categoryId, name);
        // The category's own ID is excluded, so renaming it to its current name passes. parentId
        // is used only for this sibling check and is not written.
        if (categoryExists) {
            throw new CodeLibException(ErrorCode.CATEGORY_DUPLICATED);
        }

        // Only the name, modifier and update time change here. The parent and order are left
        // untouched.
        dbExecutor.execute("UPDATE T_ABI_CODELIB_CATEGORY SET FNAME = ?, FMODIFIERID = ?, FUPDATETIME = ? WHERE FID = ?",
                new Object[] {name, modifierId, new Date(), categoryId});
    }

    /**
     * Updates the order of Code Category entries.
     *
     * @param categoryId the ID of the Code Category entry
     * @param orderId the new order ID of the Code Category entry
     */
    public void updateCategoryOrder(String categoryId, int orderId) throws AbstractIntegratedException, SQLException {
        // FORDERID sorts descending in loadAllCategory, so a larger value places the category
        // earlier.
        dbExecutor.execute("UPDATE T_ABI_CODELIB_CATEGORY SET FORDERID = ? WHERE FID = ?",
                new Object[] {orderId, categoryId});
    }

    /**
     * Queries a Code Category entry by the ID of the Code Category entry.
     *
     * @param categoryId the ID of the Code Category entry
     * @return a Code Category entry
     * @throws AbstractIntegratedException if an error occurs
     * @throws SQLException if an error occurs
     */
    public CodeCategoryVO queryCategoryById(final String categoryId)
            throws AbstractIntegratedException, SQLException {
        return dbExecutor.query("SELECT FID, FNAME, FPARENTID, FORDERID, FCREATORID, FMODIFIERID, FCREATETIME, FUPDATETIME FROM T_ABI_CODELIB_CATEGORY WHERE FID = ?",
                new Object[]{categoryId}, new ResultHandler<CodeCategoryVO>() {

            @Override
            public CodeCategoryVO handle(ResultSet rs) throws SQLException {
                if (!rs.next()) {
                    return null;
                }

                return buildCategoryVO(rs);
            }

        });
    }

    /**
     * Queries a Code Category entry by the name of the Code Category entry and the ID of the parent Code Category entry.
     *
     * @param parentId the ID of the parent Code Category entry
     * @param categoryName the name of the Code Category entry
     * @return a Code Category entry
     * @throws AbstractIntegratedException if an error occurs
     * @throws SQLException if an error occurs
     */
    public CodeCategoryVO queryCategoryByParentIdAndName(String parentId, final String categoryName)
            throws AbstractIntegratedException, SQLException {
        // Pass BLANK as parentId to look up a top-level category.
        return dbExecutor.query("SELECT FID, FNAME, FPARENTID, FORDERID, FCREATORID, FMODIFIERID, FCREATETIME, FUPDATETIME FROM T_ABI_CODELIB_CATEGORY WHERE FPARENTID = ? AND FNAME = ?",
                new Object[]{parentId, categoryName}, new ResultHandler<CodeCategoryVO>() {

            @Override
            public CodeCategoryVO handle(ResultSet rs) throws SQLException {
                if (!rs.next()) {
                    return null;
                }

                return buildCategoryVO(rs);
            }

        });
    }

    /**
     * Queries the chain of Code Category entries of a Code Library entry, from the root category down.
     *
     * @param codeId the ID of the Code Library entry
     * @return a list of Code Category entries
     * @throws AbstractIntegratedException if an error occurs
     * @throws SQLException if an error occurs
     */
    public List<CodeCategoryVO> queryFullCategoryByCodeId(String codeId)
            throws AbstractIntegratedException, SQLException {
        List<CodeCategoryVO> categories = new ArrayList<CodeCategoryVO>(6);
        // Queries the Code Library entry by the ID of the Code Library entry.
        CodeVO codeVO = queryCodeById(codeId);
        // An unknown code, or one without a category, yields an empty list.
        String categoryId = codeVO != null ? codeVO.getCategoryId() : null;
        // Walks up the parent categories.
        while (StringUtils.isNotBlank(categoryId)) {
            CodeCategoryVO categoryVO = queryCategoryById(categoryId);
            // The walk stops at a missing category, so the result holds only the chain found below
            // it.
            if (categoryVO == null) {
                break;
            }
            // Inserting at the front turns the bottom-up walk into a root-first list.
            categories.add(0, categoryVO);
            categoryId = categoryVO.getParentId();
        }

        return categories;
    }

    /**
     * Queries a full path of a Code Library entry by the ID of the Code Library entry.
     *
     * @param codeId the ID of the Code Library entry
     * @return a full path of a Code Library entry
     * @throws AbstractIntegratedException if an error occurs
     * @throws SQLException if an error occurs
     */
    public String queryCodeFullPath(String codeId) throws AbstractIntegratedException, SQLException {
        // Queries a list of Code Category entries by the ID of the Code Library entry.
       List<CodeCategoryVO> categories = queryFullCategoryByCodeId(codeId);
       List<String> categoryNames = new ArrayList<String>(categories.size());
       for (CodeCategoryVO category : categories) {
           categoryNames.add(category.getName());
       }

       // Joins the names root first. For example, categories "A" then "B" give "A/B". The code's
       // own display name is not included.
       return StringUtils.join(categoryNames, "/");
    }

    /**
     * Queries a Code Library entry by the full path of the Code Library entry.
     *
     * @param categoryNames the list of the Category names
     * @param displayName the display name of the Code Library entry
     * @return a Code Library entry
     * @throws AbstractIntegratedException if an error occurs
     * @throws SQLException if an error occurs
     */
    public CodeVO queryCodeByFullPath(List<String> categoryNames, String displayName) throws AbstractIntegratedException, SQLException {
        // Walks the category names from the root, resolving each one under its parent.
        String parentId = BLANK;
        // Each name is resolved under the ID found for the previous one. The first miss returns
        // null.
        for (String categoryName : categoryNames) {
            CodeCategoryVO categoryVO = queryCategoryByParentIdAndName(parentId, categoryName);
            if (categoryVO == null) {
                return null;
            }
            parentId = categoryVO.getId();
        }

        // With an empty name list, this looks for the code directly under the root parent ID
        // BLANK.
        return queryCodeByCategoryIdAndName(parentId, displayName);
    }

    /**
     * Loads all Category entries.
     *
     * @throws AbstractIntegratedException if an error occurs
     * @throws SQLException if an error occurs
     */
    public List<CodeCategoryVO> loadAllCategory(boolean carryCodeInfo)
            throws AbstractIntegratedException, SQLException {
        return loadAllCategory(carryCodeInfo, null, null);
    }

    /**
     * Loads all Category entries by the fields and the sort type,
     * the sort fields supported are displayName and updateTime.
     * 
     * @param carryCodeInfo the flag of carry code info
     * @param sortField the sort field
     * @param sortOrder the sort type
     * @throws AbstractIntegratedException if an error occurs
     * @throws SQLException if an error occurs
     */
    public List<CodeCategoryVO> loadAllCategory(boolean carryCodeInfo, String sortField, String sortOrder) throws AbstractIntegratedException,
            SQLException {
        if (!carryCodeInfo) {
            // Larger FORDERID values come first, and ties fall back to the oldest category first.
            String sql = "SELECT FID, FNAME, FPARENTID, FORDERID, FCREATORID, FMODIFIERID, FCREATETIME, FUPDATETIME FROM T_ABI_CODELIB_CATEGORY ORDER BY FORDERID DESC, FCREATETIME ASC";
            return dbExecutor.query(sql, new Object[]{}, new ResultHandler<List<CodeCategoryVO>>() {

                @Override
                public List<CodeCategoryVO> handle(ResultSet rs) throws SQLException {
                    List<CodeCategoryVO> categoryList = new ArrayList<CodeCategoryVO>(16);
                    while (rs.next()) {
                        categoryList.add(buildCategoryVO(rs));
                    }

                    return categoryList;
                }

            });
        } else {
            return loadAllCategoryWithCode(sortField, sortOrder);
        }
    }

    /**
     * Loads all Category entries by the fields and the sort type, carry code info.
     * the sort fields supported are displayName and updateTime.
     * 
     * @param sortField the sort field
     * @param sortOrder the sort type
     * @throws AbstractIntegratedException if an error occurs
     * @throws SQLException if an error occurs
     */
    public List<CodeCategoryVO> loadAllCategoryWithCode(String sortField, String sortOrder)
            throws AbstractIntegratedException, SQLException {
        String sql = "SELECT CC.FID, CC.FNAME, CC.FPARENTID, CC.FORDERID, CC.FCREATORID, CC.FMODIFIERID, CC.FCREATETIME, CC.FUPDATETIME, CI.FID AS FCODEID, CI.FDISPLAYNAME, CI.FDESCRIPTION, CI.FPATH, CI.FCREATORID AS FCODECREATORID, CI.FMODIFIERID AS FCODEMODIFIERID, CI.FCREATETIME AS FCODECREATETIME, CI.FUPDATETIME AS FCODEUPDATETIME FROM T_ABI_CODELIB_CATEGORY CC LEFT JOIN T_ABI_CODELIB_INFO CI ON CC.FID = CI.FCATEGORYID ORDER BY CC.FORDERID DESC, CC.FCREATETIME ASC";
        // Only keys present in CODE_SORT_FIELD_MAP reach the SQL text as column names. An unknown
        // or null sortField maps to null and adds no extra ordering.
        sortField = CODE_SORT_FIELD_MAP.get(sortField);
        if (StringUtils.isNotEmpty(sortField)) {
            // The sort column is appended after the category ordering, so it only orders codes
            // within rows of the same FORDERID and FCREATETIME. Any sortOrder other than DESC, in
            // any case, becomes ASC.
            sql += String.format(", CI.%s %s", sortField, "DESC".equalsIgnoreCase(sortOrder) ? "DESC" : "ASC");
        }

        return dbExecutor.query(sql, new Object[] {}, new ResultHandler<List<CodeCategoryVO>>() {

            @Override
            public List<CodeCategoryVO> handle(ResultSet rs) throws SQLException {
                List<CodeCategoryVO> categoryList = new ArrayList<CodeCategoryVO>(16);
                while (rs.next()) {
                    // The LEFT JOIN returns one row per category and code pair. So a category with
                    // N codes appears N times in the result, each copy holding one code. A
                    // category without codes appears once.
                    CodeCategoryVO categoryVO = buildCategoryVO(rs);
                    List<CodeVO> codeVOS = new ArrayList<CodeVO>(4);
                    // A category with no codes yields a row whose CI columns are all null. In that
                    // case the category keeps an empty code list.
                    if (StringUtils.isNotEmpty(rs.getString("FCODEID"))) {
                        CodeVO codeVO = new CodeVO();
                        codeVO.setId(rs.getString("FCODEID"));
                        codeVO.setDisplayName(rs.getString("FDISPLAYNAME"));
                        codeVO.setDescription(rs.getString("FDESCRIPTION"));
                        codeVO.setPath(rs.getString("FPATH"));
                        // The code's category is taken from the category row, because the joined
                        // CI.FCATEGORYID column is not selected.
                        codeVO.setCategoryId(categoryVO.getId());
                        codeVO.setCreatorId(rs.getString("FCODECREATORID"));
                        codeVO.setModifierId(rs.getString("FCODEMODIFIERID"));
                        codeVO.setCreateTime(IntegratedHelper.formatDateTime(
                                rs.getTimestamp("FCODECREATETIME")));
                        codeVO.setUpdateTime(IntegratedHelper.formatDateTime(
                                rs.getTimestamp("FCODEUPDATETIME")));
                        codeVOS.add(codeVO);
                    }
                    categoryVO.setCodes(codeVOS);
                    categoryList.add(categoryVO);
                }
                return categoryList;
            }
        });
    }

    /**
     * Loads all Code Library entries.
     *
     * @param categoryId the Category ID
     * @throws AbstractIntegratedException if an error occurs
     * @throws SQLException if an error occurs
     */
    public List<CodeVO> loadAllCode(String categoryId) throws AbstractIntegratedException, SQLException {
        // The newest-updated entries come first.
        return dbExecutor.query("SELECT FID, FDISPLAYNAME, FDESCRIPTION, FPATH, FCATEGORYID, FCREATORID, FMODIFIERID, FCREATETIME, FUPDATETIME FROM T_ABI_CODELIB_INFO WHERE FCATEGORYID = ? ORDER BY FUPDATETIME DESC",
                new Object[] {categoryId}, new ResultHandler<List<CodeVO>>() {

            @Override
            public List<CodeVO> handle(ResultSet rs) throws SQLException {
                List<CodeVO> codeVOList = new ArrayList<CodeVO>(8);
                while (rs.next()) {
                    codeVOList.add(buildCodeVO(rs));
                }

                return codeVOList;
            }

        });
    }

    /**
     * Checks if the specified data exists.
     *
     * @param sql the SQL sentence
     * @param params the parameters for the SQL sentence
     */
    public boolean checkDataExists(String sql, Object... params) throws AbstractIntegratedException, SQLException {
        return dbExecutor.query(sql, params, new ResultHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                // Returns true when the query yields at least one row.
                return rs.next();
            }
        });
    }

    /**
     * Check if a Code Category entry exists.
     *
     * @param parentId the ID of the parent Code Category entry
     * @param categoryId the ID of the Code Category entry
     * @param categoryName the name of the Code Category entry
     */
    public boolean checkCodeCategoryExists(String parentId, String categoryId, String categoryName)
            throws AbstractIntegratedException, SQLException {
        String sql = "SELECT 1 FROM T_ABI_CODELIB_CATEGORY WHERE FPARENTID = ? AND FNAME = ?";
        List<String> params = new ArrayList<String>(8);
        params.add(parentId);
        params.add(categoryName);

        // A null categoryId is the insert case, where every row with that name counts. Otherwise
        // the category's own row is excluded.
        if (categoryId != null) {
            sql += " AND FID != ?";
            params.add(categoryId);
        }

        return checkDataExists(sql, params.toArray());
    }

    /**
     * Gets the level of the Category, counted by walking up its parent categories.
     *
     * @param categoryId the ID of the Code Category entry
     * @return the level of the Category
     * @throws AbstractIntegratedException if an error occurs
     * @throws SQLException if an error occurs
     */
    public int getCategoryLevel(String categoryId) throws AbstractIntegratedException, SQLException {
        int level = 0;
        // Counts the category itself plus each ancestor until a blank parent ID is reached. For
        // example, C under B under A under the root gives 3. A blank categoryId gives 0.
        while (StringUtils.isNotBlank(categoryId)) {
            CodeCategoryVO categoryVO = queryCategoryById(categoryId);
            categoryId = categoryVO.getParentId();
            level++;
        }

        return level;
    }

    /**
     * Gets the number of reference processing objects of the code.
     *
     * @param codeIds the IDs of the Code Library entries
     * @return the number of reference processing objects of the code
     */
    public Map<String, Integer> getCodesRefCount(final List<String> codeIds)
            throws AbstractIntegratedException, SQLException {
        // The IN condition is substituted at four places in the query below, and each copy
        // consumes one full set of placeholders. So the ID list is repeated four times in that
        // order. For example, 3 IDs give 12 parameters.
        List<Object> params = new ArrayList<Object>(codeIds.size() * 4);
        for (int i = 0; i < 4; i++) {
            params.addAll(codeIds);
        }
        InSqlConditionBuilder inSqlbuilder = new InSqlConditionBuilder(codeIds.size());
        // Counts from the four reference tables are stacked with UNION ALL and then summed per
        // FREFTOID. An ID referenced in several tables gets the total of all of them.
        String querySql = "SELECT FREFTOID, SUM(FCOUNT) AS FCOUNT FROM (SELECT FREFTOID, COUNT(1) AS FCOUNT FROM T_ABI_SCHEMA_REF WHERE FREFTYPE = '1' AND #1 GROUP BY FREFTOID  UNION ALL SELECT FREFTOID, COUNT(1) AS FCOUNT FROM T_ABI_PUSH_SCHEMA_REF WHERE FREFTYPE = '1' AND #1 GROUP BY FREFTOID  UNION ALL SELECT FREFTOID, COUNT(1) AS FCOUNT FROM T_ABI_DSB_REF WHERE FREFTYPE = 'Code' AND #1 GROUP BY FREFTOID  UNION ALL SELECT FREFTOID, COUNT(1) AS FCOUNT FROM T_ABI_PUB_DSB_REF WHERE FREFTYPE = 'Code' AND #1 GROUP BY FREFTOID ) T GROUP BY FREFTOID;"
                .replace("#1", inSqlbuilder.build("FREFTOID"));

        return dbExecutor.query(querySql, params.toArray(), new ResultHandler<Map<String, Integer>>() {

            @Override
            public Map<String, Integer> handle(ResultSet rs) throws SQLException {
                // Only IDs with at least one reference get an entry. An unreferenced code is
                // absent from the map rather than mapped to 0.
                Map<String, Integer> result = new HashMap<String, Integer>(codeIds.size());
                while (rs.next()) {
                    result.put(rs.getString("FREFTOID"), rs.getInt("FCOUNT"));
                }

                return result;
            }

        });
    }

}
