package com.dornemex.abi.lock.dao;

/**
 * @ClassName BizLockSqlContent
 * @Description 业务锁（胖单据）SQL常量存储
 */
public class BizLockSqlContent {

	/**
	 * 表名
	 */
	public static final String T_ABI_LOCK = "T_ABI_LOCK";

	/**
	 * 新增锁
	 * <p>
	 * 参数：FID、FBIZID、FHOLDERID
	 * </p>
	 */
	public static final String INSERT_LOCK = 
			"INSERT INTO " + T_ABI_LOCK + " (FID, FBIZID, FHOLDERID) VALUES (?,?,?)";

	/**
	 * 删除锁<br>
	 * 一个业务单据有多个锁，根据单据ID、持有者ID唯一定位一个锁
	 * <p>
	 * 参数：FBIZID、FHOLDERID
	 * </p>
	 */
	public static final String DELETE_LOCK = 
			"DELETE FROM " + T_ABI_LOCK + " WHERE FBIZID = ? AND FHOLDERID = ?";

	/**
	 * 删除锁<br>
	 * 一个业务单据只存在一个锁，根据单据ID即可定位要删除的锁
	 * <p>
	 * 参数：FBIZID
	 * </p>
	 */
	public static final String DELETE_LOCK_BY_BIZ_ID = 
			"DELETE FROM " + T_ABI_LOCK + " WHERE FBIZID = ?";

	/**
	 * 根据业务单据ID批量删除锁
	 * <p>
	 * 参数：FBIZID
	 * </p>
	 */
	public static final String DELETE_LOCKS_BY_BIZ_IDS = 
			"DELETE FROM " + T_ABI_LOCK + " WHERE FBIZID IN ";

	/**
	 * 根据业务单据ID批量删除锁及持有者ID
	 * <p>
	 * 参数：FBIZID、FHOLDERID
	 * </p>
	 */
	public static final String DELETE_LOCKS_BY_BIZ_IDS_AND_HOLDER = 
			"DELETE FROM " + T_ABI_LOCK + " WHERE FBIZID IN ";

	/**
	 * 根据业务单据ID查询锁
	 * <p>
	 * 参数：FBIZID
	 * </p>
	 */
	public static final String QUERY_LOCK_BY_BIZ_ID = 
			"SELECT FID, FBIZID, FHOLDERID FROM " + T_ABI_LOCK + " WHERE FBIZID = ?";

	/**
	 * 批量查询锁<br>
	 * <p>
	 * 参数：FBIZID
	 * </p>
	 */
	public static final String QUERY_LOCKS_BY_BIZ_IDS = 
			"SELECT FID, FBIZID, FHOLDERID FROM " + T_ABI_LOCK + " WHERE FBIZID IN ";
}
