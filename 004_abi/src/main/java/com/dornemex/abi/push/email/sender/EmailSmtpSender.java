/*
 * Sends report mail and tests sender accounts over SMTP with JavaMail. Both paths build connection
 * properties from the sender settings on a common base, open a Session and Transport, log in
 * through transportConnect's two-step login and always close the transport in finally. Sending
 * assembles a mixed multipart of the shared HTML body and an optional file attachment, then maps
 * failures to three outcomes: login problems, rejected receivers, and everything else.
 */
package com.dornemex.abi.push.email.sender;

import com.dornemex.abi.push.email.exception.EmailException;
import com.dornemex.abi.push.email.exception.SendEmailsInvalidReceiversException;
import com.dornemex.abi.push.email.exception.SendEmailsOtherException;
import com.dornemex.abi.push.email.exception.SendEmailsSenderException;
import com.dornemex.abi.push.email.model.EmailSenderVO;
import com.dornemex.abi.push.email.model.SendEmailBO;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.security.GeneralSecurityException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class EmailSmtpSender extends AbstractEmailSender {

    @Override
    public void connectTest(EmailSenderVO emailSender) throws SendEmailsSenderException {

        Transport transport = null;
        try {

            Properties props = buildPropertiesByVO(emailSender);
            Session session = Session.getInstance(props);
            session.setDebug(false);
            // Only a login is attempted and no message is built, so success shows that host, port,
            // SSL choice and credentials work together.
            transport = session.getTransport();
            transportConnect(transport, emailSender.getAccount(), emailSender.getPwd());

        } catch (Exception e) {
            // Wraps property and login failures alike; a SendEmailsSenderException from
            // transportConnect is wrapped again rather than rethrown.
            throw new SendEmailsSenderException(e);
        } finally {
            if (transport != null) {
                try {
                    transport.close();
                } catch (MessagingException e) {
                    // A close failure is only logged so it cannot replace the outcome of the
                    // connect test.
                    LogUtil.error("transport close", e);
                }
            }
        }
    }

    @Override
    public void sendEmails(SendEmailBO sendEmail, String appId) throws SendEmailsOtherException, SendEmailsSenderException, SendEmailsInvalidReceiversException {

        Transport transport = null;
        try {

            Properties props = buildPropertiesByBO(sendEmail);
            Session session = Session.getInstance(props);
            session.setDebug(false);
            MimeMessage message = new MimeMessage(session);

            String htmlContent = getBodyHtmlContent(sendEmail, appId);

            // Top-level "mixed" container: the first part is the HTML body, the second, present
            // only when an attachment path is given, is the file.
            MimeMultipart allPart = new MimeMultipart("mixed");
            // 主要内容
            MimeBodyPart bodyPartContent = createBodyPartContent(htmlContent);
            allPart.addBodyPart(bodyPartContent);
            // 附件
            String attachmentFileName=sendEmail.getAttachmentFileName();
            if(StringUtils.isNotBlank(attachmentFileName)){
                MimeBodyPart attachmentContent = createAttachment(attachmentFileName, sendEmail.getAttachmentDisplayName());
                allPart.addBodyPart(attachmentContent);
            }

            // The sender account doubles as the From address; if it does not parse, the
            // AddressException ends the send as SendEmailsOtherException before any connection is
            // opened.
            message.setFrom(new InternetAddress(sendEmail.getSenderAccount()));
            Address[] recipients = getRecipients(sendEmail.getReceivers());
            message.setRecipients(Message.RecipientType.TO, recipients);
            message.setSubject(sendEmail.getSubject(), "UTF-8");
            message.setContent(allPart);
            // saveChanges updates the headers from the content set above before the message
            // reaches the transport.
            message.saveChanges();

            transport = session.getTransport();
            // A login failure leaves here as SendEmailsSenderException, which the matching catch
            // below rethrows untouched.
            transportConnect(transport, sendEmail.getSenderAccount(), sendEmail.getSenderPwd());

            try {
                sendMessage(transport, message);
            } catch (SendFailedException e) {
                // 部分收件人失效
                Address[] validUnsentAddresses = e.getValidUnsentAddresses();
                if (validUnsentAddresses != null && validUnsentAddresses.length > 0) {
                    // Retries once on the still-open transport with only the addresses the server
                    // accepted but did not send to; sendMessage reads recipients back from the
                    // message, so this reset limits the resend.
                    message.setRecipients(Message.RecipientType.TO, validUnsentAddresses);
                    sendMessage(transport, message);
                }
                // Thrown even when the resend succeeds, so callers learn that some receivers were
                // rejected; if the resend itself fails, that error becomes
                // SendEmailsOtherException instead.
                throw new SendEmailsInvalidReceiversException(e);
            }
        } catch (SendEmailsSenderException e) {
            // These two rethrow clauses keep the specific exception types from being wrapped by
            // the generic catch below.
            throw  e;
        } catch (SendEmailsInvalidReceiversException e) {
            throw e;
        } catch (Exception e) {
            throw new SendEmailsOtherException(e);
        } finally {
            if (transport != null) {
                try {
                    transport.close();
                } catch (MessagingException e) {
                    LogUtil.error("transport close error", e);
                }
            }
        }
    }

    private void transportConnect(Transport transport, String account, String pwd) throws SendEmailsSenderException {
        // 该域的邮箱去掉@后面内容登录；其它邮箱先用完整账号登录，失败后再去掉@后面内容重试
        boolean tryFlag = true;
        try {
            if (account.indexOf("@corp-mail.example") > -1) {
                account = account.substring(0, account.indexOf("@"));
                tryFlag = false;
            }
            transport.connect(account, pwd);
        } catch (MessagingException e) {
            if (tryFlag) {
                try {
                    if (account.indexOf("@") > -1) {
                        account = account.substring(0, account.indexOf("@"));
                    }
                    transport.connect(account, pwd);
                } catch (MessagingException e1) {
                    throw new SendEmailsSenderException(e1);
                }
            } else {
                throw new SendEmailsSenderException(e);
            }
        }
    }

    /**
     * Adds SSL flag, host and port from an EmailSenderVO on top of the common base;
     * buildPropertiesByBO does the same from a SendEmailBO's sender fields, so the two need to
     * change together.
     */
    private Properties buildPropertiesByVO(EmailSenderVO emailSender) throws GeneralSecurityException {
        Properties props = buildProperties();

        if (emailSender.isSSL()) {
            // 开启了SSL验证 安全证书
            props.setProperty("mail.smtp.ssl.enable", "true");
            // With SSL on, the same port is also given as the socket factory port.
            props.setProperty("mail.smtp.socketFactory.port", "" + emailSender.getPort());
        }
        props.setProperty("mail.smtp.host", emailSender.getSmtpHost());
        props.setProperty("mail.smtp.port", "" + emailSender.getPort());
        return props;
    }

    private Properties buildPropertiesByBO(SendEmailBO sendEmail) throws GeneralSecurityException {
        Properties props = buildProperties();

        if (sendEmail.getSenderIsSSL()) {
            // 开启了SSL验证 安全证书
            props.setProperty("mail.smtp.ssl.enable", "true");
            props.setProperty("mail.smtp.socketFactory.port", "" + sendEmail.getSenderPort());
        }
        props.setProperty("mail.smtp.host", sendEmail.getSenderSmtpHost());
        props.setProperty("mail.smtp.port", "" + sendEmail.getSenderPort());
        return props;
    }

    private Properties buildProperties() {
        Properties props = new Properties();
        props.setProperty("mail.smtp.auth", "true");
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.smtp.localhost", "127.0.0.1");
        props.setProperty("mail.smtp.timeout", "10000");
        props.setProperty("mail.smtp.connectiontimeout", "5000");
        props.setProperty("mail.smtp.writetimeout", "10000");
        props.setProperty("mail.smtp.starttls.enable", "true");
        props.setProperty("mail.smtp.ssl.checkserveridentity", "true");
        return props;
    }

    private void sendMessage(Transport transport, MimeMessage message) throws MessagingException {
        // Sends to every recipient currently set on the message, so changing the recipients before
        // a call changes who receives it.
        transport.sendMessage(message, message.getAllRecipients());
    }

    /**
     * Each piece is parsed as an InternetAddress; one malformed entry throws AddressException and
     * stops the whole send.
     */
    private Address[] getRecipients(String sendEmailReceivers) throws AddressException {
        String[] receivers = sendEmailReceivers.split(RECEIVERS_SPLIT);
        Address[] recipients = new InternetAddress[receivers.length];
        for (int i = 0; i < receivers.length; i++) {
            recipients[i] = new InternetAddress(receivers[i]);
        }
        return recipients;
    }

    /**
     * Nests the HTML in a "related" multipart inside its own body part and declares gbk as the
     * text charset; messaging errors become EmailException.
     */
    private MimeBodyPart createBodyPartContent(String body) throws EmailException {
        MimeBodyPart contentBody = new MimeBodyPart();
        MimeMultipart contentMulti = new MimeMultipart("related");
        MimeBodyPart textBody = new MimeBodyPart();
        try {
            textBody.setContent(body, "text/html;charset=gbk");
            contentMulti.addBodyPart(textBody);
            contentBody.setContent(contentMulti);
        } catch (MessagingException e) {
            throw new EmailException(e);
        }
        return contentBody;
    }

    private MimeBodyPart createAttachment(String attachmentFileName, String attachmentDisplayName) throws EmailException {
        MimeBodyPart contentBody = new MimeBodyPart();
        try {
            // The data handler reads the file from this path; a blank display name makes the path
            // itself the shown file name.
            DataSource dataSource = new FileDataSource(attachmentFileName);
            contentBody.setDataHandler(new DataHandler(dataSource));
            if(StringUtils.isBlank(attachmentDisplayName)){
                attachmentDisplayName=attachmentFileName;
            }
            contentBody.setFileName(attachmentDisplayName);
        } catch (Exception e) {
            // Any failure while setting up the part is wrapped in EmailException.
            throw new EmailException(e);
        }
        return contentBody;
    }

}
