/*
 * Stores and reads map groups and maps in the tables T_ABI_Map_Group and T_ABI_Map, and joins
 * T_ABI_Map_Content for thumbnails and content dates. All database work goes through the
 * IDBExecutor held in the class, so setDBExecutor has to be called before any other method. Write
 * methods first run a separate name-check query, throw a duplicate-name exception on a clash, and
 * only then insert or update. Read methods pass anonymous ResultHandler instances that turn rows
 * into MapGroupVO, MapVO or ExportMapModel objects. Several of these handlers report a row's
 * namespace as the system namespace when the row was created by the preset user.
 */
package com.dornemex.abi.map.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.map.exception.MapDuplicateNameException;
import com.dornemex.abi.map.exception.MapGroupDuplicateNameException;
import com.dornemex.abi.map.imexport.model.ExportMapModel;
import com.dornemex.abi.map.model.MapGroupPO;
import com.dornemex.abi.map.model.MapGroupVO;
import com.dornemex.abi.map.model.MapPO;
import com.dornemex.abi.map.model.MapType;
import com.dornemex.abi.map.model.MapVO;
import com.dornemex.abi.util.IntegratedHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 系统名称：数据中心<br>
 * 模块简称：智能地图<br>
 * 类名称：MapManageDao<br>
 * 类描述：提供管理地图的增删改查服务<br>
 */
public class MapManageDao
{

    /**
     * Shared by every method in the class, including getMapPath through loadMapWithGroupName;
     * until setDBExecutor assigns it, any call ends in a NullPointerException.
     */
    private IDBExecutor dbExecutor;

    public void setDBExecutor(IDBExecutor dbExecutor)
    {
        this.dbExecutor = dbExecutor;
    }

    /**
     * Rejects the name if it is already taken in the same namespace, then inserts one group row
     * and returns the id it generated. Uniqueness is checked per namespace only, because the
     * parent id plays no part in the check.
     */
    public String saveMapGroup(MapGroupPO mapGroupPO) throws AbstractIntegratedException, SQLException, MapGroupDuplicateNameException
    {
        // A group with the same name under a different parent in the same namespace still counts
        // as a clash. The check and the insert are two separate statements.
        if (this.checkGoupNameExistForSave(mapGroupPO.getMapGroupName(), mapGroupPO.getNameSpace().getCode()))
        {
            throw new MapGroupDuplicateNameException();
        }
        Object[] params = new Object[8];
        // A single Date instance is used for both the create and the modify column, so a new group
        // starts with the two dates equal.
        Date createDate = new Date();
        // The id comes from the executor, keyed by the table name. It is returned to the caller
        // and is not written back into mapGroupPO.
        String id = dbExecutor.genStringId("T_ABI_Map_Group");
        params[0] = id;
        params[1] = mapGroupPO.getMapGroupName();
        params[2] = mapGroupPO.getParentId();
        params[3] = mapGroupPO.getCreatorId();
        params[4] = mapGroupPO.getUpdaterId();
        params[5] = createDate;
        params[6] = createDate;
        // The namespace is stored as its code. A null getNameSpace() fails here before anything is
        // written.
        params[7] = mapGroupPO.getNameSpace().getCode();
        dbExecutor.execute("INSERT INTO T_ABI_Map_Group"
                + " (FId, FName, FParentId, FCreatorId, FUpdaterId, FCreateDate, FModifyDate, FNameSpace) VALUES(?,?,?,?,?,?,?,?)", params);
        return id;

    }

    /**
     * Returns every group in the given namespace, oldest first. The list is empty, not null, when
     * nothing matches.
     */
    public List<MapGroupVO> loadMapGroupList(String nameSpace) throws AbstractIntegratedException, SQLException
    {
        return dbExecutor.query(
                "SELECT FId, FName, FParentId, FCreatorId, FCreateDate, FModifyDate, FNameSpace FROM T_ABI_Map_Group"
                        + " WHERE FNameSpace = ? ORDER BY FCreateDate", new Object[] { nameSpace }, new ResultHandler<List<MapGroupVO>>()
                {
                    public List<MapGroupVO> handle(ResultSet rs) throws SQLException
                    {
                        List<MapGroupVO> voList = new ArrayList<MapGroupVO>(10);
                        MapGroupVO vo;
                        while (rs.next())
                        {
                            vo = new MapGroupVO();
                            vo.setMapGroupId(rs.getString("FId"));
                            vo.setMapGroupName(rs.getString("FName"));
                            vo.setParentId(rs.getString("FParentId"));
                            //判断当前节点归属用户还是系统
                            vo.setNameSpace(NameSpace.getNameSpace(rs.getString("FNameSpace")).getCode());
                            // When the preset user id matches FCreatorId, the normalised namespace
                            // code set just above is overwritten with the system code. For
                            // example, a row stored under a user namespace but created by the
                            // preset user comes back marked as system.
                            if (IntegratedHelper.getPresetUserId().equals(rs.getString("FCreatorId")))
                            {
                                vo.setNameSpace(NameSpace.system.getCode());
                            }
                            voList.add(vo);
                        }

                        return voList;
                    }

                });
    }

    /**
     * 
     * 加载Map组数据（用于移动Map界面展示）
     * 
     * @param mapGroupId
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<MapGroupVO> loadMapGroupListForMoveMap(String mapGroupId, String nameSpace) throws AbstractIntegratedException, SQLException
    {
        // Same mapping as loadMapGroupList, but the group whose id is mapGroupId is left out, so
        // the move dialog does not offer the map's current group as a target.
        return dbExecutor.query(
                "SELECT FId, FName, FParentId, FCreatorId, FCreateDate, FModifyDate, FNameSpace FROM T_ABI_Map_Group"
                        + " WHERE FId != ? AND FNameSpace = ? ORDER BY FCreateDate", new Object[] { mapGroupId, nameSpace },
                new ResultHandler<List<MapGroupVO>>()
                {
                    public List<MapGroupVO> handle(ResultSet rs) throws SQLException
                    {
                        List<MapGroupVO> voList = new ArrayList<MapGroupVO>(10);
                        MapGroupVO vo;
                        while (rs.next())
                        {
                            vo = new MapGroupVO();
                            vo.setMapGroupId(rs.getString("FId"));
                            vo.setMapGroupName(rs.getString("FName"));
                            vo.setParentId(rs.getString("FParentId"));
                            //判断当前节点归属用户还是系统
                            vo.setNameSpace(NameSpace.getNameSpace(rs.getString("FNameSpace")).getCode());
                            // Applies the same preset-creator relabelling as loadMapGroupList, so
                            // both lists show the same ownership for a given row.
                            if (IntegratedHelper.getPresetUserId().equals(rs.getString("FCreatorId")))
                            {
                                vo.setNameSpace(NameSpace.system.getCode());
                            }
                            voList.add(vo);
                        }
                        return voList;
                    }

                });
    }

    /**
     * Returns the first group with this name in the namespace, or null. FCreatorId is not
     * selected, so no system relabelling happens here, and with no ORDER BY the first row among
     * several is whatever the database returns first.
     */
    public MapGroupVO loadMapGroupByName(String mapGroupName, String nameSpace) throws AbstractIntegratedException, SQLException
    {
        return dbExecutor.query("SELECT FId, FName, FParentId, FCreateDate, FModifyDate, FNameSpace FROM T_ABI_Map_Group"
                + " WHERE FNAME = ? AND FNameSpace = ?", new Object[] { mapGroupName, nameSpace }, new ResultHandler<MapGroupVO>()
        {
            public MapGroupVO handle(ResultSet rs) throws SQLException
            {
                MapGroupVO vo;
                if (rs.next())
                {
                    vo = new MapGroupVO();
                    vo.setMapGroupId(rs.getString("FId"));
                    vo.setMapGroupName(rs.getString("FName"));
                    vo.setParentId(rs.getString("FParentId"));
                    vo.setNameSpace(NameSpace.getNameSpace(rs.getString("FNameSpace")).getCode());
                    return vo;
                }
                return null;
            }

        });
    }

    /**
     * Renames a group, refusing any name that already exists in the namespace. The check does not
     * leave out mapGroupId itself, so a row carrying this group's current name also triggers the
     * exception.
     */
    public void updateMapGroup(String mapGroupId, String mapGroupName, String updaterId, String nameSpace) throws AbstractIntegratedException,
            SQLException, MapGroupDuplicateNameException
    {
        // check name is duplicated
        if (this.checkGoupNameExistForSave(mapGroupName, nameSpace))
        {
            throw new MapGroupDuplicateNameException();
        }

        // The parameter order must follow the placeholders in the UPDATE: the name, then the
        // modify date set to now, then the updater, then the id that selects the row.
        Object[] params = new Object[4];
        params[0] = mapGroupName;
        params[1] = new Date();
        params[2] = updaterId;
        params[3] = mapGroupId;

        // Only the name, the modify date and the updater change. Parent and namespace stay as
        // stored.
        dbExecutor.execute("UPDATE T_ABI_Map_Group SET FName = ?, FModifyDate = ?, FUpdaterId = ? WHERE FId = ?", params);
    }

    /**
     * True as soon as one row matches both the name and the namespace. Only a single rs.next() is
     * needed, because the values of the row are never read.
     */
    private boolean checkGoupNameExistForSave(String mapGroupName, String nameSpace) throws AbstractIntegratedException, SQLException
    {
        return this.dbExecutor.query(
                "SELECT FName, FId FROM T_ABI_Map_Group WHERE FName = ? AND FNameSpace = ?", new Object[] { mapGroupName, nameSpace },
                new ResultHandler<Boolean>()
                {

                    public Boolean handle(ResultSet rs) throws SQLException
                    {
                        if (rs.next())
                        {
                            return true;
                        }
                        return false;
                    }
                });

    }

    /**
     * Deletes the group row alone. Maps whose FMapGroupId points at it are left unchanged by this
     * statement.
     */
    public void deleteMapGroup(String mapGroupId) throws AbstractIntegratedException, SQLException
    {
        dbExecutor.execute("DELETE FROM T_ABI_Map_Group WHERE FId = ?", new Object[] { mapGroupId });
    }

    /**
     * 保存Map，如果存在同名的map会进行同名检查并抛出同名检查异常。
     * 
     * @param mapPO
     * @throws AbstractIntegratedException
     * @throws SQLException
     * @throws MapDuplicateNameException
     */
    public String saveMap(MapPO mapPO) throws AbstractIntegratedException, SQLException, MapDuplicateNameException
    {
        // check map name is exist
        if (this.checkMapNameExist(mapPO.getMapName(), mapPO.getMapGroupId(), mapPO.getMapType().toPersistance(), mapPO.getMapId(), mapPO.getNameSpace()
                .getCode()))
        {
            // The map's own id is passed as the exclusion, so a row with the same id never counts
            // as a clash. For a brand-new map with a null id, any row with the same name, group,
            // type and namespace does.
            throw new MapDuplicateNameException();
        }

        // Once the check passes, the insert is shared with callers that skip the name check
        // entirely.
        return this.saveMapWithOutCheckName(mapPO);
    }

    /**
     * 保存Map
     * 
     * @param mapPO
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public String saveMapWithOutCheckName(MapPO mapPO) throws AbstractIntegratedException, SQLException
    {
        Object[] params = new Object[11];
        // An id already set on the PO is kept, for example when a map is recreated under a known
        // id. Otherwise a new one is generated from the table key. Either way the id used is
        // returned.
        String id = mapPO.getMapId() == null ? dbExecutor.genStringId("T_ABI_Map") : mapPO.getMapId();
        params[0] = id;
        params[1] = mapPO.getMapName();
        params[2] = mapPO.getMapDescription();
        params[3] = mapPO.getMapGroupId();
        // The type is stored through toPersistance(), the same form checkMapNameExist compares
        // against FTYPE.
        params[4] = mapPO.getMapType().toPersistance();
        params[5] = mapPO.getCreatorId();
        params[6] = mapPO.getUpdaterId();
        params[7] = mapPO.getNameSpace().getCode();
        params[8] = mapPO.getVersion();
        // Both date columns take the PO's create date, so unlike saveMapGroup the timestamp is
        // supplied by the caller and not taken from the current time.
        params[9] = mapPO.getMapCreateDate();
        params[10] = mapPO.getMapCreateDate();
        dbExecutor.execute("INSERT INTO T_ABI_Map"
                + " (FId, FName, FDescription, FMapGroupId, FType, FCreatorId, FUpdaterId, FNameSpace, FVersion, FCreateDate, FModifyDate) VALUES(?,?,?,?,?,?,?,?,?,?,?)",
                params);
        return id;
    }

    /**
     * Runs the name check, excluding this map's own id, and then delegates to updateMap. Group,
     * type and namespace for the check come from the PO, so they should match what is stored.
     */
    public void checkMapNameAndUpdateMap(MapPO mapPO) throws AbstractIntegratedException, SQLException, MapDuplicateNameException
    {
        if (this.checkMapNameExist(mapPO.getMapName(), mapPO.getMapGroupId(), mapPO.getMapType().toPersistance(), mapPO.getMapId(), mapPO.getNameSpace()
                .getCode()))
        {
            throw new MapDuplicateNameException();
        }
        // Reached only when no other map with this name exists in the same group, type and
        // namespace.
        updateMap(mapPO);
    }

    /**
     * 仅按照mapId更新数据库。
     * 
     * @param mapPO
     * @throws AbstractIntegratedException
     * @throws SQLException
     * @throws MapDuplicateNameException
     */
    public void updateMap(MapPO mapPO) throws AbstractIntegratedException, SQLException, MapDuplicateNameException
    {
        // Writes by id alone and does no name check. Group, type, namespace and create date are
        // never touched. It declares MapDuplicateNameException but does not throw it itself.
        Object[] params = new Object[6];
        params[0] = mapPO.getMapName();
        params[1] = mapPO.getMapDescription();
        // The modify date comes from the PO, so a null value there is written as is.
        params[2] = mapPO.getMapModifyDate();
        params[3] = mapPO.getUpdaterId();
        params[4] = mapPO.getVersion();
        params[5] = mapPO.getMapId();

        dbExecutor.execute("UPDATE T_ABI_Map"
                + " SET FName = ?, FDescription = ?, FModifyDate = ?, FUpdaterId = ?, FVersion = ? WHERE FId = ?", params);
    }

    /**
     * 删除Map
     * 
     * @param mapPO
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void deteteMap(MapPO mapPO) throws AbstractIntegratedException, SQLException
    {
        // Removes only the T_ABI_Map row. Content rows and the now possibly empty group are left
        // alone; cleanEmptyGroupByUserId can remove the groups afterwards.
        dbExecutor.execute("DELETE FROM T_ABI_Map WHERE FId = ?", new Object[] { mapPO.getMapId() });
    }

    /**
     * 加载Map
     * 
     * @param mapGroupId
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<MapVO> loadMapList(String mapGroupId) throws AbstractIntegratedException, SQLException
    {
        // Lists the maps of one group, newest first. The LEFT JOIN keeps maps with no content row,
        // which then get a null thumbnail, and a map with several content rows appears once for
        // each of those rows.
        return dbExecutor
                .query(
                        "SELECT map.FId, map.FName, map.FDescription, map.FMapGroupId, map.FCreatorId, map.FType, map.FNameSpace, map.FVersion, map.FCreateDate, map.FModifyDate, content.FModifyDate AS FMapContentModifyDate, content.FThumbnailFileName FROM "
                                + "T_ABI_Map map LEFT JOIN T_ABI_Map_Content"
                                + " content ON map.FID = content.FMapId WHERE map.FMapGroupId = ? ORDER BY map.FCreateDate DESC",
                        new Object[] { mapGroupId }, new ResultHandler<List<MapVO>>()
                        {
                            public List<MapVO> handle(ResultSet rs) throws SQLException
                            {
                                List<MapVO> voList = new ArrayList<MapVO>(10);
                                MapVO vo;
                                Date modifyDate;

                                while (rs.next())
                                {
                                    vo = new MapVO();
                                    vo.setMapId(rs.getString("FId"));
                                    vo.setMapName(rs.getString("FName"));
                                    vo.setMapDescription(rs.getString("FDescription"));
                                    vo.setMapGroupId(rs.getString("FMapGroupId"));
                                    vo.setCreateDate(rs.getDate("FCreateDate"));
                                    // The content table's modify date is preferred. If it is null,
                                    // for instance because no content row joined, the map's own
                                    // FModifyDate is used: content edited at date X gives X, and
                                    // no content row gives the map row's date.
                                    modifyDate = rs.getDate("FMapContentModifyDate");
                                    modifyDate = modifyDate == null ? rs.getDate("FModifyDate") : modifyDate;
                                    vo.setMapModifyDate(modifyDate);
                                    // FType is read as an int and turned back into a MapType
                                    // through the lookup.
                                    vo.setMapType(MapType.getMapType(rs.getInt("FType")));
                                    // The raw namespace column is kept here, without going through
                                    // NameSpace.getNameSpace as the group loaders do. The
                                    // preset-creator check below can still replace it with the
                                    // system code.
                                    vo.setNameSpace(rs.getString("FNameSpace"));
                                    if (IntegratedHelper.getPresetUserId().equals(rs.getString("FCreatorId")))
                                    {
                                        vo.setNameSpace(NameSpace.system.getCode());
                                    }
                                    vo.setVersion(rs.getString("FVersion"));

                                    // Null when the LEFT JOIN found no content row.
                                    vo.setThumbnail(rs.getString("FThumbnailFileName"));

                                    voList.add(vo);
                                }

                                return voList;
                            }

                        });
    }

    /**
     * 在同一节点下根据类型判断名称是否相同。
     * 
     * @param mapName
     * @param mapGroupId
     * @param mapType
     * @param mapId 如果当前判断不需要排除某个map，可以传null
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public boolean checkMapNameExist(final String mapName, String mapGroupId, String mapType, final String mapId, String isUser)
            throws AbstractIntegratedException, SQLException
    {
        // Looks for a map with the same name, group, type and namespace. The last parameter is
        // compared with FNameSpace, and the callers here pass the namespace code. Only the first
        // returned row is examined.
        return dbExecutor.query(
                "SELECT FId FROM T_ABI_MAP WHERE FNAME = ? AND FMAPGROUPID = ? AND FTYPE = ? AND FNameSpace = ?", new Object[] {
                        mapName, mapGroupId, mapType, isUser }, new ResultHandler<Boolean>()
                {
                    public Boolean handle(ResultSet rs) throws SQLException
                    {
                        if (rs.next())
                        {
                            // With no map to exclude, any match counts as a clash. With mapId
                            // given, the match is ignored only when it is that map: for a stored
                            // map A, the check returns false for mapId A and true for a null mapId
                            // or for another id.
                            if (mapId == null)
                            {
                                return true;
                            }
                            else if (rs.getString("FId").equals(mapId))
                            {
                                return false;
                            }
                            else
                            {
                                return true;
                            }
                        }
                        return false;
                    }
                });
    }

    /**
     * Moves a map into newGroupMapId. The clash check runs against the target group and excludes
     * the map itself, so moving a map into a group that already holds a different map with the
     * same name and type is refused.
     */
    public void moveMap(final MapPO mapPO, String newGroupMapId) throws AbstractIntegratedException, SQLException, MapDuplicateNameException
    {
        // check map name is exist
        if (this.checkMapNameExist(mapPO.getMapName(), newGroupMapId, mapPO.getMapType().toPersistance(), mapPO.getMapId(), mapPO.getNameSpace()
                .getCode()))
        {
            throw new MapDuplicateNameException();
        }
        // The parameter order matches the placeholders: the new group, then a modify date set to
        // now, then the id of the map being moved.
        Object[] params = new Object[3];
        params[0] = newGroupMapId;
        params[1] = new Date();
        params[2] = mapPO.getMapId();
        dbExecutor.execute("UPDATE T_ABI_Map SET FMapGroupId = ? , FModifyDate = ? WHERE FId=?", params);

    }

    /**
     * 通过id找到group
     * 
     * @param mapGroupId
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public MapGroupVO loadMapGroupById(String mapGroupId) throws AbstractIntegratedException, SQLException
    {
        // Selects more columns than it uses; only the id and the name are set on the result, which
        // is null when the id is unknown.
        return dbExecutor.query("SELECT FId, FName, FParentId, FCreateDate, FModifyDate, FNameSpace FROM T_ABI_Map_Group"
                + " WHERE FId = ?", new Object[] { mapGroupId }, new ResultHandler<MapGroupVO>()
        {
            public MapGroupVO handle(ResultSet rs) throws SQLException
            {
                MapGroupVO vo;
                if (rs.next())
                {
                    vo = new MapGroupVO();
                    vo.setMapGroupId(rs.getString("FId"));
                    vo.setMapGroupName(rs.getString("FName"));
                    return vo;
                }
                return null;
            }

        });
    }

    /**
     * Returns id, name, group and thumbnail for one map. When the id does not exist, the handler
     * returns an empty MapVO rather than null, so callers cannot test the result for null to
     * detect a missing map.
     */
    public MapVO loadMap(String mapId) throws AbstractIntegratedException, SQLException
    {
        return dbExecutor.query("SELECT Map.FId, Map.FName, Map.FMapGroupId, Content.FThumbnailFileName FROM T_ABI_Map"
                + " Map LEFT JOIN T_ABI_Map_Content Content ON Map.FId = Content.FMapId WHERE Map.FId = ?",
                new Object[] { mapId }, new ResultHandler<MapVO>()
                {
                    public MapVO handle(ResultSet rs) throws SQLException
                    {
                        MapVO vo = new MapVO();
                        if (rs.next())
                        {
                            vo.setMapId(rs.getString("FId"));
                            vo.setMapGroupId(rs.getString("FMapGroupId"));
                            vo.setMapName(rs.getString("FName"));
                            vo.setThumbnail(rs.getString("FThumbnailFileName"));
                            return vo;
                        }
                        return vo;
                    }
                });
    }

    public MapVO loadMapForExport(String mapId, String nameSpace) throws AbstractIntegratedException, SQLException
    {
        // Filters on both the id and the map's namespace, so a map stored under another namespace
        // yields null. Because the group is LEFT JOINed, the group name is null when the group row
        // is missing.
        return dbExecutor.query(
                "SELECT MAP.FId, MAP.FName, MAP.FCreatorId, MAP.FDescription, MAP.FMapGroupId, MAP.FType, MAP.FNameSpace, MAP.FVersion, MAP.FCreateDate,"
                        + " MAPGROUP.FNAME AS FMapGroupName, MAPGROUP.FNameSpace AS FMapGroupIsUser FROM T_ABI_Map"
                        + " MAP LEFT JOIN T_ABI_Map_Group MAPGROUP ON MAP.FMapGroupId = MAPGROUP.FID WHERE MAP.FId = ? AND MAP.FNAMESPACE = ?",
                new Object[] { mapId, nameSpace }, new ResultHandler<MapVO>()
                {
                    @Override
                    public MapVO handle(ResultSet rs) throws SQLException
                    {
                        MapVO vo;
                        if (rs.next())
                        {
                            vo = new MapVO();
                            vo.setMapId(rs.getString("FId"));
                            vo.setMapName(rs.getString("FName"));
                            vo.setMapDescription(rs.getString("FDescription"));
                            vo.setMapGroupId(rs.getString("FMapGroupId"));
                            // The raw namespace is set first and then replaced with the system
                            // code when the creator is the preset user. FMapGroupIsUser is
                            // selected but not read by this handler.
                            vo.setNameSpace(rs.getString("FNameSpace"));
                            vo.setVersion(rs.getString("FVersion"));
                            vo.setMapGroupName(rs.getString("FMapGroupName"));
                            if (IntegratedHelper.getPresetUserId().equals(rs.getString("FCreatorId")))
                            {
                                vo.setNameSpace(NameSpace.system.getCode());
                            }
                            return vo;
                        }
                        else
                        {
                            return null;
                        }

                    }
                });
    }

    /**
     * Finds a map by group, name and type without any namespace filter. It returns the first
     * matching row, or null.
     */
    public ExportMapModel loadMapByNameAndGroupId(String mapGroupId, String mapName, String mapType) throws AbstractIntegratedException, SQLException
    {
        return dbExecutor.query("SELECT FId, FName, FDescription, FMapGroupId, FType, FNameSpace, FVersion, FCreateDate FROM T_ABI_Map"
                + " WHERE FMapGroupId = ? AND FName = ? AND FType = ?", new Object[] { mapGroupId, mapName, mapType }, new ResultHandler<ExportMapModel>()
        {
            public ExportMapModel handle(ResultSet rs) throws SQLException
            {
                ExportMapModel vo;
                if (rs.next())
                {
                    vo = new ExportMapModel();
                    vo.setMapId(rs.getString("FId"));
                    vo.setMapName(rs.getString("FName"));
                    vo.setMapDescription(rs.getString("FDescription"));
                    vo.setMapGroupId(rs.getString("FMapGroupId"));
                    vo.setCreateDate(rs.getDate("FCreateDate"));
                    vo.setMapType(MapType.getMapType(rs.getInt("FType")));
                    vo.setNameSpace(rs.getString("FNameSpace"));
                    vo.setVersion(rs.getString("FVersion"));
                    return vo;
                }
                return null;
            }

        });
    }

    /**
     * Returns only the id of the matching map, or null. Although the join is a LEFT JOIN, the
     * WHERE condition on MapGroup.FName drops maps with no group row, so it behaves like an inner
     * join.
     */
    public ExportMapModel loadMapByNameAndGroupName(String mapGroupName, String mapName, String nameSpace) throws AbstractIntegratedException,
            SQLException
    {
        return dbExecutor.query("SELECT Map.FId FROM T_ABI_Map Map LEFT JOIN T_ABI_Map_Group"
                + " MapGroup ON Map.FMapGroupId = MapGroup.FID  WHERE MapGroup.FName = ? AND Map.FName = ? AND Map.FNameSpace = ?", new Object[] {
                mapGroupName, mapName, nameSpace }, new ResultHandler<ExportMapModel>()
        {
            public ExportMapModel handle(ResultSet rs) throws SQLException
            {
                ExportMapModel vo;
                if (rs.next())
                {
                    vo = new ExportMapModel();
                    vo.setMapId(rs.getString("FId"));
                    return vo;
                }
                return null;
            }

        });
    }

    /**
     * 加载ExportMapModel，并带出地图组名称和地图组命名空间
     * 
     * @param mapId
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public ExportMapModel loadMapWithGroupName(String mapId) throws AbstractIntegratedException, SQLException
    {
        // Like loadMapForExport but without a namespace filter and without the preset-creator
        // relabelling. It also returns the group's namespace, read from the FMapGroupIsUser alias.
        return dbExecutor.query(
                "SELECT MAP.FId, MAP.FName, MAP.FDescription, MAP.FMapGroupId, MAP.FType, MAP.FNameSpace, MAP.FVersion, MAP.FCreateDate,"
                        + " MAPGROUP.FNAME AS FMapGroupName, MAPGROUP.FNameSpace AS FMapGroupIsUser FROM T_ABI_Map"
                        + " MAP LEFT JOIN T_ABI_Map_Group MAPGROUP ON MAP.FMapGroupId = MAPGROUP.FID WHERE MAP.FId = ?",
                new Object[] { mapId }, new ResultHandler<ExportMapModel>()
                {
                    @Override
                    public ExportMapModel handle(ResultSet rs) throws SQLException
                    {
                        ExportMapModel vo;
                        if (rs.next())
                        {
                            vo = new ExportMapModel();
                            vo.setMapId(rs.getString("FId"));
                            vo.setMapName(rs.getString("FName"));
                            vo.setMapDescription(rs.getString("FDescription"));
                            vo.setMapGroupId(rs.getString("FMapGroupId"));
                            vo.setCreateDate(rs.getDate("FCreateDate"));
                            vo.setMapType(MapType.getMapType(rs.getInt("FType")));
                            vo.setNameSpace(rs.getString("FNameSpace"));
                            vo.setVersion(rs.getString("FVersion"));
                            vo.setMapGroupName(rs.getString("FMapGroupName"));
                            // Null when the map's group row is missing, because the group columns
                            // come from the LEFT JOIN.
                            vo.setMapGroupNameSpace(rs.getString("FMapGroupIsUser"));
                            return vo;
                        }
                        else
                        {
                            return null;
                        }

                    }
                });
    }

    /**
     * 获得地图路径，方便提示用户地图组路径。
     * 
     * @param mapId
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public MapVO getMapPath(String mapId) throws AbstractIntegratedException, SQLException
    {

        // Reuses the joined loader so that the map and its group name come from a single query.
        ExportMapModel exportMapModel = loadMapWithGroupName(mapId);
        MapVO mapVO = new MapVO();
        // For an unknown id, the returned MapVO stays empty instead of being null, so callers
        // always get an object.
        if (exportMapModel != null)
        {
            mapVO.setNameSpace(exportMapModel.getNameSpace());
            mapVO.setMapName(exportMapModel.getMapName());
            mapVO.setMapGroupName(exportMapModel.getMapGroupName());
        }
        return mapVO;
    }

    /**
     * 对于删除地图后的组，需要自行再调用接口删除； 删除当前用户下面没用的地图组
     * 
     * @param userId
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void cleanEmptyGroupByUserId(String userId) throws AbstractIntegratedException, SQLException
    {
        // Deletes every group created by userId that is not referenced by any map the same user
        // created. A group used only by another user's maps is therefore still deleted. Because
        // NOT IN is used, a null FMAPGROUPID among that user's maps makes the condition match
        // nothing, and no group is deleted.
        String sql = "DELETE FROM T_ABI_MAP_GROUP WHERE FID IN"
                + "(SELECT FID FROM T_ABI_MAP_GROUP WHERE FCREATORID=? AND FID NOT IN"
                + "(SELECT FMAPGROUPID FROM T_ABI_MAP WHERE FCREATORID=?))";
        // The same user id fills both placeholders, one for the group creator and one for the map
        // creator.
        Object[] params = { userId, userId };
        dbExecutor.execute(sql, params);
    }

}
