/*
 * Stores and reads the extraction error of a single dashboard reference, keyed by publish id and
 * reference uid. Each error has one summary row in T_ABI_PUB_DSB_REF_ERR holding the code and a
 * message cut to 33 characters. The stack trace goes as UTF-8 bytes into T_ABI_PUB_DSB_REF_ERR_ST,
 * split into numbered chunks of up to 32768 bytes. Reading fetches the summary first, then joins
 * the chunks in index order. delete clears both tables for the same key pair.
 */
package com.dornemex.abi.publish.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.publish.model.PubDsbRefExtractDataExceptionLog;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PubDsbRefExtractDataExceptionLogDao {
	/**
	 * Runs every statement; each row id is also generated through it, one id per table row.
	 */
	private IDBExecutor dbExecutor;

	public PubDsbRefExtractDataExceptionLogDao(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	/**
	 * Writes the summary row first and then the trace chunks; a blank trace leaves only the
	 * summary row.
	 */
	public void insert(PubDsbRefExtractDataExceptionLog exceptionLog)
			throws AbstractIntegratedException, SQLException {
		insertExceptionLog(exceptionLog);
		insertExceptionLogStackTrace(exceptionLog.getPublishId(),
				exceptionLog.getRefUid(), exceptionLog.getErrorStackTrace());
	}

	private void insertExceptionLog(PubDsbRefExtractDataExceptionLog exceptionLog)
			throws AbstractIntegratedException, SQLException {
		String fId = dbExecutor.genStringId("T_ABI_PUB_DSB_REF_ERR");
		Object[] params = new Object[5];
		params[0] = fId;
		params[1] = exceptionLog.getPublishId();
		params[2] = exceptionLog.getRefUid();
		params[3] = exceptionLog.getErrorCode();
		// An empty or null message is stored as a single space.
		String errorMessage = StringUtils.isNotEmpty(exceptionLog
				.getErrorMessage()) ? exceptionLog.getErrorMessage() : " ";
		// A 40-character message keeps characters 0 to 32, so 33 are stored.
		if (errorMessage.length() > 33) {
			errorMessage = errorMessage.substring(0, 33);
		}
		params[4] = errorMessage;
		dbExecutor
				.execute(
						"INSERT INTO T_ABI_PUB_DSB_REF_ERR (FID, FPUBLISHID, FREFUID, FERRORCODE, FERRORMESSAGE) VALUES (?, ?, ?, ?, ?)",
						params);
	}

	private void insertExceptionLogStackTrace(final String publishId, final String refUid,
			String errorStackTrace) throws AbstractIntegratedException,
			SQLException {
		if (StringUtils.isNotBlank(errorStackTrace)) {
			byte[] errorStackTraceBytes = null;
			try {
				// If encoding fails, the bytes stay null, length becomes 0, and no chunk is
				// written.
				errorStackTraceBytes = errorStackTrace.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				LogUtil.error(e.getMessage(), e);
			}
			final int length = errorStackTraceBytes == null ? 0 : errorStackTraceBytes.length;
			if (length > 0) {
				// stack trace is stored in chunks of at most 32768 bytes
				final int count = length % 32768 == 0 ? length
						/ 32768
						: length / 32768 + 1;
				int contentSize = 0;
				int offset = 0;
				List<Object[]> paramsContentList = new ArrayList<Object[]>(count);
				for (int i = 0; i < count; i++) {
					Object[] paramsContents = new Object[5];
					// For 70000 bytes count is 3 and the chunk sizes are 32768, 32768 and 4464.
					// The last chunk takes whatever remains after i full chunks.
					contentSize = (length - i * 32768) > 32768 ? 32768
							: (length - i * 32768);
					String fId = dbExecutor.genStringId("T_ABI_PUB_DSB_REF_ERR_ST");
					paramsContents[0] = fId;
					paramsContents[1] = publishId;
					paramsContents[2] = refUid;
					// FINDEX is the chunk number from 0; selectExceptionLogStackTrace orders by it
					// to rebuild the bytes.
					paramsContents[3] = i;
					// Each chunk is a view of the shared byte array from offset, and offset then
					// moves past it for the next loop.
					paramsContents[4] = dbExecutor.createSqlParameterBytes(errorStackTraceBytes, offset, contentSize);
					offset += contentSize;
					paramsContentList.add(paramsContents);
				}
				// All chunks go in a single batch after the loop.
				dbExecutor.executeBatch(
						"INSERT INTO T_ABI_PUB_DSB_REF_ERR_ST (FID, FPUBLISHID, FREFUID, FINDEX, FERRORSTACKTRACE) VALUES (?, ?, ?, ?, ?)", paramsContentList);
			}
		}
	}

	/**
	 * Returns null when no summary row exists. If a summary exists but no chunk rows do, the stack
	 * trace stays unset.
	 */
	public PubDsbRefExtractDataExceptionLog selectExceptionLog(
			final String publishId, final String refUid) throws AbstractIntegratedException, SQLException {
		PubDsbRefExtractDataExceptionLog exceptionLog = selectExceptionLogInfo(publishId, refUid);
		if (exceptionLog != null) {
			byte[] contentBytes = selectExceptionLogStackTrace(publishId, refUid);
			if (contentBytes != null) {
				try {
					exceptionLog.setErrorStackTrace(new String(contentBytes,
							"UTF-8"));
				} catch (UnsupportedEncodingException e) {
					LogUtil.error(e.getMessage(), e);
				}
			}
		}
		return exceptionLog;
	}

	private PubDsbRefExtractDataExceptionLog selectExceptionLogInfo(
			final String publishId, final String refUid) throws AbstractIntegratedException, SQLException {
		return dbExecutor
				.query(
						"SELECT FERRORCODE, FERRORMESSAGE FROM T_ABI_PUB_DSB_REF_ERR WHERE FPUBLISHID=? AND FREFUID=?",
						new Object[] { publishId, refUid },
						new ResultHandler<PubDsbRefExtractDataExceptionLog>() {
							@Override
							public PubDsbRefExtractDataExceptionLog handle(
									ResultSet rs) throws SQLException {
								// Only the first matching summary row is read; any further rows
								// are ignored.
								if (rs.next()) {
									PubDsbRefExtractDataExceptionLog exceptionLog = new PubDsbRefExtractDataExceptionLog();
									exceptionLog.setErrorCode(rs
											.getInt("FERRORCODE"));
									exceptionLog.setErrorMessage(rs
											.getString("FERRORMESSAGE"));
									return exceptionLog;
								}
								return null;
							}
						});
	}
	
	private byte[] selectExceptionLogStackTrace(
			final String publishId, final String refUid) throws AbstractIntegratedException, SQLException {
		return dbExecutor
				.query(
						"SELECT FERRORSTACKTRACE FROM T_ABI_PUB_DSB_REF_ERR_ST WHERE FPUBLISHID=? AND FREFUID=? " +
						"ORDER BY FINDEX ASC",
						new Object[] { publishId, refUid },
						new ResultHandler<byte[]>() {

							@Override
							public byte[] handle(ResultSet rs)
									throws SQLException {
								// The first rs.next() has already moved onto a row, so the
								// do-while writes that row before advancing again.
								if (rs.next()) {
									ByteArrayOutputStream os = new ByteArrayOutputStream();
									do {
										try {
											os.write(rs.getBytes("FERRORSTACKTRACE"));
										} catch (IOException e) {
											LogUtil.error("IOException", e);
										}
									} while (rs.next());
									// The result is every chunk appended in FINDEX order, which
									// selectExceptionLog decodes as UTF-8.
									return os.toByteArray();
								}
								return null;
							}
						});
	}

	/**
	 * Removes the summary row and then all its trace chunks for the pair.
	 */
	public void delete(final String publishId, final String refUid) throws AbstractIntegratedException, SQLException {
		dbExecutor
				.execute(
						"DELETE FROM T_ABI_PUB_DSB_REF_ERR WHERE FPUBLISHID=? AND FREFUID=?",
						new Object[] { publishId, refUid });
		dbExecutor
		.execute(
				"DELETE FROM T_ABI_PUB_DSB_REF_ERR_ST WHERE FPUBLISHID=? AND FREFUID=?",
				new Object[] { publishId, refUid });
	}

}
