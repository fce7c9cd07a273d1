/*
 * Stores a serialized subject model for each DSB-mode publish and referenced subject uid in
 * T_ABI_PUB_DSB_REF_SMODEL, split into chunks of at most 32768 bytes whose order is kept in
 * FCONTENTINDEX. insert first reads the chunks already stored for the same publish and uid. It
 * passes them, with the new Box and original stream, to BoxSerializationUtil.toBytes, then
 * replaces the old chunks with the new ones. loadBoxStreamByPublishId joins the chunks back in
 * index order, and loadBoxByPublishId parses that stream into a Box.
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

/**
 * 发布在DSB模型下，引用主题的主题模型的记录表 Dao类
 * 表：T_ABI_PUB_DSB_REF_SMODEL
 */
public class PublishDsbRefSubjectModelDao {

	private IDBExecutor dbExecutor;
	
	public PublishDsbRefSubjectModelDao(IDBExecutor dbExecutor) {
		super();
		this.dbExecutor = dbExecutor;
	}

	/**
	 * 插入此表的一条记录
	 * 
	 * @param publishId 发布记录ID
	 * @param uid 所引用主题的uid
	 * @param box 解析好后的主题实体模型
	 * @param boxModelOrignalStream 新的主题原始模型
	 */
	public void insert(String publishId, String uid, Box box, InputStream boxModelOrignalStream) throws AbstractIntegratedException, SQLException, EncryptedLicenseCheckException, ModelPersistenceException {
		// 1. 先从数据库加载主题的原始模型
		InputStream dbStream = loadBoxStreamByPublishId(publishId, uid);
		// 2. 将主题实体模型box和主题原始模型流dbStream转化为二进制流
		byte[] boxModelBytes = BoxSerializationUtil.toBytes(box, boxModelOrignalStream, dbStream);
		// A null result leaves the stored chunks untouched, and so does an empty array, because
		// the delete only runs inside the length check.
		if (boxModelBytes == null) return;
		int length = boxModelBytes.length;
		// 3. 将二进制流分块持久化到本表中,每块最大不超过32768字节
		if (length > 0) {
			// Ceiling division by the chunk size. 70000 bytes is two full chunks plus a remainder,
			// so count is 3, while exactly 65536 bytes gives 2.
			int count = length % 32768 == 0 ? length / 32768 : length / 32768 + 1;

			int size = 0;// 每次插入数据库中的字节数
			int offset = 0; // 从第几字节开始读取
			List<Object[]> params = new ArrayList<Object[]>(count);

			for (int i = 0; i < count; i++) {
				// Every chunk is full except possibly the last. For 70000 bytes the sizes are
				// 32768, 32768 and 4464, read from offsets 0, 32768 and 65536.
				size = (length - i * 32768 > 32768) ? 32768 : (length - i * 32768);

				int index = 0;
				Object[] param = new Object[5];
				param[index++] = this.dbExecutor.genStringId("T_ABI_PUB_DSB_REF_SMODEL");
				param[index++] = publishId;
				param[index++] = uid;
				param[index++] = this.dbExecutor.createSqlParameterBytes(boxModelBytes, offset, size);
				// The loop counter becomes FCONTENTINDEX, which the loader's ORDER BY uses to
				// rebuild the bytes in the order they were split.
				param[index++] = i;

				offset += size;

				params.add(param);
			}

			String sql = "INSERT INTO T_ABI_PUB_DSB_REF_SMODEL (FID, FPUBLISHID, FREFUID, FCONTENT, FCONTENTINDEX) VALUES(?, ?, ?, ?, ?)";

			// Chunks stored earlier for this publish and subject are replaced by the new ones.
			this.dbExecutor.execute("DELETE FROM T_ABI_PUB_DSB_REF_SMODEL WHERE FPUBLISHID=? AND FREFUID=?", new Object[]{publishId, uid});

			// The old chunks were read at the start of insert, before this delete, so toBytes
			// could still use them; the new chunks then go in through one batch call.
			this.dbExecutor.executeBatch(sql, params);
		}
	}

	/**
	 * 根据发布ID和主题ID加载本表中的模型
	 * 
	 * @param publishId 发布ID
	 * @param subjectId 主题ID
	 * @return 反序列化后的Box对象
	 */
	public Box loadBoxByPublishId(String publishId, String subjectId) throws AbstractIntegratedException, SQLException, ModelParseException, EncryptedLicenseCheckException {
		InputStream dbStream = loadBoxStreamByPublishId(publishId, subjectId);
		// A null stream is passed back as null instead of being parsed.
		if (dbStream == null) {
			return null;
		}
		return BoxSerializationUtil.toModel(dbStream, true);
	}
	
	/**
	 * 根据发布ID和主题ID，获得模型的输入流
	 * 
	 * @param publishId 发布ID
	 * @param subjectId 主题ID
	 * @return 模型的输入流
	 */
	public InputStream loadBoxStreamByPublishId(String publishId, String subjectId) throws AbstractIntegratedException, SQLException {
		byte[] content = null;
		// Filters on FREFUID, so the subjectId argument is matched against the referenced subject
		// uid column.
		String sql = "SELECT FCONTENT FROM T_ABI_PUB_DSB_REF_SMODEL WHERE FPUBLISHID = ? AND FREFUID = ? ORDER BY FCONTENTINDEX ASC";
		content = this.dbExecutor.query(sql, new Object[] {publishId, subjectId}, new ResultHandler<byte[]>() {
			
			@Override
			public byte[] handle(ResultSet rs) throws SQLException {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				while (rs.next()) {
					try {
						// Rows arrive in FCONTENTINDEX order, so appending each chunk in turn
						// rebuilds the byte array as insert split it.
						outputStream.write(rs.getBytes("FCONTENT"));
					} catch (IOException e) {
						LogUtil.error(e.getMessage(), e);
					}
				}
				// No rows, or only empty chunks, give null rather than an empty array.
				if (outputStream.size() > 0) {
					return outputStream.toByteArray();
				}
				return null;
			}
		});
		return BoxUtil.parseByteToInputStream(content);
	}

	/**
	 * 根据发布ID删除本表的记录
	 * 
	 * @param publishId 发布ID
	 */
	public void deleteByPublishId(String publishId) throws AbstractIntegratedException, SQLException {
		// Deletes the chunks of every referenced subject of the publish at once.
		String sql = "DELETE FROM T_ABI_PUB_DSB_REF_SMODEL WHERE FPUBLISHID=?";
		this.dbExecutor.execute(sql, new Object[]{publishId});
	}
}
