/*
 * Stores the serialized subject model of a publish in T_ABI_PUB_SUBJECT_MODEL as chunks of at most
 * 32768 bytes, keyed by publish ID only and ordered by FCONTENTINDEX. insert reads the chunks
 * already stored for the publish and passes them, with the new Box and original stream, to
 * BoxSerializationUtil.toBytes. It then batch-inserts the resulting bytes as new chunks.
 * loadBoxStreamByPublishId joins the chunks back in index order, and loadBoxByPublishId parses
 * that stream into a Box. All SQL comes from SqlContant.
 */
package com.dornemex.abi.publish.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.exception.ModelPersistenceException;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.subject.dao.BoxSerializationUtil;
import com.dornemex.abi.util.BoxUtil;
import com.dornemex.abi.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PublishSubjectModelDao {
	private IDBExecutor dbExecutor;
	
	public PublishSubjectModelDao(IDBExecutor dbExecutor) {
		super();
		this.dbExecutor = dbExecutor;
	}

	public void insert(String publishId, Box box, InputStream boxModelOrignalStream) throws AbstractIntegratedException, SQLException, ModelParseException, ModelPersistenceException, EncryptedLicenseCheckException {
		// The model already stored for this publish is read first, so toBytes receives it along
		// with the new Box and original stream.
		InputStream dbStream = loadBoxStreamByPublishId(publishId);
		byte[] boxModelBytes = BoxSerializationUtil.toBytes(box, boxModelOrignalStream, dbStream);
		// A null result writes nothing.
		if (boxModelBytes == null) {
			return;
		}
		int length = boxModelBytes.length;
		// 按每块最多32768字节分块写入
		if (length > 0) {
			// Same ceiling division as above. For example, 32769 bytes give count 2, with chunk
			// sizes 32768 and 1.
			int count = length % 32768 == 0 ? length / 32768 : length / 32768 + 1;

			int size = 0;// 每次插入数据库中的字节数
			int offset = 0; // 从第几字节开始读取
			List<Object[]> params = new ArrayList<Object[]>(count);

			for (int i = 0; i < count; i++) {
				size = (length - i * 32768 > 32768) ? 32768 : (length - i * 32768);

				int index = 0;
				// The four values match the INSERT_ABI_PUBLISH_SUBJECT columns FID, FPUBLISHID,
				// FCONTENT and FCONTENTINDEX, and each chunk gets its own new FID.
				Object[] param = new Object[4];
				param[index++] = this.dbExecutor.genStringId(SqlContant.T_ABI_PUBLISH_SUBJECT);
				param[index++] = publishId;
				param[index++] = this.dbExecutor.createSqlParameterBytes(boxModelBytes, offset, size);
				param[index++] = i;

				offset += size;

				params.add(param);
			}

			String sql = SqlContant.INSERT_ABI_PUBLISH_SUBJECT;

			// All chunk rows are sent in a single batch call.
			this.dbExecutor.executeBatch(sql, params);
		}
	}
	
	/**
	 * 根据publishId返回,模型的输入流
	 */
	public InputStream loadBoxStreamByPublishId(String publishId) throws AbstractIntegratedException,SQLException, ModelParseException {
		byte[] content = null;
		String sql = SqlContant.LOAD_QING_PUBLISH_SUBJECT;
		content = this.dbExecutor.query(sql, new Object[] { publishId },
				new ResultHandler<byte[]>() {

					@Override
					public byte[] handle(ResultSet rs) throws SQLException {
						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						while (rs.next()) {
							try {
								outputStream.write(rs.getBytes("FCONTENT"));
							} catch (IOException e) {
								LogUtil.error(e.getMessage(), e);
							}
						}
						// When no chunks are found, null is returned instead of an empty array.
						if (outputStream.size() > 0) {
							return outputStream.toByteArray();
						}
						return null;
					}
				});
		return BoxUtil.parseByteToInputStream(content);
	}
	
	/**
	 * 根据发布ID返回反序列化后的Box对象
	 */
	public Box loadBoxByPublishId(String publishId) throws AbstractIntegratedException,SQLException, ModelParseException, EncryptedLicenseCheckException {
		InputStream content = loadBoxStreamByPublishId(publishId);
		// A null stream is passed back as null instead of being parsed.
		if (content == null) {
			return null;
		}
		
		return BoxSerializationUtil.toModel(content, true);
	}
	
	/**
	 * 删除subject_model
	 */
	public void deleteSubjectModelByPublishId(String publishId)
			throws AbstractIntegratedException, SQLException {
		// Bound to FPUBLISHID, so every chunk of the publish's model is removed.
		String sql = SqlContant.DELETE_QING_PUBLISH_SUBJECT_MODEL;
		this.dbExecutor.execute(sql, new Object[] { publishId });
	}
}
