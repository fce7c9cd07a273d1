/*
 * Declares the persistence operations for theme groups: save, update, drag ordering, delete,
 * listing, loading by id, ids or name, listing preset groups and a name check before save. Writes
 * take ThemeGroupPO and reads return ThemeGroupVO. Save and update also declare
 * ThemeGroupDuplicateNameException.
 */
package com.dornemex.abi.manage.dao;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.manage.exception.ThemeGroupDuplicateNameException;
import com.dornemex.abi.manage.model.ThemeGroupPO;
import com.dornemex.abi.manage.model.ThemeGroupVO;

import java.sql.SQLException;
import java.util.List;

public interface IThemeGroupDao {

    /**
     * Returns a String, while updateThemeGroup returns nothing.
     */
    String saveThemeGroup(
            ThemeGroupPO themeGroup) throws ThemeGroupDuplicateNameException,
            AbstractIntegratedException, SQLException;

    void updateThemeGroup(
            ThemeGroupPO themeGroup) throws AbstractIntegratedException,
            SQLException, ThemeGroupDuplicateNameException;

    /**
     * 拖动主题组排序
     *
     * @param themeGroup
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    void updateThemeGroupForOrder(ThemeGroupPO themeGroup) throws AbstractIntegratedException,
            SQLException;

    /**
     * Deletes by directory type and group id. deleteThemeGroupBySpaceId, at the end, deletes by
     * space.
     */
    void deleteThemeGroup(String themedirType, String groupId) throws AbstractIntegratedException,
            SQLException;

    List<ThemeGroupVO> listThemeGroup(String typeDir) throws AbstractIntegratedException,
            SQLException;

    ThemeGroupVO loadThemeGroupByGroupId(String groupId) throws AbstractIntegratedException,
            SQLException;
    List<ThemeGroupVO> loadThemeGroupByGroupIds(
            List<String> groupIds) throws AbstractIntegratedException,
            SQLException;

    /**
     * Argument order differs: here the space id comes second, while loadThemeGroupByGroupName
     * takes it first.
     */
    ThemeGroupVO loadSpaceThemeGroupByGroupId(String groupId, String spaceId) throws AbstractIntegratedException,
            SQLException;

    ThemeGroupVO loadThemeGroupByGroupName(String spaceid,String groupname) throws AbstractIntegratedException,
            SQLException;

    List<ThemeGroupVO> listPresetThemeGroup() throws AbstractIntegratedException,
            SQLException;

    /**
     * Checks by group type and name only, with no group id to exclude.
     */
    boolean checkGoupNameExistForSave(String groupType, String groupName)
            throws AbstractIntegratedException, SQLException;


    void deleteThemeGroupBySpaceId(String spaceId) throws AbstractIntegratedException, SQLException;

}
