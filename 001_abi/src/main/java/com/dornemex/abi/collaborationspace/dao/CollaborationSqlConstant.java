package com.dornemex.abi.collaborationspace.dao;

/**
 * 协作空间的SQL
 *
 */
public class CollaborationSqlConstant {

	/**
	 * 协作空间数据表
	 */
	public static final String T_ABI_COLLABORATION_SPACE = "T_ABI_COLLABORATION_SPACE";
	
	/**
	 * 协作空间的插入语句
	 */
	public static final String INSERT_COLLABORATION_SPACE = "INSERT INTO T_ABI_COLLABORATION_SPACE (" +
			"FID" +
			", FNAME" +
			", FSPACETYPE" +
			", FDESCRIPTION" +
			", FCREATORID" +
			", FCREATETIME" +
			", FMODIFIERID" +
			", FMODIFIEDTIME" +
			") VALUES (" +
			"?,?,?,?,?,?,?,?" +
			")";

	/**
	 * 协作空间的查询语句
	 */
	public static final String QUERY_COLLABORATION_SPACE = "SELECT " +
			"FID, " +
			"FNAME, " +
			"FSPACETYPE, " +
			"FDESCRIPTION, " +
			"FCREATORID, " +
			"FCREATETIME, " +
			"FMODIFIERID, " +
			"FMODIFIEDTIME " +
			"FROM T_ABI_COLLABORATION_SPACE";

	/**
	 * 根据空间名称查询是否有同名空间
	 */
	public static final String QUERY_SPACEID_BY_NAME = "SELECT " +
			"FID FROM T_ABI_COLLABORATION_SPACE WHERE FSPACETYPE = '0' AND FNAME = ?";

	/**
	 * 协作空间更新
	 */
	public static final String UPDATE_COLLABORATION_SPACE = "UPDATE T_ABI_COLLABORATION_SPACE SET " +
			"FNAME=?, " +
			"FDESCRIPTION=?, " +
			"FMODIFIERID=?, " +
			"FMODIFIEDTIME=? WHERE FID = ? AND FCREATORID = ?"; // 协作组创建者才有更新权限

	/**
	 * 根据协作空间id删除组织数据
	 */
	public static final String DELETE_COLLABORATION_SPACE = "DELETE FROM T_ABI_COLLABORATION_SPACE WHERE FID = ?";
	
	/**
	 * 协作空间成员数据表
	 */
	public static final String T_ABI_COLLABORATION_MEMBER = "T_ABI_COLLABORATION_MEMBER";
	
	/**
	 * 协作空间成员的插入语句
	 */
	public static final String INSERT_COLLABORATION_MEMBER = "INSERT INTO T_ABI_COLLABORATION_MEMBER (" +
			"FID" +
			", FSPACEID" +
			", FMEMBERID" +
			", FMEMBERTYPE" +
			", FCOLLABORATONROLETYPE" +
			") VALUES (" +
			"?,?,?,?,?" +
			")";

	/**
	 * 协作空间成员的查询语句 根据SPACEID查询所有空间的成员
	 */
	public static final String QUERY_COLLABORATION_MEMBER_BY_SPACEID = "SELECT " +
			"FID, " +
			"FSPACEID, " +
			"FMEMBERID, " +
			"FMEMBERTYPE, " +
			"FCOLLABORATONROLETYPE " +
			"FROM T_ABI_COLLABORATION_MEMBER WHERE FSPACEID = ? ";
	
	/**
	 * 协作空间成员的查询语句，查询用户的空间
	 */
	public static final String QUERY_COLLABORATION_MEMBER_BY_USER = "SELECT " +
			"FID, " +
			"FSPACEID, " +
			"FMEMBERID, " +
			"FMEMBERTYPE, " +
			"FCOLLABORATONROLETYPE " +
			"FROM T_ABI_COLLABORATION_MEMBER WHERE (FMEMBERTYPE = '0' AND FMEMBERID = ?)";
	
	/**
	 * 根据创建者ID查询协作空间
	 */
	public static final String QUERY_COLLABORATION_BY_CREATOR = "SELECT " +
			"FID, " +
			"FNAME, " +
			"FSPACETYPE " +
			"FROM T_ABI_COLLABORATION_SPACE WHERE FCREATORID = ?" +
			" ORDER BY FCREATETIME DESC"; // 由近及远排列

	/**
	 * 根据协作空间id删除指定协作空间的成员数据
	 */
	public static final String DELETE_COLLABORATION_MEMBER_BY_SPACE_ID = "DELETE FROM T_ABI_COLLABORATION_MEMBER WHERE FSPACEID = ? ";

	/**
	 * 更新协作空间成员角色类型
	 */
	public static final String UPDATE_COLLABORATION_MEMBER_ROLE_TYPE = "UPDATE T_ABI_COLLABORATION_MEMBER SET FCOLLABORATONROLETYPE = ? " +
			"WHERE FSPACEID = ? AND FMEMBERID = ?";

	/**
	 * 查询用户在指定协作空间下的成员角色类型
	 */
	public static final String QUERY_USER_MEMBER_ROLE_TYPE = "SELECT FCOLLABORATONROLETYPE FROM T_ABI_COLLABORATION_MEMBER WHERE FSPACEID = ? ";
	
	/**
	 * 业务操作记录表
	 */
	public static final String T_ABI_BIZ_OPERATION_LOG = "T_ABI_BIZ_OPERATION_LOG";
	
	/**
	 * 查询指定用户的指定类型的业务操作记录
	 */
	public static final String QUERY_USER_BIZ_OPERATION_LOG = "SELECT " +
			"FID, " +
			"FUSERID, " +
			"FBIZID, " +
			"FBIZCONTENT, " +
			"FBIZTYPE, " +
			"FOPERATIONTIME" +
			" FROM T_ABI_BIZ_OPERATION_LOG WHERE FUSERID = ? AND FBIZTYPE = ?";
	
	/**
	 * 插入用户操作记录
	 */
	public static final String INSERT_USER_BIZ_OPERATION_LOG = "INSERT INTO T_ABI_BIZ_OPERATION_LOG (" +
			"FID" +
			", FUSERID" +
			", FBIZID" +
			", FBIZCONTENT" +
			", FBIZTYPE" +
			", FOPERATIONTIME" +
			") VALUES (" +
			"?,?,?,?,?,?" +
			")";
	
	/**
	 * 更新用户操作记录
	 */
	public static final String UPDATE_USER_BIZ_OPERATION_LOG = "UPDATE T_ABI_BIZ_OPERATION_LOG SET " +
			"FBIZID = ?, " +
			"FOPERATIONTIME = ?" +
			" WHERE FUSERID = ? AND FBIZTYPE = ?";
	
	/**
	 * 删除指定业务id的用户最近使用记录
	 */
	public static final String DELETE_USER_BIZ_OPERATION_LOG_BY_BIZID = "DELETE FROM T_ABI_BIZ_OPERATION_LOG WHERE FBIZID = ? AND FBIZTYPE = '1'";

}
