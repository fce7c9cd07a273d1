/*
 * Reads and writes theme rows in T_ABI_THEME and their groups in T_ABI_THEME_GROUP, and reads
 * publish, file resource and schedule execution records that join back to a theme. Every method
 * sends parameterised SQL through the one injected IDBExecutor. Each passes a ResultHandler,
 * either an anonymous one or the shared listResultHandler, that turns the ResultSet into ThemeVO,
 * ThemePO or another view object. Many reads keep only rows with FIsDelete '0' and limit themes to
 * a space through the group's FSPACEID. saveOrUpdateTheme and both moveTheme variants call
 * checkThemeNameExist first and throw ThemeNameDuplicateException when it reports a conflict.
 */
package com.dornemex.abi.manage.dao.impl;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.integrated.IIntegratedHelperStrategy;
import com.dornemex.abi.filesystem.manager.fileresource.model.FileResourceVO;
import com.dornemex.abi.manage.dao.IThemeDao;
import com.dornemex.abi.manage.exception.ThemeNameDuplicateException;
import com.dornemex.abi.manage.model.DashboardVO;
import com.dornemex.abi.manage.model.ThemeDetailVO;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.manage.model.ThemeVO;
import com.dornemex.abi.publish.model.PublishVO;
import com.dornemex.abi.schedule.model.ScheduleExecuteVO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Its only fields are the executor and a row mapper that keeps nothing between calls, so calls
 * don't depend on each other's order. The exceptions are methods that call other methods here:
 * saving and moving call checkThemeNameExist, and the two-argument moveTheme also calls
 * loadThemeById.
 */
public class ThemeDaoImpl implements IThemeDao {

    /**
     * The executor is the only route to the database; every query and update in this class goes
     * through it, so a null executor fails on the first call.
     */
    public ThemeDaoImpl(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * Passed to genStringId when a new theme is inserted; the SQL strings write the table name out
     * in full and do not use this constant.
     */
    public static final String T_ABI_THEME = "T_ABI_Theme";

    private IDBExecutor dbExecutor;

    @Override
    public void updateModifyDate(String themeId) throws AbstractIntegratedException, SQLException {
        // Sets FMODIFYDATE to the current JVM time for the theme with this id. No group, space or
        // deletion filter applies, and an unknown id updates no row without raising an error.
        dbExecutor.execute("UPDATE T_ABI_THEME SET FMODIFYDATE=? WHERE FID=?", new Object[]{new Date(), themeId});
    }

    @Override
    public String saveOrUpdateTheme(ThemePO themePO)
            throws ThemeNameDuplicateException, AbstractIntegratedException, SQLException {
        String themeID = themePO.getThemeID();
        final String groupID = themePO.getGroupID();
        String userID = themePO.getUserID();
        String themeName = themePO.getThemeName();
        String themeType = themePO.getThemeType();
        // The duplicate check runs before either branch. Passing themeID lets an update keep its
        // own name: updating theme A named 'Sales' finds only row A, so there is no conflict. A
        // new theme (null id) named 'Sales' of the same type in the same group does conflict.
        if (checkThemeNameExist(groupID, themeName, themeID, themeType)) {
            throw new ThemeNameDuplicateException();
        }

        String sql = null;
        Object[] params = null;
        // 没填主题ID则是新增要重新生成新的ID
        if (themeID == null) {
            // A new row gets a generated id and FIsDelete '0', so the list queries see it. It gets
            // FOrderID 0, and it takes the PO's create and update times, or the current time where
            // those are null.
            sql = "INSERT INTO T_ABI_Theme (FID, FThemeGroupID, FUserID, FName, FDescription,FCreateDate,FModifyDate,FIsDelete,FType,FOrderID) VALUES(?,?,?,?,?,?,?,?,?,?)";
            params = new Object[10];
            // The id is generated before binding so that the same value is both the FID column and
            // the method's return value.
            themeID = dbExecutor.genStringId(T_ABI_THEME);
            int idx = 0;
            params[idx++] = themeID;
            params[idx++] = groupID;
            params[idx++] = userID;
            params[idx++] = themeName;
            params[idx++] = themePO.getDescription();
            params[idx++] = themePO.getCreateTime() != null ? themePO.getCreateTime() : new Date();
            params[idx++] = themePO.getUpdateTime() != null ? themePO.getUpdateTime() : new Date();
            // Bound as the Character '0', the same literal every read compares FIsDelete against.
            params[idx++] = '0';
            params[idx++] = themePO.getThemeType();
            params[idx++] = 0;
        } else { // 已经存在主题ID为更新
            // The update changes only the name and description, and only while the row still sits
            // in groupID. Type, owner, order and dates stay as they are, and a theme in another
            // group is not touched.
            sql = "UPDATE T_ABI_Theme SET FName=?, FDescription=?  WHERE FID=? and FThemeGroupID=?";
            params = new Object[4];
            int idx = 0;
            params[idx++] = themeName;
            params[idx++] = themePO.getDescription();
            params[idx++] = themePO.getThemeID();
            params[idx++] = groupID;
        }
        dbExecutor.execute(sql, params);
        // Returns the generated id after an insert and the caller's id after an update, whether or
        // not the update matched a row.
        return themeID;
    }

    @Override
    public void deleteTheme(String spaceId,String themeID) throws AbstractIntegratedException, SQLException {
        // The row is deleted outright, not marked through FIsDelete, and only when its group
        // belongs to spaceId; an id from another space deletes nothing.
        String sql="delete from T_ABI_Theme T WHERE T.FID=? and EXISTS (select 1 FROM T_ABI_THEME_GROUP TG where TG.FID = T.FTHEMEGROUPID AND TG.FSPACEID = ?)";
        dbExecutor.execute(sql, new Object[]{themeID,spaceId});
    }

    @Override
    public void deleteTheme(String spaceId,List<String> themeIds) throws AbstractIntegratedException, SQLException {
        // A null or empty list returns early, so no IN condition with zero elements is ever built.
        if (CollectionUtils.isEmpty(themeIds)) {
            return;
        }

        // The condition builder is sized to the id count. The ids are bound in list order ahead of
        // spaceId because the IN condition comes before the EXISTS subquery in the SQL text.
        // listSpaceThemeByIds binds in the reverse order because its SQL is laid out the other way
        // round.
        InSqlConditionBuilder builder = new InSqlConditionBuilder(themeIds.size());
        String dsbIdInCondition = builder.build("T.FID");
        String sql = "DELETE FROM T_ABI_THEME T WHERE " + dsbIdInCondition + " AND EXISTS " + "" +
                "(SELECT 1 FROM T_ABI_THEME_GROUP TG WHERE TG.FID = T.FTHEMEGROUPID AND TG.FSPACEID = ?)" ;
        List<Object> params = new ArrayList<>(themeIds.size() + 1);
        params.addAll(themeIds);
        params.add(spaceId);
        dbExecutor.execute(sql, params.toArray());
    }

    @Override
    public boolean checkDirExist(String spaceId,String groupID) throws AbstractIntegratedException, SQLException {
        // Tells whether a group with this id exists inside spaceId. The collected names are only
        // counted: any row makes the answer true, and no row makes it false.
        String sql = "select fname from t_abi_theme_group where fid = ? and FSPACEID = ?";
        Object[] params = {groupID,spaceId};
        return dbExecutor.query(sql, params, new ResultHandler<Boolean>() {

            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                List<String> groupName = new ArrayList<String>(10);
                while (rs.next()) {
                    groupName.add(rs.getString("fname"));
                }
                return !groupName.isEmpty();
            }
        });

    }

    @Override
    public List<ThemeVO> listThemes(String spaceId,String groupId, String sortField, String sortOrder) throws AbstractIntegratedException, SQLException {
        // Lists the non-deleted themes of one group and returns an empty list if that group is not
        // in spaceId. The SQL ends with a space so that an ORDER BY can be appended to it
        // directly.
        String sql = " SELECT T.FID, T.FTHEMEGROUPID, T.FNAME, T.FDESCRIPTION, T.FTYPE, T.FUSERID, T.FORDERID, T.FENCRYPTEDSTATUS FROM T_ABI_THEME T INNER JOIN T_ABI_THEME_GROUP TG ON TG.FID = T.FTHEMEGROUPID WHERE TG.FID = ? AND TG.FSPACEID=? AND T.FISDELETE = '0' ";
        // sort field and order are concatenated into the SQL, so only plain identifiers and ASC/DESC are accepted
        if (StringUtils.isNotEmpty(sortField) && StringUtils.isNotEmpty(sortOrder)
                && sortField.matches("[A-Za-z0-9_.]+")
                && ("ASC".equalsIgnoreCase(sortOrder) || "DESC".equalsIgnoreCase(sortOrder))) {
            // Example: sortField 'T.FNAME' and sortOrder 'desc' append 'ORDER BY T.FNAME desc'. A
            // field containing a space or semicolon, or an order such as 'up', adds no ORDER BY at
            // all.
            sql += "ORDER BY " + sortField + " " + sortOrder;
        }

        Object[] params = {groupId,spaceId};
        return dbExecutor.query(sql, params, new ResultHandler<List<ThemeVO>>() {

            @Override
            public List<ThemeVO> handle(ResultSet rs) throws SQLException {
                List<ThemeVO> voList = new ArrayList<ThemeVO>(10);
                while (rs.next()) {
                    ThemeVO vo = new ThemeVO();
                    vo.setThemeID(rs.getString("FID"));
                    vo.setThemeGroupID(rs.getString("FThemeGroupID"));
                    vo.setThemeName(rs.getString("FName"));
                    vo.setDescription(rs.getString("FDescription"));
                    vo.setThemeType(rs.getString("FType"));
                    // The preset flag is true only when the row's FUserID equals the preset user
                    // id from IntegratedHelper; the other theme mappers in this class use the same
                    // test.
                    vo.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FUserID")));
                    // FEncryptedStatus is read with getBoolean, so the int written by
                    // updateThemeEncryptedStatus reads back as false for 0 and true for 1.
                    vo.setEncrypted(rs.getBoolean("FEncryptedStatus"));
                    voList.add(vo);
                }
                return voList;
            }
        });
    }

    // 包含预置
    @Override
    public ThemeVO loadThemeIncludePreset(String spaceId,String themeId) throws AbstractIntegratedException, SQLException {
        // Loads one non-deleted theme by id inside spaceId. No owner filter applies, so preset
        // themes are returned as well. The create and modify timestamps become strings through
        // IntegratedHelper.formatDateTime. Returns null when the theme is missing, deleted or in
        // another space.
        String sql = "SELECT T.FID, T.FThemeGroupID, T.FName, T.FDescription, T.FType, T.FUserID, T.FEncryptedStatus,T.FCREATEDATE,T.FMODIFYDATE FROM "
                + "T_ABI_Theme T INNER JOIN T_ABI_THEME_GROUP TG ON TG.FID = T.FTHEMEGROUPID "
                + "WHERE TG.FSPACEID =? AND T.FID = ? AND T.FIsDelete = '0'";

        return dbExecutor.query(sql, new Object[]{spaceId,themeId}, new ResultHandler<ThemeVO>() {

            @Override
            public ThemeVO handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    ThemeVO vo = new ThemeVO();
                    vo.setThemeID(rs.getString("FID"));
                    vo.setThemeGroupID(rs.getString("FThemeGroupID"));
                    vo.setThemeName(rs.getString("FName"));
                    vo.setDescription(rs.getString("FDescription"));
                    vo.setThemeType(rs.getString("FType"));
                    vo.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FUserID")));
                    vo.setEncrypted(rs.getBoolean("FEncryptedStatus"));
                    vo.setCreateDate(IntegratedHelper.formatDateTime(rs.getTimestamp("FCREATEDATE")));
                    vo.setModifyDate(IntegratedHelper.formatDateTime(rs.getTimestamp("FMODIFYDATE")));
                    return vo;
                }
                return null;
            }
        });
    }

    /**
     * 加载空间主题
     */
    @Override
    public ThemeVO loadThemeByName(String themeGroupId, final String themeName, String themeType) throws AbstractIntegratedException, SQLException {
        // Finds a non-deleted theme by exact name and type within a group, with no space argument.
        // The group's FSPACEID is copied onto the result. Only the first row is mapped, and null
        // means no match.
        String sql = "SELECT T.FID, T.FThemeGroupID, T.FName, T.FDescription, T.FUserID, T.FEncryptedStatus, TG.FSPACEID FROM T_ABI_Theme T "
                + "INNER JOIN T_ABI_THEME_GROUP TG ON T.FTHEMEGROUPID = TG.FID "
                + "WHERE TG.FID = ? AND T.FNAME = ? AND T.FTYPE = ? AND FISDELETE = '0'";
        return dbExecutor.query(sql, new Object[]{themeGroupId, themeName, themeType}, new ResultHandler<ThemeVO>() {

            @Override
            public ThemeVO handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    ThemeVO vo = new ThemeVO();
                    vo.setThemeID(rs.getString("FID"));
                    vo.setThemeGroupID(rs.getString("FThemeGroupID"));
                    vo.setThemeName(rs.getString("FName"));
                    vo.setDescription(rs.getString("FDescription"));
                    vo.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FUserID")));
                    vo.setEncrypted(rs.getBoolean("FEncryptedStatus"));
                    vo.setSpaceId(rs.getString("FSPACEID"));
                    return vo;
                }
                return null;
            }
        });
    }

    /**
     * 加载空间主题
     */
    @Override
    public ThemeVO loadSpaceThemeByNameAndGroupNameAndType(String spaceId, String themeGroupName, String themeName,
                                                           String themeType)
            throws AbstractIntegratedException, SQLException {
        // Matches the group by its name within spaceId rather than by id, so the same group name
        // in another space is not considered. The first matching row is returned, or null if there
        // is none. FTYPE is filtered on but not copied onto the VO.
        String sql = "SELECT T.FID, T.FTHEMEGROUPID, T.FNAME, T.FDESCRIPTION, T.FUSERID, T.FENCRYPTEDSTATUS "
                + "FROM T_ABI_THEME T "
                + "INNER JOIN T_ABI_THEME_GROUP TG ON T.FTHEMEGROUPID = TG.FID "
                + "WHERE TG.FSPACEID= ? AND TG.FNAME = ? AND T.FNAME = ? AND T.FTYPE = ? AND T.FISDELETE = '0'";
        return dbExecutor.query(sql, new Object[]{spaceId, themeGroupName, themeName, themeType}, new ResultHandler<ThemeVO>() {

            @Override
            public ThemeVO handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    ThemeVO vo = new ThemeVO();
                    vo.setThemeID(rs.getString("FID"));
                    vo.setThemeGroupID(rs.getString("FTHEMEGROUPID"));
                    vo.setThemeName(rs.getString("FNAME"));
                    vo.setDescription(rs.getString("FDESCRIPTION"));
                    vo.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FUserID")));
                    vo.setEncrypted(rs.getBoolean("FENCRYPTEDSTATUS"));
                    return vo;
                }
                return null;
            }
        });
    }

    @Override
    public ThemePO getThemeByID(String themeId) throws AbstractIntegratedException, SQLException {
        // Uses a LEFT JOIN, so a non-deleted theme whose group row is gone is still returned, with
        // a null group name and space id. loadThemeById uses an INNER JOIN and returns null in
        // that case. No space filter applies.
        String sql = "SELECT T.FID, TG.FNAME AS FThemeGroupName, T.FThemeGroupID, T.FUserID, T.FName, T.FDescription, T.FCreateDate, T.FModifyDate, T.FType, T.FEncryptedStatus, TG.FSPACEID "
                + "FROM T_ABI_THEME T "
                + "LEFT JOIN T_ABI_THEME_GROUP TG ON T.FTHEMEGROUPID = TG.FID "
                + "WHERE T.FID=? AND T.FISDELETE='0'";
        return dbExecutor.query(sql, new Object[]{themeId}, new ResultHandler<ThemePO>() {

            @Override
            public ThemePO handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    ThemePO po = new ThemePO();
                    po.setThemeID(rs.getString("FID"));
                    po.setGroupID(rs.getString("FThemeGroupID"));
                    po.setThemeName(rs.getString("FName"));
                    po.setThemeGroupName(rs.getString("FThemeGroupName"));
                    po.setDescription(rs.getString("FDescription"));
                    // Timestamps stay as Date values on the PO, unlike the VO loaders that format
                    // them into strings.
                    po.setCreateTime(rs.getTimestamp("FCreateDate"));
                    po.setUpdateTime(rs.getTimestamp("FModifyDate"));
                    po.setUserID(rs.getString("FUserID"));
                    po.setThemeType(rs.getString("FType"));
                    po.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FUserID")));
                    po.setEncrypted(rs.getBoolean("FEncryptedStatus"));
                    po.setSpaceId(rs.getString("FSPACEID"));
                    return po;
                }
                return null;
            }
        });
    }

    @Override
    public List<ThemePO> getThemeList(Set<String> themeIds) throws AbstractIntegratedException, SQLException {
        // An empty set returns a new mutable list without querying, so no IN list without
        // placeholders is ever sent.
        if (themeIds.isEmpty()) {
            return new ArrayList<ThemePO>();
        }

        // Builds one placeholder per id, so three ids give '?,?,?' to match the array from
        // toArray. The set's iteration order does not matter because IN ignores position.
        StringBuilder sqlInIdBuilder = new StringBuilder();
        sqlInIdBuilder.append("?");
        for (int i = 1; i < themeIds.size(); i++) {
            sqlInIdBuilder.append(",?");
        }
        String sqlInId = sqlInIdBuilder.toString();

        String sql = "SELECT FID, FThemeGroupID, FUserID, FName, FDescription, FCreateDate, FModifyDate, FType, FEncryptedStatus "
                + "FROM T_ABI_THEME "
                + "WHERE FID IN (" + sqlInId + ") and FISDELETE='0'";

        return dbExecutor.query(sql, themeIds.toArray(), new ResultHandler<List<ThemePO>>() {

            @Override
            public List<ThemePO> handle(ResultSet rs) throws SQLException {
                List<ThemePO> themePOs = new ArrayList<ThemePO>(10);
                while (rs.next()) {
                    ThemePO po = new ThemePO();
                    po.setThemeID(rs.getString("FID"));
                    po.setGroupID(rs.getString("FThemeGroupID"));
                    po.setThemeName(rs.getString("FName"));
                    po.setDescription(rs.getString("FDescription"));
                    po.setCreateTime(rs.getTimestamp("FCreateDate"));
                    po.setUpdateTime(rs.getTimestamp("FModifyDate"));
                    po.setUserID(rs.getString("FUserID"));
                    po.setThemeType(rs.getString("FType"));
                    po.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FUserID")));
                    po.setEncrypted(rs.getBoolean("FEncryptedStatus"));
                    themePOs.add(po);
                }
                return themePOs;
            }
        });
    }

    @Override
    public String[] getSubDateIncludePreset(String spaceId,String themeId) throws AbstractIntegratedException, SQLException {
        // Returns two formatted strings: the theme's create time and the create time of its
        // T_ABI_THEME_DATA row. Returns null when the theme is not in spaceId. The LEFT JOIN keeps
        // a theme with no data row, leaving EXTRACTTIME null. If several data rows exist, only the
        // first row read is used.
        String sql = "SELECT T.FCREATEDATE,D.FCREATEDATE AS EXTRACTTIME FROM T_ABI_THEME T LEFT JOIN T_ABI_THEME_DATA D ON D.FTHEMEID= T.FID "
                + " INNER JOIN T_ABI_THEME_GROUP TG ON TG.FID = T.FTHEMEGROUPID WHERE TG.FSPACEID = ? AND T.FID = ?";
        Object[] params = {spaceId,themeId};
        return dbExecutor.query(sql, params, new ResultHandler<String[]>() {

            @Override
            public String[] handle(ResultSet rs) throws SQLException {
                String[] dateArr = new String[2];
                if (rs.next()) {
                    dateArr[0] = IntegratedHelper.formatDateTime(rs.getTimestamp("FCREATEDATE"));
                    dateArr[1] = IntegratedHelper.formatDateTime(rs.getTimestamp("EXTRACTTIME"));
                    return dateArr;
                }
                return null;
            }
        });
    }

    @Override
    public ThemeDetailVO getSubjectRefInDsb(String spaceId,String themeId) throws AbstractIntegratedException, SQLException {
        // Finds each theme that T_ABI_DSB_REF records, through FDSBID, as referring to themeId,
        // limited to groups in spaceId. GROUP BY collapses repeated references, so each pair such
        // as 'Finance/Monthly' appears once.
        String sql = "SELECT THEME.FNAME,TGROUP.FNAME AS GROUPNAME FROM T_ABI_DSB_REF DSBREF INNER JOIN T_ABI_THEME THEME ON DSBREF.FDSBID = THEME.FID "
                + " INNER JOIN T_ABI_THEME_GROUP TGROUP ON TGROUP.FID= THEME.FTHEMEGROUPID WHERE TGROUP.FSPACEID = ? AND DSBREF.FREFTOID = ? GROUP BY THEME.FNAME,TGROUP.FNAME";
        Object[] params = {spaceId,themeId};
        return dbExecutor.query(sql, params, new ResultHandler<ThemeDetailVO>() {

            @Override
            public ThemeDetailVO handle(ResultSet rs) throws SQLException {
                // Always returns a ThemeDetailVO; when nothing refers to the theme, its list is
                // empty rather than null.
                ThemeDetailVO themeDetailVO = new ThemeDetailVO();
                List<String> list = new ArrayList<String>(10);
                while (rs.next()) {                    
                    String str = rs.getString("GROUPNAME") + "/" + rs.getString("FNAME");
                    list.add(str);
                }
                themeDetailVO.setSubjectRefInDsb(list);
                return themeDetailVO;
            }
        });
    }

    @Override
    public List<PublishVO> getPublishInfos(String spaceId,String themeId) throws AbstractIntegratedException, SQLException {
        // FTAGID holds the theme id. The LEFT JOIN combined with RE.FPUBLISHID IS NULL keeps only
        // publish entries with no row in T_ABI_PUSH_RECORD. Entries whose FTYPE is '6' are left
        // out as well.
        String sql = "SELECT PUB.FID,PUB.FNAME,PUB.FTYPE,PUB.FPATH "
                + " FROM T_ABI_PUBLISH PUB LEFT JOIN T_ABI_PUSH_RECORD RE ON PUB.FID = RE.FPUBLISHID "
                + " WHERE PUB.FSPACEID = ? AND FTAGID = ? AND FTYPE <>'6' AND RE.FPUBLISHID IS NULL ";
        Object[] params = {spaceId,themeId};
        return dbExecutor.query(sql, params, new ResultHandler<List<PublishVO>>() {

            @Override
            public List<PublishVO> handle(ResultSet rs) throws SQLException {
                List<PublishVO> list = new ArrayList<PublishVO>(10);
                while(rs.next()){
                    PublishVO publishVO=new PublishVO();
                    publishVO.setId(rs.getString("FID"));
                    publishVO.setName(rs.getString("FNAME"));
                    // FTYPE is compared as text in the SQL but read with getInt here, so it has to
                    // hold numeric text or the read throws SQLException.
                    publishVO.setPublishTargetType(rs.getInt("FTYPE"));
                    publishVO.setPath(rs.getString("FPATH"));

                    list.add(publishVO);
                }
                return list;
            }
        });
    }

    @Override
    public void moveTheme(String groupID, String themeID)
            throws AbstractIntegratedException, ThemeNameDuplicateException, SQLException {
        // The theme must exist and not be deleted: its name and type come from loadThemeById, and
        // a null result fails on getThemeName. The check runs against the target group. Moving
        // 'Sales' into a group that already holds a 'Sales' of the same type throws, while the
        // theme's own row never counts.
        ThemeVO themeVO = loadThemeById(themeID);
        if (checkThemeNameExist(groupID, themeVO.getThemeName(), themeID, themeVO.getThemeType())) {
            throw new ThemeNameDuplicateException();
        }

        // Only the group id changes, and no space check is made here.
        String sql = "UPDATE T_ABI_Theme SET FThemeGroupID = ? WHERE FID=?";
        Object[] params = new Object[2];
        params[0] = groupID;
        params[1] = themeID;
        dbExecutor.execute(sql, params);
    }

    @Override
    public void moveTheme(String groupId, String themeId, String themeName, String themeType)
            throws AbstractIntegratedException, ThemeNameDuplicateException, SQLException {
        // Unlike the two-argument move, the name and type come from the caller, so no load is
        // needed and the check covers the new name. Group and name then change in one statement.
        if (checkThemeNameExist(groupId, themeName, themeId, themeType)) {
            throw new ThemeNameDuplicateException();
        }

        String sql = "UPDATE T_ABI_Theme SET FThemeGroupID = ?, FNAME = ? WHERE FID=?";
        Object[] params = new Object[3];
        params[0] = groupId;
        params[1] = themeName;
        params[2] = themeId;

        dbExecutor.execute(sql, params);
    }

    @Override
    public List<ThemeVO> listThemesUnionPreset(String spaceId,String groupID, String themeType)
            throws AbstractIntegratedException, SQLException {
        // Both SQL variants sort by FOrderID ascending, then by newest FCreateDate first. Freshly
        // inserted themes all have FOrderID 0, so among them the newest shows first.
        String sql = "SELECT T.FID, T.FThemeGroupID, T.FName, T.FDescription, T.FType, T.FUserID, T.FEncryptedStatus "
                + "FROM T_ABI_THEME_GROUP TG INNER JOIN T_ABI_Theme T ON T.FTHEMEGROUPID = TG.FID "
                + " WHERE TG.FID = ? AND TG.FSPACEID = ? AND T.FIsDelete = '0' "
                + " ORDER BY T.FOrderID ASC, T.FCreateDate DESC";

        Object[] params = {groupID,spaceId};

        // Only null selects the unfiltered query; an empty string still filters on FType = '' and
        // usually finds nothing.
        if(themeType!=null){
            sql= "SELECT T.FID, T.FThemeGroupID, T.FName, T.FDescription, T.FType, T.FUserID, T.FEncryptedStatus "
                    + "FROM T_ABI_THEME_GROUP TG INNER JOIN T_ABI_Theme T ON T.FTHEMEGROUPID = TG.FID "
                    + "WHERE TG.FID = ? AND TG.FSPACEID = ? AND T.FIsDelete = '0'  AND T.FType = ?"
                    + " ORDER BY T.FOrderID ASC, T.FCreateDate DESC"
            ;
            params = new Object[]{groupID,spaceId,themeType};
        }
        return dbExecutor.query(sql, params, new ResultHandler<List<ThemeVO>>() {

            @Override
            public List<ThemeVO> handle(ResultSet rs) throws SQLException {
                List<ThemeVO> voList = new ArrayList<ThemeVO>(10);
                while (rs.next()) {
                    ThemeVO vo = new ThemeVO();
                    vo.setThemeID(rs.getString("FID"));
                    vo.setThemeGroupID(rs.getString("FThemeGroupID"));
                    vo.setThemeName(rs.getString("FName"));
                    vo.setDescription(rs.getString("FDescription"));
                    vo.setThemeType(rs.getString("FType"));
                    vo.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FUserID")));
                    vo.setEncrypted(rs.getBoolean("FEncryptedStatus"));
                    voList.add(vo);
                }
                return voList;
            }
        });
    }

    @Override
    public boolean checkThemeNameExist(String groupId, String themeName, final String themeId, String themeType)
            throws AbstractIntegratedException, SQLException {
        // A deleted theme never conflicts because of the FIsDelete filter. Only the first matching
        // row is examined. It counts as a conflict when themeId is null, meaning a new theme, or
        // when that row's FID differs from themeId.
        String sql = "SELECT T.FName, T.FID FROM T_ABI_Theme T INNER JOIN T_ABI_THEME_GROUP TG ON TG.FID = T.FThemeGroupID WHERE TG.FID = ? AND T.FName = ? AND T.FIsDelete = '0' AND T.FType = ?";
        return dbExecutor.query(sql, new Object[]{groupId, themeName, themeType}, new ResultHandler<Boolean>() {

            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    // Example: themeId null with a 'Sales' row present gives true. themeId 'A'
                    // with the row's FID 'A' gives false. themeId 'A' with FID 'B' gives true.
                    // With no matching row the result is false.
                    if (themeId == null) {
                        return Boolean.TRUE;
                    } else if (!rs.getString("FID").equals(themeId)) {
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            }
        });
    }

    @Override
    public List<ThemeVO> listAllThemes(List<String> groupIDList) throws AbstractIntegratedException, SQLException {
        // Lists the themes of several groups in one query, sorted like listThemesUnionPreset. An
        // empty list turns into IN (null) with no bound parameters and returns an empty list.
        String sqlInGroupID = getListParamStrInSQL(groupIDList);
        ArrayList<Object> queryValue = new ArrayList<Object>();
        queryValue.addAll(groupIDList);

        String sql = " SELECT FID, FThemeGroupID, FName, FDescription, FType, FUserID, FEncryptedStatus FROM T_ABI_Theme "
                + " WHERE FThemeGroupID IN (" + sqlInGroupID + ")  AND FIsDelete = '0' " +
                " ORDER BY FOrderID ASC, FCreateDate DESC";
        return dbExecutor.query(sql, queryValue.toArray(), new ResultHandler<List<ThemeVO>>() {

            @Override
            public List<ThemeVO> handle(ResultSet rs) throws SQLException {
                List<ThemeVO> voList = new ArrayList<ThemeVO>(10);
                while (rs.next()) {
                    ThemeVO vo = new ThemeVO();
                    vo.setThemeID(rs.getString("FID"));
                    vo.setThemeGroupID(rs.getString("FThemeGroupID"));
                    vo.setThemeName(rs.getString("FName"));
                    vo.setDescription(rs.getString("FDescription"));
                    vo.setThemeType(rs.getString("FType"));
                    vo.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FUserID")));
                    vo.setEncrypted(rs.getBoolean("FEncryptedStatus"));
                    voList.add(vo);
                }
                return voList;
            }
        });
    }

    @Override
    public void updateThemeForOrder(ThemePO themePO) throws AbstractIntegratedException, SQLException {
        // Sets the FOrderID that the list queries sort by, but only on a row whose FUserID equals
        // the PO's user. Rows with any other owner are left unchanged and no error is raised.
        List<Object> params = new ArrayList<Object>(3);
        String sql = "UPDATE T_ABI_Theme SET FOrderID = ?  WHERE FID= ? AND FUserID=?";
        params.add(themePO.getOrderID());
        params.add(themePO.getThemeID());
        params.add(themePO.getUserID());

        dbExecutor.execute(sql, params.toArray());
    }

    /**
     * Builds one placeholder per element; for example, three elements give "?,?,?". A null or empty
     * list yields the literal null, so "IN (null)" matches no row.
     */
    private String getListParamStrInSQL(List<String> paramList) {
        String sqlInParam = "null";
        if (paramList == null || paramList.isEmpty()) {
            return sqlInParam;
        }

        StringBuilder sqlInParamBuilder = new StringBuilder();
        sqlInParamBuilder.append("?");
        // The loop starts at 1 because the first placeholder is already in place, which adds one
        // ',?' per further element.
        for (int i = 1; i < paramList.size(); i++) {
            sqlInParamBuilder.append(",?");
        }
        sqlInParam = sqlInParamBuilder.toString();
        return sqlInParam;
    }

    @Override
    public List<ThemeVO> listThemesLikeName(String groupID, String themeName, String themeType)
            throws AbstractIntegratedException, SQLException {
        // Prefix search: 'Sales' becomes 'Sales%', matching 'Sales' and 'Sales East' but not 'East
        // Sales'. A % or _ inside themeName also acts as a wildcard, and a null name becomes the
        // pattern 'null%'. This mapper leaves the encrypted flag unset.
        String sql = " SELECT FID, FThemeGroupID, FName, FDescription, FType, FUserID, FOrderID FROM T_ABI_Theme "
                + " WHERE FThemeGroupID = ? AND FIsDelete = '0' AND FType=? AND FName LIKE ? "
                + "ORDER BY FOrderID ASC, FCreateDate DESC";
        Object[] params = {groupID, themeType, themeName + "%"};
        return dbExecutor.query(sql, params, new ResultHandler<List<ThemeVO>>() {

            @Override
            public List<ThemeVO> handle(ResultSet rs) throws SQLException {
                List<ThemeVO> voList = new ArrayList<ThemeVO>(10);
                while (rs.next()) {
                    ThemeVO vo = new ThemeVO();
                    vo.setThemeID(rs.getString("FID"));
                    vo.setThemeGroupID(rs.getString("FThemeGroupID"));
                    vo.setThemeName(rs.getString("FName"));
                    vo.setDescription(rs.getString("FDescription"));
                    vo.setThemeType(rs.getString("FType"));
                    vo.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FUserID")));
                    voList.add(vo);
                }
                return voList;
            }
        });
    }

    @Override
    public void updateThemeEncryptedStatus(String themeID, int encryptedStatus)
            throws AbstractIntegratedException, SQLException {
        // Writes the status as an int with no group, space or owner check; the readers in this
        // class map it back to a boolean with getBoolean.
        List<Object> params = new ArrayList<Object>();
        String sql = "UPDATE T_ABI_THEME SET FEncryptedStatus = ? WHERE FID= ?";
        params.add(encryptedStatus);
        params.add(themeID);

        dbExecutor.execute(sql, params.toArray());
    }

    @Override
    public List<FileResourceVO> findResourceFileListByUserId(String userId)
            throws AbstractIntegratedException, SQLException {
        // The inner select first narrows T_ABI_FILE_RESOURCE to this user's rows of type THEME,
        // THEMESCHEDULE or THEMESOURCECONVERT. The LEFT JOINs that follow keep a file row even
        // when its theme or group no longer exists.
        String sql = "";
        sql += "SELECT FR.FFROMID, FR.FUSERID, FR.FDISPLAYNAME, FR.FFROMTYPE, FR.FCREATEDATE, FR.FFILESIZE, "
                + "T.FID AS THEMEID, T.FNAME AS THEMENAME, TG.FNAME AS THEMEGROUPNAME ";
        sql += " FROM "
                + "(SELECT FR.FFROMID, FR.FUSERID, FR.FDISPLAYNAME, FR.FFROMTYPE, FR.FCREATEDATE, FR.FFILESIZE FROM T_ABI_FILE_RESOURCE FR WHERE FR.FUSERID = ? "
                + "AND (FR.FFROMTYPE='THEME' OR FR.FFROMTYPE='THEMESCHEDULE' OR FR.FFROMTYPE='THEMESOURCECONVERT')) FR "
                + " LEFT JOIN T_ABI_THEME T ON FR.FFROMID=T.FID "
                + " LEFT JOIN T_ABI_THEME_GROUP TG ON T.FTHEMEGROUPID=TG.FID ";
        Object[] params = {userId};
        return dbExecutor.query(sql, params, new ResultHandler<List<FileResourceVO>>() {

            @Override
            public List<FileResourceVO> handle(ResultSet rs) throws SQLException {
                // This local strategy has the same name as the IntegratedHelper utility class and
                // hides it inside the handler, so formatDateTime here is the registered strategy's
                // method.
                IIntegratedHelperStrategy IntegratedHelper =
                        CustomStrategyRegistrar.getStrategy(IIntegratedHelperStrategy.class);
                List<FileResourceVO> voList = new ArrayList<FileResourceVO>(10);
                while (rs.next()) {
                    FileResourceVO resourceFile = new FileResourceVO();
                    resourceFile.setFromId(rs.getString("FFROMID"));
                    resourceFile.setDisplayName(rs.getString("FDISPLAYNAME"));
                    resourceFile.setFileSizeNoFormat(rs.getString("FFILESIZE"));
                    // FCREATEDATE is used without a null check, so every file row needs a create
                    // date. The epoch milliseconds are stored next to the formatted string.
                    long fcreatedate = rs.getTimestamp("FCREATEDATE").getTime();
                    resourceFile.setCreateDate(fcreatedate);
                    String formatDateTime = IntegratedHelper.formatDateTime(new Date(fcreatedate));
                    resourceFile.setCreateDateFormat(formatDateTime);

                    String fromType = rs.getString("FFROMTYPE");
                    resourceFile.setFromType(fromType);

                    String themeName = rs.getString("THEMENAME");
                    String themeGroupName = rs.getString("THEMEGROUPNAME");
                    // A non-blank THEMEID means the theme row was found; only then is the source
                    // marked present and given a 'group/theme' path. fromName is set either way
                    // and is null for a missing theme.
                    if (StringUtils.isNotBlank(rs.getString("THEMEID"))) {
                        resourceFile.setSourceExist(true);
                        resourceFile.setFromPathName(themeGroupName + "/" + themeName);
                    }
                    resourceFile.setFromName(themeName);
                    voList.add(resourceFile);
                }
                return voList;
            }
        });
    }

    @Override
    public List<ScheduleExecuteVO> findScheduleExecuteListByUserId(String userId, Date dateMin, Date dateMax)
            throws AbstractIntegratedException, SQLException {
        String sql = "";
        // Reads only this user's extractThemeData runs whose FEXECUTETIME lies between dateMin and
        // dateMax, both ends inclusive. Theme and group are LEFT JOINed through FSOURCEID, so runs
        // of removed themes still appear.
        sql += "SELECT SE.FID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, SE.FENDTIME, SE.FMETHODNAME, "
                + "T.FID AS THEMEID, T.FNAME AS THEMENAME, TG.FNAME AS THEMEGROUPNAME ";
        sql += " FROM "
                + "     (SELECT SE.FID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, SE.FENDTIME, SE.FMETHODNAME FROM T_ABI_SCHEDULE_EXECUTE SE "
                + "     WHERE SE.FUSERID=? AND SE.FMETHODNAME='extractThemeData' AND SE.FEXECUTETIME>=? AND SE.FEXECUTETIME<=?) SE "
                + " LEFT JOIN T_ABI_THEME T ON SE.FSOURCEID=T.FID"
                + " LEFT JOIN T_ABI_THEME_GROUP TG ON T.FTHEMEGROUPID=TG.FID";

        // 查询结果
        Object[] params = {userId, dateMin, dateMax};
        return dbExecutor.query(sql, params, new ResultHandler<List<ScheduleExecuteVO>>() {

            @Override
            public List<ScheduleExecuteVO> handle(ResultSet rs) throws SQLException {
                // As in the resource lookup, this local strategy hides the utility class of the
                // same name for the formatDateTime calls.
                IIntegratedHelperStrategy IntegratedHelper =
                        CustomStrategyRegistrar.getStrategy(IIntegratedHelperStrategy.class);
                List<ScheduleExecuteVO> voList = new ArrayList<ScheduleExecuteVO>(10);
                while (rs.next()) {
                    ScheduleExecuteVO scheduleExecute = new ScheduleExecuteVO();
                    scheduleExecute.setId(rs.getString("FID"));
                    scheduleExecute.setScheduleName(rs.getString("FSCHEDULENAME"));
                    scheduleExecute.setSourceId(rs.getString("FSOURCEID"));
                    scheduleExecute.setSourceName(rs.getString("FSOURCENAME"));
                    String themeName = rs.getString("THEMENAME");
                    String themeGroupName = rs.getString("THEMEGROUPNAME");
                    String methodName = rs.getString("FMETHODNAME");
                    if (StringUtils.isNotBlank(rs.getString("THEMEID"))) {
                        scheduleExecute.setSourceExist(true);
                        scheduleExecute.setSourcePathName(themeGroupName + "/" + themeName);
                    }
                    // This replaces the FSOURCENAME set earlier with the joined theme name. A run
                    // whose theme is gone therefore ends with a null source name and no path.
                    scheduleExecute.setSourceName(themeName);
                    scheduleExecute.setMethodName(methodName);
                    // 状态
                    scheduleExecute.setExecuteState(rs.getInt("FEXECUTESTATE"));
                    // 执行时间
                    long fexecutetime = rs.getTimestamp("FEXECUTETIME").getTime();
                    scheduleExecute.setExecuteTime(fexecutetime);
                    String executeTimeFormat = IntegratedHelper.formatDateTime(new Date(fexecutetime));

                    scheduleExecute.setExecuteTimeFormat(executeTimeFormat);
                    // When FENDTIME is null, both end-time fields stay unset; otherwise the
                    // milliseconds and the formatted string are both filled.
                    if (rs.getTimestamp("FENDTIME") != null) {
                        // 结束时间
                        long fendtime = rs.getTimestamp("FENDTIME").getTime();
                        scheduleExecute.setEndTime(fendtime);
                        String endTimeFormat = IntegratedHelper.formatDateTime(new Date(fendtime));
                        scheduleExecute.setEndTimeFormat(endTimeFormat);
                    }
                    voList.add(scheduleExecute);
                }
                return voList;
            }
        });
    }

    @Override
    public ScheduleExecuteVO findById(String id) throws AbstractIntegratedException, SQLException {
        String sql = "";
        // Loads one extractThemeData run by id and follows it to its theme, the theme's group and
        // the group's collaboration space, all through LEFT JOINs. A missing link leaves the
        // columns that depend on it null.
        sql += "SELECT SE.FID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, SE.FENDTIME, SE.FMETHODNAME, "
                + "T.FNAME AS THEMENAME, TG.FNAME AS THEMEGROUPNAME,  TG.FSPACEID, TS.FNAME AS SPACENAME, TS.FSPACETYPE AS SPACETYPE, TS.FCREATORID AS SPACECREATORID ";
        sql += " FROM "
                + "     (SELECT SE.FID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, SE.FENDTIME, SE.FMETHODNAME FROM T_ABI_SCHEDULE_EXECUTE SE "
                + "     WHERE SE.FID=? AND SE.FMETHODNAME='extractThemeData') SE "
                + " LEFT JOIN T_ABI_THEME T ON SE.FSOURCEID=T.FID"
                + " LEFT JOIN T_ABI_THEME_GROUP TG ON T.FTHEMEGROUPID=TG.FID"
                + " LEFT JOIN T_ABI_COLLABORATION_SPACE TS ON TG.FSPACEID = TS.FID";


        // 查询结果
        Object[] params = {id};
        return dbExecutor.query(sql, params, new ResultHandler<ScheduleExecuteVO>() {

            @Override
            public ScheduleExecuteVO handle(ResultSet rs) throws SQLException {
                IIntegratedHelperStrategy IntegratedHelper =
                        CustomStrategyRegistrar.getStrategy(IIntegratedHelperStrategy.class);
                // The VO is created before rs.next(), so an unknown id returns an empty
                // ScheduleExecuteVO and never null; a null check will not detect absence.
                ScheduleExecuteVO scheduleExecute = new ScheduleExecuteVO();
                if (rs.next()) {
                    scheduleExecute.setId(rs.getString("FID"));
                    scheduleExecute.setScheduleName(rs.getString("FSCHEDULENAME"));
                    scheduleExecute.setSourceId(rs.getString("FSOURCEID"));
                    String themeName = rs.getString("THEMENAME");
                    String themeGroupName = rs.getString("THEMEGROUPNAME");
                    String methodName = rs.getString("FMETHODNAME");
                    // Missing names are replaced by '-': a run whose theme was removed gets '-/-',
                    // and a theme without a group gets '-/' followed by the theme name.
                    scheduleExecute.setSourcePathName((themeGroupName == null ? "-" : themeGroupName) + "/" + (themeName == null ? "-" : themeName));
                    scheduleExecute.setSourceName(themeName);
                    scheduleExecute.setMethodName(methodName);
                    // 状态
                    scheduleExecute.setExecuteState(rs.getInt("FEXECUTESTATE"));
                    // 执行时间
                    long fexecutetime = rs.getTimestamp("FEXECUTETIME").getTime();
                    scheduleExecute.setExecuteTime(fexecutetime);
                    String executeTimeFormat = IntegratedHelper.formatDateTime(new Date(fexecutetime));
                    scheduleExecute.setExecuteTimeFormat(executeTimeFormat);
                    if (rs.getTimestamp("FENDTIME") != null) {
                        // 结束时间
                        long fendtime = rs.getTimestamp("FENDTIME").getTime();
                        scheduleExecute.setEndTime(fendtime);
                        String endTimeFormat = IntegratedHelper.formatDateTime(new Date(fendtime));
                        scheduleExecute.setEndTimeFormat(endTimeFormat);
                    }
                    scheduleExecute.setSpaceId(rs.getString("FSPACEID"));
                    scheduleExecute.setSpaceName(rs.getString("SPACENAME"));
                    // getInt returns 0 when SPACETYPE is null, which happens when the space join
                    // finds no row.
                    scheduleExecute.setSpaceType(rs.getInt("SPACETYPE"));
                    scheduleExecute.setSpaceCreatorId(rs.getString("SPACECREATORID"));
                }
                return scheduleExecute;
            }
        });
    }

    @Override
    public ThemeVO getSourceThemeByPublishID(String publishID) throws AbstractIntegratedException, SQLException {
        // The condition on P.FID drops every row where the publish join failed, so the LEFT JOIN
        // behaves like an inner join. FDSBID is the alias that resultHandler reads as the theme
        // id.
        String sql = "SELECT THEME.FID AS FDSBID, THEME.FNAME AS THEMENAME, G.FNAME AS GROUPNAME FROM T_ABI_THEME THEME "
                + " LEFT JOIN T_ABI_PUBLISH P ON P.FTAGID = THEME.FID "
                + " LEFT JOIN T_ABI_THEME_GROUP G ON THEME.FTHEMEGROUPID = G.FID"
                + " WHERE P.FID = ?";
        Object[] params = {publishID};
        return resultHandler(sql, params);
    }

    @Override
    public ThemeVO getSourceThemeByLappConfigID(String configID) throws AbstractIntegratedException, SQLException {
        // Same shape as the publish lookup but keyed on T_ABI_PUSH_CONFIG_INFO. The different join
        // order does not change which rows come back.
        String sql = "SELECT THEME.FID AS FDSBID, THEME.FNAME AS THEMENAME, G.FNAME AS GROUPNAME FROM T_ABI_THEME THEME "
                + " LEFT JOIN T_ABI_THEME_GROUP G ON THEME.FTHEMEGROUPID = G.FID "
                + "   LEFT JOIN T_ABI_PUSH_CONFIG_INFO P ON P.FTAGID = THEME.FID "
                + " WHERE P.FID = ?";
        Object[] params = {configID};
        return resultHandler(sql, params);
    }

    @Override
    public ThemeVO getSourceThemeByEmailConfigID(String configID) throws AbstractIntegratedException, SQLException {
        // Same shape again, keyed on T_ABI_PUB_EMAIL_CONF, and mapped by the same resultHandler.
        String sql = "SELECT THEME.FID AS FDSBID, THEME.FNAME AS THEMENAME, G.FNAME AS GROUPNAME FROM T_ABI_THEME THEME "
                + "LEFT JOIN T_ABI_THEME_GROUP G ON THEME.FTHEMEGROUPID = G.FID "
                + "LEFT JOIN T_ABI_PUB_EMAIL_CONF P ON P.FTAGID = THEME.FID "
                + "WHERE P.FID = ?";
        Object[] params = {configID};
        return resultHandler(sql, params);
    }

    /**
     * Shared by the three source-theme lookups, which all alias their columns as FDSBID, THEMENAME
     * and GROUPNAME. It loops over every row, so with several rows the last one wins. With no rows
     * it returns a ThemeVO whose fields are unset, not null.
     */
    private ThemeVO resultHandler(String sql, Object[] params) throws AbstractIntegratedException, SQLException {
        return dbExecutor.query(sql, params, new ResultHandler<ThemeVO>() {

            @Override
            public ThemeVO handle(ResultSet rs) throws SQLException {
                ThemeVO themeVO = new ThemeVO();
                while (rs.next()) {
                    themeVO.setThemeName(rs.getString("THEMENAME"));
                    themeVO.setThemeGroupName(rs.getString("GROUPNAME"));
                    themeVO.setThemeID(rs.getString("FDSBID"));
                }
                return themeVO;
            }
        });
    }


    @Override
    public List<DashboardVO> getVerifyInfo(String groupID, String themeName, String themeID, String themeType)
            throws AbstractIntegratedException, SQLException {
        // Returns every non-deleted theme in the group with this exact name and type, whoever owns
        // it, as DashboardVOs carrying owner, group, name, id and type.
        String sql = "SELECT FUserID, FThemeGroupID, FName, FID, FType FROM T_ABI_Theme "
                + "WHERE FThemeGroupID = ? AND FName = ? AND FIsDelete = '0' "
                + "AND FType = ?";

        return dbExecutor.query(sql, new Object[]{groupID, themeName, themeType}, new ResultHandler<List<DashboardVO>>() {

            @Override
            public List<DashboardVO> handle(ResultSet rs) throws SQLException {
                List<DashboardVO> voList = new ArrayList<DashboardVO>(10);
                while (rs.next()) {
                    DashboardVO vo = new DashboardVO();
                    vo.setUserID(rs.getString("FUserID"));
                    vo.setGroupID(rs.getString("FThemeGroupID"));
                    vo.setThemeName(rs.getString("FName"));
                    vo.setThemeID(rs.getString("FID"));
                    vo.setThemeType(rs.getString("FType"));
                    voList.add(vo);
                }
                return voList;
            }
        });
    }


    @Override
    public List<ThemePO> listSpaceThemePage(String spaceId, Integer pageSize, Integer offSet, String queryID,
                            String queryName, String queryType) throws AbstractIntegratedException, SQLException{
        List<Object> sqlParams = new ArrayList<Object>(4);
        StringBuilder sqlBuilder = new StringBuilder();
        // The '%s,%s' after TOP are String.format slots for pageSize and offSet; 20 and 40 give
        // 'TOP 20,40'. When either is null the slots are stripped and all matching rows come back.
        // Because the whole SQL passes through String.format, it must contain no other %
        // character, so the LIKE wildcards live in sqlParams.
        sqlBuilder.append(
                "SELECT TOP %s,%s THEME.FID, THEME.FName, THEME.FType "
                        + "FROM (T_ABI_Theme THEME LEFT JOIN T_ABI_THEME_GROUP TGROUP ON THEME.FTHEMEGROUPID = TGROUP.FID) WHERE ");
        // The filter's TGROUP.FSPACEID = ? condition drops themes without a group row, despite the
        // LEFT JOIN.
        appendListUserThemeFilter(sqlBuilder, sqlParams, spaceId, queryID, queryName, queryType);
        // Sorting by FID descending fixes the row order that the paging slots apply to.
        sqlBuilder.append("ORDER BY THEME.FID DESC ");
        String result = pageSize != null && offSet != null ?
                String.format(sqlBuilder.toString(), pageSize, offSet) :
                sqlBuilder.toString().replace("TOP %s,%s", "");

        return dbExecutor.query(result, sqlParams.toArray(), new ResultHandler<List<ThemePO>>() {

            @Override
            public List<ThemePO> handle(ResultSet rs) throws SQLException {
                List<ThemePO> poList = new ArrayList<ThemePO>(10);
                while (rs.next()) {
                    ThemePO po = new ThemePO();
                    po.setThemeID(rs.getString("FID"));
                    po.setThemeName(rs.getString("FName"));
                    po.setThemeType(rs.getString("FType"));
                    poList.add(po);
                }
                return poList;
            }
        });
    }

    @Override
    public Integer listSpaceThemeCount(String spaceId,String queryID, String queryName,
                                                  String queryType) throws AbstractIntegratedException, SQLException{
        List<Object> sqlParams = new ArrayList<Object>(4);
        StringBuilder sqlBuilder = new StringBuilder();
        // the filter refers to the THEME and TGROUP aliases
        sqlBuilder.append("SELECT COUNT(1) AS TOTAL "
                + "FROM (T_ABI_Theme THEME LEFT JOIN T_ABI_THEME_GROUP TGROUP ON THEME.FTHEMEGROUPID = TGROUP.FID) WHERE ");
        // Uses the same FROM clause and filter as listSpaceThemePage, so this total counts the
        // same rows that the pages are cut from.
        appendListUserThemeFilter(sqlBuilder, sqlParams,spaceId, queryID, queryName, queryType);

        return dbExecutor.query(sqlBuilder.toString(), sqlParams.toArray(), new ResultHandler<Integer>() {

            @Override
            public Integer handle(ResultSet rs) throws SQLException {
                // COUNT without GROUP BY returns exactly one row, so the 0 fallback only covers an
                // empty result set.
                if (rs.next()) {
                    return rs.getInt("TOTAL");
                }
                return 0;
            }
        });
    }

    private void appendListUserThemeFilter(StringBuilder sqlBuilder, List<Object> sqlParams, String spaceId,
                                           String queryID, String queryName, String queryType) {
        // The caller's SQL must end with 'WHERE '. Each ? appended here is matched by one add to
        // sqlParams in the same order, so the SQL and the list always grow together.
        sqlBuilder.append("TGROUP.FSPACEID = ? AND THEME.FISDELETE = '0' ");
        sqlParams.add(spaceId);
        // Only '0' or '1' adds a type filter, as LIKE '%0%' or '%1%'. Any other value, blank
        // included, lists every type.
        if (StringUtils.isNotBlank(queryType) && ("0".equals(queryType) || "1".equals(queryType))) {
            sqlBuilder.append("AND THEME.FTYPE LIKE ? ");
            sqlParams.add("%" + queryType + "%");
        }
        // With both id and name given, a row matches if either column contains its text; queryID
        // 'ab' with queryName 'Sales' binds '%ab%' and '%Sales%'. With one given, only that column
        // is searched. With neither, no text filter is added.
        if (!StringUtils.isBlank(queryID) && !StringUtils.isBlank(queryName)) {
            sqlBuilder.append("AND (THEME.FID LIKE ? OR THEME.FNAME LIKE ?) ");
            sqlParams.add("%" + queryID + "%");
            sqlParams.add("%" + queryName + "%");
        } else if (!StringUtils.isBlank(queryID) && StringUtils.isBlank(queryName)) {
            sqlBuilder.append("AND THEME.FID LIKE ? ");
            sqlParams.add("%" + queryID + "%");
        } else if (StringUtils.isBlank(queryID) && !StringUtils.isBlank(queryName)) {
            sqlBuilder.append("AND THEME.FNAME LIKE ? ");
            sqlParams.add("%" + queryName + "%");
        }
    }

    @Override
    public List<ThemeVO> listSpaceThemeByIds(String spaceId, List<String> themeIds)
            throws AbstractIntegratedException, SQLException {
        // Null or empty input returns an immutable empty list without a query.
        if (CollectionUtils.isEmpty(themeIds)) {
            return Collections.emptyList();
        }

        InSqlConditionBuilder builder = new InSqlConditionBuilder(themeIds.size());
        String sql = "SELECT T.FID, T.FTHEMEGROUPID, T.FNAME, T.FDESCRIPTION, T.FTYPE, T.FUSERID, T.FENCRYPTEDSTATUS, TG.FSPACEID FROM "
                + "T_ABI_THEME T INNER JOIN T_ABI_THEME_GROUP TG ON TG.FID = T.FTHEMEGROUPID WHERE TG.FSPACEID = ? AND T.FISDELETE = '0' AND "
                + builder.build("T.FID");
        List<Object> params = new ArrayList<Object>(themeIds.size() + 1);
        // spaceId is bound first and the ids after it, because TG.FSPACEID = ? comes before the IN
        // condition in this SQL. deleteTheme uses the reverse order.
        params.add(spaceId);
        params.addAll(themeIds);
        // Reuses listResultHandler, which reads FSPACEID, so that column has to stay in the select
        // list.
        return dbExecutor.query(sql, params.toArray(), listResultHandler);
    }

    /**
     * Shared by listSpaceThemeByIds and loadThemeByIds. The SQL it reads must select FID,
     * FTHEMEGROUPID, FNAME, FDESCRIPTION, FTYPE, FUSERID, FENCRYPTEDSTATUS and FSPACEID. As an
     * instance field initializer it is set while the object is constructed, before any method can
     * use it.
     */
    private ResultHandler<List<ThemeVO>> listResultHandler = new ResultHandler<List<ThemeVO>>() {

        @Override
        public List<ThemeVO> handle(ResultSet rs) throws SQLException {
            List<ThemeVO> voList = new ArrayList<ThemeVO>(10);
            while(rs.next()) {
                ThemeVO vo = new ThemeVO();
                vo.setThemeID(rs.getString("FID"));
                vo.setThemeGroupID(rs.getString("FTHEMEGROUPID"));
                vo.setThemeName(rs.getString("FNAME"));
                vo.setDescription(rs.getString("FDESCRIPTION"));
                vo.setThemeType(rs.getString("FTYPE"));
                vo.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FUserID")));
                vo.setEncrypted(rs.getBoolean("FENCRYPTEDSTATUS"));
                vo.setSpaceId(rs.getString("FSPACEID"));
                voList.add(vo);
            }
            return voList;
        }
    };

    @Override
    public ThemeVO loadThemeById(String themeId) throws AbstractIntegratedException, SQLException {
        // INNER JOIN: a theme whose group row is gone returns null here, though getThemeByID would
        // still find it. No space filter applies; the group's space id is put on the VO.
        String sql = "SELECT T.FID, T.FTHEMEGROUPID, T.FNAME, T.FDESCRIPTION, T.FTYPE, T.FUSERID, T.FENCRYPTEDSTATUS, TG.FSPACEID "
                + "FROM T_ABI_THEME T INNER JOIN T_ABI_THEME_GROUP TG ON TG.FID = T.FTHEMEGROUPID "
                + "WHERE T.FID = ? AND T.FISDELETE = '0'";
        return dbExecutor.query(sql, new Object[]{themeId}, new ResultHandler<ThemeVO>() {

            @Override
            public ThemeVO handle(ResultSet rs) throws SQLException {
                if(rs.next()) {
                    ThemeVO vo = new ThemeVO();
                    vo.setThemeID(rs.getString("FID"));
                    vo.setThemeGroupID(rs.getString("FTHEMEGROUPID"));
                    vo.setThemeName(rs.getString("FNAME"));
                    vo.setDescription(rs.getString("FDESCRIPTION"));
                    vo.setThemeType(rs.getString("FTYPE"));
                    vo.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FUserID")));
                    vo.setEncrypted(rs.getBoolean("FENCRYPTEDSTATUS"));
                    vo.setSpaceId(rs.getString("FSPACEID"));
                    return vo;
                }
                return null;
            }
        });
    }

    @Override
    public List<ThemeVO> loadThemeByIds(List<String> themeIds)
            throws AbstractIntegratedException, SQLException {
        // Same columns and mapper as listSpaceThemeByIds but with no space filter, so only the ids
        // are bound. Null or empty input returns an immutable empty list.
        if(CollectionUtils.isEmpty(themeIds)) {
            return Collections.emptyList();
        }
        InSqlConditionBuilder builder = new InSqlConditionBuilder(themeIds.size());
        String sql = "SELECT T.FID, T.FTHEMEGROUPID, T.FNAME, T.FDESCRIPTION, T.FTYPE, T.FUSERID, T.FENCRYPTEDSTATUS, TG.FSPACEID "
                + "FROM T_ABI_THEME T INNER JOIN T_ABI_THEME_GROUP TG ON TG.FID = T.FTHEMEGROUPID "
                + "WHERE T.FISDELETE = '0' AND " + builder.build("T.FID");
        return dbExecutor.query(sql, themeIds.toArray(), listResultHandler);
    }
}
