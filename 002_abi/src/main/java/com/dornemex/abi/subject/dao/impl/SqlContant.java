/*
 * Holds the table names and SQL text used for subject storage. A model's content is split across
 * ordered rows of T_ABI_THEME_MODEL, and the other tables hold data records, their data files,
 * schedule box files and per-user recent-used sources. Each ? is a JDBC placeholder, bound by
 * position in the order it appears in the string.
 */
package com.dornemex.abi.subject.dao.impl;

/**
 * Has no access modifier, so only classes in the dao.impl package can use these constants.
 */
class SqlContant {
	public static final String T_ABI_THEME_DATA = "T_ABI_Theme_Data";
	public static final String T_ABI_THEME_DATA_FILE = "T_ABI_Theme_Data_File";
	
	/**
	 * One model is stored as several rows keyed by FContentIndex. The load queries order by that
	 * column so the pieces come back in index order; without the ORDER BY, the database may return
	 * them in any order.
	 */
	public static final String INSERT_THEME_MODEL = "INSERT INTO T_ABI_Theme_Model (FThemeID,FContentIndex,FContent) VALUES(?,?,?)";
	/**
	 * Bind the theme ID first and the space ID second. The WHERE clause on THEME.FID and the INNER
	 * JOIN on the group drop rows that have no matching theme, so a theme whose group belongs to
	 * another space returns no rows.
	 */
	public static final String LOAD_THEME_MODEL = "SELECT TMODEL.FContent FROM T_ABI_THEME_MODEL TMODEL "
			+ "LEFT JOIN T_ABI_THEME THEME ON TMODEL.FTHEMEID = THEME.FID "
			+ "INNER JOIN T_ABI_THEME_GROUP TG ON TG.FID = THEME.FTHEMEGROUPID "
			+ "Where THEME.FID=? AND TG.FSPACEID = ? ORDER BY TMODEL.FCONTENTINDEX ASC";
	/**
	 * Filters only by theme ID, with no space check.
	 */
	public static final String LOAD_THEME_MODEL_WITHOUT_USERID = "SELECT FContent FROM T_ABI_THEME_MODEL WHERE FTHEMEID=? ORDER BY FCONTENTINDEX ASC";
	/**
	 * These four statements clear model, data-file, data and schedule-box rows for one theme ID.
	 * Each runs separately.
	 */
	public static final String DELETE_THEME_MODEL_BY_THEMEID = "DELETE FROM T_ABI_Theme_Model WHERE FThemeID=?";
	public static final String DELETE_THEME_DATA_FILE_BY_THEMEID = "DELETE FROM T_ABI_THEME_DATA_FILE WHERE FTHEMEID = ?";
	public static final String DELETE_THEME_DATA_BY_THEMEID = "DELETE FROM T_ABI_THEME_DATA WHERE FTHEMEID=?";
	public static final String DELETE_THEME_SCHEDULE_BOX_BY_THEMEID = "DELETE FROM T_ABI_THEME_SCHEDULE_BOX WHERE FTHEMEID=?";
	
	public static final String DELETE_THEME_DATA_BY_DATAID = "DELETE FROM T_ABI_THEME_DATA WHERE FID=?";
	/**
	 * Matches the schedule box row's own FID, so it finds a row only when that row was inserted
	 * with the same FID as the data record.
	 */
	public static final String DELETE_THEME_SCHEDULE_BOX_BY_DATAID = "DELETE FROM T_ABI_THEME_SCHEDULE_BOX WHERE FID=?";
	public static final String DELETE_THEME_DATA_FILE_BY_DATAID = "DELETE FROM T_ABI_THEME_DATA_FILE WHERE FTHEMEDATAID=?";
	/**
	 * Five values, bound in the order FID, theme ID, user ID, create date, modify date.
	 */
	public static final String SAVE_THEME_DATA = "INSERT INTO T_ABI_THEME_DATA (FID, FThemeID, FUserId, FCREATEDATE,FMODIFYDATE) VALUES (?,?,?,?,?)";
	public static final String SAVE_THEME_SCHEDULE_BOX = "INSERT INTO T_ABI_THEME_SCHEDULE_BOX (FID, FThemeID, FUserId, FCREATEDATE,FBOXFILE) VALUES (?,?,?,?,?)";
	/**
	 * Binds theme ID and then user ID, and returns rows newest first.
	 */
	public static final String FIND_THEME_DATA_BY_THEMEID = "SELECT FID,FCREATEDATE FROM T_ABI_THEME_DATA WHERE FTHEMEID=? AND FUSERID = ? ORDER BY FCREATEDATE DESC";
	public static final String FIND_THEME_DATA_BY_DATAID = "SELECT FID,FCREATEDATE FROM T_ABI_Theme_Data WHERE FID=? ORDER BY FCREATEDATE DESC";
	/**
	 * The bind order is the reverse of FIND_THEME_DATA_BY_THEMEID: user ID first, theme ID second.
	 */
	public static final String FIND_ALL_THEME_DATA = "SELECT FID FROM T_ABI_THEME_DATA WHERE FUSERID = ? and FTHEMEID=? ORDER BY FCREATEDATE DESC";
	public static final String SAVE_THEME_DATA_FILE = "INSERT INTO T_ABI_Theme_Data_File (FID, FThemeDataID, FThemeID, FEntityName, FDataPath) " +
													"VALUES (?,?,?,?,?)";
	/**
	 * Both lookups return entity name and path pairs, keyed either by data record or by theme.
	 */
	public static final String FIND_THEME_DATA_FILE_BY_DATAID = "SELECT FEntityName,FDataPath FROM T_ABI_Theme_Data_File WHERE FThemeDataID=?";
	public static final String FIND_THEME_DATA_FILE_BY_THEMEID = "SELECT FEntityName,FDataPath FROM T_ABI_Theme_Data_File WHERE FThemeID=?";
	public static final String FIND_THEME_SCHEDULE_BOX_FILE_BY_THEMEID = "SELECT FBoxFile FROM T_ABI_THEME_SCHEDULE_BOX WHERE FThemeID=?";
	public static final String FIND_THEME_SCHEDULE_BOX_FILE_BY_DATAID = "SELECT FBoxFile FROM T_ABI_THEME_SCHEDULE_BOX WHERE FID=?";
	
	public static final String T_ABI_RECENT_USED_SOURCE = "T_ABI_RECENT_USED_SOURCE";
	/**
	 * Binds space ID and then user ID. The newest entries by FCREATETIME come first.
	 */
	public static final String LOAD_USER_RECENT_USED_SOURCE_LIST = "SELECT TS.FCONTENT FROM T_ABI_RECENT_USED_SOURCE TS "
																	+ "WHERE "
																	+ " TS.FSPACEID = ? "
																	+ "AND TS.FUSERID = ? ORDER BY TS.FCREATETIME DESC";
	/**
	 * Bind order is space, user, theme, hash. FTHEMEID != ? matches only rows from other themes
	 * that share the hash.
	 */
	public static final String LOAD_USER_RECENT_USED_SOURCE = "SELECT TS.FCONTENT FROM T_ABI_RECENT_USED_SOURCE TS WHERE TS.FSPACEID = ? AND TS.FUSERID = ? AND TS.FTHEMEID != ? AND TS.FHASHCODE =?";
	
	/**
	 * Seven values, bound in the listed column order. FTHEMEID and FSPACEID come last.
	 */
	public static final String INSERT_USER_RECENT_USED_SOURCE = "INSERT INTO T_ABI_RECENT_USED_SOURCE (FID,FUSERID,FCONTENT,FHASHCODE,FCREATETIME,FTHEMEID,FSPACEID) VALUES(?,?,?,?,?,?,?)";
	public static final String DELETE_USER_RECENT_USED_SOURCE = "DELETE FROM T_ABI_RECENT_USED_SOURCE WHERE FSPACEID = ? AND FUSERID = ? AND FHASHCODE = ? AND FTHEMEID = ?";
	/**
	 * Same as DELETE_USER_RECENT_USED_SOURCE but without the FUSERID filter, so it takes three
	 * values: space, hash, theme.
	 */
	public static final String DELETE_SPACE_RECENT_USED_SOURCE = "DELETE FROM T_ABI_RECENT_USED_SOURCE WHERE FSPACEID = ? AND FHASHCODE = ? AND FTHEMEID = ?";
	
	/**
	 * Binds one space ID. Groups with no theme and themes with no model rows are dropped by the
	 * WHERE-side and INNER JOIN conditions. Ordering by theme ID and then content index keeps each
	 * theme's pieces together and in order.
	 */
	public static final String LOAD_THEME_MODEL_BY_SPACEID = "SELECT T_GROUP.FID AS FTHEMEGROUPID, THEME.FID AS FTHEMEID, THEME.FNAME AS FTHEMENAME, TMODEL.FCONTENT FROM T_ABI_THEME_GROUP T_GROUP "
			+ "LEFT JOIN T_ABI_THEME THEME ON T_GROUP.FID = THEME.FTHEMEGROUPID "
			+ "INNER JOIN T_ABI_THEME_MODEL TMODEL ON TMODEL.FTHEMEID = THEME.FID Where T_GROUP.FSPACEID = ? ORDER BY THEME.FID, TMODEL.FCONTENTINDEX";
}
