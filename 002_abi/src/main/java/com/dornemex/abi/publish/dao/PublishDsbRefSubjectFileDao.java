/*
 * Records which extracted data files a DSB-mode publish uses from each referenced subject, in
 * table T_ABI_PUB_DSB_REF_SFILE, keyed by publish ID and referenced subject uid. Every statement
 * runs through the injected IDBExecutor. insert writes one row per file, the two loaders map rows
 * back into PublishSubjectFilePO lists, and deleteByPublishId clears all rows of a publish. insert
 * does not look for an existing row, so calling it twice for the same file gives a second row with
 * its own FID.
 */
package com.dornemex.abi.publish.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.publish.model.PublishSubjectFilePO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 发布在DSB模式下，引用主题的提取文件的记录表 Dao类
 * 表：T_ABI_PUB_DSB_REF_SFILE
 */
public class PublishDsbRefSubjectFileDao {

	/**
	 * Supplied by the caller; every SQL statement and every generated row ID in this class goes
	 * through it.
	 */
	private IDBExecutor dbExecutor;
	
	public PublishDsbRefSubjectFileDao(IDBExecutor dbExecutor) {
		super();
		this.dbExecutor = dbExecutor;
	}
	
	/**
	 * 插入此表的一条记录 
	 * 
	 * @param publishSubjectFilePO 持久对象模型
	 * @param uid 所引用主题的uid
	 */
	public void insert(PublishSubjectFilePO publishSubjectFilePO, String uid) throws AbstractIntegratedException, SQLException {
		// The six placeholders are bound by position, so the params array below must be filled in
		// exactly this column order.
		final String sql = "INSERT INTO T_ABI_PUB_DSB_REF_SFILE"
				+ " (FID, FPUBLISHID, FREFUID, FENTITYNAME, FFILEPATH, FEXTRACTDATATIME) VALUES(?, ?, ?, ?, ?, ?)";
		Object[] params = new Object[6];
		// 这个用来模拟插入的是值和字段名对应
		int i = 0;
		// A fresh string ID is generated for this table on every call, so any ID already set on
		// the PO is not used.
		params[i++] = this.dbExecutor.genStringId("T_ABI_PUB_DSB_REF_SFILE");
		params[i++] = publishSubjectFilePO.getPublishId();
		// FREFUID is taken from the uid argument, not from the PO.
		params[i++] = uid;
		params[i++] = publishSubjectFilePO.getEntityName();
		params[i++] = publishSubjectFilePO.getFilePath();
		params[i++] = publishSubjectFilePO.getExtractDataTime();
		this.dbExecutor.execute(sql, params);
	}
	
	/**
	 * 根据 发布ID和主题发布UID加载该文件记录表中的记录
	 * 
	 * @param publishId
	 * @param uid 所引用主题的uid
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public List<PublishSubjectFilePO> loadPublishSubjectFile(String publishId, String uid) throws AbstractIntegratedException, SQLException {
		// Both conditions must match, so the result holds only the files of one referenced subject
		// within one publish.
		String sql = "SELECT FID, FPUBLISHID, FREFUID, FENTITYNAME, FFILEPATH, FEXTRACTDATATIME FROM T_ABI_PUB_DSB_REF_SFILE WHERE FPUBLISHID = ? AND FREFUID = ?";
		return this.dbExecutor.query(sql, new Object[] {publishId, uid}, new ResultHandler<List<PublishSubjectFilePO>>() {
			
			@Override
			public List<PublishSubjectFilePO> handle(ResultSet rs) throws SQLException {
				// When no row matches, an empty list is returned rather than null; 10 is only the
				// initial capacity.
				List<PublishSubjectFilePO> publishSubjectFilePOs = new ArrayList<PublishSubjectFilePO>(10);
				while (rs.next()) {
					PublishSubjectFilePO publishSubjectFilePO = new PublishSubjectFilePO();
					publishSubjectFilePO.setId(rs.getString("FID"));
					publishSubjectFilePO.setPublishId(rs.getString("FPUBLISHID"));
					publishSubjectFilePO.setEntityName(rs.getString("FENTITYNAME"));
					publishSubjectFilePO.setFilePath(rs.getString("FFILEPATH"));
					publishSubjectFilePO.setExtractDataTime(rs.getTimestamp("FEXTRACTDATATIME"));
					publishSubjectFilePOs.add(publishSubjectFilePO);
				}
				return publishSubjectFilePOs;
			}
		});
	}

	/**
	 * 根据发布ID加载所有相关文件记录
	 * 
	 * @param publishId
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public List<PublishSubjectFilePO> loadPublishSubjectFileByPublishId(String publishId) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID, FPUBLISHID, FREFUID, FENTITYNAME, FFILEPATH, FEXTRACTDATATIME FROM T_ABI_PUB_DSB_REF_SFILE WHERE FPUBLISHID = ?";
		return this.dbExecutor.query(sql, new Object[] {publishId}, new ResultHandler<List<PublishSubjectFilePO>>() {
			
			@Override
			public List<PublishSubjectFilePO> handle(ResultSet rs) throws SQLException {
				List<PublishSubjectFilePO> publishSubjectFilePOs = new ArrayList<PublishSubjectFilePO>(10);
				while (rs.next()) {
					PublishSubjectFilePO publishSubjectFilePO = new PublishSubjectFilePO();
					publishSubjectFilePO.setId(rs.getString("FID"));
					publishSubjectFilePO.setPublishId(rs.getString("FPUBLISHID"));
					// This loader also fills refUid, since its rows can belong to several
					// referenced subjects of the same publish.
					publishSubjectFilePO.setRefUid(rs.getString("FREFUID"));
					publishSubjectFilePO.setEntityName(rs.getString("FENTITYNAME"));
					publishSubjectFilePO.setFilePath(rs.getString("FFILEPATH"));
					publishSubjectFilePO.setExtractDataTime(rs.getTimestamp("FEXTRACTDATATIME"));
					publishSubjectFilePOs.add(publishSubjectFilePO);
				}
				return publishSubjectFilePOs;
			}
		});
	}

	/**
	 * 删除某一次publish的相应的记录
	 * 
	 * @param publishId 发布ID
	 */
	public void deleteByPublishId(String publishId) throws AbstractIntegratedException, SQLException {
		// Removes the rows of every referenced subject of the publish, not just those of one uid.
		String sql = "DELETE FROM T_ABI_PUB_DSB_REF_SFILE WHERE FPUBLISHID = ?";
		this.dbExecutor.execute(sql, new Object[]{publishId});
	}
}
