package com.dornemex.abi.reference.dao;

/**
 * 引用关系表SQL
 */
class ReferenceSqlContent {

	/**
	 * 插入引用关系记录
	 */
	public static final String INSERT_REFERENCE = "INSERT INTO T_ABI_REFERENCE "
			+ "(FID, FREFTOID, FFULLPATH, FREFTYPE, FSUBID, FSOURCEID, FSOURCETYPE) "
			+ "VALUES (?, ?, ?, ?, ?, ?, ?)";

	/**
	 * 根据来源ID和来源类型删除引用关系记录
	 */
	public static final String DELETE_REFERENCE_BY_SOURCEID_AND_SOURCETYPE = 
			"DELETE FROM T_ABI_REFERENCE WHERE FSOURCEID=? AND FSOURCETYPE=?";

	/**
	 * 根据来源ID和引用类型查询引用关系记录
	 */
	public static final String SELECT_REFERENCE_BY_SOURCEID_AND_REFTYPE = 
			"SELECT FID, FREFTOID, FFULLPATH, FREFTYPE, FSUBID, FSOURCEID, FSOURCETYPE " +
			"FROM T_ABI_REFERENCE WHERE FSOURCEID=? AND FREFTYPE=?";

	/**
	 * 根据来源ID和来源类型查询引用关系记录
	 */
	public static final String SELECT_REFERENCE_BY_SOURCEID_AND_SOURCETYPE = 
			"SELECT FID, FREFTOID, FFULLPATH, FREFTYPE, FSUBID, FSOURCEID, FSOURCETYPE " +
			"FROM T_ABI_REFERENCE WHERE FSOURCEID=? AND FSOURCETYPE=?";

	/**
	 * 根据ID查询引用关系记录
	 */
	public static final String SELECT_REFERENCE_BY_ID =
			"SELECT FID, FREFTOID, FFULLPATH, FREFTYPE, FSUBID, FSOURCEID, FSOURCETYPE " +
			"FROM T_ABI_REFERENCE WHERE FID=?";

	/**
	 * 更新引用关系类型，将refToId转为fullPath存储
	 */
	public static final String UPDATE_REFTOID_TO_FULLPATH =
			"UPDATE T_ABI_REFERENCE SET FFULLPATH=?, FREFTOID=' ' WHERE FREFTOID=? AND FREFTYPE=?";

    /**
     * 更新引用关系类型，将fullPath转为refToId存储
     */
    public static final String UPDATE_FULLPATH_TO_REFTOID =
            "UPDATE T_ABI_REFERENCE SET FREFTOID=?, FFULLPATH=NULL WHERE FFULLPATH=? AND FREFTYPE=? AND FREFTOID=' '";

    /**
     * 更新引用关系类型，将fullPath转为refToId存储，前缀匹配
     */
    public static final String UPDATE_FULLPATH_PREFIX_TO_REFTOID =
            "UPDATE T_ABI_REFERENCE SET FREFTOID=?, FFULLPATH=NULL WHERE FFULLPATH LIKE ? AND FREFTYPE=? AND FREFTOID=' '";

    /**
     * 更新引用关系类型，将fullPath转为refToId存储，后缀匹配
     */
    public static final String UPDATE_FULLPATH_NAME_SUFFIX_TO_REFTOID =
            "UPDATE T_ABI_REFERENCE SET FREFTOID=?, FFULLPATH=NULL WHERE FREFTYPE=? AND FREFTOID=' ' " +
                    "AND FFULLPATH LIKE ? AND LENGTH(FFULLPATH) >= LENGTH(?) " +
                    "AND SUBSTRING(FFULLPATH, LENGTH(FFULLPATH) - LENGTH(?) + 1, LENGTH(?)) = ?";

    /**
     * 根据图表ID查询对应的表ID
     */
    public static final String QUERY_TABLEID_BY_CHARTRESOURCEID =
            "SELECT FREFTOID, FSOURCEID FROM T_ABI_REFERENCE WHERE FREFTYPE=? AND FSOURCEID IN ";


    /**
     * 根据refToId查找对应的sourceId列表
     */
    public static final String QUERY_SOURCEIDS_BY_REFTOID =
            "SELECT FSOURCEID FROM T_ABI_REFERENCE WHERE FREFTYPE=? AND FREFTOID=?";

    /**
     * 根据refToId和refType查询sourceId列表
     */
    public static final String QUERY_SOURCEIDS_BY_REFTOID_AND_REFTYPE =
            "SELECT FSOURCEID FROM T_ABI_REFERENCE WHERE FREFTOID=? AND FREFTYPE=?";

}
