/*
 * Stores, reads and deletes map content rows in T_ABI_Map_Content, keyed by a map id, through an
 * IDBExecutor. setDBExecutor must be called before any other method, because each one uses the
 * executor directly. Saving generates a fresh string id, inserts one row and returns that id.
 * Loading turns the first row for a map id back into a MapModelContent.
 */
package com.dornemex.abi.map.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.map.exception.MapGroupDuplicateNameException;
import com.dornemex.abi.map.model.MapModelContent;

import java.sql.ResultSet;
import java.sql.SQLException;

public class MapDesignerDao {
	/**
	 * Injected through setDBExecutor and shared by every query, insert and delete in this class.
	 */
	private IDBExecutor dbExecutor;

	public void setDBExecutor(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	/**
	 * Removes every content row whose FMapId matches, not only one.
	 */
	public void deleteMapContent(String mapId) throws AbstractIntegratedException, SQLException {
		this.dbExecutor.execute("DELETE FROM T_ABI_Map_Content WHERE FMapId = ?", new Object[] { mapId });
	}

	public String saveMapContent(MapModelContent mapModelContent) throws AbstractIntegratedException, SQLException, MapGroupDuplicateNameException {
		Object[] params = new Object[9];
		// The id is generated before the insert so that it can be written as FId and also returned
		// to the caller.
		String id = this.dbExecutor.genStringId("T_ABI_Map_Content");
		// Each params index must match the column order in the INSERT below, from FId at 0 to
		// FModifyDate at 8.
		params[0] = id;
		params[1] = mapModelContent.getMapId();
		params[2] = mapModelContent.getImageFileName();
		params[3] = mapModelContent.getMapModelFileName();
		params[4] = mapModelContent.getMapSvgFileName();
		params[5] = mapModelContent.getMapConfigFileName();
		params[6] = mapModelContent.getMapThumbnailFileName();
		params[7] = mapModelContent.getCreateDate();
		params[8] = mapModelContent.getModifyDate();
		this.dbExecutor.execute("INSERT INTO T_ABI_Map_Content (FId, FMapId, FImageFileName, FModelFileName, FSvgFileName, FConfigFileName, FThumbnailFileName, FCreateDate, FModifyDate) VALUES(?,?,?,?,?,?,?,?,?)", params);
		return id;
	}

	public MapModelContent loadMapContent(String mapId) throws AbstractIntegratedException, SQLException {
		return this.dbExecutor.query("SELECT FId, FMapId, FImageFileName, FModelFileName, FSvgFileName, FConfigFileName, FThumbnailFileName, FCreateDate, FModifyDate FROM T_ABI_Map_Content WHERE FMapId = ?", new Object[] { mapId }, new ResultHandler<MapModelContent>() {
			@Override
			public MapModelContent handle(ResultSet rs)
					throws SQLException {
				// Only the first row is read, so other rows with the same map id are ignored.
				if (rs.next()) {
					MapModelContent mapModelContent = new MapModelContent();
					mapModelContent.setfId(rs.getString("FId"));
					mapModelContent.setMapId(rs.getString("FMapId"));
					mapModelContent.setImageFileName(rs.getString("FImageFileName"));
					mapModelContent.setMapModelFileName(rs.getString("FModelFileName"));
					mapModelContent.setMapSvgFileName(rs.getString("FSvgFileName"));
					mapModelContent.setMapConfigFileName(rs.getString("FConfigFileName"));
					mapModelContent.setMapThumbnailFileName(rs.getString("FThumbnailFileName"));
					mapModelContent.setCreateDate(rs.getDate("FCreateDate"));
					mapModelContent.setModifyDate(rs.getDate("FModifyDate"));
					return mapModelContent;
				}
				// No row for the map id gives null, not an empty MapModelContent.
				return null;
			}
		});
	}
}
