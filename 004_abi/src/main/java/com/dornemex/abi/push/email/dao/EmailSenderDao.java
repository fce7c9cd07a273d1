/*
 * Reads and writes mail sender rows in T_ABI_PUB_EMAIL_SENDER through the injected IDBExecutor.
 * Rows are found by sender id, by a list of ids, or by space id. Writes store the password
 * AES-encrypted as bytes in FPASSWORD. Reads prefer FPASSWORD over FPWD, reverse the AES step,
 * then apply RSA private-key decryption. That last step is optional only in getUserEmailSender.
 * Every query maps columns to EmailSenderVO the same way.
 */
package com.dornemex.abi.push.email.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.data.domain.source.db.util.AESUtil;
import com.dornemex.abi.push.email.model.EmailSendTypeEnum;
import com.dornemex.abi.push.email.model.EmailSenderVO;
import com.dornemex.abi.push.email.util.RSAUtils;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.sqlcondition.InSqlConditionBuilder;

import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EmailSenderDao {

	private IDBExecutor dbExecutor;

	public EmailSenderDao(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	/**
	 * Ids come from the executor's generator keyed by this table name; insert draws one for each
	 * new row.
	 */
	public String genStringId() {
		return dbExecutor.genStringId("T_ABI_PUB_EMAIL_SENDER");
	}

	/**
	 * Looks up a space's sender, mapping only the first matching row and returning null when none
	 * matches. When decryptPWD is false, the password is left after the AES step, still in its
	 * RSA-encrypted form.
	 */
	public EmailSenderVO getUserEmailSender(final String spaceId, final boolean decryptPWD)
			throws SQLException, AbstractIntegratedException {
		String sql = "SELECT FID,FNAME,FACCOUNT,FPWD,FSMTPHOST,FISSSL,FPORT,FPASSWORD,FSENDTYPE,FSPACEID "
				+ "FROM T_ABI_PUB_EMAIL_SENDER WHERE FSPACEID=?";
		List<Object> queryValue = new ArrayList<>();
		queryValue.add(spaceId);
		return dbExecutor.query(sql, queryValue.toArray(), new ResultHandler<EmailSenderVO>() {
			@Override
			public EmailSenderVO handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
					EmailSenderVO emailSender = new EmailSenderVO();
					emailSender.setId(rs.getString("FID"));
					emailSender.setName(rs.getString("FNAME"));
					emailSender.setAccount(rs.getString("FACCOUNT"));
					String pwd = rs.getString("FPWD");
					String fpassword = getStringFromBlob("FPASSWORD", rs);
					if (fpassword != null && !fpassword.isEmpty()) {
						// A non-empty FPASSWORD blob wins over FPWD; FPWD is used only when the
						// blob is null or zero-length.
						pwd = fpassword;
					}
					// 2: 解密
					pwd = AESUtil.aesByString(pwd, 2);
					if (decryptPWD) {
						pwd = RSAUtils.decryptByPrivateKey(pwd, EmailSenderVO.RSA_PRIVATE_DECRYPT);
					}
					emailSender.setPwd(pwd);
					emailSender.setSmtpHost(rs.getString("FSMTPHOST"));
					// Insert and update store FISSSL as 1 or 0; any non-zero value reads as SSL
					// on.
					emailSender.setSSL(rs.getInt("FISSSL") != 0);
					emailSender.setPort(rs.getInt("FPORT"));
					emailSender.setSendType(EmailSendTypeEnum.fromPersistence(rs.getString("FSENDTYPE")));
					// The space id is copied from the argument, not read from FSPACEID.
					emailSender.setSpaceId(spaceId);
					return emailSender;
				}
				return null;
			}
		});
	}

	/**
	 * 根据id查询邮箱信息
	 */
	public EmailSenderVO getEmailSenderById(final String senderId) throws AbstractIntegratedException, SQLException {
		// Unlike getUserEmailSender, this always RSA-decrypts the password and reads the space id
		// from FSPACEID; it returns null when no row matches.
		String sql = "SELECT FID,FNAME,FACCOUNT,FPWD,FSMTPHOST,FISSSL,FPORT,FPASSWORD,FSENDTYPE, FSPACEID "
				+ "FROM T_ABI_PUB_EMAIL_SENDER WHERE FID=?";
		List<Object> queryValue = new ArrayList<>();
		queryValue.add(senderId);
		return dbExecutor.query(sql, queryValue.toArray(), new ResultHandler<EmailSenderVO>() {
			@Override
			public EmailSenderVO handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
					EmailSenderVO emailSender = new EmailSenderVO();
					emailSender.setId(rs.getString("FID"));
					emailSender.setName(rs.getString("FNAME"));
					emailSender.setAccount(rs.getString("FACCOUNT"));
					String pwd = rs.getString("FPWD");
					String fpassword = getStringFromBlob("FPASSWORD", rs);
					if (fpassword != null && !fpassword.isEmpty()) {
						pwd = fpassword;
					}
					String password = AESUtil.aesByString(pwd, 2);
					// RSA私钥解密
					emailSender.setPwd(RSAUtils.decryptByPrivateKey(password, EmailSenderVO.RSA_PRIVATE_DECRYPT));
					emailSender.setSmtpHost(rs.getString("FSMTPHOST"));
					// getBoolean turns the 1 or 0 written by insert and update into true or false.
					emailSender.setSSL(rs.getBoolean("FISSSL"));
					emailSender.setPort(rs.getInt("FPORT"));
					emailSender.setSendType(EmailSendTypeEnum.fromPersistence(rs.getString("FSENDTYPE")));
					emailSender.setSpaceId(rs.getString("FSPACEID"));
					return emailSender;
				}
				return null;
			}
		});
	}

	/**
	 * 根据senderIds查询邮箱信息
	 */
	public List<EmailSenderVO> getEmailSenderByIds(List<String> senderIds) throws AbstractIntegratedException, SQLException {
		// A null or empty list returns an immutable empty list without touching the database.
		if (CollectionUtils.isEmpty(senderIds)){
			return Collections.emptyList();
		}
		String sql = "SELECT FID,FNAME,FACCOUNT,FPWD,FSMTPHOST,FISSSL,FPORT,FPASSWORD,FSENDTYPE,FSPACEID FROM T_ABI_PUB_EMAIL_SENDER WHERE ";
		InSqlConditionBuilder inSqlConditionBuilder = new InSqlConditionBuilder(senderIds.size());
		final int size = senderIds.size();
		// The builder, sized to the id count, produces the FID condition, and the ids are bound in
		// list order. Rows come back in database order, and ids with no row are simply absent.
		return dbExecutor.query(sql + inSqlConditionBuilder.build("FID"), senderIds.toArray(), new ResultHandler<List<EmailSenderVO>>() {
			@Override
			public List<EmailSenderVO> handle(ResultSet rs) throws SQLException {
				// The list is presized to the number of requested ids.
				List<EmailSenderVO> result = new ArrayList<>(size);
				while (rs.next()) {
					EmailSenderVO emailSender = new EmailSenderVO();
					emailSender.setId(rs.getString("FID"));
					emailSender.setName(rs.getString("FNAME"));
					emailSender.setAccount(rs.getString("FACCOUNT"));
					String pwd = rs.getString("FPWD");
					String fpassword = getStringFromBlob("FPASSWORD", rs);
					if (fpassword != null && !fpassword.isEmpty()) {
						pwd = fpassword;
					}
					String password = AESUtil.aesByString(pwd, 2);
					// RSA私钥解密
					emailSender.setPwd(RSAUtils.decryptByPrivateKey(password, EmailSenderVO.RSA_PRIVATE_DECRYPT));
					emailSender.setSmtpHost(rs.getString("FSMTPHOST"));
					emailSender.setSSL(rs.getBoolean("FISSSL"));
					emailSender.setPort(rs.getInt("FPORT"));
					emailSender.setSendType(EmailSendTypeEnum.fromPersistence(rs.getString("FSENDTYPE")));
					emailSender.setSpaceId(rs.getString("FSPACEID"));
					result.add(emailSender);
				}
				return result;
			}
		});
	}

	public String insert(EmailSenderVO emailSender) throws AbstractIntegratedException, SQLException {
		// A fresh id is generated on every call and returned, so inserting the same object twice
		// creates two rows.
		String id = genStringId();
		// Values must follow the column order in the SQL below. FPWD is not written. getSendType
		// must not be null, or toPersistence throws. Reads undo the AES step and then RSA-decrypt,
		// so getPwd is expected to hold the RSA-encrypted form.
		Object[] params = new Object[]{ id, emailSender.getUserId(), emailSender.getName(),
				emailSender.getAccount(),
				// 加密后的密码以byte数组存入FPASSWORD，1: 加密
				AESUtil.aesByString(emailSender.getPwd(), 1).getBytes(),
				emailSender.getSmtpHost(), emailSender.isSSL() ? 1 : 0, emailSender.getPort(),
				emailSender.getSendType().toPersistence(), emailSender.getSpaceId()};
		final String sql = "INSERT INTO T_ABI_PUB_EMAIL_SENDER(FID, FUSERID, FNAME, FACCOUNT, FPASSWORD, " +
				"FSMTPHOST, FISSSL, FPORT, FSENDTYPE, FSPACEID) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		dbExecutor.execute(sql, params);
		return id;
	}

	public void update(EmailSenderVO emailSender) throws AbstractIntegratedException, SQLException {
		// Encoding matches insert. FUSERID and FSPACEID are left unchanged, and the row is chosen
		// by getId, so an id with no row updates nothing.
		Object[] params = new Object[]{emailSender.getName(), emailSender.getAccount(),
				// 加密后的密码以byte数组存入FPASSWORD，1: 加密
				AESUtil.aesByString(emailSender.getPwd(), 1).getBytes(),
				emailSender.getSmtpHost(), emailSender.isSSL() ? 1 : 0, emailSender.getPort(),
				emailSender.getSendType().toPersistence(), emailSender.getId()};
		final String sql = "UPDATE T_ABI_PUB_EMAIL_SENDER SET FNAME=?, FACCOUNT=?, FPASSWORD=?, " +
				"FSMTPHOST=?, FISSSL=?, FPORT=?, FSENDTYPE=? WHERE FID=?";
		dbExecutor.execute(sql, params);
	}

	public void delete(String id) throws AbstractIntegratedException, SQLException {
		String sql ="DELETE FROM T_ABI_PUB_EMAIL_SENDER WHERE FID=?";
		dbExecutor.execute(sql, new Object[]{id});
	}

	/**
	 * Returns null for a null or zero-length column so callers fall back to FPWD; otherwise the
	 * bytes are decoded as UTF-8, a charset every Java platform must support.
	 */
	private String getStringFromBlob(String colName, ResultSet rs) throws SQLException {
		try {
			byte[] bytes = rs.getBytes(colName);
			if (bytes == null || bytes.length == 0) {
				return null;
			}
			return new String(bytes, "utf-8");
		} catch (UnsupportedEncodingException ignored) {
			return rs.getString(colName);
		}
	}

	/**
	 * Removes every sender row of the space, whatever its id.
	 */
	public void deleteBySpaceId(String spaceId) throws AbstractIntegratedException, SQLException {
		dbExecutor.execute("DELETE FROM T_ABI_PUB_EMAIL_SENDER WHERE FSPACEID = ?", new Object[]{spaceId});
	}
}
