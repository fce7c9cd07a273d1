/*
 * Holds SQL text as string constants for DAO code that stores schemas across a base table, a
 * per-user relation table, an ordered content table, a reference table and two sharing tables,
 * plus some publish, theme and push lookups. Each statement uses positional ? parameters that the
 * caller must bind in the order they appear in the text. Several statements are templates: some
 * carry a "#1" token and one ends in a bare WHERE, so the caller must finish the text before
 * executing it. Deletes keyed by business tag find their schema ids through a subselect on
 * T_ABI_SASCHEMA, so they must run before the schema rows themselves are deleted.
 */
package com.dornemex.abi.schema.dao;

/**
 * Has only static final strings and no instance state, so every member can be read directly
 * through the class.
 */
public class SqlContant {
	/**
	 * Only some statements build their table name from this constant; others spell the schema
	 * table literally, so changing this value does not rename the table everywhere.
	 */
	public final static String SCHEMA_TABLE_NAME = "T_ABI_SASchema";

	/**
	 * 根据方案id清除方案实体
	 */
	public final static String CLEAR_SCHEMA_ATTR_BY_FID = "DELETE FROM "
			+ SCHEMA_TABLE_NAME + " WHERE FID=?";

	/**
	 * 根据方案id清除方案内容
	 */
	public final static String CLEAR_SCHEMA_CONTENT_BY_FID = "DELETE FROM T_ABI_SAContent WHERE FSCHEMAID=?";

	/**
	 * 根据业务类型清除方案
	 */
	public final static String CLEAR_SCHEMA_ATTR_BY_BIZTAG = "DELETE FROM "
			+ SCHEMA_TABLE_NAME + " WHERE FBIZTAG=?";

	/**
	 * 根据业务类型清除方案内容
	 */
	public final static String CLEAR_SCHEMA_CONTENT_BY_BIZTAG = "DELETE FROM T_ABI_SAContent WHERE FSCHEMAID IN (SELECT FID FROM "
			+ "T_ABI_SASCHEMA WHERE FBIZTAG = ?)";

	/**
	 * 根据业务类型清除方案关系表
	 */
	public final static String CLEAR_SCHEMA_RELATION_BY_BIZTAG = "DELETE FROM T_ABI_SARelation WHERE FSCHEMAID IN (SELECT FID FROM "
			+ "T_ABI_SASCHEMA WHERE FBIZTAG = ?)";

	/**
	 * 根据方案id清除方案关系表
	 */
	public final static String CLEAR_SCHEMA_RELATION_BY_SCHEMAID = "DELETE FROM T_ABI_SARelation WHERE FSCHEMAID=?";

	/**
	 * 检查是否具有方案读取权限
	 */

	public final static String CHECK_SCHEMA_RELATION_BY_SCHEMAID_USERID = "SELECT FSCHEMAID FROM T_ABI_SARelation WHERE FSCHEMAID=? AND FUSERID=?";
	
	/**
	 * 删除当前方案的所有共享权限
	 */
	public final static String DELETE_SCHEME_SHARE_PERM = "DELETE FROM T_ABI_SHARE_SCHEME_PERM WHERE FSCHEMEID = ?";
	
	/**
	 * 删除当前方案的所有共享记录
	 */
	public final static String DELETE_SHARE_SCHEME_INFO = "DELETE FROM T_ABI_SHARE_SCHEME_INFO WHERE FSCHEMEID = ?";
	
	/**
	 * 插入属性
	 */
	public final static String INSERT_SCHEMA_ATTR = "INSERT INTO "
			+ SCHEMA_TABLE_NAME
			+ " (FID, FSCHEMANAME,FBIZTAG,FSOURCE,FSCHEMATYPE,FCREATETIME,FLASTUPDATETIME,FSEQ) VALUES(?,?,?,?,?,?,?,?)";

	/**
	 * 更新属性
	 */
	public final static String UPDATE_SCHEMA_ATTR = "UPDATE " + SCHEMA_TABLE_NAME
			+ " SET FSCHEMANAME = ? , FBIZTAG = ?, FSOURCE = ?, FSCHEMATYPE = ?, FLASTUPDATETIME = ?, FSEQ = ? WHERE FID = ?";

	/**
	 * 插入关系表
	 */
	public final static String INSERT_SCHEMA_RELATION = "INSERT INTO T_ABI_SARelation (FSCHEMAID, FUSERID, FISDEFAULT) VALUES(?,?,?)";

	/**
	 * 更新关系表
	 */
	public final static String UPDATE_SCHEMA_ATTRS = "UPDATE T_ABI_SARelation SET FISDEFAULT= ? WHERE FSCHEMAID= ? and FUSERID=?";

	/**
	 * 检查名称是否重复
	 */
	public final static String CHECK_SHCEMA_NAME = "SELECT FSCHEMANAME from T_ABI_SASchema  LEFT JOIN T_ABI_SARelation ON T_ABI_SASchema.FID = T_ABI_SARelation.FSCHEMAID  where FSCHEMANAME=? and FBIZTAG = ? "
			+ " and (FUSERID = ? or FUSERID is null) and FSOURCE = ? and fschematype = ?";

	/**
	 * 检查名称是否重复(含系统方案）
	 */
	public final static String CHECK_SHCEMA_NAME_BY_BIZTAG = "SELECT FSCHEMANAME from T_ABI_SASchema  where FSCHEMANAME=? and FBIZTAG = ? and FSOURCE = ? and fschematype = ?";

	/**
	 * 发布场景取方案表
	 */
	public final static String LOAD_PUBLISH_SCHEMA_ATTRS = "SELECT DISTINCT T_ABI_SASchema.FID,FSCHEMANAME,FBIZTAG,FSCHEMATYPE,FCREATETIME,FLASTUPDATETIME,FUSERID,FISDEFAULT,FSOURCE,FSEQ "
			+ " FROM T_ABI_SASchema  LEFT JOIN T_ABI_SARelation ON T_ABI_SASchema.FID = T_ABI_SARelation.FSCHEMAID and (FUSERID = ? or FUSERID = ?) where FBIZTAG = ? and "
			+ "(FUSERID = ? or FUSERID = ? or (FUSERID is null and fschematype = '2')) and FSOURCE = ? "
			+ "ORDER BY FSEQ DESC, FSCHEMATYPE DESC , FCREATETIME DESC";

	/**
	 * Binds user id, business tag, source. The user test sits in the ON clause, so schemas with no
	 * relation row for that user still appear, with null FUSERID and FISDEFAULT. The three literal
	 * '0' columns give the same column set as LOAD_BILL_SCHEMA_ATTRS and LOAD_SHARED_SCHEMA_ATTRS,
	 * so one row reader can handle all three.
	 */
	public final static String LOAD_SCHEMA_ATTRS = "SELECT DISTINCT T_ABI_SASCHEMA.FID,FSCHEMANAME,FBIZTAG,FSCHEMATYPE,FCREATETIME,FLASTUPDATETIME,FUSERID,FISDEFAULT,FSOURCE,FSEQ,"
			+ "'0' AS FISHIDDEN,'0' AS FISSHARED, '0' AS FISSHAREDSCHEME "
			+ " FROM T_ABI_SASCHEMA  LEFT JOIN T_ABI_SARELATION ON T_ABI_SASCHEMA.FID = T_ABI_SARELATION.FSCHEMAID"
			+ " AND FUSERID = ? "
			+ " WHERE FBIZTAG = ? AND FSOURCE = ? ORDER BY FSEQ DESC, FSCHEMATYPE DESC , FCREATETIME DESC";

	/**
	 * Binds six values: two user ids for the join, the business tag, the same two user ids again
	 * for the filter, then the source. FISSHARED is '1' when any permission row names the schema.
	 * The DISTINCT subquery keeps one row per scheme id, so several permission rows do not
	 * multiply the output. A row with no relation survives only when its type is '2'.
	 */
	public final static String LOAD_BILL_SCHEMA_ATTRS = "SELECT DISTINCT T_ABI_SASCHEMA.FID,FSCHEMANAME,FBIZTAG,FSCHEMATYPE,FCREATETIME,FLASTUPDATETIME,FUSERID,FISDEFAULT,FSOURCE,"
			+ "FSEQ, CASE WHEN TQSSP.FSCHEMEID IS NOT NULL THEN '1'ELSE '0' END AS FISSHARED, '0' AS FISHIDDEN, '0' AS FISSHAREDSCHEME"
			+ " FROM T_ABI_SASCHEMA  LEFT JOIN T_ABI_SARELATION ON T_ABI_SASCHEMA.FID = T_ABI_SARELATION.FSCHEMAID"
			+ " AND (FUSERID = ? OR FUSERID = ?) "
			+ " LEFT JOIN (SELECT DISTINCT FSCHEMEID FROM T_ABI_SHARE_SCHEME_PERM) TQSSP ON  TQSSP.FSCHEMEID = T_ABI_SASCHEMA.FID "
			+ " WHERE FBIZTAG = ? AND (FUSERID = ? OR FUSERID = ? OR (FUSERID IS NULL AND FSCHEMATYPE = '2')) AND FSOURCE = ? ORDER BY FSEQ DESC, FSCHEMATYPE DESC, FCREATETIME DESC";
	/**
	 * 取所有用户可见的已共享方案
	 */
	public final static String LOAD_SHARED_SCHEMA_ATTRS = "SELECT DISTINCT TQSSI.FSCHEMEID AS FID, TQS.FSCHEMANAME AS FSCHEMANAME, TQS.FBIZTAG AS FBIZTAG, TQS.FSCHEMATYPE AS FSCHEMATYPE, TQS.FCREATETIME AS FCREATETIME, TQS.FLASTUPDATETIME AS FLASTUPDATETIME, TQS2.FUSERID AS FUSERID, TQSSI.FISDEFAULT AS FISDEFAULT, TQS.FSOURCE AS FSOURCE, TQSSI.FSEQ AS FSEQ, '0' AS FISSHARED, '1' AS FISSHAREDSCHEME, TQSSI.FISHIDDEN AS FISHIDDEN FROM T_ABI_SHARE_SCHEME_INFO TQSSI INNER JOIN T_ABI_SASCHEMA TQS ON TQS.FID = TQSSI.FSCHEMEID AND TQSSI.FSHAREUSERID = ? AND TQS.FBIZTAG = ? AND TQS.FSOURCE = ? LEFT JOIN T_ABI_SARELATION TQS2 ON TQS2.FSCHEMAID = TQSSI.FSCHEMEID WHERE TQS2.FUSERID != ? ORDER BY TQSSI.FSEQ DESC";
			
	
	/**
	 * Binds user id, then business tag; there is no source filter and no DISTINCT. It sorts
	 * ascending by type and then creation time, the opposite direction from the other loaders in
	 * this class.
	 */
	public final static String LOAD_SCHEMA_ATTRS_BYBIZTAG = "SELECT T_ABI_SASCHEMA.FID,FSCHEMANAME,FBIZTAG,FUSERID,FSCHEMATYPE,FSOURCE,FISDEFAULT,FSEQ "
			+ " FROM T_ABI_SASCHEMA  LEFT JOIN T_ABI_SARELATION ON T_ABI_SASCHEMA.FID = T_ABI_SARELATION.FSCHEMAID AND T_ABI_SARELATION.FUSERID = ? WHERE FBIZTAG = ? "
			+ "ORDER BY T_ABI_SASCHEMA.FSCHEMATYPE ASC , T_ABI_SASCHEMA.FCREATETIME ASC";

	/**
	 * Binds user id, business tag, source, and returns only type '2' schemas. Because the user
	 * test is in the ON clause, FUSERID and FISDEFAULT hold that user's relation values or null
	 * when the user has no relation row.
	 */
	public final static String FIND_SCHEMA_ATTRS_BYBIZTAG = "select fid,fschemaname,fbiztag,fschematype,fsource,fseq,fuserid,fisdefault from t_abi_saschema "
			+ "left join t_abi_sarelation on t_abi_saschema.fid = t_abi_sarelation.fschemaid and fuserid = ? where fbiztag = ? and fsource = ? and fschematype = '2'"
			+ " ORDER BY FSEQ DESC , FSCHEMATYPE DESC , FCREATETIME DESC";
	
	/**
	 * Binds only the business tag and joins nothing, so the rows carry no FUSERID or FISDEFAULT
	 * columns for the caller to read.
	 */
	public final static String FIND_SCHEMA_ATTRS_BYBIZTAG_WITHOUT_SOURCE = "select fid,fschemaname,fbiztag,fschematype,fsource,fseq from t_abi_saschema where fbiztag = ? and fschematype = '2'"
			+ " ORDER BY FSEQ DESC , FSCHEMATYPE DESC , FCREATETIME DESC";
	
	/**
	 * Binds user id, business tag, source. The fisdefault = '1' test in WHERE drops rows whose
	 * relation join found nothing, so the result holds only type '2' schemas this user has marked
	 * default, and is empty if there are none.
	 */
	public final static String FIND_DEFAULT_IN_PUBLISHSCHEMA = "select fid,fschemaname,fbiztag,fschematype,fsource,fseq,fuserid,fisdefault from t_abi_saschema "
			+ "left join t_abi_sarelation on t_abi_saschema.fid = t_abi_sarelation.fschemaid and fuserid = ? where fbiztag = ? and fsource = ? and fschematype = '2' and fisdefault = '1'";
	
	/**
	 * Binds four values in order: user id for the join, business tag, then two user ids for the
	 * filter. Unlike LOAD_SCHEMA_ATTRS it applies no FSOURCE filter, so rows from every source for
	 * the tag are returned.
	 */
	public final static String LOAD_SCHEMA_ATTRS_WITHOUT_SOURCE = "SELECT DISTINCT T_ABI_SASchema.FID,FSCHEMANAME,FBIZTAG,FSCHEMATYPE,FCREATETIME,FLASTUPDATETIME,FUSERID,FISDEFAULT,FSOURCE,FSEQ "
			+ " FROM T_ABI_SASchema  LEFT JOIN T_ABI_SARelation ON T_ABI_SASchema.FID = T_ABI_SARelation.FSCHEMAID and FUSERID = ? where FBIZTAG = ? and "
			+ "(FUSERID = ? or FUSERID = ? or (FSCHEMATYPE ='2' and FUSERID IS null )) "
			+ "ORDER BY FSEQ DESC, FSCHEMATYPE DESC , FCREATETIME DESC";

	// 只能取出当前用户的相关数据, 不能取到所有关联的
	public final static String LOAD_SCHEMA_ATTRS_BYBIZTAGANDSOURCE = "SELECT T_ABI_SASchema.FID,FSCHEMANAME,FBIZTAG,FUSERID,FSCHEMATYPE,FISDEFAULT "
			+ " FROM T_ABI_SASchema  LEFT JOIN T_ABI_SARelation ON T_ABI_SASchema.FID = T_ABI_SARelation.FSCHEMAID "
			+ " WHERE FBIZTAG = ? AND FUSERID=? AND FSOURCE = ?";

	/**
	 * 插入方案内容
	 */
	public final static String INSERT_SCHEMA_CONTENT = "INSERT INTO T_ABI_SAContent (FSCHEMAID,FCONTENTINDEX,FCONTENT) VALUES(?,?,?)";

	/**
	 * 载入方案内容
	 */
	public final static String LOAD_SHCEMA_CONTENT = "SELECT FSCHEMAID, FCONTENTINDEX, FCONTENT FROM T_ABI_SAContent WHERE FSCHEMAID=? "
			+ "ORDER BY FCONTENTINDEX ASC";

	/**
	 * 根据业务id挑选出这个人默认的方案
	 */

	public final static String GET_DEFAULT_USERPLAN = "SELECT T_ABI_SASchema.FID FROM T_ABI_SASchema LEFT JOIN T_ABI_SARelation ON T_ABI_SASchema.FID = T_ABI_SARelation.FSCHEMAID where fisdefault = '1'"
			+ " and FBIZTAG = ? and FUSERID = ? and (FSCHEMATYPE ='2' or FSCHEMATYPE ='1') and FSOURCE = ?";

	/**
	 * Binds business tag, user id, source, and returns ids of type '2' schemas that user has
	 * marked default. It differs from GET_DEFAULT_USERPLAN only by excluding type '1'.
	 */
	public final static String GET_DEFAULT_PERMISSION = "select fid from t_abi_saschema "
			+ "left join t_abi_sarelation on t_abi_saschema.fid = t_abi_sarelation.fschemaid where fisdefault = '1' and fbiztag = ? "
			+ "and fuserid = ? and fschematype = '2' and fsource = ?";

	/**
	 * 获取当前用户默认方案
	 */
	public final static String GET_DEFAULT_USER_SCHEMA = "SELECT T_ABI_SASCHEMA.FID FROM T_ABI_SASCHEMA INNER JOIN T_ABI_SARELATION "
			+ "ON T_ABI_SASCHEMA.FID = T_ABI_SARELATION.FSCHEMAID WHERE FISDEFAULT = '1' AND FBIZTAG = ? AND (FUSERID = ? OR FUSERID = ?) AND FSOURCE = ? "
			+ "UNION "
			+ "SELECT TQSSI.FSCHEMEID FROM T_ABI_SHARE_SCHEME_INFO TQSSI INNER JOIN T_ABI_SASCHEMA TQS ON TQS.FID = TQSSI.FSCHEMEID WHERE TQSSI.FSHAREUSERID = ? AND TQSSI.FISDEFAULT = '1' AND TQS.FBIZTAG = ? AND TQS.FSOURCE = ? AND TQSSI.FISHIDDEN != '1'";

	/**
	 * Binds user id, business tag, source. It starts from the relation table, so it yields the
	 * schema ids the user has flagged default; callers can test for an empty result to learn
	 * whether any default exists.
	 */
	public final static String HAS_USER_DEFALUT_SCHEMA = "select sar.FSCHEMAID from T_ABI_SARelation sar left join T_ABI_SASchema sa on sa.FID = sar.FSCHEMAID where "
			+ "fuserid = ? and FBIZTAG = ? and FSOURCE = ? and FISDEFAULT ='1'";

	/**
	 * 获取那种业务默认系统方案
	 */

	public final static String GET_SYSTEM_SCHEMAID = "SELECT DISTINCT FID, FCREATETIME from T_ABI_SASchema " + " where FSCHEMATYPE ='2' "
			+ "and FBIZTAG = ? and FSOURCE = ? ORDER BY FCREATETIME DESC";

	/**
	 * 取消某人在指定方案上的默认标记
	 */

	public final static String SET_NONDEFAULT_SCHEMA = "UPDATE T_ABI_SARelation SET FISDEFAULT ='0' WHERE FSCHEMAID =? AND (FUSERID=? or FUSERID=?)";

	/**
	 * 所有用户共享方案的默认方案设置与清除
	 */
	public final static String SET_SHARED_SCHEME_NO_DEFAULT = "UPDATE T_ABI_SHARE_SCHEME_INFO SET FISDEFAULT = '0' WHERE FSHAREUSERID = ? AND FSCHEMEID = ?";

	/**
	 * Binds sharing user and then scheme id, the opposite order from HIDE_THE_SCHEME, which takes
	 * the scheme id first. It pairs with SET_SHARED_SCHEME_NO_DEFAULT, which clears the same flag.
	 */
	public final static String SET_SHARED_SCHEME_DEFAULT = "UPDATE T_ABI_SHARE_SCHEME_INFO SET FISDEFAULT = '1' WHERE FSHAREUSERID = ? AND FSCHEMEID = ?";

	/**
	 * 更新字段时间
	 */

	public final static String UPDATE_SCHEMA_LASTUPDATETIME = "UPDATE T_ABI_SASchema SET FLASTUPDATETIME =? WHERE FID= ?";

	/**
	 * 根据fid查找某个方案
	 */
	public final static String FIND_SCHEMA_BYID = "SELECT A.*, TQS.FUSERID FROM (SELECT FID,FSCHEMANAME,FBIZTAG,FSCHEMATYPE,FSOURCE FROM T_ABI_SASCHEMA WHERE FID=?) A" +
			" LEFT JOIN T_ABI_SARELATION TQS ON TQS.FSCHEMAID = A.FID";
	
	/**
	 * 判断是否已对指定用户共享该方案
	 */
	public final static String CHECK_SHARE_EXIST = "SELECT 1 FROM T_ABI_SHARE_SCHEME_INFO WHERE FSCHEMEID = ? AND FSHAREUSERID = ?";
	
	/**
	 * 根据fid重命名方案
	 */
	public final static String RENAME_SCHEMA_BYID = "update t_abi_saschema SET FSCHEMANAME=? WHERE FID = ?";

	/**
	 *
	 * 方案关联关系表
	 */

	public final static String SCHEMA_REF_TABLE_NAME = "T_ABI_Schema_Ref";

	/**
	 * 插入关系
	 */
	public final static String INSERT_SCHEMA_REF = "INSERT INTO " + SCHEMA_REF_TABLE_NAME
			+ " (FID,FUID,FSchemaID,FRefToID,FFullPath,FRefType) VALUES(?,?,?,?,?,?)";

	/**
	 * 根据方案id查询出refDto
	 */
	public final static String LOAD_SCHEMA_REF = "SELECT FID, FUID,FRefToId,FFullPath,FRefType FROM " + SCHEMA_REF_TABLE_NAME
			+ " WHERE FSchemaID=?";

	/**
	 * 根据shcemaid删除 refDto
	 */
	public final static String DELETE_SCHEMA_REF = "DELETE FROM T_ABI_Schema_Ref WHERE FSchemaID=?";

	/**
	 * 更新SchemaRef
	 */
	public final static String UPDATE_SCHEMA_REF = "UPDATE T_ABI_Schema_Ref SET FRefToID = ?, FFullPath = ? WHERE FId = ?";

	/**
	 *
	 * 合并方案时获取方案关联表的内容
	 */
	public final static String LOAD_SCHEMA_REF_BY_TAGID = "SELECT ref.FUID,ref.FRefToId,ref.FFullPath,ref.FRefType FROM T_ABI_Schema_Ref ref "
			+ "LEFT JOIN T_ABI_SASchema sa ON ref.FSCHEMAID = sa.FID  where sa.FBIZTAG = ? and sa.FSOURCE = ?";

	/**
	 * Binds one business tag and deletes references for every schema carrying that tag, whatever
	 * its source or type. The subselect reads T_ABI_SASCHEMA, so this must run before those schema
	 * rows are removed.
	 */
	public final static String DELETE_SCHEMA_REF_BY_TAGID = "DELETE FROM T_ABI_Schema_Ref WHERE FSCHEMAID IN (SELECT FID FROM "
			+ "T_ABI_SASCHEMA WHERE FBIZTAG = ?)";

	/**
	 * Binds full path, then reference type. A target id that is null or a single space counts as
	 * unresolved, so both forms are matched.
	 */
	public final static String LOAD_SCHEMA_REF_BY_FULLPATH = "SELECT FID,FUID,FRefToId,FFullPath,FRefType FROM " + SCHEMA_REF_TABLE_NAME
			+ " WHERE FFullPath = ? AND FRefType = ? AND (FRefToId IS NULL OR FRefToId=' ')";

	/**
	 * Binds new target id, new full path, then the reference row id, in the same order as
	 * UPDATE_SCHEMA_REF.
	 */
	public final static String UPDATE_SCHEMA_REF_WIDTHOUT_USERID = "UPDATE T_ABI_Schema_Ref SET FRefToID = ?, FFullPath=? WHERE FId = ?";

	/**
	 * Binds target id, then reference type. It matches rows that have a target but no full path,
	 * the converse of LOAD_SCHEMA_REF_BY_FULLPATH.
	 */
	public final static String LOAD_SCHEMA_REF_BY_REFTOID = "SELECT FID,FUID,FRefToId,FFullPath,FRefType FROM " + SCHEMA_REF_TABLE_NAME
			+ " WHERE FRefToId = ? AND FRefType = ? AND FFullPath IS NULL";

	/**
	 * Binds full path first, then target id, then row id. This is the reverse of
	 * UPDATE_SCHEMA_REF, and the two columns take the same kind of text, so swapping the binds
	 * would store wrong values without raising an error.
	 */
	public final static String UPDATE_SCHEMA_REF_FULLPATH = "UPDATE T_ABI_Schema_Ref SET FFullPath = ?, FRefToId = ? WHERE FID = ?";

	/**
	 * Binds schema id, then reference type. It uses the same unresolved-target test as
	 * LOAD_SCHEMA_REF_BY_FULLPATH, null or a single space, but limits the search to one schema.
	 */
	public final static String LOAD_SCHEMA_REF_REFTOID_NOT_NULL = "SELECT FID, FUID,FRefToId,FFullPath,FRefType FROM " + SCHEMA_REF_TABLE_NAME
			+ " WHERE FSchemaID=? AND FRefType = ? AND (FRefToId IS NULL OR FRefToId=' ')";

	/**
	 * Binds the new sequence number, then the schema id. The loaders sort by FSEQ descending
	 * first, so a larger value moves the schema earlier in every list that is ordered that way.
	 */
	public final static String UPDATE_SCHEMA_SORT_BYID = "UPDATE " + SCHEMA_TABLE_NAME + " SET FSEQ = ? WHERE FID = ?";
	
	/**
	 * Binds sequence number, sharing user, scheme id. This is a per-recipient order kept apart
	 * from the schema's own FSEQ; LOAD_SHARED_SCHEMA_ATTRS and LOAD_HIDDEN_SCHEMES sort by it.
	 */
	public final static String UPDATE_SHARED_SCHEME_SEQ = "UPDATE T_ABI_SHARE_SCHEME_INFO SET FSEQ = ? WHERE FSHAREUSERID = ? AND FSCHEMEID = ?";

	/**
	 * Binds business tag, source, user id, and returns type '2' schema ids that have no relation
	 * row for that user, highest FSEQ first.
	 */
	public final static String GET_NOT_RELATED_SYSTEM_SCHEMA_IDS = "SELECT FID FROM T_ABI_SASCHEMA SAS WHERE SAS.FSCHEMATYPE ='2' AND FBIZTAG = ? AND SAS.FSOURCE= ? " +
			"AND SAS.FID NOT IN (SELECT SAR.FSCHEMAID FROM T_ABI_SARELATION SAR WHERE SAR.FUSERID = ?) order by fseq DESC";

	/**
	 * The single parameter is used as a LIKE pattern, so the caller must supply any wildcards. One
	 * row comes back per schema, so a tag shared by several schemas appears several times.
	 */
	public final static String GET_FULL_BIZTAG = "SELECT FBIZTAG FROM T_ABI_SASCHEMA WHERE FBIZTAG LIKE ?";

	/**
	 * Returns every user linked to the schema. A schema with no relation rows gives an empty
	 * result, not a null id.
	 */
	public final static String GET_USERID_BY_SCHEMAID = "Select fuserid from t_abi_sarelation where fschemaid = ?";

	/**
	 * Binds publish id, then modifier id. The count, aliased c, always comes back as a single row;
	 * 0 means no publish record matched both values.
	 */
	public final static String CHECK_PUBLISHINFO_SOURCE = "select count(1) as c from t_abi_publish where fid = ? and FMODIFIERID = ?";

	/**
	 * Same count as CHECK_PUBLISHINFO_SOURCE, but keyed only by publish id.
	 */
	public final static String CHECK_PUBLISHINFO_ISEXIST = "select count(1) as c from t_abi_publish where fid = ?";

	// 权限模块，获取某条发布，所有有权限的人
	public final static String GET_ALL_HAVE_PERMISSION_USER = "SELECT FVIEWERID, FOWNERID, T_ABI_PERMPUBLISH.FTYPE FROM T_ABI_PERMPUBLISH " +
			"RIGHT JOIN T_ABI_PUBLISH ON T_ABI_PERMPUBLISH.FPUBLISHID = T_ABI_PUBLISH.FID " +
			"WHERE FPUBLISHID = ? AND T_ABI_PERMPUBLISH.FTYPE <> '4' UNION " +
			"SELECT T1.FTARGETID AS FVIEWERID, T3.FOWNERID, " +
			"CASE T1.FTARGETTYPE WHEN 0 THEN '0' WHEN 1 THEN '1' ELSE '' END AS FTYPE " +
			"FROM T_ABI_PUBLISH_PERM_TARGET T1 " +
			"RIGHT JOIN T_ABI_PERMPUBLISH T2 ON T2.FVIEWERID = T1.FPERMLABELID " +
			"RIGHT JOIN T_ABI_PUBLISH T3 ON T2.FPUBLISHID = T3.FID " +
			"WHERE T2.FTYPE = '4' AND T2.FPUBLISHID = ? AND " +
			"EXISTS (SELECT 1 FROM T_ABI_PUBLISH_PERM_OPERATE T3 WHERE T3.FPERMLABELID = T1.FPERMLABELID AND T3.FSCENETYPE = ?)";

	/**
	 * Links a publish record to schemas whose business tag equals the publish id. The schema's
	 * FSOURCE is returned under the alias FSCHEMATYPE. With no matching schema, the left join
	 * still yields one row with that column null.
	 */
	public final static String GET_PUBLISH_SCENE_TYPE = "SELECT T.FSOURCE, S.FSOURCE AS FSCHEMATYPE FROM " +
			"T_ABI_PUBLISH T LEFT JOIN T_ABI_SASCHEMA S ON T.FID = S.FBIZTAG WHERE T.FID = ?";

	/**
	 * Returns the owner id of one publish record; the result is empty when the id does not exist.
	 */
	public final static String GET_USERID_BY_PUBLISHID = "select FOWNERID from t_abi_publish where fid = ?";


	//----------------------------------------------------chart filter----------------------------------------------
	public final static String GET_FLASTBIZTAG_BY_FID = "select fparentpubidfullpath, flastbiztag from T_ABI_PUBLISH where fid = ?";

	/**
	 * Binds modifier id, source, type. Grouping by name removes duplicate names, and
	 * max(fupdatetime) orders each name by its most recent update, newest first.
	 */
	public final static String GET_PUBLISHED_RECORD_BY_USERID = "select fname from t_abi_publish where FMODIFIERID = ? and fsource = ? and ftype = ? group by fname"
			+ " order by max(fupdatetime) desc";

	/**
	 * Same name list as GET_PUBLISHED_RECORD_BY_USERID, but without the source filter, so it binds
	 * only modifier id and type.
	 */
	public final static String GET_PUBLISHED_NAME_BY_FPUBLISHEDTARGETTYPE_FUSERID = "select fname from t_abi_publish where FMODIFIERID = ? and ftype = ?"
			+ " group by fname order by max(fupdatetime) desc";

	//-------------------------------------------------------------------------------------------------------------------------

	/**
	 * 更新发布信息的方案id
	 */
	public final static String UPDATE_PUBLISHINFO_SCHEMAID = "update t_abi_publish set fschemaid = ? where fid = ? and FMODIFIERID = ?";

	/**
	 * The literal fsource = 'subject' means publish records of any other source give an empty
	 * result, even when the id exists.
	 */
	public final static String GET_FLASTBIZTAG_BY_BIZTAG = "select flastbiztag, fcarrydata from T_ABI_PUBLISH where fid = ? and fsource = 'subject'";
	
	/**
	 * 根据主题fid，获取主题相关信息
	 */
	public final static String GET_THEMEINFO_BY_THEMEFID = "select count(1) as c from t_abi_theme where fid = ?";

	/**
	 * Returns the publish record's FTAGID, which is the value GET_PUBLISHED_SCHEMA_BY_THEMEID
	 * matches on.
	 */
	public final static String GET_THEMEFID_BY_BIZTAG = "select ftagid from T_ABI_PUBLISH where fid = ?";

	/**
	 * Binds flag value, schema id, user id. Unlike SET_NONDEFAULT_SCHEMA it matches a single user
	 * and lets the caller choose the value to write.
	 */
	public final static String UPDATE_DEFAULT_SCHEMA_BY_FSCHEMAID = "update t_abi_sarelation set fisdefault = ? where fschemaid = ? and fuserid = ?";

	/**
	 * 根据主题fid，获取主题下已经发布好的方案信息
	 */
	public final static String GET_PUBLISHED_SCHEMA_BY_THEMEID = "SELECT T.FID, T.FSCHEMANAME, T.FBIZTAG,T.FSCHEMATYPE, T.FSOURCE, T.FSEQ FROM T_ABI_SASCHEMA T LEFT JOIN T_ABI_PUBLISH TP ON TP.FID = T.FBIZTAG WHERE TP.FTAGID = ? AND T.FSCHEMATYPE = '2'";

	/**
	 * 获取在设计器中的方案
	 */
	public final static String GET_DESIGNING_SCHEMA_BY_THEMEID = "SELECT T.FID, T.FSCHEMANAME, T.FBIZTAG,T.FSCHEMATYPE, T.FSOURCE, T.FSEQ FROM T_ABI_SASCHEMA T WHERE T.FBIZTAG = ? ";


	/**
	 * The WHERE test on TP.FTAGID removes schemas with no matching push configuration row, so the
	 * left join acts as a filter. Unlike the published variant, it applies no schema type filter.
	 */
	public final static String GET_PUSHED_SCHEMA_BY_THEMEID = "SELECT T.FID, T.FSCHEMANAME, T.FBIZTAG,T.FSCHEMATYPE, T.FSOURCE, T.FSEQ FROM T_ABI_SASCHEMA T LEFT JOIN T_ABI_PUSH_CONFIG_INFO TP ON TP.FID = T.FBIZTAG WHERE TP.FTAGID = ? ";

	/**
	 * 根据方案id在方案表查询方案
	 */
	public final static String FIND_SCHEMA_BY_IDS = "SELECT T.FID, T.FSCHEMANAME, T.FBIZTAG,T.FSCHEMATYPE, T.FSOURCE, T.FSEQ FROM T_ABI_SASCHEMA T WHERE ";
	
	/**
	 * 保存共享方案时，插入人员的共享权限信息
	 */
	public final static String INSERT_SHARE_SCHEME_PERM_INFO = "INSERT INTO T_ABI_SHARE_SCHEME_PERM (FID, FSCHEMEID, FVIEWERID, FTYPE, FCREATETIME, FCREATORID) VALUES (?,?,?,?,?,?)";

	/**
	 * 个人共享时预设可共享人员
	 */
	public final static String LOAD_SHARE_PERM_INFOS = "SELECT FVIEWERID, FTYPE FROM T_ABI_SHARE_SCHEME_PERM WHERE FSCHEMEID = ?";
	
	/**
	 * 判断取消共享人对方案持有权限
	 */
	public final static String CHECK_CANCEL_SHARE_PERM = "SELECT 1 FROM T_ABI_SARELATION WHERE FSCHEMAID = ? AND FUSERID = ?";
	
	/**
	 * 获取隐藏共享方案
	 */
	public final static String LOAD_HIDDEN_SCHEMES = "SELECT FSCHEMEID, TQSN.FUSERID, TQSA.FSCHEMANAME FROM T_ABI_SHARE_SCHEME_INFO TQSSI INNER JOIN T_ABI_SASCHEMA TQSA ON TQSSI.FSCHEMEID = TQSA.FID AND TQSA.FBIZTAG = ? AND TQSA.FSOURCE = ? AND TQSSI.FSHAREUSERID = ? AND TQSSI.FISHIDDEN = '1' INNER JOIN T_ABI_SARELATION TQSN ON TQSSI.FSCHEMEID = TQSN.FSCHEMAID ORDER BY TQSSI.FSEQ DESC";
	
	/**
	 * Binds scheme id, then sharing user. Hiding also sets FISDEFAULT to '0', so a hidden shared
	 * scheme cannot stay the recipient's default.
	 */
	public final static String HIDE_THE_SCHEME = "UPDATE T_ABI_SHARE_SCHEME_INFO SET FISHIDDEN = '1', FISDEFAULT = '0' WHERE FSCHEMEID = ? AND FSHAREUSERID = ?";

	/**
	 * Clears only the hidden flag. The scheme stays non-default after being shown again until
	 * SET_SHARED_SCHEME_DEFAULT sets the flag back to '1'.
	 */
	public final static String CANCEL_HIDE_THE_SCHEME = "UPDATE T_ABI_SHARE_SCHEME_INFO SET FISHIDDEN = '0' WHERE FSCHEMEID = ? AND FSHAREUSERID = ?";
	
	/**
	 * 获取当前已失效的共享方案
	 */
	public final static String LOAD_TO_DEL_SHARED_SCHEME_IDS = "SELECT TQSSI.FSCHEMEID FROM T_ABI_SHARE_SCHEME_INFO TQSSI INNER JOIN T_ABI_SASCHEMA TQS ON TQSSI.FSCHEMEID = TQS.FID "
			+ "WHERE TQS.FBIZTAG = ? AND TQSSI.FSHAREUSERID = ? AND TQSSI.FSCHEMEID NOT IN ( "
			+ "SELECT TQSSP1.FSCHEMEID FROM T_ABI_SHARE_SCHEME_PERM TQSSP1 INNER JOIN T_ABI_SASCHEMA TQS1 ON TQS1.FID = TQSSP1.FSCHEMEID WHERE TQS1.FBIZTAG = ? "
			+ "AND ((TQSSP1.FTYPE = '0' AND TQSSP1.FVIEWERID = ?) #1 ) )";
	
	/**
	 * 获取新增的可共享方案
	 */
	public final static String LOAD_NEW_SHARED_SCHEME_IDS = "SELECT TQSSP.FSCHEMEID FROM T_ABI_SHARE_SCHEME_PERM TQSSP INNER JOIN T_ABI_SASCHEMA TQS ON TQSSP.FSCHEMEID = TQS.FID "
			+ "WHERE TQS.FBIZTAG = ? AND ((TQSSP.FTYPE = '0' AND TQSSP.FVIEWERID = ?) #1) AND TQSSP.FSCHEMEID NOT IN ( "
			+ "SELECT TQSSI1.FSCHEMEID FROM T_ABI_SHARE_SCHEME_INFO TQSSI1 INNER JOIN T_ABI_SASCHEMA TQS1 ON TQSSI1.FSCHEMEID = TQS1.FID WHERE TQS1.FBIZTAG = ? AND TQSSI1.FSHAREUSERID = ? ) ORDER BY TQSSP.FCREATETIME ASC";
	
	/**
	 * 插入共享方案信息
	 */
	public final static String INSERT_SHARED_SCHEME_INFO = "INSERT INTO T_ABI_SHARE_SCHEME_INFO (FID, FSCHEMEID, FSHAREUSERID, FSEQ) VALUES (?, ?, ?, ?)";
	
	/**
	 * 删除已失效的共享方案
	 */
	public final static String DELETE_SHARED_SCHEME_INFO_BY_USER = "DELETE FROM T_ABI_SHARE_SCHEME_INFO WHERE FSHAREUSERID = ? AND #1";
	
	/**
	 * 获取已共享方案的最大排序号
	 */
	public final static String LOAD_SHARE_SCHEME_LAST_SEQ = "SELECT MAX(TQSSI.FSEQ) AS SEQ FROM T_ABI_SHARE_SCHEME_INFO TQSSI INNER JOIN T_ABI_SASCHEMA TQS ON TQSSI.FSCHEMEID = TQS.FID WHERE TQS.FBIZTAG = ? AND TQS.FSOURCE = ? AND TQSSI.FSHAREUSERID = ?";
	
	/**
	 * 根据业务类型清除方案内容
	 */
	public final static String CLEAR_DEFAULT_SCHEMA_CONTENT_BY_BIZTAG = "DELETE FROM T_ABI_SAContent WHERE FSCHEMAID IN (SELECT FID FROM T_ABI_SASCHEMA WHERE FBIZTAG = ? AND FSCHEMATYPE = ?)";
	
	/**
	 * 根据业务类型清除系统方案与用户关系表
	 */
	public final static String CLEAR_DEFAULT_SCHEMA_RELATION_BY_BIZTAG = "DELETE FROM T_ABI_SARelation WHERE FSCHEMAID IN (SELECT FID FROM T_ABI_SASCHEMA WHERE FBIZTAG = ? AND FSCHEMATYPE = ?)";
	
	/**
	 * 根据业务类型清除系统方案表
	 */
	public final static String CLEAR_DEFAULT_SCHEMA_ATTR_BY_BIZTAG = "DELETE FROM T_ABI_SASchema WHERE FBIZTAG = ? AND FSCHEMATYPE = ?";
	
	/**
	 * 根据业务类型清除系统方案的引用表
	 */
	public final static String DELETE_DEFAULT_SCHEMA_REF_BY_TAGID = "DELETE FROM T_ABI_Schema_Ref WHERE FSCHEMAID IN (SELECT FID FROM T_ABI_SASCHEMA WHERE FBIZTAG = ? AND FSCHEMATYPE = ?)";
	
	/**
	 * 获取用户方案的最大排序号
	 */
	public final static String LOAD_SCHEME_LAST_SEQ = "SELECT MAX(TQS.FSEQ) AS SEQ FROM T_ABI_SASCHEMA TQS INNER JOIN T_ABI_SARELATION TQSL ON TQS.FID = TQSL.FSCHEMAID WHERE TQS.FBIZTAG = ? AND TQS.FSOURCE = ? AND TQS.FSCHEMATYPE = ? AND TQSL.FUSERID = ?";
	
}
