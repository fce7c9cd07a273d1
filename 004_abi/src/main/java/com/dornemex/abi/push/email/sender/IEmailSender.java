package com.dornemex.abi.push.email.sender;

import com.dornemex.abi.push.email.exception.SendEmailsInvalidReceiversException;
import com.dornemex.abi.push.email.exception.SendEmailsOtherException;
import com.dornemex.abi.push.email.exception.SendEmailsSenderException;
import com.dornemex.abi.push.email.model.EmailSenderVO;
import com.dornemex.abi.push.email.model.SendEmailBO;

/**
 * 邮件发送器接口类
 *
 */
public interface IEmailSender {

    /**
     * 发送邮件
     *
     * @param sendEmail
     * @throws SendEmailsOtherException 其他异常，内容、附件等
     * @throws SendEmailsSenderException 发送邮件账号密码错误，服务不可用
     * @throws SendEmailsInvalidReceiversException 无效邮箱，邮件服务器会阻止邮件发送到不存在的账户
     */
    void sendEmails(SendEmailBO sendEmail, String appId) throws SendEmailsOtherException, SendEmailsSenderException, SendEmailsInvalidReceiversException;

    /**
     * 测试发送邮件账号是否可用
     *
     * @param emailSender
     * @throws SendEmailsSenderException 发送邮件账号错误，连接邮件服务器失败
     */
    void connectTest(EmailSenderVO emailSender) throws SendEmailsSenderException;

}
