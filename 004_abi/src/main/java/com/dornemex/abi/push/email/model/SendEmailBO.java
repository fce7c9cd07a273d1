/*
 * Carries everything a single send needs: the sender's account, password, host, port, SSL flag and
 * delivery type, plus the subject, receivers, content, runtime URL and attachment names.
 * EmailSenderManageDomain.sendEmail fills it from an EmailSenderVO and an AbstractEmailConfig,
 * then hands it with an app ID to the IEmailSender chosen for the sender's type. It is a plain
 * holder with no validation, so each value arrives in exactly the form its source supplied.
 */
package com.dornemex.abi.push.email.model;

/**
 * 发送邮件BO
 * 
 * 
 */
public class SendEmailBO {

	private String senderAccount;
    /**
     * In sendEmail, this is copied from EmailSenderVO.getPwd without the RSA decryption that
     * connectTest applies.
     */
    private String senderPwd;
    private String senderSmtpHost;
    private EmailSendTypeEnum senderSendType;
    /**
     * This is false until it is set, so a bean that was never filled in requests a non-SSL
     * connection.
     */
    private boolean  senderIsSSL;
    /**
     * This is 0 until it is set. sendEmail always copies the sender's port, so a zero here means
     * the sender itself had port 0.
     */
    private int senderPort;
    private String subject;

    /**
     * The receivers are held as one string, taken unchanged from the email config. Splitting and
     * checking them is left to the IEmailSender that reads this bean.
     */
    private String receivers;
    private String content;
    private String runtimeUrl;
    private String attachmentFileName;
    private String attachmentDisplayName;
    
	public String getSenderAccount() {
		return senderAccount;
	}
	public void setSenderAccount(String senderAccount) {
		this.senderAccount = senderAccount;
	}
	public String getSenderPwd() {
		return senderPwd;
	}
	public void setSenderPwd(String senderPwd) {
		this.senderPwd = senderPwd;
	}
	public String getSenderSmtpHost() {
		return senderSmtpHost;
	}
	public void setSenderSmtpHost(String senderSmtpHost) {
		this.senderSmtpHost = senderSmtpHost;
	}
	public EmailSendTypeEnum getSenderSendType() {
		return senderSendType;
	}
	public void setSenderSendType(EmailSendTypeEnum senderSendType) {
		this.senderSendType = senderSendType;
	}
	/**
	 * The boolean getter uses the get prefix rather than is, so frameworks that follow JavaBeans
	 * naming still see a property called senderIsSSL.
	 */
	public boolean getSenderIsSSL() {
		return senderIsSSL;
	}
	public void setSenderIsSSL(boolean senderIsSSL) {
		this.senderIsSSL = senderIsSSL;
	}
	public int getSenderPort() {
		return senderPort;
	}
	public void setSenderPort(int senderPort) {
		this.senderPort = senderPort;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getReceivers() {
		return receivers;
	}

	public void setReceivers(String receivers) {
		this.receivers = receivers;
	}

	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getRuntimeUrl() {
		return runtimeUrl;
	}
	public void setRuntimeUrl(String runtimeUrl) {
		this.runtimeUrl = runtimeUrl;
	}
	public String getAttachmentFileName() {
		return attachmentFileName;
	}
	public void setAttachmentFileName(String attachmentFileName) {
		this.attachmentFileName = attachmentFileName;
	}
	public String getAttachmentDisplayName() {
		return attachmentDisplayName;
	}
	public void setAttachmentDisplayName(String attachmentDisplayName) {
		this.attachmentDisplayName = attachmentDisplayName;
	}

}
