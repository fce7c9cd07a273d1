/*
 * Collects the SQL text for database connection records in T_ABI_DBINFO and their reference
 * records in T_ABI_DBINFO_REF and T_ABI_M_EXISTING_SRC_REF. Each constant is a statement with
 * positional placeholders, so a caller must bind values in exactly the column order written in the
 * string. FSHARED holds the sharing mode and is filtered as text: '0' is excluded from one list
 * load, and '1' means shared with all, the same value DBPermissionDao.isSharedAll tests.
 */
package com.dornemex.abi.dbmanage.dao;

/**
 * Holds only static final strings. DELETE_REFERENCE_BY_FROMIDS is incomplete on its own because it
 * ends in "IN ". The caller appends a parenthesized placeholder list and binds FFROMTYPE first,
 * then the ids, e.g. " (?,?)" for two ids gives three parameters. Among single-connection loads
 * only LOAD_DBCONNECTION_FOR_PERM returns FSHARED, and UPDATE_DBCONNECTION never changes it.
 */
public class SQLConstant {
	
	/**
	 * Table name alone, with no statement; the fixed statements below spell the name out rather
	 * than referring to this constant.
	 */
	public static final String T_ABI_DBINFO = "T_ABI_DBINFO";
	
	/** 增加数据库连接 */
	public static final String SAVE_DBCONNECTION = "INSERT INTO T_ABI_DBINFO (FID, FNAME, FCREATORID, FCONTENT, FDBSOURCETYPE, FCREATETIME, FMODIFIERID, FMODIFYTIME, FHASHCODE, FSHARED) VALUES (?,?,?,?,?,?,?,?,?,?)";
	
	/** 查询 FSHARED字段*/
	public static final String LOAD_CONNECTION_PERM_TYPE = "SELECT FSHARED FROM T_ABI_DBINFO WHERE FID = ?";
	
	/** 加载FSHARED不为0的数据库连接 */
	public final static String LOAD_DBSOURCE_DBCONNECTIONS = "SELECT FID, FNAME, FCONTENT, " +
			"FDBSOURCETYPE, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFYTIME, FSHARED  FROM T_ABI_DBINFO where fshared <> '0' ORDER BY FCREATETIME desc";
	
	/** 加载数据库连接，不包括数据中心FDBSOURCETYPE=1的数据源 */
	public final static String LOAD_DBSOURCE_DBCONNECTIONS_WITHOUT_DBCENTER = "SELECT FID, FNAME, FCONTENT, " +
			"FDBSOURCETYPE, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFYTIME, FSHARED FROM T_ABI_DBINFO WHERE FDBSOURCETYPE <> 1 ORDER BY FCREATETIME desc";
	
	/** 加载全部数据库连接，包括“业务元数据数据源” */
	public final static String LOAD_DBSOURCE_DBCONNECTIONS_WITH_BIZMETA = "SELECT FID, FNAME, FCONTENT, " +
			"FDBSOURCETYPE, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFYTIME, FSHARED FROM T_ABI_DBINFO ORDER BY FCREATETIME desc";
	
	/** 加载所有数据库连接的ID和FDBSOURCETYPE */
	public final static String LOAD_DBSOURCE_DBCONNECTIONS_ID = "SELECT FID, FDBSOURCETYPE FROM T_ABI_DBINFO";
			
	/** 加载一个数据库连接 */
	public static final String LOAD_DBCONNECTION = "SELECT FID, FNAME, FCONTENT, FDBSOURCETYPE, " +
			"FCREATORID, FCREATETIME, FMODIFIERID, FMODIFYTIME, FHASHCODE FROM T_ABI_DBINFO WHERE FID=?";	
	
	//for check permission
	public static final String LOAD_DBCONNECTION_FOR_PERM = "SELECT FID, FNAME, FCONTENT, FDBSOURCETYPE, " +
			"FCREATORID, FCREATETIME, FMODIFIERID, FMODIFYTIME, FHASHCODE, FSHARED FROM T_ABI_DBINFO WHERE FID=? and FSHARED = '1'";
	
	//for check duplicate
	public static final String LOAD_DBCONNECTION_BYNAME = "SELECT FID, FNAME, FCONTENT, FDBSOURCETYPE, " +
			"FCREATORID, FCREATETIME, FMODIFIERID, FMODIFYTIME FROM T_ABI_DBINFO WHERE FNAME=?";
	
	/**
	 * Matches on FHASHCODE instead of the name match in LOAD_DBCONNECTION_BYNAME. FDBSOURCETYPE is
	 * selected last here, so a reader that uses column indexes instead of names must follow this
	 * order.
	 */
	public static final String LOAD_DBCONNECTION_BYHASHCODE = "SELECT FID, FNAME, FCONTENT, " +
			"FCREATORID, FCREATETIME, FMODIFIERID, FMODIFYTIME, FDBSOURCETYPE FROM T_ABI_DBINFO WHERE FHASHCODE=?";
	
	/** 删除一个数据库连接 */
	public static final String DELETE_DBCONNECTION = "DELETE FROM T_ABI_DBINFO WHERE FID=?";
	
	/** 更新一个数据库连接信息 */
	public static final String UPDATE_DBCONNECTION = "UPDATE T_ABI_DBINFO SET FNAME=?, FMODIFIERID=?, FCONTENT=?, FMODIFYTIME=?, FHASHCODE=? WHERE FID=?";	
	
	/** 更新该数据源的授权方式，如果为1代表全部共享 */
	public static final String UPDATE_DBCONNECTION_PERM = "UPDATE T_ABI_DBINFO SET FSHARED = ? WHERE FID = ?";	
	
	/** 保存引用关系 */
	public static final String SAVE_REFERENCE = "INSERT INTO T_ABI_DBINFO_REF (FID, FFROMID, FTOID, FHASHCODE, " +
			"FFROMTYPE, FCREATORID, FCREATETIME) VALUES (?,?,?,?,?,?,?)";
	
	/** 更新引用关系 */
	public static final String UPDATE_REFERENCE = "UPDATE T_ABI_DBINFO_REF SET FFROMID=?, FTOID=?, FHASHCODE=?, " +
			"FFROMTYPE=?, FCREATORID=?, FCREATETIME=? WHERE FID=?";
	
	/** 根据HashCode修改引用关系中值为FTOID的属性 */
	public static final String UPDATE_REFERENCE_FTOID_BY_HASHCODE = "UPDATE T_ABI_DBINFO_REF SET FTOID=? WHERE FHASHCODE=?";
	
	/** 根据FTOID修改引用关系中值为HashCode的属性 */
	public static final String UPDATE_REFERENCE_HASHCODE_BY_FTOID = "UPDATE T_ABI_DBINFO_REF SET FHASHCODE=? WHERE FTOID=?";
	
	/** 查找某个数据库连接的引用关系 */
	public static final String LOAD_REFERENCE_BY_TOID = "SELECT FID, FFROMID, FTOID, FHASHCODE, " +
			"FFROMTYPE, FCREATORID, FCREATETIME FROM T_ABI_DBINFO_REF WHERE FTOID=?";	
	
	/** 加载建模项目中某个数据库连接的引用 */
	public static final String LOAD_MODELER_REFERENCE_BY_TOID = "SELECT FID, FSOURCEID, FREFID, FTYPE, " +
			"FPATH, FHASHCODE, FCREATORID, FCREATETIME FROM T_ABI_M_EXISTING_SRC_REF WHERE FREFID=? and FTYPE = '5'";	
	
	/** 查找与某个数据库连接Hashcode相同的引用关系 */
	public static final String LOAD_REFERENCE_BY_HASHCODE = "SELECT FID, FFROMID, FTOID, FHASHCODE, " +
			"FFROMTYPE, FCREATORID, FCREATETIME FROM T_ABI_DBINFO_REF WHERE FHASHCODE=?";	
	
	/** 根据引用的FFROMID和FFROMTYPE查找数据库引用 */
	public static final String LOAD_REFERENCE_BY_FROMID = "SELECT FID, FFROMID, FTOID, FHASHCODE, " +
			"FFROMTYPE, FCREATORID, FCREATETIME FROM T_ABI_DBINFO_REF WHERE FFROMID=? AND FFROMTYPE=?";	
	
	/** 根据引用的FFROMID和FFROMTYPE删除数据库引用 */
	public static final String DELETE_REFERENCE_BY_FROMID = "DELETE FROM T_ABI_DBINFO_REF WHERE FFROMID=? AND FFROMTYPE=?";
	
	/** 根据引用的FFROMTYPE和FFROMID批量删除数据库引用 */
	public static final String DELETE_REFERENCE_BY_FROMIDS = "DELETE FROM T_ABI_DBINFO_REF WHERE FFROMTYPE=? AND FFROMID IN ";	
}
