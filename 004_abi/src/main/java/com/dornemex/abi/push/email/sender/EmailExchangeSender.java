/*
 * Sends report mail and checks sender accounts through Exchange Web Services. Each public call
 * builds its own ExchangeService from the account, password, host, port and SSL flag, uses it once
 * and closes it in a finally block, so no connection state is shared between calls. Sending
 * composes the shared HTML body, adds TO recipients from the delimited receivers string and an
 * optional file attachment, then sends. Every send failure, bad credentials included, surfaces as
 * SendEmailsOtherException.
 */
package com.dornemex.abi.push.email.sender;

import com.dornemex.abi.push.email.exception.SendEmailsOtherException;
import com.dornemex.abi.push.email.exception.SendEmailsSenderException;
import com.dornemex.abi.push.email.model.EmailSenderVO;
import com.dornemex.abi.push.email.model.SendEmailBO;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.net.URI;
import java.net.URISyntaxException;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.property.complex.EmailAddressCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.MessageBody;

/**
 * Exchange邮件发送器
 * 使用了exchange-web-services的api实现
 *
 */
public class EmailExchangeSender extends AbstractEmailSender {

    /**
     * 测试发送邮件账号是否可用
     *
     * @param emailSender
     * @throws SendEmailsSenderException 发送邮件账号错误，连接邮件服务器失败
     */
    @Override
    public void connectTest(EmailSenderVO emailSender) throws SendEmailsSenderException {
        ExchangeService service = null;
        String account = emailSender.getAccount();
        String password = emailSender.getPwd();
        String host = emailSender.getSmtpHost();
        int port = emailSender.getPort();
        boolean isSSL = emailSender.isSSL();
        try {
            service = createExchangeService(account, password, host, port, isSSL);
            // Binding the Inbox forces an authenticated round trip, so a wrong URL, host or
            // password fails here; the total count is only logged.
            Folder folder = Folder.bind(service, WellKnownFolderName.Inbox);
            int totalCount = folder.getTotalCount();
            LogUtil.info(String.format("Exchange email connect success, total count is: %s", totalCount));
        } catch(Exception e) {
            // Any failure, from building the URI to the bind, is reported as an account or server
            // error.
            throw new SendEmailsSenderException(e);
        } finally {
            if (service != null) {
                service.close();
            }
        }
    }

    /**
     * 发送邮件
     *
     * @param sendEmail
     * @throws SendEmailsOtherException
     */
    @Override
    public void sendEmails(SendEmailBO sendEmail, String appId) throws SendEmailsOtherException {
        ExchangeService service = null;
        String account = sendEmail.getSenderAccount();
        String password = sendEmail.getSenderPwd();
        String host = sendEmail.getSenderSmtpHost();
        int port = sendEmail.getSenderPort();
        boolean isSSL = sendEmail.getSenderIsSSL();
        try {
            service = createExchangeService(account, password, host, port, isSSL);
            String content = getBodyHtmlContent(sendEmail, appId);
            EmailMessage message = new EmailMessage(service);
            message.setSubject(sendEmail.getSubject());
            message.setBody(MessageBody.getMessageBodyFromText(content));
            setRecipients(message, sendEmail.getReceivers());
            String attachmentFileName=sendEmail.getAttachmentFileName();
            if(StringUtils.isNotBlank(attachmentFileName)){
                // The attachment is read from this file path; when no display name is given, the
                // path itself becomes the attachment name.
                FileAttachment attachment=message.getAttachments().addFileAttachment(sendEmail.getAttachmentFileName());
                String attachmentDisplayName=sendEmail.getAttachmentDisplayName();
                if(StringUtils.isBlank(attachmentDisplayName)){
                    attachmentDisplayName=attachmentFileName;
                }
                attachment.setName(attachmentDisplayName);
            }
            message.send();
        } catch (Exception e) {
            // Unlike the SMTP sender, login and recipient failures are not told apart here; all of
            // them become SendEmailsOtherException.
            throw new SendEmailsOtherException(e);
        } finally {
            if (service != null) {
                service.close();
            }
        }
    }

    private ExchangeService createExchangeService(String account, String password, String host, int port, boolean isSsl) throws URISyntaxException {
        // 该域的邮箱只用@前的账号名登录
        if (account.contains("@corp-mail.example")) {
            // For example "li" followed by that domain logs in as "li"; accounts in any other
            // domain keep the full address.
            account = account.substring(0, account.indexOf("@"));
        }
        String urlPrefix = isSsl ? "https://" : "http://";
        String urlSuffix = "/ews/Exchange.asmx";
        String address = String.format("%s:%s", host, port);

        ExchangeService service = new ExchangeService(ExchangeVersion.Exchange2007_SP1);
        WebCredentials webCredentials = new WebCredentials(account, password);
        service.setCredentials(webCredentials);
        service.setUrl(new URI(urlPrefix + address + urlSuffix));
        return service;
    }

    private void setRecipients(EmailMessage emailMessage, String sendEmailReceivers) throws ServiceLocalException {
        // Every split piece is added as a TO recipient without trimming or validation at this
        // point.
        String[] receivers = sendEmailReceivers.split(RECEIVERS_SPLIT);
        EmailAddressCollection toRecipients = emailMessage.getToRecipients();
        for (String receiver : receivers) {
            toRecipients.add(receiver);
        }
    }

}
