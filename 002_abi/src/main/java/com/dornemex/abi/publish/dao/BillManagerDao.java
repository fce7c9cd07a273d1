/*
 * Stores and reads rows of T_ABI_BILL, which tie a publish id to a question file path, a control
 * key, an extract time and a binary filter. insertBill spreads one filter over several rows that
 * share publish id, path, key and time and differ only in FID and FFILTERINDEX. loadFilterContent
 * and getBillCtrlKeyAndFilter rebuild the filter by reading those rows in FFILTERINDEX order and
 * joining their FFILTER bytes. Every query and update goes through the IDBExecutor given to the
 * constructor.
 */
package com.dornemex.abi.publish.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.imexport.model.embeddeddata.EmbeddedBillInfoObject;
import com.dornemex.abi.publish.model.BillModel;
import com.dornemex.abi.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillManagerDao {

	private IDBExecutor dbExecutor;
	
	public BillManagerDao(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}
	
	public void insertBill(BillModel billModel) 
			throws AbstractIntegratedException,SQLException{
		
		String blockSql = "INSERT INTO T_ABI_BILL(FID,FPUBLISHID,FQSPATH,FFILTER,FFILTERINDEX,FCTRLKEY,FEXTRACTDATATIME)"
				+ " VALUES (?,?,?,?,?,?,?)";
		byte[] blockData = billModel.getFilterContent();
		// filter content is stored in 32768-byte blocks, one row per block
		Integer length = blockData == null?1:blockData.length;
        // Ceiling division: for 70000 bytes, 70000/32768 is 2 with 4464 left over, so count is 3.
        int count = length%32768==0 ? length/32768 : length/32768 + 1;
        int contentSize = 0;
        int offset = 0;
        ArrayList<Object[]> params = new ArrayList<Object[]>();
        
        // A null or empty filter still gets one row, with a null FFILTER and index 0, so lookups
        // by publish id still find the path, key and time; loadFilterContent skips the null and
        // returns an empty array.
        if(blockData ==null || blockData.length==0){
        	Object[] param = new Object[7];
        	param[0] = UUID.randomUUID().toString();
            param[1] = billModel.getPublishId();
            param[2] = billModel.getQsFileName();
            param[3] = null;
            param[4] = 0;
            param[5] = billModel.getCtrKey();
            param[6] = billModel.getExtractDataTime();
            offset += contentSize;
            params.add(param);
        }else{
	        for (int i = 0; i < count; i++) {
				Object[] param = new Object[7];
	            // Every block is full except possibly the last: for 70000 bytes the sizes are
	            // 32768, 32768 and 4464, at offsets 0, 32768 and 65536.
	            contentSize = (length-i*32768) > 32768 ? 32768 : 
	            				length-i*32768;
	            
	            // Each block row gets its own random FID, so one bill takes as many ids as it has
	            // blocks.
	            param[0] = UUID.randomUUID().toString();
	            param[1] = billModel.getPublishId();
	            param[2] = billModel.getQsFileName();
	            param[3] = dbExecutor.createSqlParameterBytes(blockData, offset, contentSize);
	            // The block number lets readers put the blocks back together by ordering on
	            // FFILTERINDEX.
	            param[4] = i;
	            param[5] = billModel.getCtrKey();
	            param[6] = billModel.getExtractDataTime();
	            offset += contentSize;
	            params.add(param);
			}
        }
		// All block rows are sent in a single batch call.
		dbExecutor.executeBatch(blockSql,params);
	}
	
	public BillModel findBillById(String id) 
			throws AbstractIntegratedException,SQLException{
		
		String sql = "SELECT FID,FQSPATH FROM T_ABI_BILL WHERE FID = ?";
		Object[] params = new Object[1];
		params[0] = id;
		// The handler reads at most one row and returns null when no row has this id.
		BillModel model = dbExecutor.query(sql, params,new ResultHandler<BillModel>(){
			@Override
			public BillModel handle(ResultSet rs) throws SQLException {
				BillModel billModel = null ;
				if(rs.next()){
					billModel = new BillModel();
					billModel.setId(rs.getString("FID"));
					billModel.setQsFileName(rs.getString("FQSPATH"));
				}
				return billModel;
			}
		});
		return model;
	}
	
	/**
     * 根据publishId查找对应的问题文件名
     * @throws AbstractIntegratedException 
     */
    public List<BillModel> findBillsByPublishId(String publishId) 
    		throws AbstractIntegratedException,SQLException{
    	String sql = "SELECT FID,FQSPATH FROM T_ABI_BILL WHERE FPUBLISHID = ?";
    	// Gives one model per stored row, so a bill whose filter spans n blocks appears n times
    	// with different FIDs and the same path; the list is empty when nothing matches.
    	List<BillModel> billModelList = dbExecutor.query(sql,new Object[]{publishId},new ResultHandler<ArrayList<BillModel>>(){

			@Override
			public ArrayList<BillModel> handle(ResultSet rs)
					throws SQLException {
				ArrayList<BillModel> billModelList = new ArrayList<BillModel>();
				BillModel billModel = null;
				while(rs.next()){
					billModel = new BillModel();
					billModel = new BillModel();
					billModel.setId(rs.getString("FID"));
					billModel.setQsFileName(rs.getString("FQSPATH"));
					billModelList.add(billModel);
				}
				
				return billModelList;
			}
    		
    	});
    	return billModelList;
    }
    
    
    /**
     * 根据publishId查找对应的控件key、抽数时间、问题文件路径
     * @throws AbstractIntegratedException 
     */
    public BillModel findBillByPublishId(String publishId) 
    		throws AbstractIntegratedException,SQLException{
    	
    	String sql = "SELECT FID,FQSPATH,FCTRLKEY,FEXTRACTDATATIME FROM T_ABI_BILL WHERE FPUBLISHID = ?";
    	BillModel billModel = dbExecutor.query(sql,new Object[]{publishId},new ResultHandler<BillModel>(){

			@Override
			public BillModel handle(ResultSet rs)
					throws SQLException {
				// The model is created before the row check, so a publish id with no rows yields
				// an empty, non-null BillModel rather than null. Only the first row returned is
				// read; insertBill writes the same path, key and time on every block row.
				BillModel billModel = new BillModel();
				if(rs.next()){
					billModel = new BillModel();
					billModel.setId(rs.getString("FID"));
					billModel.setQsFileName(rs.getString("FQSPATH"));
					billModel.setCtrKey(rs.getString("FCTRLKEY"));
					billModel.setExtractDataTime(rs.getTimestamp("FEXTRACTDATATIME"));
				}
				
				return billModel;
			}
    		
    	});
    	return billModel;
    }
    
    
     //根据publishId查找对应的过滤内容，返回byte数组
    public byte[] loadFilterContent(String publishId) 
    		throws AbstractIntegratedException,SQLException{
    	
    	// Ordering by FFILTERINDEX returns the blocks in the order insertBill split them.
    	String sql = "SELECT FFILTER FROM T_ABI_BILL WHERE FPUBLISHID = ? ORDER BY FFILTERINDEX ASC";
    	byte[] b = dbExecutor.query(sql,new Object[]{publishId},new ResultHandler<byte[]>(){
    	
			@Override
			public byte[] handle(ResultSet rs) throws SQLException {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				// With no rows the loop never runs and the result is an empty array, not null.
				while(rs.next()){
			    	try {
			    		byte[] bytes = rs.getBytes("FFILTER");
			    		if(bytes != null)
			    			os.write(bytes);
					} catch (IOException e) {
						LogUtil.error(e.getMessage(), e);
					}
				}
	        	return os.toByteArray();
			}
    		
    	});
		return b;
    }
    
    //根据publishId查找对应的控件Key
    public String getBillCtrKey(String publishId) 
    		throws AbstractIntegratedException,SQLException{
    	
    	String sql = "SELECT FCTRLKEY FROM T_ABI_BILL WHERE FPUBLISHID = ? ORDER BY FFILTERINDEX ASC";
    	String ctrkey = dbExecutor.query(sql,new Object[]{publishId},new ResultHandler<String>(){
    	
			@Override
			public String handle(ResultSet rs) throws SQLException {
				String ctrkey = null;
				// Only the first row is read, which is enough because every block row of a bill
				// carries the same key; the result is null when there are no rows.
				if(rs.next())
					ctrkey = rs.getString("FCTRLKEY");
				return ctrkey;
			}
    		
    	});
		return ctrkey;
    }

	public EmbeddedBillInfoObject getBillCtrlKeyAndFilter(String publishId)
			throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FCTRLKEY,FFILTER FROM T_ABI_BILL WHERE FPUBLISHID = ? ORDER BY FFILTERINDEX ASC";
		EmbeddedBillInfoObject embeddedBillInfoObject = dbExecutor.query(sql, new Object[] { publishId },
				new ResultHandler<EmbeddedBillInfoObject>() {
					@Override
					public EmbeddedBillInfoObject handle(ResultSet rs) throws SQLException {
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						EmbeddedBillInfoObject embeddedBillInfoObject = new EmbeddedBillInfoObject();
						String ctrlKey = null;
						// ctrlKey ends as the last row's value, which matches the other rows
						// written by insertBill. With no rows it stays null, while the filter
						// comes back as an empty array.
						while (rs.next()) {
							ctrlKey = rs.getString("FCTRLKEY");
							byte[] bytes = rs.getBytes("FFILTER");
							if (bytes != null) {
								try {
									os.write(bytes);
								} catch (IOException e) {
									LogUtil.error(e.getMessage(), e);
								}
							}
						}
						embeddedBillInfoObject.setCtrlKey(ctrlKey);
						embeddedBillInfoObject.setFilterInfo(os.toByteArray());
						return embeddedBillInfoObject;
					}

				});
		return embeddedBillInfoObject;
	}
    
    /**
     * 根据问题文件存储的路径查找数据库记录
     * @throws AbstractIntegratedException 
     */
    public List<BillModel> findBillsByPath(String path) 
    		throws AbstractIntegratedException,SQLException{   	
    	String sql = "SELECT FID,FQSPATH FROM T_ABI_BILL WHERE FQSPATH = ?";
    	// Returns an empty list when no row has this path, and otherwise one entry per block row.
    	List<BillModel> billIds = dbExecutor.query(sql,new Object[]{path},new ResultHandler<List<BillModel>>(){

			@Override
			public List<BillModel> handle(ResultSet rs) throws SQLException {
				List<BillModel> models = new ArrayList<BillModel>(10);
				BillModel billModel = null;
				while(rs.next()){
					billModel = new BillModel();
					billModel.setId(rs.getString("FID"));
					billModel.setQsFileName(rs.getString("FQSPATH"));
					models.add(billModel);
				}
				return models;
			}
		});
    	return billIds;
    }

    public void deleteBillById(String fId) 
    		throws AbstractIntegratedException,SQLException {
    	Object[] params = new Object[]{fId};
    	String sqlDelBill = "DELETE T_ABI_BILL WHERE FID = ?";
		// Removes only the row with this FID; the other block rows written for the same bill keep
		// their own FIDs.
		dbExecutor.execute(sqlDelBill,params);
    }

}
