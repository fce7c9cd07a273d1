/*
 * Manages email sender records for a space and uses a sender to test a connection or send mail.
 * All reads and writes go through one EmailSenderDao, created on first use from the injected
 * database executor. Only saveEmailSender runs inside a transaction: it begins one, marks rollback
 * on a caught failure and ends it in its finally block. connectTest and sendEmail both get an
 * IEmailSender from EmailSenderFactory by the sender's send type. connectTest first decrypts the
 * password with RSAUtils, while sendEmail copies the sender's password as stored into a
 * SendEmailBO along with the receivers, content and attachment names from the email config.
 */
package com.dornemex.abi.push.email.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.push.email.dao.EmailSenderDao;
import com.dornemex.abi.push.email.exception.EmailException;
import com.dornemex.abi.push.email.model.AbstractEmailConfig;
import com.dornemex.abi.push.email.model.EmailSenderVO;
import com.dornemex.abi.push.email.model.SendEmailBO;
import com.dornemex.abi.push.email.sender.EmailSenderFactory;
import com.dornemex.abi.push.email.sender.IEmailSender;
import com.dornemex.abi.push.email.util.RSAUtils;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;

public class EmailSenderManageDomain {

	private IDBExecutor dbExecutor;

	private UserContext userContext;

	private ITransactionManagement tx;

	private EmailSenderDao emailSenderDao;

	public EmailSenderManageDomain(UserContext userContext,
			ITransactionManagement tx, IDBExecutor dbExecutor) {
		super();
		this.userContext = userContext;
		this.dbExecutor = dbExecutor;
		this.tx = tx;
	}

	/**
	 * Creates the DAO on the first call and reuses that instance for the life of this object, so
	 * every method shares the same executor.
	 */
	private EmailSenderDao getEmailSenderDao() {
		if (emailSenderDao == null) {
			emailSenderDao = new EmailSenderDao(dbExecutor);
		}
		return emailSenderDao;
	}

	/**
	 * 查询空间下的邮箱发送者
	 * 
	 * @param spaceId
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws EmailException
	 */
	public EmailSenderVO getUserEmailSender(String spaceId)
			throws AbstractIntegratedException, EmailException {

		try {
			// A SQLException is wrapped in EmailException(Throwable), which tags it with
			// ErrorCode.PUSH_MAIL_MANAGE.
			return getEmailSenderDao().getUserEmailSender(spaceId, true);
		} catch (SQLException e) {
			throw new EmailException(e);
		}
	}

	/**
	 * 保存邮箱发送者
	 * 
	 * @param emailSender
	 * @return
	 * @throws EmailException
	 * @throws AbstractIntegratedException
	 */
	public String saveEmailSender(EmailSenderVO emailSender)
			throws EmailException, AbstractIntegratedException {

		try {
			// The transaction begins before any DAO call so that the insert or update belongs to
			// it. Every path then reaches tx.end() in the finally block.
			tx.beginRequired();
			// 执行配置保存
			String id = emailSender.getId();
			// A null or empty id means a new record, and the id that insert returns is the result.
			// Any other id means an update, and that same id is returned unchanged.
			if (emailSender.getId() == null || emailSender.getId().equals("")) {
				// 新增
				emailSender.setUserId(this.userContext.getUserId());
				// The space ID falls back to the user ID only on insert. An update keeps whatever
				// spaceId the caller passed.
				if (StringUtils.isEmpty(emailSender.getSpaceId())) {
					// 如果没有传特定的空间ID，则使用用户ID作为默认即人员空间ID；
					emailSender.setSpaceId(userContext.getUserId());
				}
				id = getEmailSenderDao().insert(emailSender);
			} else {
				// 修改
				getEmailSenderDao().update(emailSender);
			}
			return id;
		} catch (SQLException e) {
			// The rollback is marked before rethrowing, so the end() call in finally sees it. The
			// SQL error reaches the caller wrapped as an EmailException.
			tx.markRollback();
			throw new EmailException(e);
		} catch (AbstractIntegratedException e) {
			// Other integrated exceptions also mark rollback, but they propagate unchanged.
			tx.markRollback();
			throw e;
		} finally {
			tx.end();
		}
	}

	/**
	 * @param emailSender
	 * @throws EmailException
	 */
	public void connectTest(EmailSenderVO emailSender) throws EmailException {
		// 使用私钥解密密码
		String pwd = RSAUtils.decryptByPrivateKey(emailSender.getPwd(),
				EmailSenderVO.RSA_PRIVATE_DECRYPT);
		// The decrypted password replaces the encrypted one in the caller's object, so afterwards
		// emailSender holds the plaintext.
		emailSender.setPwd(pwd);
		// The implementation is chosen by the sender's send type, either smtp or exchange.
		IEmailSender sender = EmailSenderFactory.getInstance(emailSender
				.getSendType());
		sender.connectTest(emailSender);
	}

	/**
	 * @param senderId
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public EmailSenderVO getEmailSenderById(String senderId)
			throws AbstractIntegratedException, SQLException {
		// This read runs outside any transaction, and a SQLException propagates unwrapped.
		return getEmailSenderDao().getEmailSenderById(senderId);
	}

	/**
	 * @param spaceId
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public void deleteEmailSenderBySpaceId(String spaceId)
			throws AbstractIntegratedException, SQLException {
		// The delete runs without the transaction manager, so it commits or fails on its own. A
		// SQLException reaches the caller as is.
		getEmailSenderDao().deleteBySpaceId(spaceId);
	}

	/**
	 * @param sender
	 * @param emailConfig
	 * @param runtimeUrl
	 * @param emailSubjectName
	 * @param appId
	 * @throws EmailException
	 */
	public void sendEmail(EmailSenderVO sender,
			AbstractEmailConfig emailConfig, String runtimeUrl,
			String emailSubjectName, String appId) throws EmailException {
		// The message fields come from two sources: account, password, host, type, SSL flag and
		// port from the sender, and receivers, content and attachment names from the config. The
		// password is copied without the decryption that connectTest performs.
		SendEmailBO sendEmailBO = new SendEmailBO();
		sendEmailBO.setSenderSmtpHost(sender.getSmtpHost());
		sendEmailBO.setSenderSendType(sender.getSendType());
		sendEmailBO.setSenderAccount(sender.getAccount());
		sendEmailBO.setSenderPwd(sender.getPwd());
		sendEmailBO.setSenderIsSSL(sender.isSSL());
		sendEmailBO.setSenderPort(sender.getPort());
		sendEmailBO.setReceivers(emailConfig.getReceivers());
		sendEmailBO.setRuntimeUrl(runtimeUrl);
		sendEmailBO.setContent(emailConfig.getContent());
		sendEmailBO.setSubject(emailSubjectName);
		sendEmailBO.setAttachmentFileName(emailConfig.getAttachmentFileName());
		sendEmailBO
				.setAttachmentDisplayName(emailConfig.getAttachmentDisplayName());
		// The sender is selected by the same send-type lookup as connectTest, and appId is passed
		// through untouched.
		IEmailSender emailSender = EmailSenderFactory.getInstance(sender
				.getSendType());
		emailSender.sendEmails(sendEmailBO, appId);
	}

}
