/*
 * Describes a sender mailbox: the owning user and space, the SMTP host and port, the account, the
 * password, the send type and an SSL flag. The class only stores these values. RSA_PRIVATE_DECRYPT
 * is read from a system property once, when the class loads, so a later change to that property is
 * not seen.
 */
package com.dornemex.abi.push.email.model;

/**
 * 发件邮箱；客户端传来的密码用 RSA 公钥加密，服务端以 RSA_PRIVATE_DECRYPT 解密
 */
public class EmailSenderVO {

    private String id;
    private String userId;
    private String spaceId;
    private String name;
    private String account;
    /**
     * Holds exactly what the setter received; nothing here decrypts it, so it may still be the
     * client's ciphertext.
     */
    private String pwd;
    private String smtpHost;
    /**
     * A primitive int, so it is 0 when never set.
     */
    private int port;
    private EmailSendTypeEnum sendType;

    /**
     * 解密邮箱密码所用的 RSA 私钥（Base64 编码的 PKCS#8），取自设置项 abi.email.rsa.privateKey；
     * 客户端用与之配对的公钥加密密码
     */
    public static final String RSA_PRIVATE_DECRYPT = System.getProperty("abi.email.rsa.privateKey", "");

    /**
     * The accessors are isSSL and setSSL with an upper-case SSL, so bean introspection sees a
     * property named "SSL" rather than "ssl".
     */
    private boolean ssl;

    public boolean isSSL() {
        return ssl;
    }

    public void setSSL(boolean ssl) {
        this.ssl = ssl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getSmtpHost() {
        return smtpHost;
    }

    public void setSmtpHost(String smtpHost) {
        this.smtpHost = smtpHost;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public EmailSendTypeEnum getSendType() {
        return sendType;
    }

    public void setSendType(EmailSendTypeEnum sendType) {
        this.sendType = sendType;
    }
}
