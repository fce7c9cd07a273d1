/*
 * Keeps the extracted data files of a publish in T_ABI_PUB_SUBJECT_FILE, using the SQL and table
 * name from SqlContant instead of inline statements. Rows carry no referenced subject uid, so
 * insert, load and delete all work on the publish ID alone. All SQL runs through the injected
 * IDBExecutor.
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

public class PublishSubjectFileDao {
	private IDBExecutor dbExecutor;

	public PublishSubjectFileDao(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	public void insert(PublishSubjectFilePO publishSubjectFilePO)
			throws AbstractIntegratedException, SQLException {

		String sql = SqlContant.INSERT_ABI_PUBLISH_SUBJECT_FILE;
		Object[] params = new Object[5];
		// 这个用来模拟插入的是值和字段名对应
		int i = 0;
		// Each insert generates a new FID for the table named by T_ABI_PUBLISH_SUBJECT_FILE; any
		// ID already on the PO is not used.
		params[i++] = this.dbExecutor
				.genStringId(SqlContant.T_ABI_PUBLISH_SUBJECT_FILE);
		// The remaining four values follow the column order of INSERT_ABI_PUBLISH_SUBJECT_FILE:
		// publish ID, entity name, file path, then extraction time.
		params[i++] = publishSubjectFilePO.getPublishId();
		params[i++] = publishSubjectFilePO.getEntityName();
		params[i++] = publishSubjectFilePO.getFilePath();
		params[i++] = publishSubjectFilePO.getExtractDataTime();
		this.dbExecutor.execute(sql, params);
	}

	public List<PublishSubjectFilePO> loadPublishSubjectFile(String publishId)
			throws AbstractIntegratedException, SQLException {
		String sql = SqlContant.LOAD_QING_PUBLISH_SUBJECT_FILE;
		return this.dbExecutor.query(sql, new Object[] { publishId },
				new ResultHandler<List<PublishSubjectFilePO>>() {

					@Override
					public List<PublishSubjectFilePO> handle(ResultSet rs)
							throws SQLException {
						// When the publish has no file rows, an empty list is returned rather than
						// null.
						List<PublishSubjectFilePO> publishSubjectFilePOs = new ArrayList<PublishSubjectFilePO>(
								10);
						while (rs.next()) {
							PublishSubjectFilePO publishSubjectFilePO = new PublishSubjectFilePO();
							publishSubjectFilePO.setId(rs.getString("FID"));
							publishSubjectFilePO.setPublishId(rs
									.getString("FPUBLISHID"));
							publishSubjectFilePO.setEntityName(rs
									.getString("FENTITYNAME"));
							publishSubjectFilePO.setFilePath(rs
									.getString("FFILEPATH"));
							publishSubjectFilePO.setExtractDataTime(rs
									.getTimestamp("FEXTRACTDATATIME"));
							publishSubjectFilePOs.add(publishSubjectFilePO);
						}
						return publishSubjectFilePOs;
					}
				});
	}

	/**
	 * 删除Subject_File
	 * 
	 * @param publishSubjectId
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public void deleteSubjectFileByPublishId(String publishSubjectId)
			throws AbstractIntegratedException, SQLException {
		String sql = SqlContant.DELETE_QING_PUBLISH_SUBJECT_FILE;
		// The argument is bound to FPUBLISHID, so every file row of that publish is removed.
		this.dbExecutor.execute(sql, new Object[] { publishSubjectId });
	}
}
