/*
 * SQL statements for three tables: map groups, maps, and the per-map content rows that name the
 * stored files. Every statement takes positional "?" parameters, which callers must bind in the
 * order the columns or conditions appear in the text. Group reads are scoped by FNameSpace. Map
 * reads join to content or group rows by map or group id.
 */
package com.dornemex.abi.map.dao;

public class SqlContant {
	public static final String T_ABI_MAP_GROUP = "T_ABI_Map_Group";
	/**
	 * Takes eight parameters in column order, starting with the group id and ending with the
	 * namespace.
	 */
	public static final String SAVE_MAP_GROUP = "INSERT INTO " + T_ABI_MAP_GROUP +
			" (FId, FName, FParentId, FCreatorId, FUpdaterId, FCreateDate, FModifyDate, FNameSpace)" +
			" VALUES(?,?,?,?,?,?,?,?)";

    /**
     * Matches on name within one namespace, so the same group name may exist in different
     * namespaces.
     */
    public static final String CHECK_MAP_GROUP_EXIST = "SELECT FName, FId FROM " + T_ABI_MAP_GROUP +
			" WHERE FName = ? AND FNameSpace = ?";

	/**
	 * Returns every group of one namespace, oldest first by creation date.
	 */
	public static final String LOAD_MAP_GROUP = "SELECT FId, FName, FParentId, FCreatorId, FCreateDate, FModifyDate, FNameSpace" +
			" FROM " + T_ABI_MAP_GROUP  + 
			" WHERE FNameSpace = ? ORDER BY FCreateDate";
	
	/**
	 * Binding order is name, modify date, updater id, then the id of the row to change.
	 */
	public static final String UPDATE_MAP_GROUP = "UPDATE " + T_ABI_MAP_GROUP + " SET FName = ?, FModifyDate = ?, FUpdaterId = ? WHERE FId = ?";
	
	public static final String DELETE_MAP_GROUP =  "DELETE FROM " + T_ABI_MAP_GROUP + " WHERE FId = ?";
	
	public static final String LOAD_MAP_GROUP_BY_ID = "SELECT FId, FName, FParentId, FCreateDate, FModifyDate, FNameSpace FROM " 
							+ T_ABI_MAP_GROUP + " WHERE FId = ?";
	
	public static final String LOAD_MAP_GROUP_BY_NAME = "SELECT FId, FName, FParentId, FCreateDate, FModifyDate, FNameSpace FROM " 
		+ T_ABI_MAP_GROUP + " WHERE FNAME = ? AND FNameSpace = ?";
	
	/**
	 * Same as LOAD_MAP_GROUP but leaves out the group whose id is bound first, e.g. the group a
	 * map currently sits in.
	 */
	public static final String LOAD_MAP_GROUP_FOR_MOVE_MAP = "SELECT FId, FName, FParentId, FCreatorId, FCreateDate, FModifyDate, FNameSpace" +
			" FROM " + T_ABI_MAP_GROUP  + " WHERE FId != ? AND FNameSpace = ? ORDER BY FCreateDate";

	public static final String T_ABI_MAP = "T_ABI_Map";

	/**
	 * Eleven parameters, bound in the column order listed, from FId through FModifyDate.
	 */
	public static final String SAVE_MAP = "INSERT INTO " + T_ABI_MAP + "" +
			" (FId, FName, FDescription, FMapGroupId, FType, FCreatorId, FUpdaterId, FNameSpace, FVersion, FCreateDate, FModifyDate)" +
			" VALUES(?,?,?,?,?,?,?,?,?,?,?)";


	public static final String CHECK_MAP_NAME_IS_EXIST = "SELECT FId FROM T_ABI_MAP WHERE FNAME = ? AND FMAPGROUPID = ? AND FTYPE = ? AND FNameSpace = ?";

	/**
	 * Changes name, description, modify date, updater and version; group, type and creator stay as
	 * inserted.
	 */
	public static final String UPDATE_MAP = "UPDATE " + T_ABI_MAP + "" +
			" SET FName = ?, FDescription = ?, FModifyDate = ?, FUpdaterId = ?, FVersion = ? WHERE FId = ?";


    public static final String DELETE_MAP = "DELETE FROM " + T_ABI_MAP + " WHERE FId = ?";
	
	/**
	 * The content table is referenced by its qualified name because its constant is declared
	 * further down, and Java rejects a simple-name forward reference in a field initializer. The
	 * LEFT JOIN keeps maps with no content row; their content columns come back null. Results are
	 * newest first.
	 */
	public static final String LOAD_ALL_MAP = "SELECT map.FId, map.FName, map.FDescription, map.FMapGroupId," +
			" map.FCreatorId, map.FType, map.FNameSpace, map.FVersion, map.FCreateDate, map.FModifyDate," +
			" content.FModifyDate AS FMapContentModifyDate, content.FThumbnailFileName FROM " + T_ABI_MAP + " map" +
			" LEFT JOIN " + SqlContant.T_ABI_MAP_CONTENT + " content ON map.FID = content.FMapId" +
			" WHERE map.FMapGroupId = ? ORDER BY map.FCreateDate DESC";//地图页面数据

	/**
	 * Binding order is the target group id, the modify date, then the map id.
	 */
	public static final String MOVE_MAP = "UPDATE " + T_ABI_MAP + " SET FMapGroupId = ? , FModifyDate = ? WHERE FId=?";

	/**
	 * A map without a content row still yields one row, with a null thumbnail name.
	 */
	public static final String LOAD_MAP = "SELECT Map.FId, Map.FName, Map.FMapGroupId, Content.FThumbnailFileName FROM "
			+ T_ABI_MAP + " Map LEFT JOIN " + SqlContant.T_ABI_MAP_CONTENT + " Content ON Map.FId = Content.FMapId WHERE Map.FId = ?";

	public static final String LOAD_MAP_BY_NAME_AND_GROUP_ID = "SELECT FId, FName, FDescription, FMapGroupId, " +
			"FType, FNameSpace, FVersion, FCreateDate FROM "
			+ T_ABI_MAP + " WHERE FMapGroupId = ? AND FName = ? AND FType = ?";

	/**
	 * The WHERE clause compares MapGroup.FName, so a map whose group row is absent produces no row
	 * despite the LEFT JOIN.
	 */
	public static final String LOAD_MAP_BY_MAP_NAME_AND_GROUP_NAME =
			"SELECT Map.FId FROM " + T_ABI_MAP + " Map LEFT JOIN " +
					T_ABI_MAP_GROUP + " MapGroup ON Map.FMapGroupId = MapGroup.FID "+
					" WHERE MapGroup.FName = ? AND Map.FName = ? AND Map.FNameSpace = ?";

	public static final String T_ABI_MAP_CONTENT = "T_ABI_Map_Content";

	/**
	 * Nine parameters; the five file-name columns hold names of files in persistent map storage.
	 */
	public static final String SAVE_MAP_CONTENT = "INSERT INTO " + T_ABI_MAP_CONTENT +
			" (FId, FMapId, FImageFileName, FModelFileName, FSvgFileName, FConfigFileName, FThumbnailFileName, FCreateDate, FModifyDate)"
			+ " VALUES(?,?,?,?,?,?,?,?,?)";

	public static final String LOAD_MAP_CONTENT = "SELECT FId, FMapId, FImageFileName, FModelFileName, FSvgFileName, " +
			"FConfigFileName, FThumbnailFileName, FCreateDate, FModifyDate FROM "
			+ T_ABI_MAP_CONTENT + " WHERE FMapId = ?";

	/**
	 * Keyed by FMapId rather than FId, so it removes every content row of one map.
	 */
	public static final String DELETE_MAP_CONTENT = "DELETE FROM " + T_ABI_MAP_CONTENT + " WHERE FMapId = ?";
	
	/**
	 * The group's FNameSpace is returned under the alias FMapGroupIsUser.
	 */
	public static final String LOAD_MAP_WITH_GROUP_NAME = "SELECT MAP.FId, MAP.FName, MAP.FDescription, MAP.FMapGroupId, " +
			"MAP.FType, MAP.FNameSpace, MAP.FVersion, MAP.FCreateDate, MAPGROUP.FNAME AS FMapGroupName, " +
			"MAPGROUP.FNameSpace AS FMapGroupIsUser FROM "
			+ T_ABI_MAP + " MAP LEFT JOIN " + T_ABI_MAP_GROUP + " MAPGROUP ON MAP.FMapGroupId = MAPGROUP.FID WHERE MAP.FId = ?";
	/**
	 * Like LOAD_MAP_WITH_GROUP_NAME, with FCreatorId added and an extra namespace condition bound
	 * second.
	 */
	public static final String LOAD_MAP_WITH_GROUP_NAME_BY_ID_AND_USERID = "SELECT MAP.FId, MAP.FName, MAP.FCreatorId, " +
			"MAP.FDescription, MAP.FMapGroupId, " +
			"MAP.FType, MAP.FNameSpace, MAP.FVersion, MAP.FCreateDate, MAPGROUP.FNAME AS FMapGroupName, " +
			"MAPGROUP.FNameSpace AS FMapGroupIsUser FROM "
			+ T_ABI_MAP + " MAP LEFT JOIN " + T_ABI_MAP_GROUP + " MAPGROUP " +
			"ON MAP.FMapGroupId = MAPGROUP.FID WHERE MAP.FId = ? AND MAP.FNAMESPACE = ?";
}
