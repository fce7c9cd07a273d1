/*
 * Holds the table names and SQL statements used by PublishSubjectModelDao and
 * PublishSubjectFileDao. The class is package-private, so only code in this package can use them.
 * Each statement's placeholders are bound by position, so the DAOs must fill their parameter
 * arrays in the column order written here.
 */
package com.dornemex.abi.publish.dao;

class SqlContant {

	/**
	 * These table names are passed to genStringId when a new FID is generated for a row.
	 */
	public static final String T_ABI_PUBLISH_SUBJECT = "T_ABI_PUB_SUBJECT_MODEL";
	public static final String T_ABI_PUBLISH_SUBJECT_FILE = "T_ABI_PUB_SUBJECT_FILE";

	/** 插入发布主题的SQL语句 */
	public static final String INSERT_ABI_PUBLISH_SUBJECT = "INSERT INTO T_ABI_PUB_SUBJECT_MODEL (FID, FPUBLISHID, FCONTENT, FCONTENTINDEX) VALUES(?,?,?,?)";
	/** 加载发布主题的SQL语句 */
	public static final String LOAD_QING_PUBLISH_SUBJECT = "SELECT FID, FPUBLISHID, FCONTENT FROM T_ABI_PUB_SUBJECT_MODEL WHERE FPUBLISHID = ? ORDER BY FCONTENTINDEX ASC";
	/** 删除发布主题的SQL语句 */
	public static final String DELETE_QING_PUBLISH_SUBJECT_MODEL = "DELETE FROM T_ABI_PUB_SUBJECT_MODEL WHERE FPUBLISHID = ?";
	
	/** 插入发布主题文件实体的SQL语句 */
	public static final String INSERT_ABI_PUBLISH_SUBJECT_FILE = "INSERT INTO T_ABI_PUB_SUBJECT_FILE (FID, FPUBLISHID, FENTITYNAME, FFILEPATH, FEXTRACTDATATIME) VALUES(?,?,?,?,?)";
	/** 加载发布主题文件实体的SQL语句 */
	public static final String LOAD_QING_PUBLISH_SUBJECT_FILE = "SELECT FID, FPUBLISHID, FENTITYNAME, FFILEPATH, FEXTRACTDATATIME FROM T_ABI_PUB_SUBJECT_FILE WHERE FPUBLISHID = ? ";
	/** 删除发布主题文件实体的SQL语句 */
	public static final String DELETE_QING_PUBLISH_SUBJECT_FILE = "DELETE FROM T_ABI_PUB_SUBJECT_FILE WHERE FPUBLISHID = ?";

}
