/*
 * Stores a dashboard model as its XML bytes, split into rows of the content table of at most 32 KB
 * each, and rebuilds the model from those rows. Saving deletes every existing row for the id, then
 * inserts all new slices in one batch. Loading reads the rows in slice order, joins them through
 * DashboardContentSerializeUtil and parses the result into a new model.
 */
package com.dornemex.abi.newdashboard.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.newdashboard.model.DashboardModel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 描述： 仪表盘内容数据访问对象
 */
public class DashboardContentDao {

	private final IDBExecutor dbExecutor;

	public DashboardContentDao(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	/**
	 * 从内容表读取 XML 并解析为 {@link DashboardModel}
	 *
	 * @param dsbId
	 *            仪表盘资源标识
	 */
	public DashboardModel loadModel(String dsbId) throws SQLException, AbstractIntegratedException {
		byte[] xmlBytes = this.dbExecutor.query(
				DashboardContentSqlContent.LOAD_CONTENT_BY_SOURCEID,
				new Object[] { dsbId },
				new ResultHandler<byte[]>() {
					@Override
					public byte[] handle(ResultSet rs) throws SQLException {
						String xml = DashboardContentSerializeUtil.decodeFromResultSet(rs);
						// The joined text is turned back into UTF-8 bytes; null here means no row
						// had content, and loadModel then returns a null model.
						return xml != null ? DashboardContentSerializeUtil.encode(xml) : null;
					}
				});

		if (xmlBytes == null || xmlBytes.length == 0) {
			return null;
		}

		try {
			DashboardModel model = new DashboardModel();
			model.fromXmlByte(xmlBytes);
			return model;
		} catch (Exception e) {
			// Any parse failure is wrapped as an SQLException, so callers see only the declared
			// exception types.
			throw new SQLException("解析仪表板模型XML失败", e);
		}
	}

	/**
	 * 由 {@link DashboardModel} 序列化后分片写入内容表
	 *
	 * @param dsbId
	 *            仪表盘资源标识
	 * @param model
	 *            仪表盘模型
	 * @param sourceType
	 *            T_ABI_DSB_CONTENT.FSOURCETYPE
	 */
	public void save(String dsbId, DashboardModel model, String sourceType)
			throws SQLException, AbstractIntegratedException {
		// Old slices are removed first, so a new save cannot mix with slices of an earlier, longer
		// version, and a model that serializes to nothing leaves the id with no rows.
		deleteContent(dsbId);
		byte[] modelBytes = model.toXmlByte();
		if (modelBytes == null || modelBytes.length <= 0) {
			return;
		}

		int len = modelBytes.length;
		// 一片最大可以存多少
		int max = 32 * 1024;
		// 算总共能分成几片
		int n = len % max == 0 ? len / max : len / max + 1;
		int count = 0;
		int index = 0;
		List<Object[]> batchArgs = new ArrayList<Object[]>(n);
		for (int i = 0; i < n; i++) {
			// 每一片对应一条批量 SQL 的参数，按顺序编号
			Object[] args = new Object[5];
			// 先截多大的,最后一片小于max
			count = len - (i * max) > max ? max : len - (i * max);
			args[0] = UUID.randomUUID().toString();
			args[1] = dsbId;
			// The slice number becomes the content index that the load query sorts by, which
			// restores the original byte order.
			args[2] = i;
			// 构造批量执行参数
			args[3] = this.dbExecutor.createSqlParameterBytes(modelBytes, index, count);
			args[4] = sourceType;
			index += count;

			batchArgs.add(args);
		}

		this.dbExecutor.executeBatch(DashboardContentSqlContent.INSERT_DASHBOARD_CONTENT, batchArgs);
	}

	/**
	 * 删除指定资源在内容表中的全部分片。
	 */
	public void deleteContent(String resourceId) throws SQLException, AbstractIntegratedException {
		if (resourceId == null) {
			return;
		}
		this.dbExecutor.execute(DashboardContentSqlContent.DELETE_CONTENT_BY_SOURCEID, new Object[] { resourceId });
	}
}
