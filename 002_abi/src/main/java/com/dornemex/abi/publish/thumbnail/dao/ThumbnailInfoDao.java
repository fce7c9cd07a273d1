/*
 * Stores and reads thumbnail records in table T_ABI_THUMBNAIL: aperture and scroll geometry, the
 * publish, schema and analysis ids, and an optional schedule. The schedule is kept as XML bytes in
 * FSCHEDULE, with a 0/1 flag in FISSCHEDULE. createScheduleBytes writes that XML on insert and
 * update, and loadThumbnailSchedule parses it back on the two lookup methods. Every statement runs
 * through the one IDBExecutor given to the constructor.
 */
package com.dornemex.abi.publish.thumbnail.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.publish.exception.PublishScheduleModelException;
import com.dornemex.abi.publish.thumbnail.model.ThumbnailInfo;
import com.dornemex.abi.schedule.exception.ScheduleModelParseException;
import com.dornemex.abi.schedule.model.Schedule;
import com.dornemex.abi.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

public class ThumbnailInfoDao {
	private IDBExecutor dbExecutor;
	
	public ThumbnailInfoDao(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}
	
	/**
	 * Inserts a new row and returns its generated FID; the schedule is turned into bytes first, so
	 * an XML failure leaves the table untouched.
	 */
	public String saveThumbnailInfo(ThumbnailInfo model, String publishId, String schemaId, String analysisId) throws AbstractIntegratedException, SQLException {
		byte[] scheduleModelBytes = createScheduleBytes(model.getSchedule());
		
		String sql = "INSERT into t_abi_thumbnail (FID, FPUBLISHID, FSCHEMAID, FAPEWIDTH, FAPEHEIGHT, FSCOLEFT,FSCOTOP,FAPELEFT,FAPETOP,FANAID,FISDEL,FSCHEDULE,FISSCHEDULE) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";
		String fid = UUID.randomUUID().toString();
		Object[] params = new Object[13];
		// The values are filled in the same order as the 13 columns in the SQL, so adding a column
		// means changing the SQL, the array size and this order together.
		int i = 0;
		params[i++] = fid;
		params[i++] = publishId;
		params[i++] = schemaId;
		params[i++] = model.getApertureWidth();
		params[i++] = model.getApertureHeight();
		params[i++] = model.getScrollLeft();
		params[i++] = model.getScrollTop();
		params[i++] = model.getApertureLeft();
		params[i++] = model.getApertureTop();
		params[i++] = analysisId;
		// FISDEL is written as 1 on every insert.
		params[i++] = Integer.valueOf(1);
		//schedule相关的save
		params[i++] = scheduleModelBytes;
		// The flag is 1 only when a schedule with a period exists; a schedule whose period is null
		// is still stored in FSCHEDULE, but the flag is 0.
		params[i++] = model.getSchedule() != null && model.getSchedule().getPeriod() != null ? 1 : 0;

		dbExecutor.execute(sql, params);

		return fid;
	}
	
	/**
	 * Updates every row with this analysis id; a null schedule writes null bytes and flag '0'.
	 */
	public void updateThumbnailSchedule(Schedule schedule, String analysisId) throws AbstractIntegratedException, SQLException{
		char isSchedule = schedule != null && schedule.getPeriod() != null ? '1' : '0';
		byte[] scheduleModelBytes = this.createScheduleBytes(schedule);
		String sql = "UPDATE T_ABI_THUMBNAIL SET FSCHEDULE=?, FISSCHEDULE=? WHERE FANAID=?";
		Object[] params = { scheduleModelBytes, isSchedule, analysisId };
		this.dbExecutor.execute(sql, params);
	}
	
	/**
	 * Wraps the schedule in a "Data" root with a "ThumbnailSchedule" child, which is the layout
	 * loadThumbnailSchedule expects; returns null for a null schedule.
	 */
	private byte[] createScheduleBytes(Schedule schedule){
		if(schedule == null) return null;
		IXmlElement xml = XmlUtil.createNode("Data");
		IXmlElement nodeSchedule = XmlUtil.createNode("ThumbnailSchedule");
		schedule.toXml(nodeSchedule);
		xml.addChild(nodeSchedule);
		byte[] scheduleModelBytes = XmlUtil.toByteArray(xml);
		return scheduleModelBytes;
	}
	
	/**
	 * Reads the "ThumbnailSchedule" child and falls back to "ExtractSchedule" when it is absent;
	 * parse errors are rethrown as PublishScheduleModelException.
	 */
	private static Schedule loadThumbnailSchedule(IXmlElement xml)
			throws PublishScheduleModelException {
		IXmlElement nodeSchedule = xml.getChild("ThumbnailSchedule");
		if (nodeSchedule == null) {
			nodeSchedule = xml.getChild("ExtractSchedule");
		}

		Schedule schedule = new Schedule();
		try {
			schedule.fromXml(nodeSchedule);
		} catch (ScheduleModelParseException e) {
			throw new PublishScheduleModelException(e);
		}
		return schedule;
	}
	
	public ThumbnailInfo getThumbnailModelByAnalysisId(String analysisID) throws AbstractIntegratedException, SQLException, PublishScheduleModelException {
		
		String sql = "SELECT FANAID, FPUBLISHID, FSCHEMAID, FAPELEFT, FAPETOP, FAPEWIDTH, FAPEHEIGHT, FSCOLEFT, FSCOTOP, FSCHEDULE FROM T_ABI_THUMBNAIL WHERE FANAID = ?";
		Object[] params = new Object[] {
				analysisID
		};
		// The handler can only return the model, so the raw schedule bytes are carried out through
		// this stream and parsed after the query finishes.
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		ThumbnailInfo model = dbExecutor.query(sql, params, new ResultHandler<ThumbnailInfo>() {
			public ThumbnailInfo handle(ResultSet rs) throws SQLException {
				ThumbnailInfo model = new ThumbnailInfo();
				// Only the first matching row is read; with no row the handler returns null.
				if (rs.next()) {
					model.setAnalysisId(rs.getString("FANAID"));
					model.setPublishId(rs.getString("FPUBLISHID"));
					model.setSchemaId(rs.getString("FSCHEMAID"));
					model.setApertureLeft(rs.getInt("FAPELEFT"));
					model.setApertureTop(rs.getInt("FAPETOP"));
					model.setApertureWidth(rs.getInt("FAPEWIDTH"));
					model.setApertureHeight(rs.getInt("FAPEHEIGHT"));
					model.setScrollLeft(rs.getInt("FSCOLEFT"));
					model.setScrollTop(rs.getInt("FSCOTOP"));
					try {
						if(rs.getBytes("FSCHEDULE") != null ){
							outputStream.write(rs.getBytes("FSCHEDULE"));
						}
					} catch (IOException e) {
						LogUtil.error(e.getMessage(),e);
					}
					return model;
				}
				return null;
			}
		});
		
		// The schedule is parsed only when a row was found and FSCHEDULE held at least one byte;
		// an empty or null column leaves the schedule unset.
		if(outputStream.size() > 0 && model != null){
			IXmlElement scheduleModel = null;
			try {
				scheduleModel = XmlUtil.loadRootElement(new ByteArrayInputStream(outputStream.toByteArray()));
			} catch (Exception e) {
				throw new PublishScheduleModelException(e);
			}
				Schedule schedule = loadThumbnailSchedule(scheduleModel);
				model.setSchedule(schedule);
		}
		
		return model;
	}
	
	/**
	 * Same mapping as the analysis-id lookup, but filtered on FPUBLISHID; if several rows share
	 * the publish id, only the first one returned is used.
	 */
	public ThumbnailInfo getThumbnailModelByPublishId(String publishId) throws AbstractIntegratedException, SQLException, PublishScheduleModelException {
		
		String sql = "SELECT FANAID, FPUBLISHID, FSCHEMAID, FAPELEFT, FAPETOP, FAPEWIDTH, FAPEHEIGHT, FSCOLEFT, FSCOTOP, FSCHEDULE FROM T_ABI_THUMBNAIL WHERE FPUBLISHID = ?";
		Object[] params = new Object[] {
				publishId
		};
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		ThumbnailInfo model = dbExecutor.query(sql, params, new ResultHandler<ThumbnailInfo>() {
			public ThumbnailInfo handle(ResultSet rs) throws SQLException {
				ThumbnailInfo model = new ThumbnailInfo();
				if (rs.next()) {
					model.setAnalysisId(rs.getString("FANAID"));
					model.setPublishId(rs.getString("FPUBLISHID"));
					model.setSchemaId(rs.getString("FSCHEMAID"));
					model.setApertureLeft(rs.getInt("FAPELEFT"));
					model.setApertureTop(rs.getInt("FAPETOP"));
					model.setApertureWidth(rs.getInt("FAPEWIDTH"));
					model.setApertureHeight(rs.getInt("FAPEHEIGHT"));
					model.setScrollLeft(rs.getInt("FSCOLEFT"));
					model.setScrollTop(rs.getInt("FSCOTOP"));
					try {
						if(rs.getBytes("FSCHEDULE") != null ){
							outputStream.write(rs.getBytes("FSCHEDULE"));
						}
					} catch (IOException e) {
						LogUtil.error(e.getMessage(),e);
					}
					return model;
				}
				return null;
			}
		});
		
		if(outputStream.size() > 0 && model != null){
			IXmlElement scheduleModel = null;
			try {
				scheduleModel = XmlUtil.loadRootElement(new ByteArrayInputStream(outputStream.toByteArray()));
			} catch (Exception e) {
				throw new PublishScheduleModelException(e);
			}
				Schedule schedule = loadThumbnailSchedule(scheduleModel);
				model.setSchedule(schedule);
		}
		return model;
	}
	
	/**
	 * Removes every thumbnail row for the publish id.
	 */
	public void deleteThumbnailInfo(String publishId) throws AbstractIntegratedException, SQLException{
		String sql = "DELETE FROM T_ABI_THUMBNAIL WHERE FPUBLISHID = ?";
		dbExecutor.execute(sql, new Object[]{publishId});
	}

	/**
	 * Changes the schema of all rows that have this analysis id.
	 */
	public void updateThumbnailSchema(String analysisId, String schemaId)
			throws AbstractIntegratedException, SQLException {
		String sql = "UPDATE T_ABI_THUMBNAIL SET FSCHEMAID=? WHERE FANAID=?";
		dbExecutor.execute(sql, new Object[]{ schemaId, analysisId});
	}
}
