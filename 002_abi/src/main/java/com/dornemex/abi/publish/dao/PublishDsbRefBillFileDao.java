/*
 * Keeps one record per published dashboard reference in T_ABI_PUB_DSB_REF_BFILE, holding a file
 * path and an extraction time. Records are inserted one at a time with a generated id. They are
 * read back either for one publish-and-reference pair or for all references of a publish, and are
 * removed for a whole publish at once.
 */
package com.dornemex.abi.publish.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.publish.model.PublishDsbRefBillFile;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PublishDsbRefBillFileDao  {

	/**
	 * Runs all statements and generates the FID for each new row.
	 */
	private IDBExecutor dbExecutor;
	
	public PublishDsbRefBillFileDao(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}
	
	
	/**
	 * 插入已有数据分析单文件
	 */
	public void insertBillFile(PublishDsbRefBillFile fileModel) throws AbstractIntegratedException, SQLException {
		String blockSql = "INSERT INTO T_ABI_PUB_DSB_REF_BFILE(FID, FPUBLISHID, FREFUID, FQSPATH, FEXTRACTDATATIME) " +
				          "VALUES (?, ?, ?, ?, ?)";
		Object[] param = new Object[5];
		param[0] = dbExecutor.genStringId("T_ABI_PUB_DSB_REF_BFILE");
		param[1] = fileModel.getPublishId();
		param[2] = fileModel.getRefUid();
		// The model's qsFileName value is what goes into the FQSPATH column, and the loaders map
		// it back the same way.
		param[3] = fileModel.getQsFileName();
		param[4] = fileModel.getExtractDataTime();
		
		dbExecutor.execute(blockSql, param);
		
	}
	
	/**
	 * 根据发布ID 与 REFUID 读取已有数据分析单文件
	 */
	public PublishDsbRefBillFile loadBillFile(final String publishId, final String refUid) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID, FREFUID, FQSPATH, FEXTRACTDATATIME FROM T_ABI_PUB_DSB_REF_BFILE " +
				"WHERE FPUBLISHID = ? AND FREFUID = ?";
		
		return dbExecutor.query(sql, new Object[]{publishId, refUid}, new ResultHandler<PublishDsbRefBillFile>(){
			@Override
			public PublishDsbRefBillFile handle(ResultSet rs)
					throws SQLException {
				// Never returns null. With no matching row, the model comes back with id and other
				// fields unset, so callers must check a field such as the id to tell a miss.
				PublishDsbRefBillFile fileModel = new PublishDsbRefBillFile();
				// If several rows match the pair, only the first one is read.
				if (rs.next()) {
					fileModel.setId(rs.getString("FID"));
					fileModel.setRefUid(rs.getString("FREFUID"));
					fileModel.setQsFileName(rs.getString("FQSPATH"));
					fileModel.setExtractDataTime(rs.getTimestamp("FEXTRACTDATATIME"));
				}
				return fileModel;
			}
		});
	
	}
	
	
	/**
	 * 根据发布ID 读取已有数据分析单文件 
	 */
	public List<PublishDsbRefBillFile> loadBillFileByPublishId(final String publishId) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FID, FREFUID, FQSPATH, FEXTRACTDATATIME FROM T_ABI_PUB_DSB_REF_BFILE " +
				     "WHERE FPUBLISHID = ?";
		
		return dbExecutor.query(sql, new Object[]{publishId}, new ResultHandler< List<PublishDsbRefBillFile> >(){
			
			@Override
			public List<PublishDsbRefBillFile> handle(ResultSet rs)
					throws SQLException {
				// Returns an empty list, not null, when the publish has no rows. FPUBLISHID is
				// selected but not set on the models.
				List<PublishDsbRefBillFile> list = new ArrayList<PublishDsbRefBillFile>(10);
				while (rs.next()) {
					PublishDsbRefBillFile fileModel = new PublishDsbRefBillFile();
					fileModel.setId(rs.getString("FID"));
					fileModel.setRefUid(rs.getString("FREFUID"));
					fileModel.setQsFileName(rs.getString("FQSPATH"));
					fileModel.setExtractDataTime(rs.getTimestamp("FEXTRACTDATATIME"));
					list.add(fileModel);
				}
				return list;
			}
		});
	}
	
	
	/**
	 * 根据发布ID 删除已有数据分析单文件 
	 */
	public void deleteByPublishId(String publishId) throws AbstractIntegratedException, SQLException {
		
		// Deletes the rows of every reference uid under this publish id.
		String sqlDelBill = "DELETE T_ABI_PUB_DSB_REF_BFILE WHERE FPUBLISHID = ?";
		dbExecutor.execute(sqlDelBill, new Object[]{publishId});
	
	}
}
