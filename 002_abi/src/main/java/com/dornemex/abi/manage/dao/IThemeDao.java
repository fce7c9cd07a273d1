/*
 * Declares the persistence operations for themes held in spaces and groups: listing, paging and
 * counting, loading by id, ids or name, saving, moving, ordering, deleting and name checks. It
 * also declares lookups that go from a publish, email or other configuration id to a theme, and
 * user-scoped queries for resource files and schedule executions. Reads mostly return ThemeVO,
 * while saving and ordering take ThemePO, and getThemeByID, getThemeList and listSpaceThemePage
 * return ThemePO. Every method declares AbstractIntegratedException and SQLException. Saving and
 * both moveTheme forms also declare ThemeNameDuplicateException.
 */
package com.dornemex.abi.manage.dao;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.filesystem.manager.fileresource.model.FileResourceVO;
import com.dornemex.abi.manage.exception.ThemeNameDuplicateException;
import com.dornemex.abi.manage.model.DashboardVO;
import com.dornemex.abi.manage.model.ThemeDetailVO;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.manage.model.ThemeVO;
import com.dornemex.abi.publish.model.PublishVO;
import com.dornemex.abi.schedule.model.ScheduleExecuteVO;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Set;

public interface IThemeDao {

    /**
     * Checks by a type directory and a name only. Unlike checkThemeNameExist, it takes no space,
     * group or theme id.
     */
    boolean checkDirExist(String typeDir, String name) throws AbstractIntegratedException, SQLException;


    /**
     * Filters by space, group and type and orders by the caller's orderBy string.
     * listThemesUnionPreset takes the same arguments except type.
     */
    List<ThemeVO> listThemes(String spaceId, String groupId, String orderBy, String type) throws AbstractIntegratedException, SQLException;

    /**
     * 获取include当前主题的子日期
     */
    String[] getSubDateIncludePreset(String spaceId, String dateParentThemeId) throws AbstractIntegratedException, SQLException;

    /**
     * 获取DSB系统中主题的引用
     */
    ThemeDetailVO getSubjectRefInDsb(String spaceId, String subjectId) throws AbstractIntegratedException, SQLException;

    /**
     * 获取主题发布情况
     */
    List<PublishVO> getPublishInfos(String spaceId, String themeId) throws AbstractIntegratedException, SQLException;

    /**
     * 获取所有主题
     */
    List<ThemeVO> listAllThemes(List<String> spaceIds) throws AbstractIntegratedException, SQLException;

    /**
     * list当前空间及预设空间中的主题列表
     *
     * @param spaceId
     * @param groupId
     * @param orderBy
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    List<ThemeVO> listThemesUnionPreset(String spaceId, String groupId, String orderBy) throws AbstractIntegratedException, SQLException;

    /**
     * 保存或者更新主题
     */
    String saveOrUpdateTheme(ThemePO themePO) throws ThemeNameDuplicateException,
            AbstractIntegratedException, SQLException;

    /**
     * 更新modifyDate
     */
    void updateModifyDate(String themeId) throws AbstractIntegratedException, SQLException;

    /**
     * 根据themeId获取主题对象
     *
     * @param themeId
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    ThemePO getThemeByID(String themeId) throws AbstractIntegratedException, SQLException;

    /**
     * Takes a Set, so the ids it is asked for cannot repeat, and it returns ThemePO rather than
     * ThemeVO.
     */
    List<ThemePO> getThemeList(Set<String> themeIds) throws AbstractIntegratedException, SQLException;

    /**
     * Loads one theme by space and id as a ThemeVO. loadThemeById, further down, takes the id
     * alone.
     */
    ThemeVO loadThemeIncludePreset(String spaceId, String themeId) throws AbstractIntegratedException, SQLException;

    /**
     * 根据组名和主题名加载符合的主题
     */
    ThemeVO loadThemeByName(String spaceId, String groupName, String name) throws AbstractIntegratedException, SQLException;

    /**
     * 根据主题类型、组名和主题名加载符合的个人空间主题
     */
    ThemeVO loadSpaceThemeByNameAndGroupNameAndType(String groupName, String name, String type, String spaceId) throws AbstractIntegratedException, SQLException;

    /**
     * 删除主题
     */
    void deleteTheme(String spaceId, String themeId) throws AbstractIntegratedException, SQLException;

    /**
     * 批量删除主题
     */
    void deleteTheme(String spaceId, List<String> themeIds) throws AbstractIntegratedException, SQLException;

    /**
     * 移动主题
     *
     * @param targetGroupId
     * @throws AbstractIntegratedException
     * @throws SQLException
     * @throws ThemeNameDuplicateException
     */
    void moveTheme(String themeId, String targetGroupId) throws AbstractIntegratedException,
            SQLException, ThemeNameDuplicateException;

    /**
     * Overload that also carries a newName and a spaceId, and declares the same exceptions as the
     * two-argument form.
     */
    void moveTheme(String themeId, String targetGroupId, String newName, String spaceId) throws AbstractIntegratedException,
            SQLException, ThemeNameDuplicateException;

    /**
     * 检查主题名称是否重复
     */
    boolean checkThemeNameExist(String spaceId, String groupId, String name, String themeId) throws AbstractIntegratedException, SQLException;

    /**
     * 主题排序
     *
     * @param themePO
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    void updateThemeForOrder(ThemePO themePO) throws AbstractIntegratedException, SQLException;

    /**
     * 根据主题名称模糊查询
     *
     * @param typeDir
     * @param groupId
     * @param name
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    List<ThemeVO> listThemesLikeName(String typeDir, String groupId, String name) throws AbstractIntegratedException, SQLException;

    /**
     * The encrypted status is passed as a plain int.
     */
    void updateThemeEncryptedStatus(String themeId, int encryptedStatus) throws AbstractIntegratedException, SQLException;

    /**
     * Returns file resources for a user, not themes, even though it is declared in the theme DAO.
     */
    List<FileResourceVO> findResourceFileListByUserId(String userId) throws AbstractIntegratedException, SQLException;

    /**
     * Takes a begin and an end Date next to the user id and returns schedule executions.
     */
    List<ScheduleExecuteVO> findScheduleExecuteListByUserId(String userId, Date begin, Date end) throws AbstractIntegratedException, SQLException;

    /**
     * Returns a ScheduleExecuteVO, not a theme. Use loadThemeById or getThemeByID to load a theme
     * by id.
     */
    ScheduleExecuteVO findById(String id) throws AbstractIntegratedException, SQLException;

    /**
     * This method and the next two each take one id of a different kind of record and return a
     * ThemeVO.
     */
    ThemeVO getSourceThemeByPublishID(String id) throws AbstractIntegratedException, SQLException;

    ThemeVO getSourceThemeByLappConfigID(String id) throws AbstractIntegratedException, SQLException;

    ThemeVO getSourceThemeByEmailConfigID(String id) throws AbstractIntegratedException, SQLException;

    /**
     * Takes a status string, the current user id, a space id and a user id, and returns
     * DashboardVO rows rather than themes.
     */
    List<DashboardVO> getVerifyInfo(String statusProcessing, String currentUserId, String spaceId, String userId) throws AbstractIntegratedException, SQLException;


    /**
     * 分页获取个人空间主题列表
     * @param spaceId
     * @param pageNo
     * @param pageSize
     * @param groupId
     * @param name
     * @param orderBy
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    List<ThemePO> listSpaceThemePage(String spaceId, Integer pageNo, Integer pageSize, String groupId, String name ,String orderBy) throws AbstractIntegratedException, SQLException;

    /**
     * 根据输入查询条件查询数量
     * @param spaceId
     * @param groupId
     * @param name
     * @param type
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    Integer listSpaceThemeCount(String spaceId, String groupId, String name, String type) throws AbstractIntegratedException, SQLException;

    /**
     * 批量获取当前空间中的主题
     * @param spaceId
     * @param themeIds
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    List<ThemeVO> listSpaceThemeByIds(String spaceId,List<String> themeIds) throws AbstractIntegratedException,SQLException;

    /**
     * 根据ThemeId获取全空间中的主题
     * @param themeId
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    ThemeVO loadThemeById(String themeId) throws AbstractIntegratedException, SQLException;

    /**
     * 根据ThemeId批量获取全空间中的主题
     * @param themeIds
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    List<ThemeVO> loadThemeByIds(List<String> themeIds) throws AbstractIntegratedException, SQLException;

}
