/*
 * Holds the SQL text for publish-side dashboard data as string constants, which DAOs bind with
 * positional parameters. Large content is written to the content tables as numbered chunks
 * (FCONTENTINDEX), and every chunk select orders by that index so callers can join the pieces back
 * in write order. References are rows keyed by publish id plus FUID. The "_u" tables repeat the
 * reference and reference-content layout, and the content copy adds an FUSERID key. The join
 * queries link a reference to T_ABI_PUBLISH through FPUBLISHID to filter by owner or tag.
 */
package com.dornemex.abi.publish.dao;

public class DashboardPublishSqlContent {

	/**
	 * Table names are joined into most statements below, so renaming a table here changes every
	 * statement built from it.
	 */
	public static final String T_ABI_PUB_DSB_CONTENT = "T_ABI_Pub_Dsb_Content";
	public static final String T_ABI_PUB_DSB_REF = "T_ABI_Pub_Dsb_Ref";
	public static final String T_ABI_PUB_DSB_REF_CONT = "T_ABI_Pub_Dsb_Ref_Cont";
	public static final String T_ABI_PUB_DSB_REF_CONT_U = "T_ABI_Pub_Dsb_Ref_Cont_u";//私人版
	public static final String T_ABI_PUB_DSB_REF_U = "T_ABI_Pub_Dsb_Ref_u";//私人版
	public static final String T_ABI_PUB_DSB_REF_SMODEL = "T_ABI_PUB_DSB_REF_SMODEL";
	public static final String T_ABI_PUB_DSB_REF_SFILE = "T_ABI_PUB_DSB_REF_SFILE";
	
	/**
	 * One row per chunk: the same FPUBLISHID is written once for each FCONTENTINDEX, and
	 * SELECT_PUB_DSB_CONTENT reads the chunks back ascending.
	 */
	public static final String INSERT_PUB_DSB_CONTENTENT = "INSERT INTO "+T_ABI_PUB_DSB_CONTENT+" (FID, FPUBLISHID, FCONTENTINDEX, FCONTENT) VALUES(?, ?, ?, ?)";
	
	public static final String INSERT_PUB_DSB_REF = "INSERT INTO "+T_ABI_PUB_DSB_REF+" (FID, FUID, FPUBLISHID, FREFTOID, FFULLPATH, FREFTYPE) VALUES( ?, ?, ?, ?, ?,?)";

	public static final String INSERT_PUB_DSB_REF_CONTENT = "INSERT INTO "+T_ABI_PUB_DSB_REF_CONT+" (FID, FPUBLISHID, FREFUID, FCONTENTINDEX, FCONTENT) VALUES(?, ?, ?, ?, ?)";
	
	public static final String SELECT_PUB_DSB_CONTENT = "SELECT FCONTENT FROM "+T_ABI_PUB_DSB_CONTENT+" WHERE FPUBLISHID=? ORDER BY FCONTENTINDEX ASC";
	
	/**
	 * Returns every reference of one publish; SELECT_REF_BY_PUBLISHID_AND_UID narrows this to a
	 * single FUID.
	 */
	public static final String SELECT_PUB_DSB_REF = "SELECT FID, FUID, FREFTOID, FFULLPATH, FREFTYPE FROM "+T_ABI_PUB_DSB_REF+" WHERE FPUBLISHID=?";
	
	public static final String SELECT_REF_BY_PUBLISHID_AND_UID = "SELECT FID, FUID, FREFTOID, FFULLPATH, FREFTYPE FROM "+T_ABI_PUB_DSB_REF+" WHERE FPUBLISHID=? AND FUID=?";
	/**
	 * Same columns and filter as the line above, but reads the "_u" reference table.
	 */
	public static final String SELECT_REF_U_BY_PUBLISHID_AND_UID = "SELECT FID, FUID, FREFTOID, FFULLPATH, FREFTYPE FROM "+T_ABI_PUB_DSB_REF_U+" WHERE FPUBLISHID=? AND FUID=?";
	
	public static final String SELECT_PUB_BSD_REF_CONTENT = "SELECT FCONTENT FROM "+T_ABI_PUB_DSB_REF_CONT+" WHERE FPUBLISHID=? AND FREFUID=? ORDER BY FCONTENTINDEX ASC";
	/**
	 * Per-user chunks are keyed by publish id, reference uid and user id; with all three bound it
	 * returns only that user's content.
	 */
	public static final String SELECT_PUB_BSD_REF_CONTENT_USERID = "SELECT FCONTENT FROM "+T_ABI_PUB_DSB_REF_CONT_U+" WHERE FPUBLISHID=? AND FREFUID=? AND FUSERID=? ORDER BY FCONTENTINDEX ASC";
	/**
	 * Uses the same three keys as SELECT_PUB_BSD_REF_CONTENT_USERID, so it removes exactly the
	 * rows that select returns.
	 */
	public static final String DELETE_PUB_DSB_REF_CONTENT_USERID = "DELETE FROM "+T_ABI_PUB_DSB_REF_CONT_U+" WHERE FPUBLISHID=? AND FREFUID=? AND FUSERID=?";
	public static final String INSERT_PUB_DSB_REF_CONTENT_USERID = "INSERT INTO "+T_ABI_PUB_DSB_REF_CONT_U+" (FID, FUSERID, FPUBLISHID, FREFUID, FCONTENTINDEX, FCONTENT) VALUES(?, ?, ?, ?, ?, ?)";
	//删除个人版REF
	public static final String DELETE_PUB_DSB_REF_CONTENT_REF = "DELETE FROM "+T_ABI_PUB_DSB_REF_U+" WHERE FPUBLISHID = ?";
	public static final String DELETE_PUB_DSB_U_REF_BY_UID = "DELETE FROM "+T_ABI_PUB_DSB_REF_U+" WHERE FPUBLISHID=? AND FUID=?";//删除某引用
	public static final String INSERT_PUB_DSB_REF_CONTENT_REF = "INSERT INTO "+T_ABI_PUB_DSB_REF_U+" (FID, FUID, FPUBLISHID, FREFTOID, FFULLPATH, FREFTYPE) VALUES( ?, ?, ?, ?, ?,?)";
	//加载ref
	public static final String LOAD_PUB_DSB_REF_CONTENT_REF = "SELECT FUID,FREFTOID,FFULLPATH,FREFTYPE FROM "+T_ABI_PUB_DSB_REF_U+" WHERE FPUBLISHID = ?";
	
	public static final String DELETE_PUB_DSB_CONTENTENT_BY_PUBLISHID = "DELETE FROM "+T_ABI_PUB_DSB_CONTENT+" WHERE FPUBLISHID=?";
	
	public static final String DELETE_PUB_DSB_REF_BY_PUBLISHID = "DELETE FROM "+T_ABI_PUB_DSB_REF+" WHERE FPUBLISHID=?";
	public static final String DELETE_PUB_DSB_REF_BY_ID = "DELETE FROM "+T_ABI_PUB_DSB_REF+" WHERE FID=?";
	public static final String DELETE_PUB_DSB_REF_BY_UID = "DELETE FROM "+T_ABI_PUB_DSB_REF+" WHERE FPUBLISHID=? AND FUID=?";
	/**
	 * Parameter order is FUID first and FPUBLISHID second, the reverse of the other
	 * FPUBLISHID/FUID statements. It yields one row of 1 per match, so an empty result means no
	 * such reference.
	 */
	public static final String ISEXIST_PUB_DSB_REF = "SELECT 1 FROM "+T_ABI_PUB_DSB_REF+" WHERE FUID = ? AND FPUBLISHID = ?";
	
	public static final String DELETE_PUB_DSB_REF_CONT_BY_PUBLISHID = "DELETE FROM "+T_ABI_PUB_DSB_REF_CONT+" WHERE FPUBLISHID=?";
	public static final String DELETE_PUB_DSB_REF_CONT_BY_UID = "DELETE FROM "+T_ABI_PUB_DSB_REF_CONT+" WHERE FPUBLISHID=? AND FREFUID=?";
	/**
	 * Clears per-user content for a publish across all users and reference uids.
	 */
	public static final String DELETE_PUB_DSB_REF_CONT_U_BY_PUBLISHID = "DELETE FROM "+T_ABI_PUB_DSB_REF_CONT_U+" WHERE FPUBLISHID=?";

	/**
	 * Parameter order puts FCONTENT before FCONTENTINDEX, unlike the other chunk inserts, so bind
	 * the content fourth and the index fifth.
	 */
	public static final String INSERT_PUB_DSB_REF_SUBJECT_MODEL = "INSERT INTO "+T_ABI_PUB_DSB_REF_SMODEL+" (FID, FPUBLISHID, FREFUID, FCONTENT, FCONTENTINDEX) VALUES(?, ?, ?, ?, ?)";
	public static final String LOAD_PUB_DSB_REF_SUBJECT_MODEL = "SELECT FCONTENT FROM "+T_ABI_PUB_DSB_REF_SMODEL+" WHERE FPUBLISHID = ? AND FREFUID = ? ORDER BY FCONTENTINDEX ASC";
	/**
	 * Removes the subject-model rows of every reference in the publish, because FREFUID is not in
	 * the filter.
	 */
	public static final String DELETE_PUB_DSB_REF_SUBJECT_MODEL = "DELETE FROM "+T_ABI_PUB_DSB_REF_SMODEL+" WHERE FPUBLISHID=?";
	
	public static final String INSERT_PUB_DSB_REF_SUBJECT_FILE = "INSERT INTO "+T_ABI_PUB_DSB_REF_SFILE+" (FID, FPUBLISHID, FREFUID, FENTITYNAME, FFILEPATH, FEXTRACTDATATIME) VALUES(?, ?, ?, ?, ?, ?)";
	public static final String LOAD_PUB_DSB_REF_SUBJECT_FILE = "SELECT FID, FPUBLISHID, FREFUID, FENTITYNAME, FFILEPATH, FEXTRACTDATATIME FROM "+T_ABI_PUB_DSB_REF_SFILE+" WHERE FPUBLISHID = ? AND FREFUID = ?";
	public static final String LOAD_PUB_DSB_REF_SUBJECT_FILE_BY_PUBLISH_ID = "SELECT FID, FPUBLISHID, FREFUID, FENTITYNAME, FFILEPATH, FEXTRACTDATATIME FROM "+T_ABI_PUB_DSB_REF_SFILE+" WHERE FPUBLISHID = ?";
	/**
	 * Like DELETE_PUB_DSB_REF_SUBJECT_MODEL, this clears all references of a publish at once.
	 */
	public static final String DELETE_PUB_DSB_REF_SUBJECT_FILE = "DELETE FROM "+T_ABI_PUB_DSB_REF_SFILE+" WHERE FPUBLISHID = ?";
	public static final String SELECT_PUB_DSB_REF_PK = "SELECT FID, FUID, FREFTOID, FFULLPATH, FREFTYPE FROM "+T_ABI_PUB_DSB_REF+" WHERE FPUBLISHID=? AND FUID=?";
	
	/**
	 * Bind order is new FREFTOID, new FFULLPATH, then FUID, then FPUBLISHID.
	 */
	public static final String UPDATE_REF_INFO = "UPDATE T_ABI_Pub_Dsb_REF" + 
													" SET FREFTOID = ?, FFULLPATH = ?" +
													" WHERE FUID = ? AND FPUBLISHID = ?" ;
	
	/**
	 * FOWNERID is compared with a bound value, so rows with no matching publish row (a null owner)
	 * drop out despite the LEFT JOIN. A full path that is null or exactly one space is skipped,
	 * and the second parameter is a reference type to exclude.
	 */
	public static final String LOAD_FULLPATH_NOT_NULL_REF = "SELECT DSBREF.FID, FPUBLISHID, FUID, FREFTOID, FFULLPATH, FREFTYPE" +
															" FROM T_ABI_PUB_DSB_REF DSBREF" +
															" LEFT JOIN T_ABI_PUBLISH PUB" +
															" ON DSBREF.FPUBLISHID=PUB.FID" +
															" WHERE FOWNERID=?" +
															" AND DSBREF.FFULLPATH IS NOT NULL" +
															" AND DSBREF.FFULLPATH !=' '"+
															" AND DSBREF.FREFTYPE != ?";
	
	/**
	 * Returns each distinct target id once, taken from references of the given type whose publish
	 * carries the given tag id.
	 */
	public static final String SELECT_PUBLISH_DSB_RETALIVE_THEME = "SELECT DISTINCT DSBREF.FREFTOID" +
				  													" FROM T_ABI_PUB_DSB_REF DSBREF" + 
				  													" LEFT JOIN T_ABI_PUBLISH PUB" + 
				  													" ON DSBREF.FPUBLISHID = PUB.FID" + 
				  													" WHERE PUB.FTAGID = ?" +
				  													" AND DSBREF.FREFTYPE = ?" ;
	
	/**
	 * Returns one FID per reference that points at the id, so the row count is the number of
	 * references to it.
	 */
	public static final String LOAD_IMAGE_REF_TIMES = "SELECT FID FROM T_ABI_PUB_DSB_REF WHERE FRefToId = ?";
	
	/**
	 * FREFTYPE is matched with LIKE, so a pattern with % may be bound; the third parameter limits
	 * results to publishes with that owner.
	 */
	public static final String LOAD_REF_INFO_BY_REFTOID_AND_USERID = "SELECT R.FID, FUID,FRefToId,FFullPath,FRefType,FPublishId"
			+ " FROM T_ABI_PUB_DSB_REF R"
			+ " left join T_ABI_PUBLISH B"
			+ " ON R.FPUBLISHID = B.FID"
			+ " WHERE R.FREFTOID = ? AND R.FREFTYPE LIKE ? AND B.FOWNERID = ?";

	/**
	 * Same as LOAD_REF_INFO_BY_REFTOID_AND_USERID without the owner filter, so it spans every
	 * owner.
	 */
	public static final String LOAD_REF_INFO_BY_REFTOID = "SELECT R.FID, FUID,FRefToId,FFullPath,FRefType,FPublishId"
		+ " FROM T_ABI_PUB_DSB_REF R"
		+ " left join T_ABI_PUBLISH B"
		+ " ON R.FPUBLISHID = B.FID"
		+ " WHERE R.FREFTOID = ? AND R.FREFTYPE LIKE ?";

	/**
	 * Looks up by full path instead of target id; the type is again a LIKE pattern and the owner
	 * comes from the joined publish.
	 */
	public static final String LOAD_REF_INFO_BY_FULLPATH_AND_USERID = "SELECT FUID,FRefToId,FFullPath,FRefType,FPublishId"
																+ " FROM T_ABI_PUB_DSB_REF R"
																+ " left join T_ABI_PUBLISH B"
																+ " ON R.FPUBLISHID = B.FID"
																+ " WHERE R.FFULLPATH = ? AND R.FREFTYPE LIKE ? AND B.FOWNERID = ?";
	
	public static final String LOAD_REF_INFO_BY_FULLPATH = "SELECT FUID,FRefToId,FFullPath,FRefType,FPublishId"
		+ " FROM T_ABI_PUB_DSB_REF R"
		+ " left join T_ABI_PUBLISH B"
		+ " ON R.FPUBLISHID = B.FID"
		+ " WHERE R.FFULLPATH = ? AND R.FREFTYPE LIKE ?";
	
	// 加载模块对应的模型
	public static final String LOAD_SCHEMA_REF = "SELECT FUID,FRefToId,FFullPath,FRefType" +
												 " FROM T_ABI_PUB_DSB_REF" + 
												 " WHERE FPublishId = ?";

	/**
	 * Has the same effect as DELETE_PUB_DSB_REF_BY_PUBLISHID and removes every reference of the
	 * publish.
	 */
	public static final String DELETE_SCHEMA_REF = "DELETE FROM T_ABI_PUB_DSB_REF" +
												   " WHERE FPublishId = ?";
	
	/**
	 * Targets one row by its FId rather than by publish id and FUID.
	 */
	public static final String UPDATE_OUT_SIDE_REF_INFO = "UPDATE T_ABI_Pub_Dsb_REF" +  
													" SET FRefToId = ?, FFullPath = ?" +
													" WHERE FId = ?";
	
	/**
	 * Matches only rows whose FRefToId is a single space and whose FRefType equals the bound type
	 * exactly.
	 */
	public static final String LOAD_REF_INFO_BY_FULLPATH_AND_WIDTHOUT_USERID = "SELECT FId,FUID,FRefToId,FFullPath,FRefType FROM T_ABI_PUB_DSB_REF WHERE FFullPath = ? AND FRefToId =' ' AND FRefType = ?";
	
	public static final String UPDATE_REF_REFTOID_BY_ID = "UPDATE T_ABI_PUB_DSB_REF SET FRefToId = ?, FFullPath = ? WHERE FId = ?";
	
	/**
	 * Exact FRefType equality here, unlike the LIKE lookups above.
	 */
	public static final String LOAD_REF_INFO_BY_REFTOID_AND_REFTYPE = "SELECT FId, FUID,FRefToId,FFullPath,FRefType FROM T_ABI_PUB_DSB_REF WHERE FRefToId = ? AND FRefType = ?";
	
	public static final String UPDATE_REF_FULLPATH_BY_ID = "UPDATE T_ABI_PUB_DSB_REF SET FRefToId = ?, FFullPath = ? WHERE FId = ?";

}
