/*
 * SQL text for caching pushed-message components in three tables: component content, reference
 * links from a message to components, and the content of referenced child components. Every row is
 * scoped by FSOURCEID and FSOURCETYPE. Content is stored in numbered chunks, and the selects
 * return them in FCONTENTINDEX order so a caller can put them back together. Reference lookups
 * left-join the reference table to an email configuration table for source type 6, or to a push
 * configuration table for source type 2, optionally filtering by that configuration's user.
 */
package com.dornemex.abi.publish.target.dsbtimingpush.dao;

/**
 * 移动推送消息构件名关系类SQL
 *
 */
public class DsbTimingPushSqlContent {
	//推送消息的构件的缓存
	public static final String T_ABI_TP_DSB_CONTENT = "T_ABI_TP_DSB_CONTENT";
	//主消息与构件引用关系缓存
	public static final String T_ABI_TP_DSB_REF = "T_ABI_TP_DSB_REF";
	//子构件与消息构件关系缓存
	public static final String T_ABI_TP_DSB_REF_CONT = "T_ABI_TP_DSB_REF_CONT";
	
	//插入消息内容
	public static final String INSERT_TP_DSB_CONTENT = "INSERT INTO "
			+ T_ABI_TP_DSB_CONTENT
			+ " (FID, FSOURCEID, FSOURCETYPE, FCONTENTINDEX, FCONTENT) VALUES(?, ?, ?, ?, ?)";
	
	//插入消息引用关系
	public static final String INSERT_TP_DSB_REF = "INSERT INTO "
			+ T_ABI_TP_DSB_REF
			+ " (FID, FSOURCEID, FSOURCETYPE, FREFUID, FREFTOID, FFULLPATH, FREFTYPE) VALUES(?, ?, ?, ?, ?, ?,?)";
	
	//插入子消息引用内容
	public static final String INSERT_TP_DSB_REF_CONT = "INSERT INTO "
			+ T_ABI_TP_DSB_REF_CONT
			+ " (FID, FSOURCEID, FSOURCETYPE, FREFUID, FCONTENTINDEX, FCONTENT) VALUES(?, ?, ?, ?, ?, ?)";

	//查询构件
	public static final String SELECT_TP_DSB_CONTENT = "SELECT FCONTENT"
			+ " FROM " + T_ABI_TP_DSB_CONTENT
			+ " WHERE FSOURCEID=? AND FSOURCETYPE=?"
			+ " ORDER BY FCONTENTINDEX ASC";

	//查询构件消息引用关系
	public static final String SELECT_TP_DSB_REF = "SELECT FID, FREFUID, FREFTOID, FFULLPATH, FREFTYPE"
			+ " FROM " + T_ABI_TP_DSB_REF
			+ " WHERE FSOURCEID=? AND FSOURCETYPE=?";

	//查询构件消息引用子构件
	public static final String SELECT_TP_DSB_REF_CONT = "SELECT FCONTENT"
			+ " FROM " + T_ABI_TP_DSB_REF_CONT
			+ " WHERE FSOURCEID=? AND FSOURCETYPE=? AND FREFUID=?"
			+ " ORDER BY FCONTENTINDEX ASC";

	//删除构件
	public static final String DELETE_TP_DSB_CONTENT = "DELETE FROM "
			+ T_ABI_TP_DSB_CONTENT + " WHERE FSOURCEID=? AND FSOURCETYPE=?";

	//删除构件消息引用关系
	public static final String DELETE_TP_DSB_REF = "DELETE FROM " + T_ABI_TP_DSB_REF
			+ " WHERE FSOURCEID=? AND FSOURCETYPE=?";

	//删除构件消息引用子构件
	public static final String DELETE_TP_DSB_REF_CONT = "DELETE FROM " + T_ABI_TP_DSB_REF_CONT
			+ " WHERE FSOURCEID=? AND FSOURCETYPE=?";

	/**
	 * Removes one reference by its FREFUID; the parameters come as source id, ref uid, source
	 * type, which differs from the order used by the inserts.
	 */
	public static final String DELETE_TP_DSB_REF_BY_UID = "DELETE FROM " + T_ABI_TP_DSB_REF
			+ " WHERE FSOURCEID=? AND FREFUID=? AND FSOURCETYPE=?";

	/**
	 * Companion to the delete above: removes the child content chunks of the same reference, with
	 * the same parameter order.
	 */
	public static final String DELETE_TP_DSB_REF_CONTENT_BY_UID = "DELETE FROM " + T_ABI_TP_DSB_REF_CONT
			+ " WHERE FSOURCEID=? AND FREFUID=? AND FSOURCETYPE=?";

	/**
	 * Filtering on EC.FUSERID in WHERE drops rows with no matching configuration, so this left
	 * join acts like an inner join; FREFTYPE uses LIKE, so the caller may pass a wildcard pattern.
	 */
	public static final String LOAD_REF_INFO_BY_REFTOID_AND_USERID = "SELECT R.FID, R.FREFUID, R.FREFTOID, R.FFULLPATH, R.FREFTYPE"
			+ " FROM " + T_ABI_TP_DSB_REF + " R"
			+ " LEFT JOIN T_ABI_PUB_EMAIL_CONF EC ON R.FSOURCEID = EC.FID"
			+ " WHERE R.FREFTOID = ? AND R.FREFTYPE LIKE ? AND EC.FUSERID = ? AND R.FSOURCETYPE = 6";

	/**
	 * With no user filter the join restricts nothing: every type-6 reference pointing at the
	 * target is returned, whether or not a configuration row matches.
	 */
	public static final String LOAD_REF_INFO_BY_REFTOID = "SELECT R.FID, R.FREFUID, R.FREFTOID, R.FFULLPATH, R.FREFTYPE"
			+ " FROM " + T_ABI_TP_DSB_REF + " R"
			+ " LEFT JOIN T_ABI_PUB_EMAIL_CONF EC ON R.FSOURCEID = EC.FID"
			+ " WHERE R.FREFTOID = ? AND R.FREFTYPE LIKE ? AND R.FSOURCETYPE = 6";

	/**
	 * Returns only the row id for a source and reference pair, which is the FID that
	 * LOAD_REF_INFO_BY_FID and UPDATE_REF_INFO take.
	 */
	public static final String LOAD_REF_INFO_FID = "SELECT FID FROM " + T_ABI_TP_DSB_REF
			+ " WHERE FSOURCEID=? AND FREFUID=? AND FSOURCETYPE=?";

	public static final String LOAD_REF_INFO_BY_FID = "SELECT FREFTOID, FFULLPATH, FREFTYPE, FREFUID FROM "
			+ T_ABI_TP_DSB_REF + " WHERE FID=?";

	/**
	 * Repoints a reference by changing only its target and full path; FREFTYPE and FREFUID keep
	 * their values.
	 */
	public static final String UPDATE_REF_INFO = "UPDATE " + T_ABI_TP_DSB_REF
			+ " SET FREFTOID = ?, FFULLPATH = ?" 
			+ " WHERE FID = ?";

	/**
	 * Same as the target-id lookup but matched on full path; the user filter again excludes
	 * references without a configuration row.
	 */
	public static final String LOAD_REF_INFO_BY_FULLPATH_AND_USERID = "SELECT R.FID, R.FREFUID, R.FREFTOID, R.FFULLPATH, R.FREFTYPE"
			+ " FROM " + T_ABI_TP_DSB_REF + " R"
			+ " LEFT JOIN T_ABI_PUB_EMAIL_CONF EC ON R.FSOURCEID = EC.FID"
			+ " WHERE R.FFULLPATH = ? AND R.FREFTYPE LIKE ? AND EC.FUSERID = ? AND R.FSOURCETYPE = 6";

	/**
	 * Full-path match over all type-6 references, with no owner filter.
	 */
	public static final String LOAD_REF_INFO_BY_FULLPATH = "SELECT R.FID, R.FREFUID, R.FREFTOID, R.FFULLPATH, R.FREFTYPE"
			+ " FROM " + T_ABI_TP_DSB_REF + " R"
			+ " LEFT JOIN T_ABI_PUB_EMAIL_CONF EC ON R.FSOURCEID = EC.FID"
			+ " WHERE R.FFULLPATH = ? AND R.FREFTYPE LIKE ? AND R.FSOURCETYPE = 6";
	
	/*机器人推送*/
	
	public static final String LOAD_ROBOT_PUHS_REF_INFO_BY_REFTOID_AND_USERID = "SELECT R.FID, R.FREFUID, R.FREFTOID, R.FFULLPATH, R.FREFTYPE"
			+ " FROM " + T_ABI_TP_DSB_REF + " R"
			+ " LEFT JOIN T_ABI_PUSH_CONFIG_INFO EC ON R.FSOURCEID = EC.FID"
			+ " WHERE R.FREFTOID = ? AND R.FREFTYPE = ? AND EC.FUSERID = ? AND R.FSOURCETYPE = 2";

	/**
	 * Robot-push version for source type 2; unlike the email queries it uses = rather than LIKE,
	 * so FREFTYPE must match exactly.
	 */
	public static final String LOAD_ROBOT_PUHS_REF_INFO_BY_REFTOID = "SELECT R.FID, R.FREFUID, R.FREFTOID, R.FFULLPATH, R.FREFTYPE"
			+ " FROM " + T_ABI_TP_DSB_REF + " R"
			+ " LEFT JOIN T_ABI_PUSH_CONFIG_INFO EC ON R.FSOURCEID = EC.FID"
			+ " WHERE R.FREFTOID = ? AND R.FREFTYPE = ? AND R.FSOURCETYPE = 2";


	/**
	 * Full-path lookup for type-2 references, limited to push configurations owned by the given
	 * user.
	 */
	public static final String LOAD_ROBOT_PUHS_REF_INFO_BY_FULLPATH_AND_USERID_MODILE = "SELECT R.FID, R.FREFUID, R.FREFTOID, R.FFULLPATH, R.FREFTYPE"
			+ " FROM " + T_ABI_TP_DSB_REF + " R"
			+ " LEFT JOIN T_ABI_PUSH_CONFIG_INFO EC ON R.FSOURCEID = EC.FID"
			+ " WHERE R.FFULLPATH = ? AND R.FREFTYPE = ? AND EC.FUSERID = ? AND R.FSOURCETYPE = 2";

	/**
	 * Full-path lookup over all type-2 references with an exact reference type and no owner
	 * filter.
	 */
	public static final String LOAD_ROBOT_PUHS_REF_INFO_BY_FULLPATH_AND_MODILE = "SELECT R.FID, R.FREFUID, R.FREFTOID, R.FFULLPATH, R.FREFTYPE"
			+ " FROM " + T_ABI_TP_DSB_REF + " R"
			+ " LEFT JOIN T_ABI_PUSH_CONFIG_INFO EC ON R.FSOURCEID = EC.FID"
			+ " WHERE R.FFULLPATH = ? AND R.FREFTYPE = ? AND R.FSOURCETYPE = 2";
	

}
