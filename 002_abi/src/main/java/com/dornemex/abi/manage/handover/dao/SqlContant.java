/*
 * SQL text constants for moving ownership of themes, publishes, email and push configurations,
 * file resources, schemas and images from one user to another, and for writing and reading records
 * of each move. The SELECT constants that list a user's or space's items return the same twelve
 * aliases in the same order, SOURCEID through FPUBID, so their rows line up column for column; the
 * space query adds SPACEID and SPACETYPE. Handover records form a chain: an operation row, source
 * rows pointing to it through FOPERATIONID, and publish rows pointing to a source through
 * FHOSOURCEID, which the loading queries join along.
 */
package com.dornemex.abi.manage.handover.dao;

/**
 * Holds only static final strings and is package-private, so only code in this dao package reads
 * them. Every value uses positional ? placeholders bound in the order they appear, and a UNION
 * repeats its parameters per branch: QUERY_INDIRECT_THEME_PUSH_DATA_BY_USERID takes four values,
 * tag pattern then space id, twice, while QUERY_EMBEDDED_PUSH_DATA_BY_USERID takes space id then
 * tag pattern, twice, so the two orders must not be swapped. Literals such as '2', '3' and '6' in
 * SOURCETYPE and PUBLISHTOTYPE are fixed per branch, not read from a column.
 */
class SqlContant {

	// 根据用户ID获取间接引用其他用户资源的资源信息
	// 获取间接引用的主题发布信息
	public static final String QUERY_INDIRECT_THEME_PUBLISH_DATA_BY_USERID_NEW = 
			"SELECT " +
			"		P.FTAGID AS SOURCEID, " + 
			"		T.FNAME AS SOURCENAME, " + 
			"		G.FNAME AS SOURCEPATHNAME, " + 
			"		G.FID AS SOURCEPATHID, " + 
			"		'3' AS SOURCETYPE, " + 
			"		P.FCREATORID AS SOURCECREATORID, " + 
			"		P.FSOURCE AS PUBSOURCETYPE, " + 
			"		P.FNAME AS PUBNAME, " + 
			"		P.FTYPE AS PUBLISHTOTYPE, " + 
			"		'PUBLISH' AS PUBTYPE, " + 
			"		P.FPATH AS PUBPATH, " + 
			"		P.FID AS FPUBID " + 
			"FROM " + 
			"(" + 
			"	SELECT " + 
			"		P.FTAGID ," + 
			"		P.FCREATORID," + 
			"		P.FSOURCE," + 
			"		P.FNAME," + 
			"		P.FTYPE," + 
			"		P.FPATH," + 
			"		P.FID" +
			"	FROM" + 
			"		T_ABI_PUBLISH P " + 
			"	Where P.FOWNERID = ? " +
			"AND " + 
			"		P.FSOURCE IN ('subject', 'dashboard') " + 
			"		AND " + 
			"		(" + 
			"			P.FTYPE NOT IN ('6') " + 
			"		)" + 
			") P " + 
			"LEFT JOIN T_ABI_THEME T ON T .FID = P.FTAGID " + 
			"LEFT JOIN T_ABI_THEME_GROUP G ON T.FTHEMEGROUPID = G.FID " + 
			"WHERE " + 
			"(P.FCREATORID <> T.FUSERID OR T.FUSERID IS NULL)";
	
	// 获取用户自己的所有主题及其发布信息
	public static final String QUERY_OWN_THEME_PUBLISH_DATA_BY_USERID_NEW = 
			"SELECT " + 
			"	T.FID AS SOURCEID, " + 
			"	T.FNAME AS SOURCENAME, " + 
			"	G.FNAME AS SOURCEPATHNAME, " + 
			"	G.FID AS SOURCEPATHID, " + 
			"	T.FTYPE AS SOURCETYPE, " + 
			"	T.FUSERID AS SOURCECREATORID, " + 
			"	P.FSOURCE AS PUBSOURCETYPE, " + 
			"	P.FNAME AS PUBNAME, " + 
			"	P.FTYPE AS PUBLISHTOTYPE, " +
			"	'PUBLISH' AS PUBTYPE, " + 
			"	P.FPATH AS PUBPATH, " + 
			"	P.FID AS FPUBID " + 
			"FROM " + 
			"T_ABI_THEME T " + 
			"LEFT JOIN T_ABI_THEME_GROUP G ON T.FTHEMEGROUPID = G.FID " + 
			"LEFT JOIN (SELECT FID,FSOURCE,FTAGID,FTYPE,FNAME,FPATH FROM T_ABI_PUBLISH WHERE FOWNERID=? AND  FSOURCE IN ('subject', 'dashboard') AND  FTYPE NOT IN ('6'))  P ON T.FID = P.FTAGID " + 
			"WHERE G.FSPACEID = ?"; 
	
	// 获取共享发布信息
	public static final String QUERY_EMBEDDED_PUBLISH_DATA_BY_USERID_NEW = 
			"SELECT " + 
			"	P.FTAGID AS SOURCEID, " + 
			"	NULL AS SOURCENAME, " + 
			"	NULL AS SOURCEPATHNAME, " + 
			"	NULL AS SOURCEPATHID, " + 
			"	'2' AS SOURCETYPE, " + 
			"	P.FCREATORID AS SOURCECREATORID, " + 
			"	P.FSOURCE AS PUBSOURCETYPE, " + 
			"	P.FNAME AS PUBNAME, " + 
			"	P.FTYPE AS PUBLISHTOTYPE, " + 
			"	'PUBLISH' AS PUBTYPE, " + 
			"	P.FPATH AS PUBPATH, " + 
			"	P.FID AS FPUBID " + 
			"FROM " + 
			"	T_ABI_PUBLISH P " + 
			"WHERE P.FSPACEID = ? " +
			"AND P.FSOURCE NOT IN ('subject', 'dashboard') " +
			"AND P.FTYPE NOT IN ('6') " +
			" " + 
			"";

	// 获取间接引用的主题邮件发布信息
	public static final String QUERY_INDIRECT_THEME_PUSH_DATA_BY_USERID = 
			"SELECT " + 
			"	C .FTAGID AS SOURCEID, " + 
			"	P .FNAME AS SOURCENAME, " + 
			"	NULL AS SOURCEPATHNAME, " + 
			"	P.FPATH AS SOURCEPATHID, " + 
			"	'3' AS SOURCETYPE, " + 
			"	C.FUSERID AS SOURCECREATORID, " + 
			"	C.FPUBLISHSOURCETYPE AS PUBSOURCETYPE, " + 
			"	NULL AS PUBNAME, " + 
			"	'6' AS PUBLISHTOTYPE, " + 
			"	'PUSH' AS PUBTYPE, " + 
			"	NULL AS PUBPATH, " + 
			"	C.FID AS FPUBID " + 
			"FROM " + 
			"	T_ABI_PUB_EMAIL_CONF C " + 
			"LEFT JOIN T_ABI_PUBLISH P ON P .FID = C.FTAGID " + 
			"WHERE (C .FUSERID <> P.FOWNERID OR P.FOWNERID IS NULL) " + 
			"AND C .FTAGID LIKE ? " + 
			"AND C.FSPACEID = ? " + 
			" union " + 
			" SELECT " + 
			"	C .FTAGID AS SOURCEID, " + 
			"	P .FNAME AS SOURCENAME, " + 
			"	NULL AS SOURCEPATHNAME, " + 
			"	P.FPATH AS SOURCEPATHID, " + 
			"	'3' AS SOURCETYPE, " + 
			"	C.FUSERID AS SOURCECREATORID, " + 
			"	C.FSOURCETYPE AS PUBSOURCETYPE, " + 
			"	C.FNAME AS PUBNAME, " + 
			"	'2' AS PUBLISHTOTYPE, " + 
			"	'PUSH' AS PUBTYPE, " + 
			"	NULL AS PUBPATH, " + 
			"	C.FID AS FPUBID " + 
			"FROM " + 
			"	T_ABI_PUSH_CONFIG_INFO C " + 
			"LEFT JOIN T_ABI_PUBLISH P ON P .FID = C.FTAGID " + 
			"WHERE (C .FUSERID <> P.FOWNERID OR P.FOWNERID IS NULL) " + 
			"AND C .FTAGID LIKE ? " + 
			"AND C.FSPACEID = ?";

	// 根据企业网盘的用户ID获取邮件发布信息
	public static final String QUERY_THEME_EMAIL_PUSH_USERID = 
			"SELECT " + 
			"	C .FTAGID AS SOURCEID, " + 
			"	T .FNAME AS SOURCENAME, " +
			"	G .FNAME AS SOURCEPATHNAME, " +
			"	G .FID AS SOURCEPATHID, " +
			"	T .FTYPE AS SOURCETYPE, " +
			"	T .FUSERID AS SOURCECREATORID, " +
			"	C.FPUBLISHSOURCETYPE AS PUBSOURCETYPE, " +
			"	NULL AS PUBNAME, " +
			"	'6' AS PUBLISHTOTYPE, " + 
			"	'PUSH' AS PUBTYPE, " + 
			"	NULL AS PUBPATH, " + 
			"	C.FID AS FPUBID " + 
			"FROM " + 
			"	T_ABI_PUB_EMAIL_CONF C " +
			"LEFT JOIN T_ABI_THEME T ON T .FID = C.FTAGID " + 
			"LEFT JOIN T_ABI_THEME_GROUP G ON T .FTHEMEGROUPID = G .FID " +
			"WHERE (C .FUSERID = T.FUSERID OR T.FUSERID IS NULL) " + 
			"AND C.FPUBLISHSOURCETYPE IN ('subject', 'dashboard') " +
			"AND C .FTAGID NOT LIKE ? " + 
			"AND C.FSPACEID = ? ";

	/**
	 * Lists email push configurations in a space whose tag matches the pattern and whose user is
	 * the publish owner; binds the pattern, then the space id. Although the publish table is LEFT
	 * JOINed, the equality test is not true when the join found no publish and P.FOWNERID is NULL,
	 * so those configurations drop out here; the first branch of
	 * QUERY_INDIRECT_THEME_PUSH_DATA_BY_USERID takes the unequal and missing-owner cases instead.
	 * PUBNAME comes back NULL, PUBLISHTOTYPE is fixed at '6' for every row, and SOURCEPATHID
	 * carries the publish FPATH, not a group id.
	 */
	public static final String QUERY_PUBLISH_EMAIL_PUSH_USERID = 
			"SELECT " + 
			"	C .FTAGID AS SOURCEID, " + 
			"	P .FNAME AS SOURCENAME, " +
			"	NULL AS SOURCEPATHNAME, " +
			"	P.FPATH AS SOURCEPATHID, " +
			"	'3' AS SOURCETYPE, " +
			"	P.FCREATORID AS SOURCECREATORID, " +
			"	C.FPUBLISHSOURCETYPE AS PUBSOURCETYPE, " +
			"	NULL AS PUBNAME, " +
			"	'6' AS PUBLISHTOTYPE, " + 
			"	'PUSH' AS PUBTYPE, " + 
			"	NULL AS PUBPATH, " + 
			"	C.FID AS FPUBID " + 
			"FROM " + 
			"	T_ABI_PUB_EMAIL_CONF C " +
			"LEFT JOIN T_ABI_PUBLISH P ON P .FID = C.FTAGID " + 
			"WHERE C .FUSERID = P.FOWNERID " + 
			"AND C .FTAGID LIKE ? " + 
			"AND C.FSPACEID = ? ";
	
	
	/**
	 * Push-configuration counterpart of QUERY_THEME_EMAIL_PUSH_USERID: reads
	 * T_ABI_PUSH_CONFIG_INFO, filters on FSOURCETYPE instead of FPUBLISHSOURCETYPE, takes PUBNAME
	 * from the configuration's FNAME and fixes PUBLISHTOTYPE at '2'. A configuration whose tag
	 * matches no theme still comes back through the T.FUSERID IS NULL branch, with theme and group
	 * columns NULL. Binds the pattern, then the space id. Because this query uses NOT LIKE and
	 * QUERY_PUBLISH_LAPP_PUSH_USERID uses LIKE on the same column, binding one pattern to both
	 * sends each non-null tag to at most one of them.
	 */
	public static final String QUERY_THEME_LAPP_PUSH_USERID = 
			"SELECT " + 
			"	C .FTAGID AS SOURCEID, " + 
			"	T .FNAME AS SOURCENAME, " +
			"	G .FNAME AS SOURCEPATHNAME, " +
			"	G .FID AS SOURCEPATHID, " +
			"	T .FTYPE AS SOURCETYPE, " +
			"	T .FUSERID AS SOURCECREATORID, " +
			"	C.FSOURCETYPE AS PUBSOURCETYPE, " +
			"	C.FNAME AS PUBNAME, " +
			"	'2' AS PUBLISHTOTYPE, " + 
			"	'PUSH' AS PUBTYPE, " + 
			"	NULL AS PUBPATH, " + 
			"	C.FID AS FPUBID " + 
			"FROM " + 
			"	T_ABI_PUSH_CONFIG_INFO C " +
			"LEFT JOIN T_ABI_THEME T ON T .FID = C.FTAGID " + 
			"LEFT JOIN T_ABI_THEME_GROUP G ON T .FTHEMEGROUPID = G .FID " +
			"WHERE (C .FUSERID = T.FUSERID OR T.FUSERID IS NULL) " + 
			"AND C.FSOURCETYPE IN ('subject', 'dashboard') " +
			"AND C .FTAGID NOT LIKE ? " + 
			"AND C.FSPACEID = ? ";

	/**
	 * Publish-side push-configuration query, mirroring QUERY_PUBLISH_EMAIL_PUSH_USERID but on
	 * T_ABI_PUSH_CONFIG_INFO, with PUBSOURCETYPE from FSOURCETYPE, PUBNAME from the
	 * configuration's FNAME and PUBLISHTOTYPE fixed at '2'. The equality between configuration
	 * user and publish owner again discards configurations whose tag found no publish row, even
	 * though the join is a LEFT JOIN. Parameters are the tag pattern, then the space id, matching
	 * the order of its email counterpart.
	 */
	public static final String QUERY_PUBLISH_LAPP_PUSH_USERID = 
			"SELECT " + 
			"	C .FTAGID AS SOURCEID, " + 
			"	P .FNAME AS SOURCENAME, " +
			"	NULL AS SOURCEPATHNAME, " +
			"	P.FPATH AS SOURCEPATHID, " +
			"	'3' AS SOURCETYPE, " +
			"	P.FCREATORID AS SOURCECREATORID, " +
			"	C.FSOURCETYPE AS PUBSOURCETYPE, " +
			"	C.FNAME AS PUBNAME, " +
			"	'2' AS PUBLISHTOTYPE, " + 
			"	'PUSH' AS PUBTYPE, " + 
			"	NULL AS PUBPATH, " + 
			"	C.FID AS FPUBID " + 
			"FROM " + 
			"	T_ABI_PUSH_CONFIG_INFO C " +
			"LEFT JOIN T_ABI_PUBLISH P ON P .FID = C.FTAGID " + 
			"WHERE C .FUSERID = P.FOWNERID " + 
			"AND C .FTAGID LIKE ? " + 
			"AND C.FSPACEID = ?";
	
	// 获取共享邮件发布数据
	public static final String QUERY_EMBEDDED_PUSH_DATA_BY_USERID = 
			"SELECT " + 
			"	C.FTAGID AS SOURCEID, " + 
			"	NULL AS SOURCENAME, " + 
			"	NULL AS SOURCEPATHNAME, " + 
			"	NULL AS SOURCEPATHID, " + 
			"	'2' AS SOURCETYPE, " + 
			"	C.FUSERID AS SOURCECREATORID, " + 
			"	C.FPUBLISHSOURCETYPE AS PUBSOURCETYPE, " + 
			"	NULL AS PUBNAME, " + 
			"	'6' AS PUBLISHTOTYPE, " + 
			"	'PUSH' AS PUBTYPE, " + 
			"	NULL AS PUBPATH, " + 
			"	C.FID AS FPUBID " + 
			"FROM " + 
			"	T_ABI_PUB_EMAIL_CONF C " + 
			"WHERE  C.FPUBLISHSOURCETYPE NOT IN ('subject', 'dashboard') " + 
			"AND C.FSPACEID = ? " + 
			"AND C.FTAGID NOT LIKE ? " + 
			"UNION " + 
			"SELECT " + 
			"	C.FTAGID AS SOURCEID, " + 
			"	NULL AS SOURCENAME, " + 
			"	NULL AS SOURCEPATHNAME, " + 
			"	NULL AS SOURCEPATHID, " + 
			"	'2' AS SOURCETYPE, " + 
			"	C.FUSERID AS SOURCECREATORID, " + 
			"	C.FSOURCETYPE AS PUBSOURCETYPE, " + 
			"	C.FNAME AS PUBNAME, " + 
			"	'2' AS PUBLISHTOTYPE, " + 
			"	'PUSH' AS PUBTYPE, " + 
			"	NULL AS PUBPATH, " + 
			"	C.FID AS FPUBID " + 
			"FROM T_ABI_PUSH_CONFIG_INFO C " + 
			"WHERE  C.FSOURCETYPE NOT IN ('subject', 'dashboard') " + 
			"AND C.FSPACEID = ? " + 
			"AND C.FTAGID NOT LIKE ? ";

	// 根据企业网盘的用户ID更新主题的所属人信息
	public static final String UPDATE_THEME_USERID = "UPDATE T_ABI_THEME SET FUSERID=?, FTHEMEGROUPID=?, FNAME=? WHERE FID=?";

	// 根据企业网盘的用户ID更新发布信息的所属人信息
	public static final String UPDATE_PUBLISHED_USERID = "UPDATE T_ABI_PUBLISH SET FCREATORID=?, FMODIFIERID=? ,FOWNERID=?, FPATH=?, FNAME=?, FSPACEID=? WHERE FID=?";


	// 根据企业网盘的用户ID更新邮件发布配置信息的所属人信息
	public static final String UPDATE_EMAIL_PUSHED_USERID = "UPDATE T_ABI_PUB_EMAIL_CONF SET FUSERID=?, FSPACEID = ? , FSENDERID=? WHERE FID=?";
	

	// 根据企业网盘的用户ID更新即时更新及定时推送配置信息的所属人信息
	public static final String UPDATE_LAPP_PUSHED_USERID = "UPDATE T_ABI_PUSH_CONFIG_INFO SET FUSERID=?, FSPACEID = ? WHERE FID=?";

	// 根据企业网盘的用户ID更新即时更新及定时推送记录信息的所属人信息
	public static final String UPDATE_LAPP_PUSHED_RECORD_USERID = "UPDATE T_ABI_PUSH_RECORD SET FUSERID=? WHERE FCONFIGID=?";

	// 根据企业网盘的用户ID更新主题样式信息的所属人信息
	public static final String UPDATE_SUJECT_SCHEMA_USERID = "UPDATE T_ABI_SARELATION SET FUSERID=? WHERE FSCHEMAID IN (SELECT FID FROM T_ABI_SASCHEMA WHERE FBIZTAG=?)";

	// 根据企业网盘的用户ID更新主题中资源信息的所属人信息
	public static final String UPDATE_SUBJECT_FILE_RESOURCE_USERID = "UPDATE T_ABI_FILE_RESOURCE SET FUSERID=?, FSPACEID = ? WHERE FFROMID=? AND FFROMTYPE IN (?, ?, ?)";

	// 根据企业网盘的用户ID更新企业网盘中资源信息的所属人信息
	public static final String UPDATE_FILE_RESOURCE_USERID = "UPDATE T_ABI_FILE_RESOURCE SET FUSERID=?, FSPACEID = ?  WHERE FFROMID=? AND FFROMTYPE=?";
	
	/**
	 * Reassigns file resources reached through publishes rather than directly: FFROMID must be the
	 * FID of some publish whose FTAGID equals the third parameter. Six values bind in order: new
	 * user id, space id, tag id, then three FFROMTYPE values. A tag with no publishes gives an
	 * empty subquery, so zero rows change and no error is raised. This differs from
	 * UPDATE_SUBJECT_FILE_RESOURCE_USERID, which matches FFROMID against the given id itself; for
	 * theme T with publishes P1 and P2, this statement updates resources from P1 and P2, that one
	 * resources from T.
	 */
	public static final String UPDATE_PUBLISH_FILE_RESOURCE_USERID = "UPDATE T_ABI_FILE_RESOURCE SET FUSERID=?, FSPACEID = ?  WHERE FFROMID IN (SELECT FID FROM T_ABI_PUBLISH WHERE FTAGID=?) AND FFROMTYPE IN (?, ?, ?)";

	/**
	 * 移交记录
	 */

	public static final String INSERT_HAND_OVER_RECORD = "INSERT INTO T_ABI_HAND_OVER_RECORD (FID, FSOURCEID, FSOURCEOLDNAME, FSOURCENEWNAME, FSOURCETYPE, "
			+ "FTOUSERID, FFROMUSERID, FISTOREAD, FISFROMREAD, FSOURCEPATHNAME, FSOURCEPATHID, FPUBSOURCETYPE, "
			+ "FPUBID, FPUBOLDNAME, FPUBNEWNAME, FPUBTYPE, FPUBPATH, FPUBPATHNAME, FPUBLISHTOTYPE, FCREATORID, FCREATETIME) "
			+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	// 根据发布的FID获取主表中对应的移交记录。
	public static final String QUERY_HOSOURCEID = "SELECT FHOSOURCEID FROM T_ABI_HO_PUBLISH WHERE FPUBID=? AND FPUBTYPE=?";

	/**
	 * 接收通知
	 */

	// 根据资源ID获取所有移交记录列表
	public static final String QUERY_HAND_OVER_RECORDS = "SELECT O.FCREATETIME, O.FCREATORID, O.FTOUSERID, O.FFROMUSERID FROM "
			+ "(SELECT FOPERATIONID FROM T_ABI_HO_SOURCE WHERE FSOURCEID =?) S "
			+ "LEFT JOIN T_ABI_HO_OPERATION O ON O.FID = S.FOPERATIONID "
			+ "GROUP BY FCREATETIME, FCREATORID, FTOUSERID, FFROMUSERID " + "ORDER BY FCREATETIME DESC";
	
	
	// 根据资源ID获取所有移交记录列表 by FHOSOURCEID
		public static final String QUERY_HAND_OVER_RECORDS_BY_HOSOUCEID = "SELECT O.FCREATETIME, O.FCREATORID, O.FTOUSERID, O.FFROMUSERID FROM "
				+ "(SELECT FOPERATIONID FROM T_ABI_HO_SOURCE WHERE FID =?) S "
				+ "LEFT JOIN T_ABI_HO_OPERATION O ON O.FID = S.FOPERATIONID "
				+ "GROUP BY FCREATETIME, FCREATORID, FTOUSERID, FFROMUSERID " + "ORDER BY FCREATETIME DESC";

	// 根据文件名更新用户id
	public static final String UPDATE_IMAGE_USERID_AND_CATEGORYID = "UPDATE T_ABI_IMGLIB_IMG_INFO SET FCATEGORYID = ?, FIMAGENAME = ?, FUSERID = ? WHERE FIMAGEFILENAME = ?";

	// 接交操作记录
	public static final String INSERT_HAND_OVER_OPEATION = "INSERT INTO T_ABI_HO_OPERATION (FID, FTOUSERID, FFROMUSERID, FCREATORID, FCREATETIME) "
			+ "VALUES(?, ?, ?, ?, ?)";

	// 移交记录相关资源
	public static final String INSERT_HAND_OVER_SOURCE = "INSERT INTO T_ABI_HO_SOURCE (FID, FSOURCEID, FSOURCEOLDNAME, FSOURCENEWNAME, FSOURCETYPE, FSOURCEPATHID, FSOURCEPATHNAME, FOPERATIONID) "
			+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?)";

	// 移交记录中的发布记录
	public static final String INSERT_HAND_OVER_PUBLISH = "INSERT INTO T_ABI_HO_PUBLISH (FID, FPUBID, FPUBOLDNAME, FPUBNEWNAME, FPUBTYPE, FPUBPATH, FPUBPATHNAME, FPUBLISHTOTYPE, FHOSOURCEID) "
			+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * 移交记录功能
	 */
	// 根据操作记录获取表格数据
	public static final String LOAD_HAND_OVER_RECORD_DATA_BY_OPERATION_ID = "SELECT "
			+ "s.FSOURCETYPE AS TYPE, s.FSOURCENEWNAME AS NAME, o.FFROMUSERID AS FROMUSERID, s.FSOURCEPATHNAME AS PATHNAME, null as PUBID, null as PUBLISHTOTYPE"
                + ",null as PUBPATH, null as PUBSOURCE FROM " + "T_ABI_HO_OPERATION o " + "LEFT JOIN T_ABI_HO_SOURCE s ON s.FOPERATIONID = o.FID "
			+ "WHERE o.FID = ? AND s.FSOURCETYPE IN ('0', '1', '4', '5', '6') " + " UNION ALL SELECT " + "'2' AS TYPE, "
			+ "P.FPUBNEWNAME AS NAME, o.FFROMUSERID AS FROMUSERID, " + "p.FPUBPATHNAME AS PATHNAME, "
			+ "p.FPUBID as PUBID, p.FPUBLISHTOTYPE as PUBLISHTOTYPE,"
                + "P.FPUBPATH AS PUBPATH, "
                + "t.FSOURCE as PUBSOURCE "
			+ "FROM " + "T_ABI_HO_PUBLISH p " + "LEFT JOIN T_ABI_HO_SOURCE s ON p.FHOSOURCEID = s.FID "
                + " LEFT JOIN T_ABI_HO_OPERATION o ON s.FOPERATIONID = o.FID "
                + " LEFT JOIN T_ABI_PUBLISH t on p.FPUBID = t.FID "
                + "WHERE P.FPUBTYPE= ? AND o.FID = ? "
			+ " UNION ALL SELECT " + "'3' AS TYPE, " + "P.FPUBNEWNAME as NAME, o.FFROMUSERID as FROMUSERID, " + "p.FPUBPATHNAME AS PATHNAME, "
			+ "p.FPUBID as PUBID, p.FPUBLISHTOTYPE as PUBLISHTOTYPE,P.FPUBPATH AS PUBPATH, null as PUBSOURCE FROM T_ABI_HO_PUBLISH p "
			+ "LEFT JOIN T_ABI_HO_SOURCE s ON p.FHOSOURCEID = s.FID " + " LEFT JOIN T_ABI_HO_OPERATION o ON s.FOPERATIONID = o.FID "
			+ " WHERE P.FPUBTYPE= ? AND o.FID = ? " + "ORDER BY TYPE";

	// 接收通知角标获取数目
	public static final String LOAD_UNREAD_HAND_OVER_OPERATION_RECORD = "SELECT o.FID, o.FTOUSERID, o.FFROMUSERID, o.FCREATORID,m.FID as MESSAGEID FROM T_ABI_MESSAGE m "
			+ "LEFT JOIN T_ABI_HO_OPERATION o ON o.FID = m.FBIZID "
			+ "LEFT JOIN T_ABI_MESSAGE_RECEIVER_REL QMR ON M.FID=QMR.FMESSAGEID "
			+ "where QMR.FISREAD='0' "
			+ "AND QMR.FRECEVIERID = ? AND m.FBIZTYPE= ? ORDER BY m.FSENDDATE DESC";

	/**
	 * Renames one schema row found by FID; binds the new name first, then the id. An FID that
	 * matches nothing updates zero rows, and since FID itself is untouched, relation rows linked
	 * through FSCHEMAID keep pointing at the renamed schema.
	 */
	public static final String UPDATE_PUBLISHED_SCHEMA_NAME = "UPDATE T_ABI_SASchema SET FSCHEMANAME = ? WHERE FID = ?";

	/**
	 * Moves schema relations away from one given user only: binds new user id, schema id, then
	 * current user id. For schema S with relations for users A and B, binding (C, S, A) turns A's
	 * row into C and leaves B's untouched; running it again with the same values changes nothing,
	 * since no row still has A. UPDATE_SUJECT_SCHEMA_USERID, by contrast, rewrites every relation
	 * of the schemas found by FBIZTAG, whoever holds them.
	 */
	public static final String UPDATE_PUBLISHED_SCHEMA_USER_ID = "UPDATE T_ABI_SARelation SET FUSERID = ? WHERE FSCHEMAID = ? AND FUSERID = ?";
	
	// 查询空间信息
	public static final String QUERY_SPACE_DATA_BY_USERID = "SELECT "
			+ "CS.FID AS SOURCEID, CS.FNAME AS SOURCENAME, NULL AS SOURCEPATHNAME, NULL AS SOURCEPATHID, "
			+ "'6' AS SOURCETYPE, CS.FID AS SPACEID,  CS.FSPACETYPE AS SPACETYPE, CS.FCREATORID AS SOURCECREATORID, "
			+ "NULL AS PUBSOURCETYPE, NULL AS PUBNAME, NULL AS PUBLISHTOTYPE, NULL AS PUBTYPE, NULL AS PUBPATH, NULL AS FPUBID "
			+ "FROM T_ABI_COLLABORATION_SPACE CS WHERE CS.FCREATORID = ? AND CS.FSPACETYPE = '0'";
	
}
